package com.cisco.anyconnect.vpn.android.service;

import android.os.IInterface;
import android.os.RemoteCallbackList;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.Stack;

/**
 * Manages registration of prompt handler callbacks.
 */
final class PromptHandlerManager
{
    /**
     * The stack's top is the active prompt handler. The most recently registered handler wins, and
     * removing the top exposes the one registered before it.
     */
    private static final String ENTITY_NAME = "PromptHandlerManager";
    private final Stack<IPromptHandler> mStack = new Stack<IPromptHandler>();
    private BinderTracker<IPromptHandler> mBinderTracker = new BinderTracker<IPromptHandler>();
    private final IPromptHandlerManagerCB mCallback;

    /**
     * callback for this manager
     */
    interface IPromptHandlerManagerCB
    {
        /**
         * Indicates that the active prompt handler has changed
         */
        void onActivePromptHandlerChange();
    }

    /**
     * Class that tracks IPromptHandler binder lifespan. used to receive
     * notification via {@link #onCallbackDied(android.os.IInterface)} that a
     * prompt handler has died, or removed due to a client unbind.
     */
    private class BinderTracker<E extends IInterface> extends RemoteCallbackList<E>
    {
        /**
         * RemoteCallbackList calls this when a registered binder dies. Removing the handler from
         * the stack keeps the stack in step with the tracker.
         */
        @Override
        public void onCallbackDied(E promptHandler) {
            // prompt handler died or removed due client unbinding.
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO,
                    ENTITY_NAME, "prompt handler died :-(");
            super.onCallbackDied(promptHandler);
            PromptHandlerManager.this.removeFromStack((IPromptHandler)promptHandler);
        }
    }

    public PromptHandlerManager(IPromptHandlerManagerCB cb)
    {
        if (cb == null) {
            throw new IllegalArgumentException("unexpected null callback");
        }
        mCallback = cb;
    }

    /**
     * @param promptHandler to register
     * @return true if registration succeeded, if not then the promptHandler
     * wasn't properly registered and may not be stored
     * @throws IllegalArgumentException if promptHandler is null
     */
    public synchronized boolean registerPromptHandler(IPromptHandler promptHandler)
    {
        if (promptHandler == null) {
            throw new IllegalArgumentException("unexpected null promptHandler");
        }

        // Identity is judged by asBinder(), because separate proxy objects for one remote handler
        // are not equal themselves.
        AppLog.dt("registering prompt handler: " + promptHandler.asBinder());

        // Re-registering the same handler moves it to the top of the stack instead of adding a
        // duplicate. This keeps at most one entry per binder.
        if (promptHandlerExists(promptHandler)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME,
                    "Attempting to register a registered PromptHandler. "
                            + "Unregistering previous.");

            if (!unregisterPromptHandler(promptHandler)) {
                // failure is unlikely but if it does occur then log and allow
                // continuation.
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                        ENTITY_NAME, "Failed to unregister previous instance of PromptHandler");
            }
        }

        // If the tracker refuses the handler, it is not pushed, so the stack never holds a handler
        // whose death would go unnoticed.
        if (!mBinderTracker.register(promptHandler)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "RemoteCallbackList register failed");
            return false;
        }

        mStack.add(promptHandler);
        // A newly pushed handler is always the new top, so the active handler has always changed
        // here.
        mCallback.onActivePromptHandlerChange();
        return true;
    }

    /**
     * @return true if unregistered, if false then the prompt handler is
     * unregistered but its an unregistered instance. In the false case the
     * client is still registered but the client cannot be contacted
     * @throws IllegalArgumentException if promptHandler is null
     */
    public synchronized boolean unregisterPromptHandler(IPromptHandler promptHandler)
    {
        if (promptHandler == null) {
            throw new IllegalArgumentException("unexpected null promptHandler");
        }

        AppLog.dt("unregistering prompt handler: " + promptHandler.asBinder());

        if (!mBinderTracker.unregister(promptHandler)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "cannot RemoteCallbackList unregister failed");
            // The handler is still dropped from the stack, so getActivePromptHandler never returns
            // it after this call.
            removeFromStack(promptHandler);
            return false;
        }

        if (!removeFromStack(promptHandler)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "failed to unregister because PromptHandler could not be "
                            + "found.");
            return false;
        }

        return true;
    }

    /**
     * @return prompt handler at the top of the stack or null if there is no one
     * to handle prompts.
     */
    public synchronized IPromptHandler getActivePromptHandler()
    {
        return mStack.empty() ? (IPromptHandler) null : mStack.peek();
    }

    private boolean isSamePromptHandler(IPromptHandler a, IPromptHandler b)
    {
        // Compares binders, not proxy objects. A null on either side never matches.
        return (a != null && b != null) ? a.asBinder().equals(b.asBinder()) : false;
    }

    /**
     * @return true if the promptHandler provide exists in mStack
     */
    private boolean promptHandlerExists(IPromptHandler promptHandler)
    {
        for (IPromptHandler ph : mStack) {
            if (isSamePromptHandler(promptHandler, ph)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param promptHandler the prompt handler to check
     * @return true if promptHandler is at the top of mStack
     */
    private boolean isActivePromptHandler(IPromptHandler promptHandler)
    {
        if (mStack.empty()) {
            return false;
        }
        return isSamePromptHandler(promptHandler, mStack.peek());
    }

    /**
     * @param promptHandler prompt handler to remove
     * @return true if promptHandler was removed, if false then the promptHandler
     *         was not in the stack.
     */
    private synchronized boolean removeFromStack(IPromptHandler promptHandler)
    {
        if (mStack.empty()) {
            return false;
        }

        IPromptHandler handlerToRemove = null;

        // Stack iterates from bottom to top. Since registration prevents duplicates, the first
        // match is the only match.
        for (final IPromptHandler ph : mStack) {
            if (isSamePromptHandler(promptHandler, ph)) {
                handlerToRemove = ph;
                break;
            }
        }

        if (handlerToRemove == null) {
            return false;
        }

        // Checked before removal, because afterwards peek() would return the new top.
        boolean wasActive = isActivePromptHandler(handlerToRemove);
        mStack.remove(handlerToRemove);

        // remove could have changed the handler at the top of the stack, so
        // inform client if this happens.
        if (wasActive) {
            mCallback.onActivePromptHandlerChange();
        }
        return true;
    }
}
