/*
 * Checks the device and app state for one managed app, then reports the outcome through the
 * IMDXAgentCallback it was given. execute resolves the check address and reads the device
 * management id and device id from the database. It then does one of three things: starts an
 * asynchronous check task with itself as that task's callback, reports success straight away when
 * the device is not enrolled, or reports failure. The task later calls onDeviceStateCheckSucceeded
 * or onDeviceStateCheckFailedOrCancelled, which copy the returned states into mdxResult and
 * forward it on. mdxResult is shared by execute and both callbacks, so anything execute puts in
 * its bundle travels with the final result.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXAuthHelper;
import com.pelvaro.work.asynctask.AsyncTaskLauncher;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class DeviceCheck implements DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback
{
    private final static Logger m_logger = Logger.getLogger(DeviceCheck.class);
    /**
     * 86,400,000 ms, used to turn epoch milliseconds into whole-day numbers by integer division.
     */
    private final static long DAY_IN_MILLISECONDS = TimeUnit.DAYS.toMillis(1);

    private MDXAgentParams                  params;
    private IMDXAgentCallback               callbacks;
    /**
     * One result object per instance, filled in partly by execute and partly by the task
     * callbacks.
     */
    private MDXAgentResult                  mdxResult = new MDXAgentResult();

    public DeviceCheck(MDXAgentParams params, IMDXAgentCallback callback)
    {
        this.params = params;
        this.callbacks = callback;
    }

    /**
     * The UI callback and event sink are only passed through to the task launcher; the check's
     * outcome reaches the agent callbacks, not the return value.
     */
    public boolean execute(IUIActivityCallback callback, AsyncTaskEventSinks.UIEventSink uiEventSink)
    {
        m_logger.i("Execute for " + params.pkgName);

        Context context = params.context.getApplicationContext();
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        // Reset first, so a failure reported before any task runs carries Unknown states.
        mdxResult.setDeviceState(MAMAppInfo.DeviceState.UNKNOWN);
        mdxResult.setAppState(MAMAppInfo.AppState.Unknown);

		// Stays null when the address is malformed; the exception is printed, a failure is reported
		// and the whole check is skipped.
		URL deviceStateCheckAddress = null;
        try
		{
            ProfileData profileData = (ProfileData) params.authInfo.wProfileData;
			deviceStateCheckAddress = DeviceManagementUtility.getDeviceStateCheckAddress(profileData, context);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			callbacks.onFailure(mdxResult);
		}

        if (deviceStateCheckAddress != null)
        {
            int deviceManagementId = DeviceManagementTableHelper.getDeviceManagementId(helper);
            String resourceId = params.resourceId;

            // A management id of -1 or a null resource id both take the not-enrolled path below,
            // which reports success without a network check.
            if ((deviceManagementId != -1) && (resourceId != null))
            {
                String deviceId = DeviceManagementTableHelper.getDeviceId(helper, deviceManagementId);
                Calendar date = Calendar.getInstance();
                // The last launch was on an earlier day
                boolean updateAppLaunchTime = ((date.getTimeInMillis() / DAY_IN_MILLISECONDS - params.lastAppLaunchTime / DAY_IN_MILLISECONDS) > 0);
                // Day numbers count UTC days since the epoch. For example, now = 2.5 days in ms
                // gives day 2 and lastAppLaunchTime = 1.9 days gives day 1, so 2 - 1 = 1 > 0 and
                // this is true. An earlier launch on the same UTC day gives 0 and false.
                if (updateAppLaunchTime)
                {
                    mdxResult.bundle.putBoolean("updateAppLaunchTime", true);
                }

                if (!android.text.TextUtils.isEmpty(deviceId))
                {
                    // Asynchronous: execute returns before the check finishes, and the outcome
                    // arrives later in one of the two callback methods on this object.
                    AsyncTaskLauncher.launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask(callback, context,
                        (AuthCustomArgs) params.authInfo.authCustomArgs, (ProfileData) params.authInfo.wProfileData, 
                        deviceStateCheckAddress, deviceId, resourceId, updateAppLaunchTime,
                        uiEventSink, this);
                    mdxResult.bundle.putBoolean("updateAppLaunchTime", true);
                }
                else
                {
                    m_logger.w("No device id for " + params.pkgName + " : profileId = " + params.profileId);
                    callbacks.onFailure(mdxResult);
                }

                ((ProfileData) params.authInfo.wProfileData).getDeviceManagementInfo().m_deviceLastCheckTime = Calendar.getInstance().getTimeInMillis();
            }
            else
            {
                m_logger.w("Not under device management for " + params.pkgName + " : profileId = " + params.profileId);
                // A device with no management record is treated as allowed, with OK and Enable
                // states.
                mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.OK);
                mdxResult.setAppState(MAMAppInfo.AppState.Enable);
                callbacks.onSuccess(mdxResult);
            }
        }

        // The helper is only needed for the synchronous lookups above; the task receives the
        // context, not this helper.
        helper.close();

        // True on every path, including failures; success or failure is signalled only through the
        // callbacks.
        return true;
    }

    @Override public void onDeviceStateCheckSucceeded(ProfileData profile, DSDeviceStateCheckTaskResult uiTaskResult) 
    {
        m_logger.d("Success for " + params.pkgName + ": " + uiTaskResult.m_deviceCheckResult.deviceState + ":" + uiTaskResult.m_deviceCheckResult.appState);
        // Each task-side enum is mapped to its MAM counterpart by constant name, so the two enums
        // must share names.
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(uiTaskResult.asyncTaskResult.name());
        mdxResult.setDeviceState(MAMAppInfo.DeviceState.fromString(uiTaskResult.m_deviceCheckResult.deviceState.name()));
        mdxResult.setAppState(MAMAppInfo.AppState.fromString(uiTaskResult.m_deviceCheckResult.appState.name()));
        // Enable stores 1 and Disabled or NotFound store 0 for this resource id; Unknown leaves
        // the stored flag unchanged.
        switch (mdxResult.getAppState())
        {
        case Unknown:
            break;
		case Enable:
        	Application.setAppEnable(params.context, params.resourceId, 1);
    	    break;
        case Disabled:
        case NotFound:
        	Application.setAppEnable(params.context, params.resourceId, 0);
        	break;
		default:
			m_logger.e("Unknown app state during device check: " + mdxResult.getAppState());
		    break;
        }
        callbacks.onSuccess(mdxResult);
    }

    @Override public void onDeviceStateCheckFailedOrCancelled(ProfileData profile, DSDeviceStateCheckTaskResult uiTaskResult) 
    { 
        // A null result is how cancellation arrives; onCancel is called and mdxResult is left as
        // it was.
        if (uiTaskResult == null)
        {
            m_logger.w("Cancelled for " + params.pkgName);
            callbacks.onCancel();
        }
        else
        {
            m_logger.e("Failed for " + params.pkgName + " = " + uiTaskResult.asyncTaskResult);
            mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(uiTaskResult.asyncTaskResult.name());
            // Without a check result the states stay at the Unknown values set in execute.
            if (uiTaskResult.m_deviceCheckResult != null)
            {
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.fromString(uiTaskResult.m_deviceCheckResult.deviceState.name()));
                mdxResult.setAppState(MAMAppInfo.AppState.fromString(uiTaskResult.m_deviceCheckResult.appState.name()));
            }
  			// The task's exception is copied into the result, so the failure callback can inspect
  			// the cause.
  			mdxResult.exception = uiTaskResult.exception;
	        MDXAuthHelper.isSFAuthException(params, uiTaskResult.exception);
            callbacks.onFailure(mdxResult);
        }
    }
}
