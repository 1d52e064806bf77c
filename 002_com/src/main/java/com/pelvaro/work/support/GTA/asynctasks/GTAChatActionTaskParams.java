package com.pelvaro.work.support.GTA.asynctasks;

/**
 * Input of GTAChatActionTask: the chat page's cookies, which the log upload sends along.
 */
public class GTAChatActionTaskParams {
    public String m_cookie;
}
