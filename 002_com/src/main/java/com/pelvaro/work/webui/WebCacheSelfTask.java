package com.pelvaro.work.webui;

/**
 * Task that hands its id and arguments back to a callback when executed.
 * 
 */
public class WebCacheSelfTask extends WebTask<Void> {
    /**
     * The id is passed back so one callback can tell apart several tasks that share it.
     */
    private int m_id;

    private Object[] m_args;

    private Callback m_callback;

    public WebCacheSelfTask(Callback callback, int taskId, Object... args) {
        m_callback = callback;
        m_id = taskId;
        m_args = args;
    }

    /**
     * Replaces the arguments that the next execute() passes to the callback.
     */
    public void setArgs(Object... args) {
        m_args = args;
    }

    @Override
    public Void execute() throws Exception {
        m_callback.runTask(m_id, m_args);
        return null;
    }

    public interface Callback {
        void runTask(int taskId, Object... args);
    }

}
