package com.tellelin.google.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.monitor.Monitor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This the class that does FCM registration.
 *
 * <p>FCM registration ids are opaque strings that identify a particular
 * application running on a particular device. The registration id is
 * sent back to the server, and incoming messages trigger a policy refresh.
 */
public class FCM extends FirebaseMessagingService {


    private static final String PREF_REG_ID = "regId";
    /**
     * FCM token preference key
     */
    private static final String FCM_UNIQUE_ID = "fcm_token";


    /**
     * Set by register to a one-element array holding the last sender id. It is null until register
     * has run.
     */
    private static String[] gcmSenderIds;

    /**
     * Returns the stored array itself, so a change made by one caller is seen by every other
     * caller.
     */
    public static String[] getGcmSenderIds() {
        return gcmSenderIds;
    }

    static Logger logger = Logger.getLogger("FCM");

    /**
     * Checks if the device and the play services are able to use FCM.
     * Does no other work than just returns TRUE or FALSE.
     *
     * @param context the current application context
     */
    public static boolean checkAvailability(Context context) {
        // A null context falls back to the application context held by Monitor. False is returned
        // only if that is null as well.
        if (context == null)
            context = Monitor.getAppContext();

        if (context == null) {
            logger.d("FCM : Application no longer exists");
            return false;
        }

        // The FCMHelper checks report failure by throwing UnsupportedOperationException. No other
        // exception type is caught here.
        try {
            FCMHelper.checkDevice(context);
            FCMHelper.checkPlayService(context);
            logger.d("FCM : Check Device and Check PlayService success");
            return true;

        } catch (UnsupportedOperationException ex) {
            logger.e("FCM: CheckDevice or CheckDevicePlayService failed, and may fail to reply to server with token ", ex);
        }
        return false;
    }

    /**
     * Initialize the firebase App
     *
     * @param context the current application context
     */
    public static FirebaseApp initializeFirebaseApp(Context context){
        logger.i("FCM : Initializing Firebase App");
        return FirebaseApp.initializeApp(context);
    }

    /**
     * @param context the current application context
     * @param senderId the sender Id corresponding to the google account
     * GetTokenFCM Retrieves the current registration token for the client
     */
    public static String getTokenFCM(Context context, String senderId) {
        // Returns null when the token call throws IOException. It can also be null or empty
        // without an exception, so callers must test for both.
        String getTokenFCM = null;
        try {
            // The sender id is the authorized entity and "FCM" is the scope of the requested
            // token.
            getTokenFCM = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
            if (getTokenFCM != null && getTokenFCM.isEmpty()==false) {
                logger.d("FCM: GetTokenFCM not Null or Empty and has value ");
            } else
            {
                logger.i("FCM: GetTokenFCM is empty or Null  ");
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.e("Get Token resulted in exception : ", e );
        }
        return getTokenFCM;
    }


    /**
     * Sign up FCM client for notification messages.
     *
     * @param context the current application context
     * @param SenderID the sender Id corresponding to the google account
     */
    public static void register(Context context, String SenderID) {

        try {
            FirebaseApp firebaseApp = initializeFirebaseApp(context);
            if (firebaseApp != null)
            {
                gcmSenderIds = new String[]{SenderID};
                logger.d("FCM : Register");

                // The sender id is stored in the "FileConn" preferences before the availability
                // check, so it is kept even when registration then fails.
                SharedPreferences.Editor fCMPreferencesEditor = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit();
                fCMPreferencesEditor.putString("SenderId", SenderID);
                fCMPreferencesEditor.apply();

                // When FCM cannot be used the server still gets a reply, an empty id with status
                // 1, and registration stops.
                if(!checkAvailability(context)) {
                replyRegistrationId("", 1);
                return;
							}
                String getFcmToken = getTokenFCM( context, SenderID);
                if(getFcmToken!=null && !getFcmToken.isEmpty()) {
                  logger.d("Token from getTokenFCM");
                  FCMHelper.register(context, SenderID);
                  // Save regId in shared preferences
                  final SharedPreferences prefs = FCMHelper.getFCMPreferences(context);
                    logger.d("FCM : " + "Saving regId to Shared Preferences ");
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(FCM_UNIQUE_ID, getFcmToken);
                    editor.apply();

                  // Status 0 with the token reports success. It is sent only after the token has
                  // been written to the FCM preferences.
                  replyRegistrationId(getFcmToken, 0);
									AnalyticsHelper.sendCustomEvent("FCM", "register");
                 }else {
                logger.i("FCM : registration ID was null or empty, FCM register will not happen");
                }
                return;
            }

        } catch (Exception ex) {
            // Exceptions are only logged, and control then continues with the statements after
            // this block.
            logger.e("Unable to Initialize Firebase App. FCM will not be initiated", ex);
        }

        gcmSenderIds = new String[]{SenderID};
        logger.d("FCM : Register");

        SharedPreferences.Editor fCMPreferencesEditor = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit();
        fCMPreferencesEditor.putString("SenderId", SenderID);
        fCMPreferencesEditor.apply();

        if (!checkAvailability(context)) {
            replyRegistrationId("", 1);
            return;
        }

        String getFcmToken = getTokenFCM(context, SenderID);
        if (getFcmToken != null && !getFcmToken.isEmpty()) {
            logger.d("Token from getTokenFCM");
            FCMHelper.register(context, SenderID);
            // Save regId in shared preferences
            final SharedPreferences prefs = FCMHelper.getFCMPreferences(context);
            logger.d("FCM : " + "Saving regId to Shared Preferences ");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(FCM_UNIQUE_ID, getFcmToken);
            editor.apply();

            replyRegistrationId(getFcmToken, 0);
            AnalyticsHelper.sendCustomEvent("FCM", "register");
        } else {
            logger.i("FCM : registration ID was null or empty, FCM register will not happen");
        }

    }

    /**
     * Unregister FCM client for notification messages.
     *
     * @param context current application context
     */
    public static void unregister(Context context) {
        // When the checks fail, nothing is unregistered and no analytics event is sent.
        if (!checkAvailability(context))
            return;

        FCMHelper.unregister(context);
        AnalyticsHelper.sendCustomEvent("FCM", "deRegister");
    }

    /**
     * Sends the gcm registration id back to the server
     *
     * @param regId      GCM registration id
     * @param statusCode the operation status code
     */
    public static void replyRegistrationId(String regId, int statusCode) {
        // regId may be empty, as in failure replies. JSON or encoding errors end in a warning log
        // only, and the caller is not told the reply was not sent.
        try {
            JSONObject json = new JSONObject();
            json.put("gcmRegId", regId);
            logger.d("Sending Server gcmRegId: ");
            reply(json, statusCode);
            logger.d("Done sending server gcmRegId");
        } catch (JSONException e) {
            logger.w("", e);
        } catch (UnsupportedEncodingException e) {
            logger.w("", e);
        }
    }

    /**
     * Reply to server with json object
     *
     * @param json       JSON data to send as reply
     * @param statusCode operation status code
     * @throws UnsupportedEncodingException if <code>UTF-8</code> encoding is not supported
     */
    private static void reply(JSONObject json, int statusCode) throws UnsupportedEncodingException {
        // The JSON body is sent as UTF-8 bytes with function code 10 and reference 0. The status
        // code travels beside the body, not inside the JSON.
        Response.build(KernelService.shtp,
                ServicesEnumeration.SIMPLE_REQUEST)
                .withFunctionCode(10)
                .withReference(0L)
                .withBuffer(json.toString().getBytes("UTF-8"))
                .withStatus(statusCode)
                .withPostPacket(true)
                .send();
        logger.i("In reply method :Sending Server the gcmRegId");
    }

    /**
     * Called when FIREBASE generates a new registration token for this app;
     * the token is passed to saveToken().
     *
     */
    @Override
    public void onNewToken(String token){
        super.onNewToken(token);
        logger.i("FCM: On newToken called ");
        saveToken(token);
    }

    public void saveToken(String candidateToken){
    }

    /**
     * When a message is received i.e., the job of the onMessageReceived() is to
     * handle incoming messages.
     *
     * @param remoteMessage  Message received from server which contains the data payload
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every incoming message, whatever its payload, triggers a policy refresh and resets the
        // app-update stock-take time. The payload itself is only logged, and the context comes
        // from Monitor, not from this service.
        super.onMessageReceived(remoteMessage);
        logger.i("FCM : " + "On Message received Called with message : " + remoteMessage.getData());
        AnalyticsHelper.sendCustomEvent("FCM", "fcmmessagereceived");
        logger.d("FCM : Message received from server to reconnect, Safe refresh Policy will be called");
        Context appContext = Monitor.getAppContext();
        TellelinHelper.safeRefreshMDMPolicies(appContext);
        WorkUtils.resetLastStockTakeTimeForAppUpdates(appContext);

       // Log the data payload if it is not empty
        if (remoteMessage.getData().size() > 0) {
            logger.d("FCM : " +  "Message data payload: " + remoteMessage.getData());
        }

        //Adding Check if Message contains notification payload
        if (remoteMessage.getNotification() != null) {
            logger.d("FCM : " +  "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

}
