/*
 * Implements the agent interface by handing out helper objects, forwarding analytics and database
 * lookups, and posting "logon required" or "upgrade required" notifications. The application
 * context lives in a static field, so getApplicationContext and getAppContext return whatever
 * setApplicationContext last stored (null before any call). That setter also initialises
 * WorxCrypto with the same context. createLaunchNotification works on two maps owned by the
 * caller, keyed by application label and holding SystemClock.elapsedRealtime() values. It uses
 * them to skip repeated requests, list pending apps and count them, and each notification id is
 * reposted so its single notification grows in place.
 */
package com.pelvaro.work.MAM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.pelvaro.mdx.agent.interfaces.IMDXAgent;
import com.pelvaro.mdx.agent.interfaces.IMDXApplication;
import com.pelvaro.mdx.agent.interfaces.IMDXAsyncTask;
import com.pelvaro.mdx.agent.interfaces.IMDXAuth;
import com.pelvaro.mdx.agent.interfaces.IMDXDevice;
import com.pelvaro.mdx.agent.interfaces.IMDXProfile;
import com.pelvaro.mdx.agent.interfaces.IMDXSecretVault;
import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.analytics.AnalyticsUtil;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

public class MDXAgentImpl implements IMDXAgent
{
    private final static Logger m_logger = Logger.getLogger(MDXAgentImpl.class);
    private final MDXAsyncTaskHelper asyncTaskHelper;
    private final MDXAuthHelper authHelper;
    private final MDXSecretVaultHelper secretVaultHelper;
    private final MDXProfileHelper profileHelper;
    private final MDXApplicationHelper applicationHelper;
    private final MDXDeviceHelper deviceHelper;
    private final MDXVPNHelper vpnHelper;
    /**
     * Static, so every instance and the static getter see the same context.
     */
    private static Context mApplicationContext;
    /**
     * Channel created on Android O and later inside createLaunchNotification; re-creating a
     * channel that already exists with this id makes no change.
     */
    private static String LAUNCH_OR_UPGRADE_CHANNEL_ID = "launchorupgradenotificationchannel";
    private static String LAUNCH_OR_UPGRADE_CHANNEL_NAME = "Launch or upgrade Channel";



    /**
     * Call before anything that needs the context or WorxCrypto; the getters return null until
     * then.
     */
    public void setApplicationContext(Context context)
    {
        mApplicationContext = context;
        WorxCrypto.init (mApplicationContext);
    }



    public static Context getApplicationContext()
    {
        return mApplicationContext;
    }



    /**
     * Each helper is built once here, and the accessors below hand the same instance to every
     * caller except asyncTaskAPIs.
     */
    public MDXAgentImpl()
    {
        asyncTaskHelper = new MDXAsyncTaskHelper ();
        authHelper = new MDXAuthHelper ();
        secretVaultHelper = new MDXSecretVaultHelper ();
        profileHelper = new MDXProfileHelper ();
        applicationHelper = new MDXApplicationHelper ();
        deviceHelper = new MDXDeviceHelper ();
        vpnHelper = new MDXVPNHelper ();
    }



    /**
     * Creates a new MDXAsyncTaskHelper on every call.
     */
    public IMDXAsyncTask asyncTaskAPIs ()
    {
        return new MDXAsyncTaskHelper ();
    }



    public IMDXSecretVault secretVaultAPIs ()
    {
        return secretVaultHelper;
    }



    public IMDXAuth authAPIs ()
    {
        return authHelper;
    }



    public IMDXProfile profileAPIs ()
    {
        return profileHelper;
    }



    public IMDXApplication applicationAPIs ()
    {
        return applicationHelper;
    }



    public IMDXDevice deviceAPIs ()
    {
        return deviceHelper;
    }



    public IMDXVPN vpnAPIs ()
    {
        return vpnHelper;
    }



    public Context getAppContext ()
    {
        m_logger.d ("getAppContext");
        return mApplicationContext;
    }



    /**
     * Opens a writable database through AndroidDatabaseHelper for the given context;
     * getWritableDatabase may create or upgrade it on first use.
     */
    public SQLiteDatabase getSQLiteDatabase (Context context)
    {
        m_logger.d ("getSQLiteDatabase");
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper (context);
        return helper.getWritableDatabase ();
    }



    /*
     * Returns the analytics client id provided by AnalyticsHelper
     */
    @Override
    public String getAnalyticsClientId (Context context)
    {
        return AnalyticsHelper.getClientId (context);
    }



    @Override
    public String getEmailDomainForAnalytics (Context context)
    {
        return AnalyticsUtil.getEmailDomain (context);
    }



    @Override
    public String getUPNDomainForAnalytics (Context context)
    {
        return AnalyticsUtil.getUPNDomain (context);
    }



    /**
     * Reads the calling app's label from its labelRes resource id; only the logon summary uses it.
     */
    private String getAgentName (Context context)
    {
        String agentName = context.getString (context.getApplicationInfo().labelRes);
        return agentName;
    }



    /**
     * Resolves the label of launchPackageName, falling back to the package name itself, and uses
     * it as the key in both maps. A logon request first clears the app from the upgrade map. Any
     * label already in notificationRequestHashMap returns early, so each app is notified at most
     * once while it stays in that map. Otherwise the app is recorded and one notification per id
     * is posted or replaced.
     */
    @Override
    public void createLaunchNotification (Context context,
                                          String launchPackageName,
                                          boolean isLogonRequired,
                                          int logonReqNotificationId,
                                          int appUpgradeReqNotificationId,
                                          final HashMap<String,Long> notificationRequestHashMap,
                                          HashMap<String,Long> appUpgradeHashMap)
    {
        Intent launchIntent = null;

        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Throws NameNotFoundException if the package is not installed; the catch at the end
            // then leaves both maps untouched and posts nothing.
            ApplicationInfo ai = packageManager.getApplicationInfo (launchPackageName, 0);
            CharSequence applicationLabel = packageManager.getApplicationLabel(ai);
            String applicationName = (applicationLabel != null) ? applicationLabel.toString () : null;
            if (applicationName == null) applicationName = launchPackageName;

            // Example: upgrade map {A} and a logon request for A empties the map, so the upgrade
            // notification is cancelled.
            if (appUpgradeHashMap.containsKey (applicationName) && isLogonRequired == true)
            {
                appUpgradeHashMap.remove(applicationName);
                if (appUpgradeHashMap.size() == 0)
                {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel (appUpgradeReqNotificationId);
                }
            }

            if (notificationRequestHashMap.containsKey (applicationName))
            {
                return;
            }

            long currentTime = SystemClock.elapsedRealtime ();
            // Recorded before the launch intent is checked, so a null launch intent still marks
            // this app as notified.
            notificationRequestHashMap.put (applicationName, currentTime);
            // Targets the calling package, not launchPackageName, so tapping the notification
            // opens the host app.
            launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());

            if (launchIntent != null)
            {
                Intent intent = new Intent ();
                intent.setComponent (launchIntent.getComponent ());
                intent.setAction (Intent.ACTION_MAIN);
                intent.addCategory (Intent.CATEGORY_LAUNCHER);
                intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);

                int ntfnDefaults = 0;
                // Sound and vibration only for the first entry. Example: request map {A, B} has
                // size 2, so a logon notification updates silently; the upgrade branch sets them
                // regardless.
                if (notificationRequestHashMap.size() == 1) ntfnDefaults = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE;

                String title;
                String ticker;
                String text;
                String summaryText;
                String info;
                int id;

                if (isLogonRequired)
                {
                    String agentName = getAgentName(context);
                    title = context.getString (R.string.mam_logon_required_title);
                    ticker = String.format(context.getString (R.string.mam_logon_required_ticker), applicationName);
                    text = String.format(context.getString (R.string.mam_logon_required_message), applicationName);
                    summaryText = String.format(context.getString (R.string.mam_logon_required_summary), agentName);
                    // Count of apps waiting for logon, shown as the notification's content info.
                    info = String.valueOf(notificationRequestHashMap.size());
                    id = logonReqNotificationId;
                }
                else
                {
                    title = context.getString (R.string.mam_upgrade_required_title);
                    ticker = String.format (context.getString (R.string.mam_upgrade_required_ticker), applicationName);
                    text = String.format (context.getString (R.string.mam_upgrade_required_message), applicationName);
                    summaryText = context.getString (R.string.mam_upgrade_required_summary);
                    id = appUpgradeReqNotificationId;
                    if (!appUpgradeHashMap.containsKey(applicationName))
                    {
                        appUpgradeHashMap.put(applicationName, currentTime);
                    }
                    // Read after this app is added above, so the count includes it.
                    info = String.valueOf(appUpgradeHashMap.size());
                    ntfnDefaults = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE;
                }

                // The notification id doubles as the request code, and FLAG_UPDATE_CURRENT updates
                // the existing PendingIntent for that code in place.
                PendingIntent pendingIntent = PendingIntent.getActivity (context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (pendingIntent != null)
                {
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle (title);
                    inboxStyle.setSummaryText (summaryText);

                    // TreeSet orders the labels alphabetically; the lines list the request map,
                    // including on upgrade notifications.
                    TreeSet<String> rset 	= new TreeSet<String> (notificationRequestHashMap.keySet ());
                    Iterator<String> rsetKeyIterator = rset.iterator ();
                    while (rsetKeyIterator.hasNext ()) {
                        String key = rsetKeyIterator.next ();
                        inboxStyle.addLine (key);
                    }

                    // On Android O and later the platform builder is used so the channel id can be
                    // set, with its own inbox style holding the same lines.
                    if (Util.ATLEAST_OREO) {
                        NotificationChannel notificationChannel = new NotificationChannel (LAUNCH_OR_UPGRADE_CHANNEL_ID, LAUNCH_OR_UPGRADE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.createNotificationChannel (notificationChannel);

                        Notification.InboxStyle platformInboxStyle = new Notification.InboxStyle ()
                                .setBigContentTitle (title)
                                .setSummaryText (summaryText);
                        for (String key : rset) {
                            platformInboxStyle.addLine (key);
                        }

                        Notification.Builder notification = new Notification.Builder (context)
                                .setSmallIcon (R.drawable.stat_tellelin)
                                .setContentTitle (title)
                                .setContentText (text)
                                .setContentInfo (info)
                                .setSmallIcon (R.drawable.stat_tellelin)
                                .setColor (context.getResources ().getColor (R.color.teal50))
                                .setTicker (ticker)
                                .setVibrate (new long [] {2})
                                .setDefaults (ntfnDefaults)
                                .setContentIntent (pendingIntent)
                                .setStyle (platformInboxStyle)
                                .setChannelId (LAUNCH_OR_UPGRADE_CHANNEL_ID);

                        m_logger.d ("Notification should show up");
                        // Posting under the same id replaces the earlier notification, so the list
                        // grows inside one notification.
                        notificationManager.notify (id, notification.build ());

                    } else {

                        NotificationCompat.Builder notification
                                = new NotificationCompat.Builder (context)
                                .setContentTitle (title)
                                .setContentText (text)
                                .setContentInfo (info)
                                .setSmallIcon (R.drawable.stat_tellelin)
                                .setColor (context.getResources ().getColor (R.color.teal50))
                                .setTicker (ticker)
                                .setStyle (inboxStyle)
                                .setVibrate (new long [] {2})
                                .setDefaults (ntfnDefaults)
                                .setContentIntent (pendingIntent);

                        // Only one notification is shown at a time on the notification tray. Any new notification replaces the existing one.
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
                        notificationManager.notify (id, notification.build ());
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }



    /**
     * Drawable returned as the agent's icon resource.
     */
    public int getIconResourceID()
    {
        return R.drawable.icon;
    }



	/**
	 * Returns true for any context; ctx is not read.
	 */
	public boolean getMigrationCompleted(Context ctx)
    {
        return true;    
    }
}
