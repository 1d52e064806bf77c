/*
 * Keeps an allow-list of package names with their Linux uids, resolved through the PackageManager,
 * and answers whether a given uid belongs to an allowed app. The constructor stores the list and
 * either switches to allow-all, when a "*" entry is present, or calls initAppDetector to resolve
 * every name. addApps and removeApps change both lists together under the object's lock, so
 * checkUid always sees names and uids that match. The list passed in is held, not copied, so
 * dropping unknown packages also shrinks the caller's list.
 */
package com.pelvaro.MAM.Android.AuthSSO.appdetector;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class AllowedApp {

    private static final String TAG = "MDX-MITM-AllowedApp";
    private ArrayList<String> mAllowedApp = new ArrayList<String>();
    private ArrayList<Integer> mAllowedUid = new ArrayList<Integer>();
    private PackageManager mPackageManager;
    private boolean mAllowAll;
    private MITMLogger logger = MITMLogger.getLogger();

    protected AllowedApp() {

    }

    public AllowedApp(ArrayList<String> mApplist, Context con) {

        mPackageManager = con.getPackageManager();

        if(mApplist != null){

            // A "*" entry returns before any uid lookup, so mAllowedUid stays empty and only
            // mAllowAll decides checkUid.
            mAllowedApp = mApplist;

            if(mAllowedApp.contains("*")){
                logger.d(TAG, "mAllowAll = true");
                mAllowAll = true;
                return;
            }

        }

        initAppDetector();

    }

    /**
     * Resolves each name to its uid and removes names that are not installed through the iterator,
     * so the list keeps only apps whose uid was found.
     */
    protected synchronized void initAppDetector(){

        Iterator<String> iter = mAllowedApp.iterator();

        while (iter.hasNext()) {

            String appName = iter.next();

            try{
                ApplicationInfo info = mPackageManager.getApplicationInfo(appName, 0);
                mAllowedUid.add(info.uid);
            } catch (PackageManager.NameNotFoundException e) {
                logger.d(TAG, "initAppDetector App not found - 1" + appName);
                iter.remove();
            }

        }

    }

    /**
     * Returns 1 for allowed and 0 otherwise, because TcpDetector and AppDetector compare this
     * result against 1 and 0.
     */
    public synchronized int checkUid(int uid){

        if(mAllowAll || mAllowedUid.contains(uid))
        {
            logger.i(TAG, "allowed App uid " + uid);
            return 1;
        }

        logger.i(TAG,"uid : " + uid +" not allowed ");
        return 0;

    }

    /**
     * Skips names already listed; the uid is added before the name, so a failed lookup adds
     * neither.
     */
    public synchronized void addApps(ArrayList<String> appList){

        for(String app : appList){

            if(!mAllowedApp.contains(app)){
                try {
                    ApplicationInfo info = mPackageManager.getApplicationInfo(app, 0);
                    mAllowedUid.add(info.uid);
                    mAllowedApp.add(app);

                } catch (PackageManager.NameNotFoundException e) {
                    logger.i(TAG, "App not found - 2 " + app);
                }
            }
        }

    }

    public synchronized void removeApps(ArrayList<String> appList){

        // Rebuild the uid list from the remaining apps
        mAllowedApp.removeAll(appList);
        // initAppDetector only appends, so without this clear the uids of removed apps would stay
        // allowed.
        mAllowedUid.clear();
        initAppDetector();

    }

    /**
     * Replaces the uid list directly without the lock or any name lookup, so mAllowedApp no longer
     * matches it.
     */
    protected void setAllowedUid(ArrayList<Integer> testUIds){
        mAllowedUid = testUIds;
    }

}
