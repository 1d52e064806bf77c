/*
 * Runs the device check step with a 30-second wait. Before asking the handler, it resets device
 * and app state to unknown and loads the package's last launch time from the database into the
 * params. When a result arrives, its bundle can ask for the stored launch time to be updated. A
 * success then copies device and app state and moves on, while a failure goes to
 * thread.setAsyncTaskResult. With no result, the states stay unknown and no next state is set
 * here.
 */
package com.pelvaro.mdx.agent.authstate;

import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;
import com.pelvaro.work.MAM.AuthenticateToStoreThread;
import com.pelvaro.work.MAM.IAuthHandler;

public class AuthStateDeviceCheck extends AuthState implements IMDXAgentCallback {
	private static final Logger m_logger = Logger.getLogger(AuthStateDeviceCheck.class);
	
    private static final int TIMEOUT_MS = 30000;		// Wait 30 seconds for the device check

    private MDXAgentResult mResult;

    @Override
    public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
        mResult = null;
        
        // Opened once before the wait so the same handle serves both the read and the later update
        // of the launch time.
        final SQLiteDatabase sqLiteDatabase = thread.getDbHelper().getWritableDatabase();

		// Reset first so that a timeout or cancel leaves UNKNOWN and Unknown instead of values
		// from an earlier check.
		thread.getParams().authInfo.deviceState = MAMAppInfo.DeviceState.UNKNOWN;
		
		thread.getParams().authInfo.appState = MAMAppInfo.AppState.Unknown;
		
		thread.getParams().lastAppLaunchTime = MobileAppManagementHelper.getMAMLastAppLaunchTime(sqLiteDatabase, thread.getParams().pkgName);

		synchronized (mObject) {
			handler.doDeviceCheck(thread);
			waitHere(TIMEOUT_MS);
		}

		if (mResult != null) {
			if (mResult.bundle.getBoolean("updateAppLaunchTime") == true) {
				MobileAppManagementHelper.updateMAMLastAppLaunchTime(sqLiteDatabase, thread.getParams().pkgName);
			}

			if (mResult.isSuccess()) {

				thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.DeviceCheck);

				thread.getParams().authInfo.deviceState = mResult.getDeviceState();
				thread.getParams().authInfo.appState = mResult.getAppState();
	// done with device check, continue with the next specified operation
				thread.setNextOptionalAuthState();
			} else {
				if (!thread.setAsyncTaskResult(mResult)) {
					thread.getParams().removeOperation(MDXAgentParams.AuthenticateToStoreOperations.DeviceCheck);
				}
		    }
		}

		m_logger.d("Device State = " + thread.getParams().authInfo.deviceState);
		m_logger.d("AppState = " + thread.getParams().authInfo.appState);
    }

    /**
     * Unlike the other steps, this returns whether the request started, leaving it to the caller
     * to act if it did not.
     */
    public boolean executeUI(AuthenticateToStoreThread thread) {
        return MDXAgent.agent.asyncTaskAPIs().getDeviceCheck(thread.getParams(), this);
    }

    @Override
    public void onSuccess(MDXAgentResult r) {
        m_logger.d(MSG_SUCCESS);
        mResult = r;
        stopWaiting();
    }

    @Override
    public void onFailure(MDXAgentResult r) {
        m_logger.e(MSG_FAILURE + r.asyncTaskStatus);
        mResult = r;
        stopWaiting();
    }

    @Override
    public void onCancel() {
        m_logger.w(MSG_CANCELLED);
        stopWaiting();
    }
}
