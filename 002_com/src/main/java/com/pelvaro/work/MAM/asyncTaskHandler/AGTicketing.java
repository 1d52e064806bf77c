/*
 * Obtains a gateway launch URL for a managed app and reports it to an IMDXAgentCallback. execute
 * loads the caller's profile and starts AGTicketingTask off the UI thread. onPostExecute then
 * calls onAGTicketingTaskSuccess or onAGTicketingTaskFailed on the enclosing instance, and the
 * cancel hook reaches onAGTicketingTaskCancelled. For NGS gateways the task returns the logon
 * point URL with a session cookie, refreshing the session at most once a minute across all
 * instances. Otherwise, or when the gateway lookup throws, it asks AuthManagerUtility for a
 * trampoline URL.
 */
package com.pelvaro.work.MAM.asyncTaskHandler;

import android.content.Context;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.mdx.agent.interfaces.IMDXAgentCallback;
import com.pelvaro.mdx.agent.interfaces.MDXAgentParams;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.subsystem.enums.AsyncTaskStatus;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.authcontroller.AuthManagerUtility;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class AGTicketing {
    private static final Logger m_logger = Logger.getLogger(AGTicketing.class);
    private MDXAgentParams params;
    private IMDXAgentCallback callbacks;
    /**
     * One result object per instance: whichever outcome method runs fills it in place and then
     * hands it to the agent callback.
     */
    private MDXAgentResult mdxResult = new MDXAgentResult();

    public AGTicketing(MDXAgentParams params, IMDXAgentCallback callbacks) {
        this.params = params;
        this.callbacks = callbacks;
    }

    /**
     * Returns true only when the task was started, and the real outcome arrives later through the
     * callbacks. When the profile is missing or the lookup throws DeliveryServicesException, it
     * returns false and no callback is invoked.
     */
    public boolean execute(IUIActivityCallback uiActivityCB, AsyncTaskEventSinks.UIEventSink uiEventSink) {

        boolean retVal = false;

        m_logger.i("Execute for "+params.pkgName);
        Context ctx = params.context.getApplicationContext();
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(ctx);

        try {
            ProfileData wProfile = ProfileManager.getProfile(dbHelper, params.profileId);
            if (wProfile == null) {
                m_logger.e("Failed to get profile for " + params.profileId);
            } else {
                AGTicketingTask agTicketingTask =
                        new AGTicketingTask(uiActivityCB, ctx, (AuthCustomArgs) params.authInfo.authCustomArgs, wProfile, uiEventSink);
                // The store id is read here on the calling thread and travels in the task
                // parameters. The translation path in doInBackground uses this value, while the
                // NGS path reads the active store id again.
                String storeId = AuthManagerSingleton.getActiveStoreId();
                agTicketingTask.execute(new AGTicketingTaskParam(storeId, params.agUrlToBeTranslated, params.secureBrowseEnabled));
                retVal = true;
            }
        } catch (DeliveryServicesException e) {
            m_logger.e("DeliveryServiceException = "+e.getMessage());
        }

        // The helper can be closed right after the task starts, because the profile the task needs
        // was already loaded from it.
        dbHelper.close();
        return retVal;
    }

    public void onAGTicketingTaskCancelled(ProfileData profileData) {
        m_logger.w("Cancelled for "+params.pkgName);
        callbacks.onCancel();
    }

    public void onAGTicketingTaskFailed(AGTicketingUrlResult result, ProfileData profileData) {
        m_logger.e("Failed = "+result.asyncTaskResult);
        // Converts between two AsyncTaskStatus enums by constant name. The task result uses the
        // com.pelvaro.work.enums type and the agent result uses the mdx.agent subsystem type, so
        // the two must share constant names for this mapping to hold.
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
        mdxResult.exception = result.exception;
        callbacks.onFailure(mdxResult);
    }

    /**
     * Splits the gateway address into host, port and scheme for the caller, then adds the user
     * agent and the translated URL. The cookie is added only when the NGS path produced one. An
     * address with no explicit port yields PORT -1, since URI.getPort returns -1 in that case.
     */
    public void onAGTicketingTaskSuccess(AGTicketingUrlResult result, ProfileData profileData) {
        m_logger.d("Success for "+params.pkgName);
        try {
            URI uri = new URI(profileData.m_agInfo.getAccessGatewayAddress());
            mdxResult.bundle.putString("ADDRESS", uri.getHost());
            mdxResult.bundle.putInt("PORT", uri.getPort());
            mdxResult.bundle.putString("SCHEME", uri.getScheme());
            mdxResult.bundle.putString("USERAGENT", UserAgentHelper.getUserAgentString());
            mdxResult.bundle.putString("translatedurl", result.mTranslatedUrl.toExternalForm());
            if (result.mCookie != null) {
                mdxResult.bundle.putString("COOKIE", result.mCookie);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        mdxResult.iResult = 0;
        mdxResult.asyncTaskStatus = AsyncTaskStatus.fromString(result.asyncTaskResult.name());
        callbacks.onSuccess(mdxResult);
    }

    // Task which asynchronously retrieves an AG Ticket.
    private static long m_lastNgsRefresh = 0;
    /**
     * An inner (non-static) class, so onPostExecute and the cancel hook can call the enclosing
     * AGTicketing's outcome methods directly.
     */
    class AGTicketingTask extends BaseAsyncTask<AGTicketingTaskParam, Void, AGTicketingUrlResult> {
        private AsyncTaskEventSinks.UIEventSink m_uiCallback;
        private ProfileData m_profileData; // profile from which the application is being launched.

        public AGTicketingTask(IUIActivityCallback uiActivityCallback, Context context, AuthCustomArgs authCustomArgs, ProfileData profileData, AsyncTaskEventSinks.UIEventSink uiCallback) {
            super(uiActivityCallback, context, authCustomArgs);
            m_uiCallback = uiCallback;
            m_profileData = profileData;
        }

        @Override
        protected void onPreExecute() {
            m_logger.d("onPreExecute");
            // Notify UI event sink (if one is specified).
            if (m_uiCallback != null) {
                // The cancel callback first marks the task cancelled, then forwards to the
                // enclosing instance, which reports onCancel to the agent callback.
                m_uiCallback.onAysncTaskPreExecute(this,
                        new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                            @Override
                            public void onCancelled() {
                                notifyOnCancel(true);
                                onAGTicketingTaskCancelled(m_profileData);
                            }
                        }
                        , true);
            }
        }

        @Override
        protected AGTicketingUrlResult doInBackground(AGTicketingTaskParam... agTicketingTaskParams) {
            m_logger.d("doInBackground: entry");
            long startTime = System.currentTimeMillis();


            // Only the first parameter is used; execute passes exactly one.
            AGTicketingTaskParam agTicketingTaskParam = agTicketingTaskParams[0];

            AGTicketingUrlResult retResult = new AGTicketingUrlResult();
            DSClientExecutionContext executionContext = getExecutionContext();

            try {

                Boolean sandboxingEnabled = false;
                String storeId = AuthManagerSingleton.getActiveStoreId();
                // If this lookup throws AuthManException or DeliveryServicesException, the catches
                // below let control continue to the trampoline translation. A gateway lookup error
                // is therefore not reported on its own.
                AuthMan.AgAuthData agAuthData = AuthManagerSingleton.get().getGatewayAuthDataForStore(storeId, sandboxingEnabled, sandboxingEnabled);
                GatewayInfo gatewayInfo = agAuthData.getGatewayInfo();

                // NGS gateways: refresh the session at most once a minute and return the logon point URL.
                if (gatewayInfo.getGatewayType() == GatewayInfo.GatewayType.NGS) {
                    long curr = System.currentTimeMillis();
                    // Example: after a refresh at time T, a call at T+30000 sees a difference of
                    // 30000, skips the refresh and reuses the current cookie. A call at T+60000
                    // refreshes again. The timestamp is stored before the refresh runs, so a
                    // refresh that throws still holds off the next one for a minute.
                    if (curr-m_lastNgsRefresh >= 60000) {
                        m_lastNgsRefresh = curr;

                        // The old session cookie is declared expired first. The profile then logs
                        // on to the gateway again, and the auth data is fetched afresh so the new
                        // cookie is returned.
                        AuthManagerSingleton.get().notifyAGSessionExpired(agAuthData.getSessionCookie());

                        ProfileController.getInstance(executionContext.getApplicationContext(), m_profileData.getProfileRowId())
                                .doOperation(executionContext, ProfileControllerConstants.LOG_ON_TO_AG);

                        agAuthData = AuthManagerSingleton.get().getGatewayAuthDataForStore(storeId, sandboxingEnabled, sandboxingEnabled);
                    }
                    // The logon point URL comes from gatewayInfo, which was read before any
                    // refresh. The cookie comes from the possibly re-fetched agAuthData. This
                    // early return skips the timing log at the end.
                    retResult.mTranslatedUrl = gatewayInfo.getLogonPointUrl().toURL();
                    retResult.mCookie = agAuthData.getSessionCookie();
                    return retResult;
                }
            } catch (AuthManException authManE) {
            } catch (DeliveryServicesException dse) {
            }
            // Perform AG URL translation and return the translated URL.
            try {
                // On failure the error code becomes the result status and the exception is kept on
                // the result. onPostExecute routes on that status, and onAGTicketingTaskFailed
                // copies the exception to the agent result.
                retResult.mTranslatedUrl = AuthManagerUtility.generateTrampolineUrl(agTicketingTaskParam.mStoreId,
                        agTicketingTaskParam.mRequestURL, agTicketingTaskParam.mSecureBrowseEnabled, executionContext, false);
            } catch (DeliveryServicesException dse) {
                retResult.setStatus(dse.getErrorCode());
                retResult.storeException(dse);
            }

            long exitTime = System.currentTimeMillis();
            m_logger.d("doInBackground: exit time = "+(exitTime-startTime)+" ms");

            return retResult;
        }

        @Override
        protected void onPostExecute(AGTicketingUrlResult result) {
            m_logger.d("onPostExecute = "+result.asyncTaskResult.name());
            // Only StatusSuccess goes to the success handler; any other status goes to the failure
            // handler.
            if (result.asyncTaskResult == com.pelvaro.work.enums.AsyncTaskStatus.StatusSuccess) {
                onAGTicketingTaskSuccess(result, m_profileData);
            } else {
                onAGTicketingTaskFailed(result, m_profileData);
            }
        }
    }

    /**
     * Represents task parameters for the AGTicketingTask.
     */
    class AGTicketingTaskParam  {
        // The corresponding store Id.
        String mStoreId;
        // The URL to be translated.
        String mRequestURL;
        /**
         * Carries the secure browse flag from params through to generateTrampolineUrl.
         */
        boolean mSecureBrowseEnabled;

        public AGTicketingTaskParam(String storeId, String url, boolean secureBrowseEnabled)
        {
            mStoreId = storeId;
            mRequestURL = url;
            mSecureBrowseEnabled = secureBrowseEnabled;
        }
    }

    /**
     * Represents result for the AGTicketingTask.
     */
    class AGTicketingUrlResult extends DeliveryServicesResult
    {
        private static final long serialVersionUID = 1L;

        // If the translation is successful, this member holds the translated URL.
        public URL mTranslatedUrl;

        /**
         * Session cookie, set only on the NGS path. It stays null after trampoline translation,
         * and the success handler then omits the COOKIE key.
         */
        public String mCookie;
    }
}
