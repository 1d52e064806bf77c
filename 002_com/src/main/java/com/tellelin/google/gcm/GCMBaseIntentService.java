/*
 * Sorts incoming intents by action. REGISTRATION results go to onRegistered, onUnregistered or
 * onError. RECEIVE intents go to onMessage, or to onDeletedMessages with its count for a
 * deleted-messages notice. Intents run one at a time on the IntentService worker thread. register
 * sends the request whose answer returns here as REGISTRATION.
 */
package com.tellelin.google.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;

/**
 * Base of the older push client's receiver service: it reads the push service's registration and
 * message intents and hands them to the subclass's callbacks. A registration that fails for a
 * passing reason (SERVICE_NOT_AVAILABLE) is asked for again when onRecoverableError agrees.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected static Logger logger = new Logger("GCM");

    protected GCMBaseIntentService() {
        // The name labels the IntentService worker thread.
        super("GCMIntentService");
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returns whether the registration should be asked for again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        // By default, every SERVICE_NOT_AVAILABLE error is retried at once, with no delay or limit
        // here.
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        // Intents with any other action are ignored.
        if (ACTION_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                String total = intent.getStringExtra("total_deleted");
                // A missing count is reported as 0.
                onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
            } else {
                onMessage(context, intent);
            }
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        // The order matters: a registration id wins even when error or unregistered is also set.
        // Any other error reaches onError, and it arrives as null when the intent has neither id
        // nor error.
        if (registrationId != null) {
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            onUnregistered(context, unregistered);
        } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
            if (onRecoverableError(context, error)) {
                // The retry asks the subclass for the sender ids again.
                register(context, getSenderIds(context));
            }
        } else {
            onError(context, error);
        }
    }

    /** Asks the push service for a registration of these senders; its answer comes as REGISTRATION. */
    static void register(Context context, String[] senderIds) {
        Intent register = new Intent(ACTION_REGISTER);
        // Addresses the request to the Play services package alone.
        register.setPackage("com.google.android.gms");
        // The PendingIntent identifies this app to the push service.
        register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        // Several senders go as one comma-separated value: {"a", "b"} becomes "a,b".
        register.putExtra("sender", TextUtils.join(",", senderIds));
        context.startService(register);
    }
}
