package com.cisco.anyconnect.vpn.jni.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide access to localization APIs
 */
public enum ACTranslator {
    /**
     * Enum singleton. The first use of INSTANCE runs the constructor once, which loads the native
     * libraries. That first touch can therefore throw UnsatisfiedLinkError.
     */
    INSTANCE;

    public interface IListener {
        /**
         * Executed every time the language is switched / new localization table is set
         */
        void OnTranslationTableChanged();
    }

    private enum State {
        Uninitialized,
        Initialized
    }

    private final List<IListener> mListeners = new ArrayList<IListener>();

    private State mState;

    private ACTranslator() {
        loadLibraries();
        mState = State.Uninitialized;
    }

    /**
     * Libraries load in the listed order. System.loadLibrary throws UnsatisfiedLinkError for any
     * library it cannot load, which aborts construction of INSTANCE.
     */
    private static void loadLibraries() {
        System.loadLibrary("stlport_shared");
        System.loadLibrary("acciscocrypto");
        System.loadLibrary("acciscossl");
        System.loadLibrary("vpncommon");
        System.loadLibrary("vpncommoncrypt");

        System.loadLibrary("vpnapi");

        System.loadLibrary("vpnagentutilities");
        System.loadLibrary("aclocalejni");
    }

    public void RegisterListener(IListener item) {
        if (null == item) {
            throw new IllegalArgumentException("unexpected null listener");
        }

        synchronized (mListeners) {
            mListeners.add(item);
        }
    }

    public void UnregisterListener(IListener item) {
        if (null == item) {
            throw new IllegalArgumentException("unexpected null listener");
        }

        synchronized (mListeners) {
            mListeners.remove(item);
        }
    }

    /**
     * Dispatch holds the listener lock. Other threads calling Register/UnregisterListener or Free
     * wait until every listener has run. The lock is reentrant, so a listener that changes the
     * list on this thread gets ConcurrentModificationException.
     */
    public static void OnTranslationTableChanged() {
        synchronized (ACTranslator.INSTANCE.mListeners) {

            for (IListener item : ACTranslator.INSTANCE.mListeners) {
                item.OnTranslationTableChanged();
            }
        }
    }

    /**
     * Initializes the native translation layer. Until then, Translate returns its input unchanged.
     * @throws Exception in case bootstrap failed.
     */
    public void Initialize() throws Exception {
        // Any failure calls Free before rethrowing, which also drops every registered listener.
        // Listeners must register again after a failed Initialize.
        try {
            if (State.Initialized == mState) {
                return;
            } else if (State.Uninitialized != mState) {
                throw new Exception("ACTranslator cannot be bootstrap. Current state: " + mState);
            }

            nativeInit();
            mState = State.Initialized;
        } catch (Exception e) {
            Free();
            throw e;
        }
    }

    /**
     * Translate addressed text.
     * @param key string message to be translated. Complete language-dependent sentence, not an element inside a sentence.
     * @return translated string, or key as is.
     */
    public String Translate(String key) {
        // Before Initialize, or after Free, keys come back unchanged and native code is never
        // called.
        if (mState != State.Initialized) {
            return key;
        }

        // Empty keys skip the native call. A null key reaches length() and throws only when
        // initialized.
        if (key.length() == 0) {
            return key;
        }

        try {
            return nativeTranslate(key);
        } catch (Exception e) {
            // Checked native failures are rethrown unchecked, so callers of Translate declare
            // nothing.
            throw new Error(e);
        }
    }

    /**
     * Resets the state, drops all listeners and invalidates the native layer.
     */
    public void Free() {
        mState = State.Uninitialized;

        synchronized (mListeners) {
            mListeners.clear();
        }

        // Free still resets state when the native method cannot be linked.
        try {
            nativeInvalidate();
        } catch (UnsatisfiedLinkError ex) {
            // ignored when the native method is unavailable
        }
    }

    // native
    private native void nativeInit() throws Exception;
    private native String nativeTranslate(String key) throws Exception;
    private native void nativeInvalidate();
}
