/*
 * Fetches the server's policies for one managed app and reports them, with device and app states,
 * through an IMDXAgentCallback. execute starts a DSPoliciesTask with this object as its callback,
 * and the task then calls the succeeded, failed or cancelled method. On success the policies text
 * is read, put in the result bundle under policiesXML and saved for the package in the Application
 * table. This runs on a new thread when the callback arrives on the main looper. Several failure
 * statuses are turned into a reported success that carries a lock, wipe, disabled or not-found
 * state instead.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;
import android.os.Looper;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.MAM.MDXAuthHelper;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.policyservice.asynctasks.DSPoliciesTask;
import com.pelvaro.work.deliveryservices.policyservice.asynctasks.results.PoliciesFetchResult;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AppPolicies implements DSPoliciesTask.DSPoliciesTaskCallback {
    private static final Logger m_logger = Logger.getLogger(AppPolicies.class);
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
    /**
     * Shared result, filled in by execute and the task callbacks and then passed to the agent
     * callback.
     */
    private MDXAgentResult mdxResult = new MDXAgentResult();
    private Context applicationContext;

    public AppPolicies(MDXAgentParams params, IMDXAgentCallback callbacks) {
        this.params = params;
        this.callbacks = callbacks;
        this.applicationContext = params.context.getApplicationContext();
    }

    /**
     * Returns true once the task is started. With no resourceId it returns false and no callback
     * fires.
     */
    public boolean execute(IUIActivityCallback uiActivityCB, AsyncTaskEventSinks.UIEventSink uiEventSink) {
        boolean retVal = false;

        m_logger.i("Execute for "+params.pkgName);

        // States start as UNKNOWN, so a result carries some device and app state even when no
        // later step sets one.
        mdxResult.setDeviceState(MAMAppInfo.DeviceState.UNKNOWN);
        mdxResult.setAppState(MAMAppInfo.AppState.Unknown);

        // Without a resourceId the policies cannot be fetched.
        if (params.resourceId == null) {
            m_logger.e("resourceId is null - cannot get policies");
        }
        else {
            DSPoliciesTask task = new DSPoliciesTask(uiActivityCB, applicationContext,
                    (AuthCustomArgs) params.authInfo.authCustomArgs,
                    uiEventSink, this, (ProfileData) params.authInfo.wProfileData, params.resourceId);
            task.execute();
            retVal = true;
        }

        return retVal;
    }

    /**
     * The \\A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream has no token and yields an empty string. Closing the Scanner also
     * closes the stream.
     */
    public static String convertStreamToString(InputStream is) {

        Scanner s = new Scanner(is).useDelimiter("\\A");
        String ret = s.hasNext() ? s.next() : "";
        s.close();
        return ret;
    }

    @Override
    public void onPoliciesTaskSucceeded(final PoliciesFetchResult result, final ProfileData profileData) {
        m_logger.d("Success for "+params.pkgName);
        // Success states are set before the policies are read, so a read failure in updatePolicies
        // still reports OK and Enable along with its error status.
        mdxResult.iResult = 0;
        mdxResult.setDeviceState(MAMAppInfo.DeviceState.OK);
        mdxResult.setAppState(MAMAppInfo.AppState.Enable);
        // Avoid reading the stream and touching the database on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On this path the agent callback is also invoked from the new thread, not the main
            // thread.
            new Thread(new Runnable() {
                public void run() {
                    updatePolicies(result);
                };
            }).start();
        } else {
            updatePolicies(result);
        }
    }
    private void updatePolicies(PoliciesFetchResult result) {
        try {
            // Maps the task status into the agent enum by constant name.
            mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
            // A successful result without a configured, non-null policies entity still reaches
            // onSuccess, just with no policiesXML key and no database write.
            if (result.asyncTaskResult == com.pelvaro.work.enums.AsyncTaskStatus.StatusSuccess) {
                // Check if there is a policies entity stored in this result.
                if (!result.m_policyResult.isEntityNull() && result.m_policyResult.isPolicyConfigured()) {
                    // Result has a policies entity, store it in the Application table
                    // for the specified packageName.
                    String policiesString =
                            convertStreamToString(result.m_policyResult.getEntityContent());
                    // Store policies in bundle for passing it back to the caller
                    mdxResult.bundle.putString("policiesXML", policiesString);

                    //Store MAMPolicy to the Application table.
                    AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(applicationContext);
                    // The stored row is keyed by package name and profile id together.
                    ApplicationHelper.updateMAMPoliciesForPackageName(dbHelper, params.pkgName, params.profileId, policiesString);
                    dbHelper.close();
                }

            }

            callbacks.onSuccess(mdxResult);
        } catch (IllegalStateException e) {
            m_logger.e("IllegalStateException getting policies");
            // IllegalStateException and IOException from this block become two distinct failure
            // statuses.
            mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusErrorOther;
            callbacks.onFailure(mdxResult);
        } catch (IOException e) {
            m_logger.e("IOException getting policies");
            mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusIOException;
            callbacks.onFailure(mdxResult);
        }
    }

    @Override
    public void onPoliciesTaskFailed(PoliciesFetchResult result, ProfileData profileData) {
        m_logger.e("Failed for "+params.pkgName+" = "+result.asyncTaskResult);

        // Some server-side refusals are not treated as errors. They are reported as success with
        // iResult 0, and the caller acts on the device or app state instead.
        boolean fakeSuccess = false;
        switch (result.asyncTaskResult) {
            // Locked, bad state and unexpected resources response all map to LOCK; wiped maps to
            // WIPE.
            case StatusErrorDeviceStatusLocked:
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.LOCK);
                fakeSuccess = true;
                break;
            case StatusErrorDeviceStatusWiped:
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.WIPE);
                fakeSuccess = true;
                break;
            case StatusErrorDeviceBadState:
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.LOCK);
                fakeSuccess = true;
                break;
            case StatusErrorUnexpectedResourcesResponse:
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.LOCK);
                fakeSuccess = true;
                break;
            // A disabled resource or a removed application keeps the device OK and marks only the
            // app as Disabled or NotFound.
            case StatusErrorResourceDisabled:
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.OK);
                mdxResult.setAppState(MAMAppInfo.AppState.Disabled);
                fakeSuccess = true;
                break;
            case StatusApplicationRemoved:
                mdxResult.setDeviceState(MAMAppInfo.DeviceState.OK);
                mdxResult.setAppState(MAMAppInfo.AppState.NotFound);
                fakeSuccess = true;
                break;
            default:
                break;
        }
        // The exception is copied in both branches, so even a converted success still carries it.
        mdxResult.exception = result.exception;
        if(fakeSuccess){
            mdxResult.asyncTaskStatus = AsyncTaskStatus.StatusSuccess;
            mdxResult.iResult = 0;
            callbacks.onSuccess(mdxResult);
        }else{
            // Other statuses keep their own name-mapped status. They go to onFailure after
            // MDXAuthHelper.isSFAuthException is given the params and the exception.
            mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
            MDXAuthHelper.isSFAuthException(params, result.exception);
            callbacks.onFailure(mdxResult);}

    }

    @Override
    public void onPoliciesTaskCancelled(ProfileData profileData) {
        m_logger.w("Cancelled for "+params.pkgName);
        callbacks.onCancel();
    }
}
