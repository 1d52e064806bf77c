/*
 * Runs a background Android service that keeps finding the app in the foreground and applies the
 * configured whitelist, blacklist and uninstall-prevention rules, opening AppBlockView over apps
 * that break them. All work goes through AppMonitorThreadPool. While the screen is on, a daemon
 * Timer queues a routine MonitorAppsCommand every 5 s. Below Marshmallow, touches seen by the
 * IntercepterView overlay queue a user-interaction command. One worker thread takes commands in
 * turn and runs monitorEvents, which polls the foreground package for a 2 s or 12 s window. Rules,
 * passwords and thresholds come from Monitor.getHandle(), and static flags such as mBootCompleted
 * carry the boot-window state.
 */
package com.tellelin.monitor;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.AppBlockView;
import com.tellelin.Util;
import com.tellelin.android.listener.IUserInterationNofifier;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Implements IUserInterationNofifier so the overlay view, built with this service as its notifier,
 * can call onUserInteraction.
 */
public class AppMonitorService extends Service implements
        IUserInterationNofifier
{
    public static final String PREFS_APPMON_NAME = "AppMonPrefsFile";
    /**
     * onDestroy broadcasts an intent whose action is this same string literal when a restart is
     * requested.
     */
    public static final String INTENT_ACTION_MONITOR_STOP = "Intent.ACTION_MONITOR_STOP";
    private static Logger logger = new Logger("AppMonitorService");
    static String appname = new String();
    /**
     * Gates the per-element list logging in KillApp2.
     */
    private static boolean DEBUG = true;
    MonitorAppsCommand monitorThread = null;

    AppMonitorThreadPool appMonitorThreadPool;
    /**
     * Snapshot of launcher (HOME) packages taken once in onCreate; the whitelist and blacklist
     * checks never block these packages.
     */
    private HashSet<String> homeAppList;
    private static boolean mEnforceWhiteList = false;
    private static boolean mEnforceBlackList = false;
    /**
     * Static, so it spans service instances; until it turns true, doAllChecks applies no rules and
     * only decides whether the boot window has ended.
     */
    private static boolean mBootCompleted = false;
    private static boolean mConfigFileRead = false;
    private static final long STARTTIME = System
            .currentTimeMillis();
    /**
     * Uptime in milliseconds, parsed from the configured threshold; while it stays 0,
     * uptimeMillis() - 0 is positive and the first check ends the boot window.
     */
    private static long THRESHOLD = 0;
    private static int onetime = 0;
    private ActivityManager activityManager = null;
    private WindowManager windowManager = null;

    protected static ArrayList<String> instsafelist = null;
    private static AppMonitorService ithisInstance = null;
    private IntercepterView intercepterView;
    private KillApp2 killApp2;
    private Monitor mMonitorHandle = null;
    private String passwd = null;
    private static final String WHITE_LIST_TAG = "whitelist";
    private static final String BLACK_LIST_TAG = "blacklist";
    BroadcastReceiver screenOnNotificationReceiver;

    private long TIME_ELAPSED = 25000;

    private static final String CPU_ACCT = ":cpuacct:";
    private static final int AID_APP = 10000;
    private static final int AID_USER = 100000;

    /**
     * Index of the cpuacct line inside /proc/<pid>/cgroup. The value -2 means not found yet:
     * read() then gets -2 + 1 = -1 and returns the whole file. Once the line is found at index i,
     * only i + 1 lines are read.
     */
    private int idxCpuAcct = -2;

    private final int DELAY = 10000;    //msec

    private final int APP_MON_SHORT_DELAY = 10;     //msec

    private final int APP_MON_LONG_DELAY = 500;     //msec

    // Max time period for which event monitoring could run
    // after being started by routine (time interuppts)
    private final long  ROUTINE_CHECK_PERIOD = 2000;        // msec

    /**
     * Measured from the last recorded touch, not from when the command starts.
     */
    private final long  USERINTERACT_CHECK_PERIOD = 12000;  //msec

    /**
     * A touch within 9 s of the last recorded one is ignored, so bursts of touches queue at most
     * one command per 9 s.
     */
    private final long UPDATE_TOUCH_EVENT_PERIOD = 9000;  // msec

    private static int APP_USAGE_TIME_INTERVAL = 10;

    private boolean runFlag = false;

    /**
     * Wraps one monitorEvents run so the pool can queue it as a Command.
     */
    private class MonitorAppsCommand implements Command {

        /**
         * True for timer commands, which get a 2 s window starting now. False for touch or retry
         * commands, which get a 12 s window counted from the last touch.
         */
        private boolean isRoutineCall;

        public MonitorAppsCommand(boolean isRoutineCall) {
            this.isRoutineCall = isRoutineCall;
        }

        public void executeCommand() throws InterruptedException {
            monitorEvents(isRoutineCall);
        }

    }

    public AppMonitorService() { }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Home packages are captured before any command can run, because the list checks read
        // homeAppList.
        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        homeAppList = getHomeAppsSet();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        intercepterView = new IntercepterView(this, this);
        // The overlay is used only below Marshmallow. From Marshmallow on, monitorEvents never
        // reads its touch time and times every window from now.
        if (!Util.ATLEAST_MARSHMALLOW) {
            windowManager.addView(intercepterView, intercepterView.getWindowParams());
        }
        appMonitorThreadPool = new AppMonitorThreadPool();
        // The worker thread starts before the timer; the timer's first task runs at once and
        // queues a routine command for it to take.
        appMonitorThreadPool.start();
        appMonitorThreadPool.initTimerExecution();

        // Screen off cancels the timer so no routine commands are queued; screen on creates it
        // again. initTimerExecution does nothing if a timer already exists.
        screenOnNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    appMonitorThreadPool.initTimerExecution();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    appMonitorThreadPool.finishTimerExecution();
                }
            }
        };
        IntentFilter screenOnOffFilter = new IntentFilter();
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenOnOffFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnNotificationReceiver, screenOnOffFilter);
    }

    /**
     * A TextView in a TYPE_PHONE window. With FLAG_NOT_TOUCH_MODAL and FLAG_WATCH_OUTSIDE_TOUCH,
     * touches outside it reach the windows beneath while this view still gets ACTION_OUTSIDE
     * events, which onTouchEvent treats as user activity.
     */
    class IntercepterView extends TextView {

        private WindowManager.LayoutParams windowParams;
        private IUserInterationNofifier userInterationNofifier;
        private Paint mLoadPaint;
        /**
         * Starts at 0, so the first touch always passes the 9 s throttle and notifies.
         */
        private long timeOfLastUIInteraction;

        public IntercepterView(Context context, IUserInterationNofifier notifier) {

            super(context);
            mLoadPaint = new Paint();
            mLoadPaint.setAntiAlias(true);
            mLoadPaint.setTextSize(10);
            mLoadPaint.setARGB(255, 255, 0, 0);
            userInterationNofifier = notifier;

            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            windowParams.gravity = Gravity.TOP | Gravity.RIGHT;
            setTextColor(Color.BLUE);
        }

        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);
        }

        /**
         * Worked example: touches at 0 s, 5 s and 9.5 s. The first notifies and is recorded; the 5
         * s touch is 5000 < 9000 and is dropped; the 9.5 s touch notifies again and moves the
         * recorded time.
         */
        public boolean onTouchEvent(MotionEvent event) {
            long timeOfCurrentUIInteration = System.currentTimeMillis();
            if (timeOfCurrentUIInteration - timeOfLastUIInteraction >= UPDATE_TOUCH_EVENT_PERIOD) {
                timeOfLastUIInteraction = timeOfCurrentUIInteration;
                if (userInterationNofifier != null) {
                    userInterationNofifier.onUserInteraction();
                }
            }
            return super.onTouchEvent(event);
        }

        public WindowManager.LayoutParams getWindowParams() {
            return windowParams;
        }

        public long getTimeOfLastUIInteraction() {
            return timeOfLastUIInteraction;
        }

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onUserInteraction() {

        logger.d("User interacted");

        appMonitorThreadPool.addToQueue(new MonitorAppsCommand(false), true);

    }

    /**
     * Ends the boot window directly, which makes doAllChecks enforce rules from its next call.
     */
    public static void setBootComplete()
    {
        mBootCompleted = true;
        logger.v("##### Boot Complete ####");
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(screenOnNotificationReceiver);

        if (!Util.ATLEAST_MARSHMALLOW) {
            windowManager.removeView(intercepterView);
        }
        appMonitorThreadPool.finishTimerExecution();
        appMonitorThreadPool.interrupt(true);

        if (Monitor.getHandle().getDorestart().equals("true")) {
            try {
                logger.d("Creating intent to restart the service");
                // Sends the restart request as a broadcast. A SecurityException is logged and
                // shutdown continues.
                Intent intent = new Intent(
                        "Intent.ACTION_MONITOR_STOP");
                getBaseContext().sendBroadcast(intent);

            } catch (SecurityException e) {
                logger.e("", e);
            }
        } else {
            logger.d("App mon Service Stopping");
        }
        super.onDestroy();
    }

    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
    }

    /*Gets Currently/Top running Activity*/
    private String getTopActivityPackage()
    {
        List<ActivityManager.RunningTaskInfo> taskInfo = null;
        String packagename = null;
        try {
            taskInfo = activityManager.getRunningTasks(1);
            packagename = taskInfo.get(0).topActivity.getPackageName();
        } catch (Exception e) {
            logger.e("", e);
        }

        return packagename;
    }

    /**
     * Returns the short class name of the top task's activity, or null if the lookup throws. It is
     * used by checkUninstall to compare against getUninstallerName.
     */
    private String getTopActivityClassName()
    {

        List<ActivityManager.RunningTaskInfo> taskInfo = null;
        String classname = null;
        try {
            taskInfo = activityManager.getRunningTasks(1);
            classname = taskInfo.get(0).topActivity
                    .getShortClassName();
            logger.d("TopActivityClassName :" + classname);
        } catch (Exception e) {
            logger.e("", e);
        }

        // Short names relative to the package start with '.', e.g. ".Foo"; stripping the dot gives
        // "Foo", the same simple-name form getUninstallerName returns.
        if ((classname != null) && (classname.charAt(0) == '.')) {
            classname = classname.substring(1);
        }

        return classname;
    }

    /**
     * Resolves ACTION_UNINSTALL_PACKAGE for the package from UserAgentHelper.getPackageName(). It
     * returns the simple name (text after the last dot) of the first resolved activity with a
     * non-null name, e.g. "a.b.Foo" becomes "Foo". Returns null when nothing resolves.
     */
    private String getUninstallerName()
    {
        String retString = null;
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri
                .parse("package:" + UserAgentHelper.getPackageName()));
        List<ResolveInfo> activities = getPackageManager()
                .queryIntentActivities(intent, 0);

        if ((activities != null) && (activities.size() > 0)) {
            for (ResolveInfo info : activities) {

                if (info.activityInfo.name != null) {
                    int index = info.activityInfo.name.lastIndexOf(".");
                    if (index >= 0) {
                        retString = info.activityInfo.name.substring(
                                index + 1);
                    } else
                        retString = info.activityInfo.name;
                    // Found the activity which will be triggered for uninstalling
                    // this app
                    break;
                }
            }
        }

        return retString;
    }

    /**
     * Collects the package of every activity that answers MAIN/HOME. The set removes duplicates
     * when one package has several home activities.
     */
    private HashSet<String> getHomeAppsSet()
    {
        HashSet<String> homeApps = new HashSet<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> activities = getPackageManager()
                .queryIntentActivities(mainIntent, 0);

        if ((activities != null) && (activities.size() > 0)) {
            for (ResolveInfo info : activities) {
                if (info.activityInfo.packageName != null) {
                    homeApps.add(info.activityInfo.packageName);
                }
            }
        }
        return homeApps;
    }

    /**
     * Packages with a MAIN/LAUNCHER entry. It is rebuilt at the start of every monitorEvents run
     * so newly installed apps are included.
     */
    private Set<String> getInstalledAppsSet() {
        HashSet<String> installedApps = new HashSet<String>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(mainIntent, 0);

        if ((activities != null) && (activities.size() > 0)) {
            for (ResolveInfo info : activities) {
                if (info.activityInfo.packageName != null) {
                    installedApps.add(info.activityInfo.packageName);
                }
            }
        }
        return installedApps;
    }

    /**
     * Monitor the events/activites happening in the devices.
     *
     */
    private void monitorEvents (boolean isRoutineCall) throws InterruptedException {
        try {
            Set<String> installedApps = getInstalledAppsSet();
            // Below Marshmallow, a touch command counts from the last recorded touch. Example:
            // touch at T, command starts at T+1 s, so polling lasts until T+12 s, about 11 s.
            long startTimeTouch= (isRoutineCall || Util.ATLEAST_MARSHMALLOW) ? System.currentTimeMillis()
                    : intercepterView.getTimeOfLastUIInteraction();
            long checkPeriod = isRoutineCall ? ROUTINE_CHECK_PERIOD : USERINTERACT_CHECK_PERIOD;

            while ((System.currentTimeMillis() - startTimeTouch) <= checkPeriod) {

                // On Lollipop MR1 and later only the /proc scan is used. Older releases try the
                // reflective process-state lookup first and fall back to /proc.
                if (Util.ATLEAST_LOLLIPOP_MR1) {
                    String foreGrndApp = getForegroundApp();
                    if (foreGrndApp != null) {
                        logger.d("got package name:"+foreGrndApp+ " from getForegroundApp()");
                        // doAllChecks gets true here whatever isRoutineCall is. Because of this,
                        // checkWhiteList skips packages missing from installedApps in every mode.
                        doAllChecks(foreGrndApp, installedApps, true);
                    } else {
                        logger.d("got package name null from getForegroundApp()");
                    }
                } else {
                    ActivityManager.RunningAppProcessInfo proc = getForegroundProc();
                    if (proc != null) {
                        String procName = proc.processName;
                        if (procName != null) {
                            logger.d("got package name:" + procName + " from getForegroundProc()");
                            doAllChecks(procName, installedApps, true);
                        } else {
                            logger.d("getForegroundProc() returned null");
                        }
                    } else {
                        logger.d("getForegroundProc() returned null, now use getForegroundApp()");
                        String foreGrndApp = getForegroundApp();
                        if (foreGrndApp != null) {
                            logger.d("got package name:"+foreGrndApp+ " from getForegroundApp()");
                            doAllChecks(foreGrndApp, installedApps, true);
                        } else {
                            logger.d("again, got package name null from getForegroundApp()");
                        }
                    }
                }

                String uninstallPreRule = Monitor.getHandle()
                        .getmUninstallPrevention();
                // Sleeps 450 ms when uninstall prevention is set to anything other than "true"
                // (case-insensitive). Otherwise it sleeps 10 ms, so the uninstaller screen is seen
                // quickly; a 2 s routine window then allows up to about 200 polls.
                if (!(uninstallPreRule == null)
                        && !uninstallPreRule.equalsIgnoreCase("true")) {
                    // Uninstall prevention is configured but not enabled
                    Thread.sleep(450);
                } else {
                    // Uninstall prevention is enabled or not configured
                    Thread.sleep(10);
                }
            }

        } catch (InterruptedException e) {
            // Rethrown so AppMonitorThreadPool.run sees the interrupt and can requeue or exit.
            throw new InterruptedException();
        }

        catch (Exception e) {
            logger.e("error in reading", e);
            return;
        }

        logger.d("Service stopped");
    }

    /**
     * When passSame is true (passwords match), the uninstaller is left alone. Otherwise the
     * package is recorded for AppBlockView and the block screen opens in "uninstall" mode.
     */
    private void preventUninstall(String packageName, boolean passSame)
    {
        if (!passSame) {
            logger.d("Lauching as Blocking the Uninstall Prevention\n\n");
            AppBlockView.packageName = packageName;
            launch("uninstall", "com.android.settings");
        }
    }

    /**
     * Starts AppBlockView from the application context. FLAG_ACTIVITY_NEW_TASK is needed to start
     * an activity from a non-activity context. The "Name" and "Line" extras carry the block reason
     * and the package or label.
     */
    public void launch(String Name, String Line)
    {
        Context context = Monitor.getAppContext();
        Intent intent = null;

        intent = new Intent(context, AppBlockView.class);

        intent.putExtra("Name", Name);
        intent.putExtra("Line", Line);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Creates the static list on first use. Duplicates are kept, since it is an ArrayList, and the
     * call returns the result of add.
     */
    public static boolean addtoSafeList(String packageName)
    {
        if (instsafelist == null) {
            instsafelist = new ArrayList<String>();
        }

        logger.v("!!!!!!!! Adding to the list=" + packageName);
        return instsafelist.add(packageName);
    }

    /**
     * Precondition: addtoSafeList must have run at least once, because the list is only created
     * there.
     */
    public static void print()
    {
        if (!instsafelist.isEmpty()) {
            for (String temp : instsafelist) {
                logger.v(">>>>>>> SafeListItem =" + temp + "  <<<<<<<");
            }
        }
    }

    /**
     * Asks AdminUtil to kill the package's background processes. Any exception is logged at debug
     * level and swallowed.
     */
    public void closeProcess(String packageName)
    {

        try {
            AdminUtil.killBackgroundProcesses(activityManager, packageName);

            logger.d("closing app " + packageName);
        } catch (Exception e) {
            logger.d("Error" + e);
        }
    }

    /**
     * Has two phases. After the boot window it runs the uninstall, whitelist and blacklist checks
     * on the foreground package. During the boot window it only decides whether the window is
     * over, and the current package is not checked on that call.
     */
    private void doAllChecks(String grabbedPackageName,
            Set<String> installedApps, boolean isRoutineCall) {
        boolean pass = false;
        if (mBootCompleted) {
            if (Monitor.getHandle().getmUninstallPrevention() != null) {
                checkUninstall(grabbedPackageName);
            }
            // Got a package, that too in foreground, so check with my package
            if (!grabbedPackageName.equals(Util
                    .getPackageName(this))) {
                logger.v("Package Name Found in Foreground = " + grabbedPackageName);
                // pass becomes true only when both passwords are set and equal; it then exempts
                // the package from both list checks.
                if (Monitor.getHandle().getUserPasswd() != null
                        && Monitor.getHandle().getPasswd() != null) {
                    pass = Monitor.getHandle().getPasswd()
                            .equals(Monitor.getHandle().getUserPasswd());
                }
                checkWhiteList(grabbedPackageName, pass, installedApps, isRoutineCall);
                checkBlackList(grabbedPackageName, pass);
            }
        } else {
            // An enforced blacklist ends the boot window at once, without looking at the
            // threshold.
            if ((Monitor.getHandle().getEnforceBlackList() != null)
                    && (Monitor.getHandle()
                            .getEnforceBlackList()
                            .equals("true"))) {
                logger.v("Black List Enforced so setting mBootCompleted=" + mBootCompleted);
                mBootCompleted = true;
            } else {
                // A non-numeric threshold throws NumberFormatException, which monitorEvents
                // catches, ending that run.
                if (Monitor.getHandle().getThreshold() != null) {
                    THRESHOLD = Long.parseLong(Monitor.getHandle().getThreshold());
                }
                long diff = 0;
                logger.v("SystemClock.uptimeMillis() = " + SystemClock.uptimeMillis());
                logger.v("System.currentTimeMillis() = " + System.currentTimeMillis());
                logger.v("STARTTIME = " + STARTTIME);
                diff = System.currentTimeMillis() - STARTTIME;
                logger.v("System.currentTimeMillis() - STARTTIME = " + diff);
                logger.v("THRESHOLD = " + THRESHOLD);
                logger.v("SystemClock.uptimeMillis() - THRESHOLD = " + (SystemClock.uptimeMillis() - THRESHOLD));
                // Worked example: THRESHOLD 60000 and uptime 45000 gives -15000, so the window
                // stays open. Uptime 70000 gives 10000, so mBootCompleted turns true.
                if ((SystemClock.uptimeMillis() - THRESHOLD) > 0) {
                    logger.v("Setting BootComplete to true as SystemClock.uptimeMillis() - THRESHOLD =" + (SystemClock.uptimeMillis() - THRESHOLD));
                    mBootCompleted = true;
                }
            }
        }
    }

    /**
     * Acts only when uninstall prevention is "true" and the foreground is
     * com.android.packageinstaller showing the activity that getUninstallerName resolves. A
     * matching password lets the uninstall proceed.
     */
    private void checkUninstall(String grabbedPackageName)
    {
        logger.v("Monitor.getHandle()getmUninstallPrevention() = " + Monitor.getHandle().getmUninstallPrevention());
        if (Monitor.getHandle().getmUninstallPrevention()
                .equals("true")) {
            String grabbedClassName = getTopActivityClassName();
            if (grabbedPackageName.equals("com.android.packageinstaller")
                    && grabbedClassName != null
                    && grabbedClassName.equals(getUninstallerName())) {
                if (Monitor.getHandle().getUserPasswd() != null
                        && Monitor.getHandle().getPasswd() != null) {
                    preventUninstall(
                            grabbedPackageName,
                            Monitor.getHandle()
                                    .getPasswd()
                                    .equals(Monitor.getHandle()
                                            .getUserPasswd()));
                } else {
                    preventUninstall(grabbedPackageName, false);
                }
            }
        }
    }

    /**
     * Blocks a foreground package that is not on the whitelist. Routine calls skip packages
     * without a launcher entry, home apps are exempt, and a matching password exempts everything.
     */
    private void checkWhiteList(String grabbedPackageName, boolean pass, Set<String> installedApps, boolean isRoutineCall)
    {
        boolean catchFound = false;
        if (isRoutineCall && !Utils.isPresentInLauncherList(installedApps, grabbedPackageName)) {
            return;
        }

        if (Monitor.getHandle().getEnforceWhiteList() != null) {
            if (Monitor.getHandle().getEnforceWhiteList()
                    .equals("true")) {

                if (!Utils.isPresentInHomeAppList(homeAppList, grabbedPackageName)) {
                    // Holds the whitelist's monitor while iterating. This keeps out other code
                    // that synchronizes on the same list object.
                    synchronized (Monitor.getHandle().getWhitelist()) {
                        Iterator<String> iterator = Monitor.getHandle()
                                .getWhiteListIterator();
                        while (iterator.hasNext()) {
                            String element = iterator.next();
                            if (grabbedPackageName.equals(element)) {
                                logger.i("Found in WhiteList "
                                        + element);
                                catchFound = true;
                                break;
                            }
                        }
                    }

                    // Blocks only when the package is missing from the whitelist and no password
                    // match was given.
                    if ((catchFound == false) && !pass) {
                        logger.d("Lauching as not in White List packageName: "
                                + grabbedPackageName);
                        AppBlockView.packageName = grabbedPackageName;
                        if (grabbedPackageName != null) {
                            launch("Application",
                                    grabbedPackageName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only when the whitelist flag is "false" and the blacklist flag is "true". An enforced
     * whitelist therefore overrides the blacklist, and a null in either flag disables this check.
     */
    private void checkBlackList(String grabbedPackageName, boolean pass)
    {
        if ((Monitor.getHandle().getEnforceWhiteList() != null)
                && (Monitor.getHandle().getEnforceBlackList() != null)) {
            if (Monitor.getHandle().getEnforceWhiteList()
                    .equals("false")
                    && Monitor.getHandle()
                            .getEnforceBlackList()
                            .equals("true")) {
                if (!Utils.isPresentInHomeAppList(homeAppList, grabbedPackageName)) {

                    synchronized (Monitor.getHandle().getBlacklist()) {
                        Iterator<String> iterator = Monitor
                                .getHandle().getBlackListIterator();
                        while (iterator.hasNext()) {
                            String element = iterator.next();

                            // With pass true, no element can match, so a listed package is left
                            // running.
                            if (grabbedPackageName.equals(element)
                                    && !pass) {
                                logger.i("Found in BlackList " + grabbedPackageName);
                                AppBlockView.packageName = grabbedPackageName;
                                if (grabbedPackageName != null) {
                                    launch("Application",
                                            grabbedPackageName);
                                }
                                break;
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Unit of work for AppMonitorThreadPool; an InterruptedException from it is handled by the
     * pool's run loop.
     */
    public interface Command {
        void executeCommand() throws InterruptedException;
    }

    /**
     * Despite its name, this is a single worker thread that consumes a bounded queue of up to 3
     * commands. It also owns the timer that produces routine commands.
     */
    public class AppMonitorThreadPool extends Thread {

        private boolean isSleeping;
        /**
         * True while the worker is blocked in take(). addToQueue reads it to choose between
         * queuing and interrupting a running command.
         */
        private boolean isMonitoringPool;
        private final int MonitorIntervell = 5000;
        private final int ThreadPoolSize = 3;
        private BlockingQueue<Command> threadQueue;
        private boolean isFinished = false;
        private Timer timerThread;

        public AppMonitorThreadPool() {
            threadQueue = new ArrayBlockingQueue<Command>(ThreadPoolSize);
        }

        @Override
        public void run() {

            while(!isFinished) {
                try {
                    Command command = takeFromQueue();
                    if (command != null) {
                        command.executeCommand();
                    }
                } catch (InterruptedException e) {
                    if (!isFinished) {
                        addToQueue(new MonitorAppsCommand(false), false);
                    }
                } catch (Exception e) {
                    logger.e(e.toString());
                }
            }
        }

        private synchronized void sleep() throws InterruptedException {
            isSleeping = true;
            Thread.sleep(MonitorIntervell);
            isSleeping = false;
        }

        /**
         * Blocks until a command is available; an interrupt while waiting comes out of take() as
         * InterruptedException.
         */
        private Command takeFromQueue() throws InterruptedException {
            Command command = null;
            isMonitoringPool = true;
            command = threadQueue.take();
            isMonitoringPool = false;
            return command;
        }

        /**
         * Synchronized so the timer thread and touch callbacks cannot interleave the size check
         * with add. add would throw IllegalStateException on a full queue. Returns true only when
         * the command was queued; the interrupt path returns false, because run() queues its own
         * replacement.
         */
        public synchronized boolean addToQueue(Command command, boolean force) {
            if (force) {
                if (!isMonitoringPool) {
                    interrupt();
                } else {
                    logger.d("Thread queue size: " + threadQueue.size());
                    if (threadQueue.size() < ThreadPoolSize) {
                        threadQueue.add(command);
                        return true;
                    }
                }
            } else {
                if (threadQueue.size() < ThreadPoolSize) {
                    threadQueue.add(command);
                    return true;
                }
            }
            return false;
        }

        /**
         * Keeps at most one daemon Timer. The first task runs with 0 delay, then every 5000 ms;
         * each task queues a routine command unless the queue already holds 3.
         */
        public synchronized void initTimerExecution() {
            if (timerThread == null) {
                timerThread = new Timer(true);
                timerThread.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        addToQueue(new MonitorAppsCommand(true), false);
                    }
                }, 0, 5000);
            }
        }

        /**
         * Cancelling drops the pending timer tasks, and nulling the field lets initTimerExecution
         * create a new timer later.
         */
        public synchronized void finishTimerExecution() {
            if (timerThread != null) {
                timerThread.cancel();
                timerThread = null;
            }
        }

        /**
         * Sets the flag before interrupting, so the catch in run() sees it and stops instead of
         * requeueing.
         */
        public synchronized void interrupt(boolean isFinished) {
            this.isFinished = isFinished;
            interrupt();
        }

    }

    /**
     * Background task that, for 30 s, kills running processes that break the list rules. Unlike
     * the foreground checks, it has no password or home-app exemptions.
     */
    private class KillApp2 extends AsyncTask<Object, Void, Object> {

        /**
         * Check for each processes and decide which to kill
         */
        public void killrunningApps(ActivityManager activitymanger) {
            List<ActivityManager.RunningAppProcessInfo> procList;

            procList = activitymanger.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : procList) {

                logger.v("!!!!!!!KillApp2!!!!!Processes: " + process.processName);

                if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger.v("Following Process detected to be in ForeGround = "
                            + process.processName);

                }

                candidateforKillinBootWindow(activitymanger,
                        process.processName);
            }

        }

        /**
         ** Killing of the App which is not in White and BlackList if needed
         *
         * @param packageName
         *            of the process
         */
        private synchronized void candidateforKillinBootWindow(
                ActivityManager activitymanger, String packageName
                ) {

            boolean candidateFound = false;

            if (Monitor.getHandle().getEnforceWhiteList() != null) {
                if (Monitor.getHandle().getEnforceWhiteList()
                        .equals("true")) {
                    synchronized (Monitor.getHandle().getWhitelist()) {
                        Iterator<String> iterator = Monitor
                                .getHandle().getWhiteListIterator();
                        while (iterator.hasNext()) {
                            String element = iterator.next();
                            if (DEBUG == true) {
                                logger.v("KillApp2!!!!!!!!!Element in WhiteList= "
                                        + element);
                            }
                            if (packageName.equals(element)) {
                                logger.i("KillApp2candidateforKillinBootWindow()--Found in WhiteList "
                                        + element);
                                candidateFound = true;
                                break;
                            }
                        }
                        if (candidateFound == false) {
                            logger.d("KillApp2Killing as not in White List\n\n");
                            logger.d("KillApp2Package \n\n" + packageName);
                            closeProcess(packageName);

                        }
                    }
                }

            }

            if ((Monitor.getHandle().getEnforceWhiteList() != null)
                    && (Monitor.getHandle().getEnforceBlackList() != null)) {

                if (Monitor.getHandle().getEnforceWhiteList()
                        .equals("false")
                        && Monitor.getHandle()
                                .getEnforceBlackList()
                                .equals("true")) {
                    synchronized (Monitor.getHandle()
                            .getBlacklist()) {

                        Iterator<String> iterator = Monitor
                                .getHandle().getBlackListIterator();
                        while (iterator.hasNext()) {
                            String element = iterator.next();
                            if (DEBUG == true) {
                                logger.v("KillAPP2 !!!!!!!!!Element in BlackList= "
                                        + element);
                            }
                            if (packageName.equals(element)) {
                                logger.i("Found in BlackList or user password did not match"
                                        + element);
                                closeProcess(element);
                                break;
                            }
                        }
                    }
                }
            }

        }

        @Override
        protected Object doInBackground(Object... list) {

            Long timenow = System.currentTimeMillis();

            while ((System.currentTimeMillis() - timenow) < 30000) {

                killrunningApps(activityManager);
                SHTP.Sleep(1000);
            }

            return null;
        }

    }
    
    /**
     * Finds the foreground app by scanning /proc. It keeps app processes (uid at least 10000) in
     * the cpuacct per-process cgroup and outside bg_non_interactive, with oom_score_adj 0 where
     * readable. Of these it picks the lowest non-zero oom_score and returns its package from
     * cmdline, or null.
     */
    private String getForegroundApp() {
        // iterate through processes and using old android hack  
        File[] files = new File("/proc").listFiles();

        int lowestOomScore = Integer.MAX_VALUE;
        String foregroundProcess = null;

        for (File file : files) {
           
            if (!file.isDirectory()) {
                continue;
            }
            int pid;
            try {
                // Only numeric directory names are process ids; other entries are skipped.
                pid = Integer.parseInt(file.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            try {
                String[] cgroups = read(String.format("/proc/%d/cgroup", pid), idxCpuAcct + 1).split("\n");

                if (idxCpuAcct < 0) {
                    for (int i = 1; i < cgroups.length; ++i) {
                        if (cgroups[i].contains(CPU_ACCT)) {
                            idxCpuAcct = i;
                            break;
                        }
                    }
                    if (idxCpuAcct < 0) {
                        continue;
                    }
                }

                // ignore processes with wrong cgroup
                String cgroupApp = cgroups[0];
                String cgroupCpuAcct = cgroups[idxCpuAcct];
                // The cpuacct path must end with this pid, and processes in the bg_non_interactive
                // group count as background.
                if (!cgroupCpuAcct.endsWith(Integer.toString(pid)) || cgroupApp.endsWith("bg_non_interactive")) {
                    continue;
                }
                String cmdline = read(String.format("/proc/%d/cmdline", pid), 1);

                // ignore non-apps
                if (cmdline.startsWith("com.android.systemui") || cmdline.startsWith("android.process")) {
                    continue;
                }
                // Worked example: "3:cpuacct:/uid_10057/pid_1234" splits on ':' to
                // "/uid_10057/pid_1234", then on '/' to "uid_10057", giving uid 10057. That is at
                // least AID_APP, so the process counts as an app.
                int uid = Integer.parseInt(cgroupCpuAcct.split(":")[2].split("/")[1].replace("uid_", ""));
                if (uid < AID_APP) {
                    continue;
                }

                // check process' oom_score
                File fout = new File(String.format("/proc/%d/oom_score_adj", pid));
                if (fout.canRead()) {
                    int oomAdj = Integer.parseInt(read(fout.getAbsolutePath(), 1));
                    if (oomAdj != 0) {
                        continue;
                    }
                }
                int oomscore = Integer.parseInt(read(String.format("/proc/%d/oom_score", pid), 1));
                // A score of 0 never wins, and on equal scores the first process scanned is kept.
                if (oomscore < lowestOomScore && (oomscore != 0)) {                    
                    lowestOomScore = oomscore;
                    foregroundProcess = cmdline;
                }

            } catch (IOException e) {
                // An unreadable process file skips only that process.
                e.printStackTrace();
            }
        }

        if (foregroundProcess != null) {
            // cmdline separates parameters with NUL characters; keep only the package name
            int i = 0;
            while (i < foregroundProcess.length()) {
                char c = foregroundProcess.charAt(i);
                // Worked example: "com.example.app:remote" stops at ':' and becomes
                // "com.example.app".
                if ((c < 'a' || c > 'z') && c != '.' && (c < '0' || c > '9') && c != '_' && (c < 'A' || c > 'Z')) {
                    break;
                }
                i++;
            }
            foregroundProcess = foregroundProcess.substring(0, i);
        }
        return foregroundProcess;
    }
    
    /**
     * Reads up to maxLines lines joined with '\n'. 0 returns "", a negative value reads the whole
     * file, and the reader is closed in finally even when reading throws.
     */
    private static String read(String path, int maxLines) throws IOException {
    	StringBuilder output = new StringBuilder();
    	if (maxLines == 0) {
    		return output.toString();
    	}
    	BufferedReader reader = new BufferedReader(new FileReader(path));
    	try {
    	output.append(reader.readLine());
    	if (maxLines < 0) {
    		for (String line; (line = reader.readLine()) != null; ) {
    			output.append('\n').append(line);
    		}
    	}
    	else {
    		for (int i = 1; i < maxLines; i++) {
    			String line = reader.readLine();
    			if (line == null) {
    				break;
    			}
    			output.append('\n').append(line);
    		}
    	}
    	} finally {
    		reader.close();
    	}
    	return output.toString();
    }


    /**
     * Picks the first process that is IMPORTANCE_FOREGROUND with REASON_UNKNOWN and whose hidden
     * processState field, read by reflection, equals 2. Returns null if none matches, which makes
     * monitorEvents fall back to getForegroundApp.
     */
    private ActivityManager.RunningAppProcessInfo getForegroundProc() {
        ActivityManager.RunningAppProcessInfo result=null;

        Field field = null;
        try {
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
            logger.d("Exception from AppMonitorSrc using Reflection ");
        }

        // Uses the application context's ActivityManager rather than the service's cached one.
        ActivityManager info2 = (ActivityManager) Monitor.getAppContext().getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> appList = info2.getRunningAppProcesses();

        for ( ActivityManager.RunningAppProcessInfo app : appList) {
            if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    app.importanceReasonCode == RunningAppProcessInfo.REASON_UNKNOWN) {

                Integer state = null;
                try {
                    // If the field lookup failed, field is null and getInt throws. The catch
                    // leaves state null, so no process is chosen.
                    state = field.getInt(app);
                } catch (Exception e) {
                }
                // process state 2 marks the process hosting the top activity
                if (state != null && state == 2) {
                    result = app;
                    break;
                }
            }
        }
        return result;
    }

}
