/*
 * Keeps one persistent connection-state notification in the tray and posts one-off error,
 * permission, server, foreground-service and full-screen notifications. start(service) must run
 * first: it stores the service, decides whether the icon is disabled, builds the shared
 * notification and builder, and starts a single background thread. On each pass the thread reads
 * the connection state, takes the service into or out of the foreground, and swaps the small icon
 * under ID. update() and updateTransfer() set static flags and then interrupt the thread. That
 * wakes it from its hour-long idle sleep so it reacts at once. Most other methods are independent
 * helpers that build a channel on Oreo or later and post under a caller-chosen or fixed id.
 */
package com.tellelin.gui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.activities.MAMService;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.ReadConfig;
import com.tellelin.monitor.Monitor;

/**
 * The tray monitor. This class implements the thread responsible for updating the tray icon. It also posts the
 * error and server notifications.
 */
public class NPNotification {

    /**
     * ID is the id the thread passes to startForeground, and every later icon change re-posts
     * under it, so the foreground notification is replaced in place rather than duplicated.
     */
    public static final int ID                     = 1657,
        ERROR_ID                = 1658,
        SECURITY_ID             = 1662,
        PASSWORD_COMPLIANCE_ID  = 1661,
        CAMERA_POLICY_ID        = 1660;
    public static final String PREFS_CONN = "FileConn";
    private static Logger                   logger = Logger.getLogger("NPNotification");
    /**
     * The current connection notification, rebuilt from notificationBuilder after each icon
     * change. start() must set it before the thread runs because startForeground needs it, and
     * updateStatWhileTransferring reads its icon field to skip re-posting an unchanged icon.
     */
    private static Notification             notification;
    private static PendingIntent            notificationIntent;
    /**
     * Shared builder that is mutated in place by setSmallIcon, so each rebuild keeps the builder's
     * other settings and only the icon differs.
     */
    private static NotificationCompat.Builder    notificationBuilder;
    /**
     * True only when there is a transfer, false when there is no transfer or when connecting.
     */
    public static boolean                   transferring;
    /**
     * Set by update() and updateTransfer(), cleared at the top of each pass. If it is true again
     * by the end of the pass, the hour-long sleep is skipped and the next pass starts at once. It
     * also stops the steady-state icon block from running during that pass.
     */
    private static boolean                  notificationUpdate;
    /**
     * Created on the notification thread when it starts; in the shown code only that thread uses
     * it.
     */
    private static NotificationManagerCompat mNM;
    private static String ERROR_CHANNEL_ID = "errornotificationchannel";
    private static String ERROR_CHANNEL_NAME = "Error Channel";


    private static String SECURITY_CHANNEL_ID = "securitynotificationchannel";
    private static String SECURITY_CHANNEL_NAME = "Security Channel";

    private static String SERVER_CHANNEL_ID = "servernotificationchannel";
    private static String SERVER_CHANNEL_NAME = "Server Channel";

    private static String CONNECTION_CHANNEL_ID = "connectionnotificationchannel";
    private static String CONNECTION_CHANNEL_NAME = "Connection Channel";

    private static String FOREGROUNDSERVICE_CHANNEL_ID = "foregroundservicenotificationchannel";
    private static String FOREGROUNDSERVICE_CHANNEL_NAME = "Foreground Service Channel";

    private static String AFW_CHANNEL_ID = "afwnotificationchannel";
    private static String AFW_CHANNEL_NAME = "AFW Notification Channel";

    private static String BACKGROUND_ACTIVITY_START_CHANNEL_ID = "backgroundactivitystartchannel";
    private static String BACKGROUND_ACTIVITY_START_CHANNEL_NAME = "backgroundactivitystartchannel";


    /**
     * Every server notification takes the next id, starting right after SECURITY_ID, the highest
     * fixed id, so consecutive ones don't replace each other or the fixed-id notifications.
     */
    private static int              notificationId = SECURITY_ID + 1;
    /**
     * On Oreo and later start() forces this to false; below Oreo it comes from the tray-icon
     * setting. When true, the thread leaves the foreground and cancels all of the app's
     * notifications on every pass.
     */
    public static boolean                   disableNotification;
    /**
     * The thread responsible for toggling the flashing transfer or connection icons.
     */
    private static final Thread             notificationsThread = new Thread()
    {
        /**
         * Sleeps for the number of milliseconds that must be waited before doing the toggle.
         */
        private void Sleep(long milliseconds)
        {
            // Needed to prevent a TOCTOU race condition: thread.interrupt() may happen after everything, before sleep().
            long endTime = System.nanoTime() + milliseconds * (1000 * 1000);
            // An interrupt throws out of Thread.sleep. The loop then recomputes the time left from
            // endTime and sleeps again, so update() calls never shorten these waits. For example,
            // Sleep(1000) interrupted at 300 ms sleeps about 700 ms more. Only the hour-long sleep
            // at the end of run() is cut short.
            do
            {
                try
                {
                    Thread.sleep(milliseconds);
                    break; // The full sleeping time is elapsed
                }
                catch (InterruptedException e)
                {
                    // Integer division truncates, so less than 1 ms remaining counts as 0 and ends
                    // the wait.
                    milliseconds = (endTime - System.nanoTime()) / (1000 * 1000);
                    if (milliseconds <= 0)
                        break; // the interrupts are received after the full sleeping time was waited => sleep() "will be called" in the past
                }
            }
            while (true);
        }


        @Override
        public void run()
        {
            // NotificationManagerCompat is obtained from the monitor's application context, not
            // from the stored service.
            mNM = NotificationManagerCompat.from(Monitor.getAppContext());
            // Tracks whether startForeground has been called, so that foreground start and stop
            // happen only on transitions and not on every pass.
            boolean inForeground = false;
            for (;;)
            {
                // Clearing the flag before doing any work means an update() that arrives during
                // this pass leaves it true, and the end-of-loop check then runs another pass
                // instead of sleeping an hour.
                notificationUpdate = false;
                // The server type is read once per pass, and every state lookup in the pass uses
                // it.
                ServerType serverType = getServerType();
                if (!disableNotification)
                {
                    if (!inForeground)
                    {
                        logger.i("Setting " + service.getClass().getName() + " in foreground");
                        // Needs start() to have stored both service and notification; start()
                        // assigns them before it starts this thread.
                        service.startForeground(ID, notification);
                        inForeground = true;
                    }

                    // Each iteration clears transferring, refreshes the icon and waits one second.
                    // A further updateTransfer() sets the flag again and keeps the loop alive, so
                    // the loop ends about a second after the last transfer signal.
                    if (transferring)
                        do
                        {
                            if (disableNotification)
                                break; // notifications got disabled while transferring, stop updating the icon

                            transferring = false;

                            // quickly update the state icon
                            updateStatWhileTransferring(serverType);

                            Sleep(1000);
                            // Because the flag is updated when the thread is awaken
                        }
                        while (transferring);
                    else if (getNotificationState(serverType) == ConnectionState.STATE_CONNECTING)
                    {
                        // For a connecting state the animated icon is posted once. The thread then
                        // polls every second until the state changes or notifications are
                        // disabled.
                        notificationBuilder.setSmallIcon(R.drawable.stat_connecting_animation);

                        // Updating the icon
                        notification = notificationBuilder.build();
                        mNM.notify(ID, notification);

                        do
                            Sleep(1000);
                        while (getNotificationState(serverType) == ConnectionState.STATE_CONNECTING && !disableNotification);

                        // A connection attempt that ends disconnected also drops any transfer
                        // signalled while it was connecting.
                        if (getNotificationState(serverType) == ConnectionState.STATE_DISCONNECTED)
                            transferring = false; // The transfer is interrupted
                    }

                    // The steady-state icon is posted only when no update or transfer was
                    // signalled during this pass; otherwise the next pass handles the new state at
                    // once. Each branch queries the state again, so the state may change between
                    // checks. The anonymous branch posts nothing and falls through to the idle
                    // sleep.
                    if (!notificationUpdate && !transferring)
                        if (getNotificationState(serverType) == ConnectionState.STATE_DISCONNECTED)
                        {
                            notificationBuilder.setSmallIcon(R.drawable.stat_not_connected);

                            // Updating the icon
                            notification = notificationBuilder.build();
                            mNM.notify(ID, notification);

                            Sleep(1000);
                        }
                        else if (getNotificationState(serverType) == ConnectionState.STATE_CONNECTED)
                        {
                            notificationBuilder.setSmallIcon(R.drawable.stat_connected);

                            // Updating the icon
                            notification = notificationBuilder.build();
                            mNM.notify(ID, notification);

                            Sleep(1000);
                        }
                        else if (getNotificationState(serverType) == ConnectionState.STATE_ANONYMOUS)
                        {
                            // Weird stuff happened again...
                            logger.w("MDM connection in legacy state: STATE_ANONYMOUS !!!");
                        }
                        else
                        {
                            // Any other state, such as a connecting state that began after the
                            // check above, just waits a second before the idle sleep.
                            Sleep(1000);
                        }
                }
                else
                {
                    // No icon and no waiting for connection (external connect call)

                    if (inForeground)
                    {
                        // Passing true also removes the foreground notification from the tray.
                        service.stopForeground(true);
                        inForeground = false;
                    }


                    // The state checks only choose whether to wait; every branch waits the same
                    // one second. A connecting state skips this first wait and gets only the one
                    // after cancelAll.
                    if (getNotificationState(serverType) == ConnectionState.STATE_DISCONNECTED)
                        // Nothing to be done for the icon
                        Sleep(1000);
                    else if (getNotificationState(serverType) == ConnectionState.STATE_CONNECTED)
                        // Nothing to be done for the icon
                        Sleep(1000);
                    else if (getNotificationState(serverType) == ConnectionState.STATE_ANONYMOUS)
                    {
                        // Weird stuff happened again...
                        Sleep(1000);
                    }

                    // cancelAll removes every notification this app has posted, including error
                    // and server notifications, not only the icon.
                    mNM.cancelAll();
                    Sleep(1000);
                }



                // The idle wait is 1000 * 60 * 60 ms, one hour. Normally it ends early when
                // update() or updateTransfer() interrupts the thread. It is skipped when one of
                // them already set notificationUpdate during this pass.
                if (!notificationUpdate)
                    try
                    {Thread.sleep(1000 * 60 * 60);}
                    catch (InterruptedException e)
                    {/* Ignored */}
            }
        }


        // this function is called when there is a transfer from the device,
        // quickly change the state icon
        private void updateStatWhileTransferring(ServerType serverType) {
            // A value of -1 means the icon is unchanged. Android resource ids are positive, so the
            // check changeResId >= 0 below tells a real icon apart.
            int changeResId = -1;

            // Each branch compares the wanted icon with the icon field of the last built
            // notification. This way the one-second transfer loop re-posts only when the state
            // actually moved.
            if (getNotificationState(serverType) == ConnectionState.STATE_DISCONNECTED && R.drawable.stat_not_connected != notification.icon)
            {

                changeResId = R.drawable.stat_not_connected;
            }
            else if (getNotificationState(serverType) == ConnectionState.STATE_CONNECTING && R.drawable.stat_connecting_animation != notification.icon)
            {

                changeResId = R.drawable.stat_connecting_animation;

            } else if (getNotificationState(serverType) == ConnectionState.STATE_CONNECTED && R.drawable.stat_connected != notification.icon)
            {

                changeResId = R.drawable.stat_connected;

            } else if (getNotificationState(serverType) == ConnectionState.STATE_ANONYMOUS) {
                // Weird stuff happened again...
                logger.w("MDM connection in legacy state: STATE_ANONYMOUS !!!");
            }

            if (changeResId >= 0){
                notificationBuilder.setSmallIcon(changeResId);

                // Updating the icon
                notification = notificationBuilder.build();
                mNM.notify(ID, notification);
            }

        }
    };

    /**
     * Set by start() and read only by the notification thread for foreground start and stop. A
     * later start() call with another service redirects the running thread to it.
     */
    private static Service service;


    /**
     * Wakes the notification thread so that it refreshes the icon.
     */
    public static void update()
    {
        // The flag is set before the interrupt so the woken thread sees it when it reaches the
        // end-of-loop check.
        notificationUpdate = true;
        notificationsThread.interrupt();
    }

    public static void createNotification(Context mContext, String msg,
                                          Intent notificationIntent, int id){
        // Defaults to a non-ongoing notification, which disappears when tapped.
        createNotification(mContext, msg, notificationIntent, id, false);
    }

    // Posts a notification that opens the given intent
    public static void createNotification(Context mContext, String msg,
                                          Intent notificationIntent, int id, boolean ongoing) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras with this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Oreo and later a channel must exist before posting. Creating one with an id that
        // already exists does not duplicate it.
        if (Util.ATLEAST_OREO) {
            int mnimportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(AFW_CHANNEL_ID, AFW_CHANNEL_NAME, mnimportance);
            mChannel.setSound(null, null);


            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(mChannel);

            // setAutoCancel(!ongoing) means an ongoing notification stays until cancelNotification
            // or dismissNotification is called with the same id.
            Notification notification = new Notification.Builder(mContext)
                    .setSmallIcon(R.drawable.stat_not_connected)
                    .setColor(mContext.getResources().getColor(R.color.teal50))
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(!ongoing)
                    .setTicker(msg)
                    .setContentIntent(contentIntent)
                    .setOngoing(ongoing)
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setStyle(new Notification.BigTextStyle())
                    .setContentText(msg)
                    .setChannelId(AFW_CHANNEL_ID)
                    .build();

            logger.d("AFW Notification should show up");

            // Posting again under the same id replaces the earlier notification instead of adding
            // another one.
            notificationManager.notify(id, notification);

        } else {
            // Below Oreo there are no channels, so the compat builder posts directly.
            NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
            mBuilder.setSmallIcon(R.drawable.stat_not_connected)
                    .setColor(mContext.getResources().getColor(R.color.teal50)).setTicker(msg)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(!ongoing).setOngoing(ongoing)
                    .setContentIntent(contentIntent)
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentText(msg);

            //launching the "Tellelin MDM" notification
            compat.notify(id, mBuilder.build());
        }


    }


    /**
     * Does the same thing as dismissNotification.
     */
    public static void cancelNotification(Context mContext, int notifId){
        // remove the notification
        NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);
        compat.cancel(notifId);
    }

    /**
     * Creates a NotificationChannel with no version check, so it can be called only on Oreo or
     * later. The high importance and setFullScreenIntent(..., true) let the system launch the
     * pending intent directly instead of only showing it in the tray.
     */
    public static void backgroundActivitystartNotification(PendingIntent mPendingIntent,int notificationId, String message) {

        int mnimportance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(BACKGROUND_ACTIVITY_START_CHANNEL_ID, BACKGROUND_ACTIVITY_START_CHANNEL_NAME, mnimportance);

        // Cert.context is filled from the monitor's application context when it is empty, and it
        // stays set for later callers.
        if (Cert.context == null)
            Cert.context = Monitor.getAppContext();

        NotificationManager notificationManager = (NotificationManager) Cert.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);

        Notification notification = new Notification.Builder(Cert.context)
                .setSmallIcon(R.drawable.stat_connected)
                .setColor(Cert.context.getResources().getColor(R.color.teal50))
                .setContentIntent(mPendingIntent)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentTitle(Cert.context.getText(R.string.app_name))
                .setStyle(new Notification.BigTextStyle())
                .setChannelId(BACKGROUND_ACTIVITY_START_CHANNEL_ID)
                .setFullScreenIntent(mPendingIntent, true)
                .setContentText(message)
                .build();

        logger.d("Notification should show up");

        notificationManager.notify(notificationId, notification);


    }

    // Builds and posts the notification used by foreground services
    public static Notification foregroundServiceNotification(Context context, String message) {

        int mnimportance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel mChannel = new NotificationChannel(FOREGROUNDSERVICE_CHANNEL_ID, FOREGROUNDSERVICE_CHANNEL_NAME, mnimportance);
        mChannel.setSound(null, null);


        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_tellelin)
                .setColor(context.getResources().getColor(R.color.teal50))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(context.getText(R.string.app_name))
                .setChannelId(FOREGROUNDSERVICE_CHANNEL_ID)
                .setContentText(message)
                .build();

        logger.d("Notification should show up");

        notificationManager.notify(101, notification);

        return notification;
    }

    /*
     * Posts an error on the tray.
     */
    public static void errorNotification(Context mContext, String error)
    {

        // Tapping an error notification opens LauncherActivity, and CLEAR_TOP removes any
        // activities stacked above an existing instance.
        Intent notificationIntent = new Intent(mContext, LauncherActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Util.ATLEAST_OREO) {
            // do error notification for Android O
            logger.d("Android O notification");

            int mnimportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(ERROR_CHANNEL_ID, ERROR_CHANNEL_NAME, mnimportance);
            mChannel.setSound(null, null);


            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(mContext)
                    .setColor(mContext.getResources().getColor(R.color.teal50))
                    .setSmallIcon(R.drawable.stat_not_connected)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setTicker(error)
                    .setContentIntent(contentIntent)
                    .setOngoing(false)
                    .setStyle(new Notification.BigTextStyle())
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setContentText(error)
                    .setChannelId(ERROR_CHANNEL_ID)
                    .build();

            logger.d("Notification should show up");

            // A fixed id means each new error replaces the previous one, so at most one error
            // notification shows at a time.
            notificationManager.notify(ERROR_ID, notification);

        } else {
            NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
            mBuilder.setSmallIcon(R.drawable.stat_not_connected)
                    .setColor(mContext.getResources().getColor(R.color.teal50)).setTicker(error)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false)
                    .setContentIntent(contentIntent)
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setContentText(error);

            //launching the "Tellelin MDM" notification
            compat.notify(ERROR_ID, mBuilder.build());
        }
    }

    public static void dismissNotification(Context mContext, int notifId)
    {
        NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);
        compat.cancel(notifId);
    }

    /**
     * The builder and compat manager are created up front but are used only in the pre-Oreo
     * branch.
     */
    public static void errorPermissionNotification(Context mContext)
    {
        NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

        Intent notificationIntent = new Intent(mContext, LauncherActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Util.ATLEAST_OREO) {
            // do error notification for Android O
            logger.d("Android O Permission notification");

            int mnimportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(ERROR_CHANNEL_ID, ERROR_CHANNEL_NAME, mnimportance);
            mChannel.setSound(null, null);


            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(mContext)
                    .setColor(mContext.getResources().getColor(R.color.teal50))
                    .setSmallIcon(R.drawable.stat_not_connected)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setTicker(mContext.getText(R.string.errorPermissionNotificationMessage))
                    .setContentIntent(contentIntent)
                    .setOngoing(false)
                    .setContentIntent(contentIntent)
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setContentText(mContext.getText(R.string.errorPermissionNotificationMessage))
                    .setChannelId(ERROR_CHANNEL_ID)
                    .build();

            logger.d("Notification should show up");

            // On Oreo and later this posts under SECURITY_ID with the app name as title. The
            // pre-Oreo branch posts under ERROR_ID with the permission title, so there it replaces
            // any pending error notification.
            notificationManager.notify(SECURITY_ID, notification);



        } else {
            mBuilder.setSmallIcon(R.drawable.stat_not_connected)
                    .setColor(mContext.getResources().getColor(R.color.teal50))
                    .setTicker(mContext.getText(R.string.errorPermissionNotificationMessage))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false)
                    .setContentIntent(contentIntent)
                    .setContentTitle(mContext.getText(R.string.errorPermissionNotificationTitle))
                    .setContentText(mContext.getText(R.string.errorPermissionNotificationMessage));

            //launching the "Tellelin MDM" notification
            compat.notify(ERROR_ID, mBuilder.build());
        }
    }
    /**
     * Posts a notification to the tray. An optional "sound;" prefix names a raw sound resource to play.
     */
    public static void serverNotification(Context mContext, String inputContent)
    {
        // Only the first semicolon splits the input. For example, "Beep.mp3;Hello" gives the sound
        // "beep" and the text "Hello". ";Hello" gives "Hello" with no sound. Input without a
        // semicolon is shown unchanged.
        String content = inputContent;
        Uri sounduri = null;

        int firstSemicolon = content.indexOf(';');
        if (firstSemicolon >= 0)
        if (firstSemicolon == 0)
            content = content.substring(firstSemicolon + 1);
        else
        {
            // The name is lowercased because Android raw resource names are lowercase.
            String sound = content.substring(0, firstSemicolon).toLowerCase();
            content = content.substring(firstSemicolon + 1);

            // Only an extension after the first character is stripped; with lastDot > 0, ".wav"
            // keeps its whole name.
            int lastDot =  sound.lastIndexOf('.');
            if (lastDot > 0)
            sound = sound.substring(0, lastDot);

            // The name becomes a URI to a raw resource in this app's own package.
            sounduri = Uri.parse("android.resource://" + Util.getPackageName(mContext) + "/raw/" + sound);
        }

        // The text is capped at 16 * 256 = 4096 characters. A 5000-character message keeps 4093
        // characters plus "...", for exactly 4096.
        if (content.length() > 16 * 256)		content = content.substring(0, 16 * 256 - 3) + "...";
        // (2 - 1) * 256 = 256, so a longer ticker becomes 253 characters plus "...". Only the
        // pre-Oreo branch uses this shortened ticker; the Oreo branch passes the full content.
        String ticker = content.length() > (2 - 1) * 256 ? content.substring(0, (2 - 1) * 256 - 3) + "..." : content;

        // The full (capped) text is passed in the "text" extra, and NotificationActivity shows it
        // when the notification is tapped.
        Intent notificationIntent = new Intent(mContext, NotificationActivity.class);
        notificationIntent.putExtra("text", content);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Util.ATLEAST_OREO) {
            logger.d("Android O notification");

            int mnimportance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(SERVER_CHANNEL_ID, SERVER_CHANNEL_NAME, mnimportance);
            // A null URI leaves the channel silent; otherwise the parsed raw resource is set as
            // the channel sound.
            mChannel.setSound(sounduri, null);


            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            Notification notification = new Notification.Builder(mContext)
                    .setColor(mContext.getResources().getColor(R.color.teal50))
                    .setSmallIcon(R.drawable.stat_not_connected)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setTicker(content)
                    .setContentIntent(contentIntent)
                    .setOngoing(false)
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setContentText(content)
                    .setChannelId(SERVER_CHANNEL_ID)
                    .setSound(sounduri)
                    .build();

            logger.d("Notification should show up");

            // The post-increment gives each server notification its own id, so they stack instead
            // of replacing one another.
            notificationManager.notify(notificationId++, notification);

        } else {
            NotificationManagerCompat compat = NotificationManagerCompat.from(mContext);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
            mBuilder.setSmallIcon(R.drawable.stat_tellelin)
                    .setColor(mContext.getResources().getColor(R.color.teal50)).setTicker(ticker)
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true).setOngoing(false)
                    .setContentIntent(contentIntent)
                    .setContentTitle(mContext.getText(R.string.app_name))
                    .setContentText(content);

            // The sound is set only when a prefix was given, so plain messages use the builder's
            // default.
            if (sounduri != null)
                mBuilder.setSound(sounduri);

            //launching the "Tellelin MDM" notification
            Notification notification = mBuilder.build();

            compat.notify(notificationId++, notification);
        }

        // Both branches reach this after posting, so every server notification resets the
        // app-update stock-take time.
        WorkUtils.resetLastStockTakeTimeForAppUpdates(mContext);
    }

    public static void updateTransfer()
    {
        // transferring is set before the interrupt so that the thread either enters the transfer
        // loop or keeps it running. An interrupt absorbed by Sleep still leaves the flag for the
        // loop's while check.
        transferring = true;
        notificationUpdate = true;
        // Updating the icon
        notificationsThread.interrupt();
    }

    /**
     * Starts the icon.
     */
    public static void start(Service service)
    {
        // The service must be stored before the thread starts, because the thread's first pass
        // calls startForeground on it.
        NPNotification.service = service;

        if (Cert.context == null)
            Cert.context = Monitor.getAppContext();

        // On Oreo and later the icon is always enabled; the tray-icon setting is read only on
        // older versions.
        if (Util.ATLEAST_OREO )
            disableNotification = false;
        else
            disableNotification = new ReadConfig(service.getBaseContext()).getTrayIcon();

        // The notification is built before the thread starts, because the first pass hands it to
        // startForeground.
        notification = getNotification(service.getBaseContext());
        // A Thread can be started only once, so repeated start() calls hit the catch. The service
        // and notification fields are still replaced by this call.
        try
        {notificationsThread.start();}
        catch (IllegalThreadStateException e)
        {logger.w("Notification thread already started");}
    }

    /**
     * Gets the notification that is to be displayed
     *
     * @return A popup notification to display
     */
    public static Notification getNotification(Context context) {

        // Both shared fields are rebuilt on every call. The thread's next icon change therefore
        // starts from this fresh builder, whose small icon is stat_not_connected.
        notificationIntent = getPendingIntentForNotification(context);
        notificationBuilder = getNotificationBuilder(context);

        if (Util.ATLEAST_OREO ) {

            logger.d("Android O notification");

            int mnimportance = NotificationManager.IMPORTANCE_DEFAULT;
            // The connection channel is created silent before the builder, which carries its
            // channel id, is built.
            NotificationChannel mChannel = new NotificationChannel(CONNECTION_CHANNEL_ID, CONNECTION_CHANNEL_NAME, mnimportance);
            // No sound for the connection state notification
            mChannel.setSound(null,null);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

        }

        Notification notification = notificationBuilder.build();
        // The flags are assigned, not OR-ed, so the built notification keeps FLAG_NO_CLEAR and
        // drops any flags the builder had set.
        notification.flags = Notification.FLAG_NO_CLEAR;

        return notification;
    }

    private static NotificationCompat.Builder getNotificationBuilder(Context context) {

        // The base settings are an ongoing notification with the not-connected icon; the thread
        // later changes only the icon.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getText(R.string.app_name)).setContentText(context.getText(R.string.notification))
                .setOngoing(true).setSmallIcon(R.drawable.stat_not_connected)
                .setColor(context.getResources().getColor(R.color.teal50))
                .setContentIntent(getPendingIntentForNotification(context));

        // On Oreo and later the channel id must match the channel created in getNotification, or
        // the notification cannot post.
        if (Util.ATLEAST_OREO) {
            mBuilder.setTicker(context.getText(R.string.notification))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(false).setChannelId(CONNECTION_CHANNEL_ID);
        }
        return mBuilder;
    }

    // Used to start LauncherActivity on clicking notification
    private static PendingIntent getPendingIntentForNotification(Context context) {

        Intent intent = new Intent(context, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent (same activity, request
        // code 0) before a new one is created.
        return PendingIntent.getActivity(context, 0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private static ConnectionState getNotificationState(ServerType serverType){


        ConnectionState state;

        // MDM and combined MAM/MDM servers use the kernel connection state, and a MAM-only server
        // uses the MAM service's state. Any other type, including null, falls back to the kernel
        // state.
        if(serverType == ServerType.MAM_MDM_TYPE || serverType == ServerType.MDM_TYPE)
            state = KernelService.connectionState;
        else if (serverType == ServerType.MAM_TYPE)
            state = MAMService.mNotificationState;
        else
            state = KernelService.connectionState;

        return state;

    }

    private static ServerType getServerType(){
        // The type is read fresh through WorkUtils using the monitor's application context, so a
        // change in server type shows on the next pass.
        return WorkUtils.getServerType(Monitor.getAppContext());
    }
}
