/*
 * Runs on its own thread and marks one profile's required public and enterprise apps as installed
 * once their package is present on the device. It loads the apps still recorded as not installed,
 * keyed by package name, and lists the installed packages from PackageManager. For each match it
 * sets the installed flags and writes the row through the content provider.
 */
package com.pelvaro.work.profile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UpdatePublicAppsThread extends Thread {

    private static final Logger m_logger = Logger.getLogger(UpdatePublicAppsThread.class);
    private int m_profileRowId;
    private Context m_context;

    public UpdatePublicAppsThread(Context context, int profileRowId) {
        m_profileRowId = profileRowId;
        m_context = context;
    }

    @Override
    public void run()
    {

        //update the database
        AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(m_context);
        // Keys are package names, so each installed package needs only one map lookup. An empty
        // map means no row is updated.
        Map<String, Application> notInstalledApps = ApplicationHelper.getNotInstalledRequiredPublicAndEnterpriseApps(databaseHelper, m_profileRowId);
        PackageManager packageManager = m_context.getPackageManager();
        List<PackageInfo> packInfo = new ArrayList<PackageInfo>(packageManager.getInstalledPackages(0));

        for (PackageInfo packageInfo : packInfo) {
            String packName = packageInfo.packageName;
            if (notInstalledApps.containsKey(packName)) {
                Application app = notInstalledApps.get(packName);
                // m_isInstalling is cleared together with m_isInstalled, so the written row no
                // longer shows the app as installing.
                app.m_isInstalled = true;
                app.m_isInstalling = false;
                app.updateWithContentProvider();
            }
        }
    }
}
