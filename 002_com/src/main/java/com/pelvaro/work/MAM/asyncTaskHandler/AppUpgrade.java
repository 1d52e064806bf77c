/*
 * Opens the app install screen for one managed app instead of running a background task. execute
 * looks up the profile's account and the application record by resource id. It then builds an
 * AppInstall intent for AppManagementWorkerActivity carrying the store, the user name and the
 * detail URL, and starts it from the visible activity.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.app.Activity;
import android.content.Intent;

import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.activities.AppManagementWorkerActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;

public class AppUpgrade {
    private static final Logger m_logger = Logger.getLogger(AppUpgrade.class);
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;

    public AppUpgrade(MDXAgentParams params, IMDXAgentCallback callbacks) {
        this.params = params;
        this.callbacks = callbacks;
    }

    public boolean execute(IUIActivityCallback uiActivityCB, AsyncTaskEventSinks.UIEventSink uiEventSink) {

        m_logger.i("Execute for "+params.pkgName);
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(params.context.getApplicationContext());

        Site site = SiteHelper.getAccount(dbHelper, params.profileId);
        Application application = ApplicationHelper.getApplicationByResourceId(dbHelper, params.profileId, params.resourceId);

        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the intent start as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("AppInstall");
        intent.setClass(params.context, AppManagementWorkerActivity.class);
        intent.putExtra("store", site.m_serviceRecordId);
        intent.putExtra("user", site.getUserName());
        intent.putExtra("appURL", application.getResourceDetailUrl());

        Activity visibleActivity = uiActivityCB.getVisibleActivity();
        // The intent is started only from a visible activity that is not finishing; otherwise
        // nothing is launched.
        if (visibleActivity != null && !visibleActivity.isFinishing()) {
            visibleActivity.startActivity(intent);
        }

        dbHelper.close();
        // Always returns false and invokes none of the agent callbacks, whether or not the
        // activity was started.
        return false;
    }
}
