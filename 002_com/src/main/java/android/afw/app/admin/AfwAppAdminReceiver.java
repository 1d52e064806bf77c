package android.afw.app.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class defines broadcast receivers to listen to intents regarding Enterprise
 * related operations like lock, unlock, wipe etc. Where ever applicable provides
 * the intent that carries the result of the operation.
 */
public abstract class AfwAppAdminReceiver extends BroadcastReceiver {
    /**
     * Broadcast Action: Broadcast intent to inform about successful connection to the MDM
     * and also when connected state is restored after a temporary loss of connectivity.
     */
     public static final String ACTION_MDM_CONNECTED = "afwapp.intent.action.ACTION_MDM_CONNECTED";

    /**
     * Broadcast Action: Broadcast intent to inform about disconnection from the MDM.
     */
    public static final String ACTION_MDM_DISCONNECTED = "afwapp.intent.action.ACTION_MDM_DISCONNECTED";

    /**
     * Broadcast Action: Broadcast intent to inform that there was an error connecting to
     * the MDM
     */
    public static final String ACTION_MDM_CONNECT_ERROR = "afwapp.intent.action.ACTION_MDM_CONNECT_ERROR";

    /**
     * An integer indicating why AfwApp connection failed. This can take one of the following
     * values
     */
    public static final String EXTRA_CONNECT_ERROR = "afwapp.intent.extra.CONNECT_ERROR";
    /**
     * AfwApp was disconnected because package signature was invalid
     */
    public static final int CONNECT_ERROR_SIGNATURE_INVALID = -1;

    /**
     * Broadcast Action: Broadcast intent to inform that AfwApp transitioned from the locked
     * state to unlocked state
     */
    public static final String ACTION_AFWAPP_UNLOCKED = "afwapp.intent.action.ACTION_AFWAPP_UNLOCKED";

    /**
     * Broadcast Action: Broadcast intent to inform that AfwApp has transitioned from unlocked state
     * to locked state.
     */
    public static final String ACTION_AFWAPP_LOCKED = "afwapp.intent.action.ACTION_AFWAPP_LOCKED";

    /**
     * Broadcast Action: Broadcast intent to inform that AfwApp got wiped
     */
    public static final String ACTION_AFWAPP_WIPED = "afwapp.intent.action.ACTION_AFWAPP_WIPED";

    /**
     * Broadcast Action: Broadcast after work profile is created
     */
    public static final String ACTION_PROFILE_PROVISIONING_COMPLETE =
      "afwapp.intent.action.ACTION_PROFILE_PROVISIONING_COMPLETE";

    /**
     * Broadcast Action: Broadcast after work profile provisioning fails.
     */
    public static final String ACTION_PROFILE_PROVISIONING_FAILED =
        "afwapp.intent.action.ACTION_PROFILE_PROVISIONING_FAILED";

    /**
     * Intent extra of {@link AfwAppAdminReceiver#ACTION_PROFILE_PROVISIONING_FAILED}
     * to indicate the error code.
     */
    public static final String EXTRA_PROVISIONING_ERROR = "afwapp.intent.extra.PROVISIONING_ERROR";

    /**
     * These values are carried in EXTRA_PROVISIONING_ERROR. All are negative, so they cannot
     * collide with the positive AfwAppPolicyManagerErrorCode values.
     */
    public static final int PROVISIONING_ERROR_PROVISIONED = -1; // already provisioned
    public static final int PROVISIONING_ERROR_CANCELED = -2;
    public static final int PROVISIONING_ERROR_INVALID_ARGUMENTS = -3;
    public static final int PROVISIONING_ERROR_DUPLICATE_ACCOUNT_USER_CANCEL = -4;
    public static final int PROVISIONING_ERROR_UNKNOWN = -5;

    /**
     * Broadcast Action: Broadcast after work account was added successfully
     */
    public static final String ACTION_WORK_ACCOUNT_ADDED =
       "afwapp.intent.action.ACTION_WORK_ACCOUNT_ADDED";

    /**
     * Broadcast Action: Broadcast after extension configuration is set
     */
    public static final String ACTION_EXTENSION_CONFIGURATION_READY =
       "afwapp.intent.action.ACTION_EXTENSION_CONFIGURATION_READY";

    /**
     * Broadcast Action: Asks the receiver to choose the alias of a private key. The chosen
     * alias is returned as the broadcast's result data.
     */
    public static final String ACTION_CHOOSE_PRIVATE_KEY_ALIAS
            = "afwapp.intent.action.ACTION_CHOOSE_PRIVATE_KEY_ALIAS";

    /***
     * An int, UID asking for the key.
     */
    public static final String EXTRA_CHOOSE_PRIVATE_KEY_SENDER_UID
            = "afwapp.intent.extra.CHOOSE_PRIVATE_KEY_SENDER_UID";
    /***
     * A string, host address as indicated by the server.
     */
    public static final String EXTRA_CHOOSE_PRIVATE_KEY_HOST
            = "afwapp.intent.extra.CHOOSE_PRIVATE_KEY_HOST";
    /***
     * An int, port as indicated by the server.
     */
    public static final String EXTRA_CHOOSE_PRIVATE_KEY_PORT
            = "afwapp.intent.extra.CHOOSE_PRIVATE_KEY_PORT";
    /***
     * A string, url as indicated by the server. May be {@code null}.
     */
    public static final String EXTRA_CHOOSE_PRIVATE_KEY_URL
            = "afwapp.intent.extra.CHOOSE_PRIVATE_KEY_URL";
    /***
     * A string, alias suggested by the server. May be {@code null}.
     */
    public static final String EXTRA_CHOOSE_PRIVATE_KEY_ALIAS
            = "afwapp.intent.extra.CHOOSE_PRIVATE_KEY_ALIAS";
    /**
     * Response should contain a {@code String} containing the alias to use.
     */
    public static final String EXTRA_CHOOSE_PRIVATE_KEY_RESPONSE
            = "afwapp.intent.extra.CHOOSE_PRIVATE_KEY_RESPONSE";

    /**
     * Broadcast Action: Broadcast when AfwApp finds the MDM incompatible
     */
    public static final String ACTION_AFWAPP_MDM_INCOMPATIBLE =
            "afwapp.intent.action.ACTION_AFWAPP_MDM_INCOMPATIBLE";

    /**
     * Broadcast Action: Broadcast when the extension configuration is insufficient
     */
    public static final String ACTION_EXTENSION_CONFIG_INSUFFICIENT =
            "afwapp.intent.action.ACTION_EXTENSION_CONFIG_INSUFFICIENT";

    /**
     * Extra key for an extension package name. onReceive does not read it, so a subclass must take
     * it from the intent itself.
     */
    public static final String EXTRA_INSUFFICIENT_CONFIG_EXTENSION_PACKAGE_NAME =
            "afwapp.intent.extra.INSUFFICIENT_CONFIG_EXTENSION_PACKAGE_NAME";

    /**
     * An integer indicating the reason why the wipe was initiated. This can take one of the following
     * values.
     */
    public static final String EXTRA_WIPE_REASON = "afwapp.intent.extra.WIPE_REASON";
    /**
     * Carries wipe code.
     */
    public static final String EXTRA_WIPE_CODE = "afwapp.intent.extra.WIPE_CODE";

    /**
     * AfwApp was wiped for unknown reason
     */
    public static final int WIPE_CODE_UNKNOWN = 0x1;
    /**
     * AfwApp was wiped because it is not managed yet
     */
    public static final int WIPE_BEFORE_ACTIVATION = 0xC8;
    /**
     * AfwApp was wiped because it received remote wipe call from MDM
     */
    public static final int WIPE_REQUESTED_BY_MDM = 0xD2;
    /**
     * AfwApp was wiped because its runtime extensions are invalid
     */
    public static final int WIPE_EXTENSION_IS_INVALID = 0xF0;
    /**
     * All corporate accounts were removed from device
     */
    public static final int WIPE_WORK_ACCOUNT_REMOVED = 0xFA;


    /**
     * Dispatches each known action to exactly one abstract callback. An action that matches none,
     * including a null action, is ignored. Calling equals on the constants means a null action
     * never throws, but the intent itself must not be null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // May be null when the sender set no action. Every comparison below then fails and nothing
        // is called.
        String action = intent.getAction();
        if (ACTION_MDM_CONNECTED.equals(action)) {
            onMdmConnected(context, intent);
        } else if (ACTION_MDM_DISCONNECTED.equals(action)) {
            onMdmDisconnected(context, intent);
        } else if (ACTION_MDM_CONNECT_ERROR.equals(action)) {
            onMdmConnectError(context, intent);
        } else if (ACTION_PROFILE_PROVISIONING_COMPLETE.equals(action)) {
            onProfileProvisioningComplete(context, intent);
        } else if (ACTION_PROFILE_PROVISIONING_FAILED.equals(action)) {
            onProfileProvisioningFailed(context, intent);
        } else if (ACTION_AFWAPP_LOCKED.equals(action)) {
            onAfwAppLock(context, intent);
        } else if (ACTION_AFWAPP_UNLOCKED.equals(action)) {
            onAfwAppUnlocked(context, intent);
        } else if (ACTION_AFWAPP_WIPED.equals(action)) {
            onAfwAppWiped(context, intent);
        } else if (ACTION_AFWAPP_MDM_INCOMPATIBLE.equals(action)) {
            onAfwAppMdmIncompatible(context, intent);
        } else if (ACTION_EXTENSION_CONFIG_INSUFFICIENT.equals(action)) {
            onAfwAppExtensionConfigInsufficient(context, intent);
        } else if (ACTION_WORK_ACCOUNT_ADDED.equals(action)) {
            onWorkAccountReady(context, intent);
        } else if (ACTION_EXTENSION_CONFIGURATION_READY.equals(action)) {
            onExtensionsConfigurationReady(context, intent);
        } else if (ACTION_CHOOSE_PRIVATE_KEY_ALIAS.equals(action)) {
            // The sender must store the UID as an int extra, and it is widened to long for the
            // callback. If the extra is absent or of another type, it reads as 0.
            final long senderUid = intent.getIntExtra(EXTRA_CHOOSE_PRIVATE_KEY_SENDER_UID, 0);
            // Null when the sender omitted the host.
            final String senderHost = intent.getStringExtra(EXTRA_CHOOSE_PRIVATE_KEY_HOST);
            // Reads as 0 when the port extra is absent.
            final int senderPort = intent.getIntExtra(EXTRA_CHOOSE_PRIVATE_KEY_PORT, 0);
            // The URL extra may be null. It is passed to the callback's senderHttpRealm parameter.
            final String response = intent.getStringExtra(EXTRA_CHOOSE_PRIVATE_KEY_URL);
            // Null when the server suggested no alias.
            final String alias = intent.getStringExtra(EXTRA_CHOOSE_PRIVATE_KEY_ALIAS);
            // The subclass's return value is the only answer the sender gets to this request.
            final String chosenAlias = onChoosePrivateKeyAlias(context, intent, senderUid,
                    senderHost, senderPort, response, alias);
            // The alias reaches the sender only if the broadcast was sent ordered. A null return
            // is set as null result data.
            setResultData(chosenAlias);
        }
    }

    /**
     * Called when a successful connection is established with the MDM or when the
     * connection is restored after a temporary loss of connectivity.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onMdmConnected(Context context, Intent intent);

    /**
     * Called when the connection to the MDM is terminated.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onMdmDisconnected(Context context, Intent intent);

    /**
     * Called when AfwApp encounters an error during connecting to the MDM.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onMdmConnectError(Context context, Intent intent);

    /**
     * Called when a work profile is created on the device
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onProfileProvisioningComplete(Context context, Intent intent);

    /**
     * Called when the work profile creation fails.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onProfileProvisioningFailed(Context context, Intent intent);

    /**
     * Called when AfwApp is locked.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onAfwAppLock(Context context, Intent intent);

    /**
     * Called when AfwApp is unlocked.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onAfwAppUnlocked(Context context, Intent intent);

    /**
     * Called when AfwApp is wiped
     *
     * {@link AfwAppAdminReceiver#EXTRA_WIPE_REASON}
     * {@link AfwAppAdminReceiver#EXTRA_WIPE_CODE}
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onAfwAppWiped(Context context, Intent intent);

    /**
     * Called after the work account was added
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received
     */
    public abstract void onWorkAccountReady(Context context, Intent intent);

    /**
     * Called when the runtime extension config is set.
     *
     * @param context
     * @param intent
     */
    public abstract void onExtensionsConfigurationReady(Context context, Intent intent);

    /**
     * Called when the alias of a private key has to be chosen.
     *
     * This is a non-void method. The returned alias is set as the broadcast's result data.
     *
     * @param context the context. Not null.
     * @param intent The Intent being received.
     * @param senderUid The UID of the package requesting a client certificate.
     * @param senderHttpHost Optionally, the hostname of the server.
     * @param senderHttpPort Optionally, the port of the server.
     * @param senderHttpRealm Optionally, the url indicated by the server.
     * @param suggestedAlias Optionally, an alias to suggest.
     * @return the alias of an imported certificate
     */
    public abstract String onChoosePrivateKeyAlias(Context context, Intent intent, long senderUid,
                String senderHttpHost, int senderHttpPort, String senderHttpRealm,
                String suggestedAlias);

    /**
     * Called when AfwApp finds the MDM incompatible.
     * @param context
     * @param intent
     */
    public abstract void onAfwAppMdmIncompatible(Context context, Intent intent);

    /**
     * Called when the extension configuration is insufficient.
     * @param context
     * @param intent
     */
    public abstract void onAfwAppExtensionConfigInsufficient(Context context, Intent intent);
}
