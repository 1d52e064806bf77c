/*
 * Enrolls a device account as an Android AsyncTask. On a background thread it auto-discovers the
 * server from the address the user typed, copies the discovered URL, key manager and server type
 * into the input data, builds HTTP request parameters and asks AddAccountClient to add the
 * account. On the UI thread it sends the AddAccountResult down one of several paths: the returned
 * intent, offline password creation, or an error path that logs out and then returns to
 * FTUActivity, shows an alert, or offers a report-with-retry dialog. The calling activity is
 * reached only through a weak reference, and both phases check it before using it.
 */
package com.tellelin.enroll;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.Utils;
import com.pelvaro.work.activities.OfflinePasswordCreationActivity;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.certificatehandling.AcceptUserSelectedCertsFtuTrustManager;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.activities.FTUActivity;
import com.pelvaro.work.common.discover.AutoDiscoverClient;
import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.automation.AutomationProviderFactory;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.deliveryservices.utilities.ProfileCreationException;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.AddAccountClient;
import com.pelvaro.work.profile.management.AddAccountResult;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.pelvaro.work.util.httputilities.UserAgentHelper;
import com.tellelin.R;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

/**
 * Only the first AddAccountTaskParams passed to execute is read, no progress is published, and the
 * single AddAccountResult produced in the background is consumed by onPostExecute.
 */
public class MamEnroller extends
        AsyncTask<AddAccountTaskParams, Void, AddAccountResult> {

    private static Logger logger = Logger.getLogger(MamEnroller.class
            .getSimpleName());
    private IUIActivityCallback UIcallback;
    private ServerType serverType;
    private AutoDiscoverClient mAutoDiscoverClient;
    /**
     * Because the activity is held weakly, it may be gone or finishing by the time either phase
     * runs, so doInBackground and onPostExecute each re-read it and stop when it is unusable.
     */
    private final WeakReference<Activity> activityWeakReference;
    /**
     * May be null; it is used only to announce the pre-execute event.
     */
    private final AsyncTaskEventSinks.UIEventSink uiEventHandler;
    private AddAccountClient addAccountClient;
    /**
     * Starts with a discovery client built from the multi-mode client and automation provider
     * factories; setAutoDiscoverClient can replace it.
     */
    public MamEnroller(IUIActivityCallback callback, ServerType serverType,
                       Activity context,
                       final AsyncTaskEventSinks.UIEventSink uiEventHandler) {
        UIcallback = callback;
        this.serverType = serverType;
        this.activityWeakReference = new WeakReference<Activity>(context);
        this.uiEventHandler = uiEventHandler;
        mAutoDiscoverClient = new AutoDiscoverClient(MultiModeFactory.buildClient(), AutomationProviderFactory.build());
        addAccountClient = new AddAccountClient();
    }

    /**
     * Takes effect only if called before doInBackground reads mAutoDiscoverClient.
     */
    void setAutoDiscoverClient(AutoDiscoverClient autoDiscoverClient) {
        mAutoDiscoverClient = autoDiscoverClient;
    }

    /**
     * Starts FTUActivity as a new task with the back stack cleared, passing the result's status
     * code and its error string with the MDM-only text appended directly, with no separator.
     */
    private void startFTUActivtity(Context context, com.pelvaro.work.Result result) {
        Intent intent = new Intent(context, FTUActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("AuthControllerErrorCode",
                result.asyncTaskResult);
        intent.putExtra("AuthControllerErrorString",
                result.getErrorString(context)
                        + context.getResources()
                        .getString(R.string.clientenroll_mdm_only)
        );
        context.startActivity(intent);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (uiEventHandler != null) {
            uiEventHandler.onAysncTaskPreExecute(this, null, true);
        }
    }
    @Override
    protected AddAccountResult doInBackground(AddAccountTaskParams... args) {
        logger.d("addAccountAsyncTask ");
        // At least one params object must be given to execute, since only args[0] is read.
        AddAccountTaskParams params = args[0];
        Activity context = activityWeakReference.get();
        // This null return is the only way onPostExecute receives a null result, which later
        // either stops or opens FTUActivity with the MDM-only message.
        if (context == null || context.isFinishing()) {
            logger.w("Calling activity has finished. No point in going further");
            return null;
        }

        AddAccountResult result;
        final AccountInputData inputData = params.getInputData();
        String address = inputData.getUserInputAddress();
        AutoDiscoveryResult autoDiscoveryResult = null;
        try {
            // A missing address is turned into an invalid-address DeliveryServicesException, so it
            // is handled by the same catch as a discovery failure.
            if (address == null) {
                throw new DeliveryServicesException(AsyncTaskStatus.StatusInvalidAddress);
            }
            address = address.trim();
            // Discovery runs with the application context, while addAccount below is given the
            // activity itself.
            DSClientExecutionContext executionContext = new DSClientExecutionContext(UIcallback, context.getApplicationContext());
            autoDiscoveryResult =
                    mAutoDiscoverClient.autodiscoverAGOrAppCServer(executionContext,
                            Utils.addressToUrl(address));
        } catch (MalformedURLException malformedException) {
            // A malformed address produces a result built only from
            // EnrollClient.redirectOnException, with no exception attached.
            logger.e(" Error when adding account: ", malformedException);
            result = new AddAccountResult(EnrollClient
                    .redirectOnException(context, serverType));
            return result;
        } catch (DeliveryServicesException dsException) {
            // A delivery-services failure keeps the exception alongside the redirect value, so
            // onPostExecute can read its error code.
            logger.e(" Error when adding account: ", dsException);
            result = new AddAccountResult(EnrollClient
                    .redirectOnException(context, serverType), dsException);
            return result;
        }

        // Reached only when discovery returned without throwing; these values drive the
        // add-account request below.
        inputData.setServerAddress(autoDiscoveryResult.getUrl());
        inputData.setKeyManager(autoDiscoveryResult.getKeyManager());
        inputData.setServerType(autoDiscoveryResult.getServerType());

        HttpRequestParameters httpRequestParams = new HttpRequestParameters();

        try {
            // The key manager is read back through params.getInputData(), the same source as
            // inputData above.
            httpRequestParams.setKeyManager(params.getInputData().getKeyManager());
            httpRequestParams.setTimeout(10000);
            httpRequestParams.setUserAgent(UserAgentHelper.getUserAgentString());
            httpRequestParams.setTrustManager(new AcceptUserSelectedCertsFtuTrustManager());
            httpRequestParams.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(context));
        } catch (Exception e) {
            httpRequestParams = new HttpRequestParameters();
            httpRequestParams.setTimeout(10000);
            httpRequestParams.setUserAgent(UserAgentHelper.getUserAgentString());
            httpRequestParams.setAthenaAuthDomain(WorkUtils.getAthenaAuthDomain(context));
        }


        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        try {
            logger.d("addAccountAsyncTask , calling addAccount : ");
            DSClientExecutionContext executionContext = new DSClientExecutionContext(UIcallback, context);
            // On success the intent from addAccount becomes the result; onPostExecute checks it
            // before checking any other field.
            Intent resultIntent =
                    addAccountClient.addAccount(executionContext,
                            httpRequestParams, params.getInputData(), helper, context);
                    result = new AddAccountResult(resultIntent);
        } catch (ProfileCreationException e) {
            logger.e("account creation failed due to ProfileCreationException, ask user to try again", e);
            // Profile-creation failures carry pre-account-creation data, which onPostExecute turns
            // into the offline password creation screen.
            result = new AddAccountResult(e.getPreAccountCreationData());
        } catch (DeliveryServicesException dse) {
            logger.e("account creation failed due to DeliveryServicesException, ask user to try again", dse);
            // Other delivery-services failures carry only the exception, which sends onPostExecute
            // to its error path.
            result = new AddAccountResult(dse);
        }
        return result;
    }

    @Override
    protected void onPostExecute(AddAccountResult result) {
        logger.d("onPostExecute " + result);
        // activity may not be available here any more in case of device rotation.
        // we shall keep a reference to the activity and check on it.
        Activity context = activityWeakReference.get();
        // The activity-gone check only applies when there is no pre-account-creation data. Offline
        // password creation proceeds regardless, and a null result proceeds unless the activity is gone.
        if (result != null && result.getPreAccountCreationData() == null) {
            logger.d("PreAccountCreationData is null");
        }
        if ((result == null && context == null)
                || (result != null && result.getPreAccountCreationData() == null
                && (context == null || context.isFinishing()))) {
            logger.w("onPostExecute: Calling activity has finished. No point in going further");
        } else {
            if (result == null) {
                // Null result: FTUActivity is opened with the MAM-enroll MDM-only message and no
                // error code.
                Intent intent = new Intent(context, FTUActivity.class);
                intent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("AuthControllerErrorString", context.getResources()
                        .getString(R.string.mamenroll_mdm_only));
                context.startActivity(intent);
            } else if (result.getResultIntent() != null) {
                // A result intent wins over every other field of the result, even when an
                // exception is also present.
                Intent resultIntent = result.getResultIntent();
                // code to handle enrol terminate user on the detection of unsupported SSL version.
                if (result.getDeliveryServicesException() != null) {
                    if (result.getDeliveryServicesException().getErrorCode() == AsyncTaskStatus.SSLUnsupportedProtocol) {
                        // Only the unsupported-SSL-protocol code is forwarded to the started
                        // intent; other exception codes attached to an intent result are ignored.
                        resultIntent.putExtra("AuthControllerErrorCode", result.getDeliveryServicesException().getErrorCode());
                    }
                }
                // setFlags replaces any flags the intent already had, so it always starts as a new
                // task with the back stack cleared.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(resultIntent);
            } else if (result.getPreAccountCreationData() != null) {
                // This runs even if the activity is null or finishing, as the guard above lets
                // pre-account-creation results through.
                OfflinePasswordCreationActivity.startActivity( context, result.getPreAccountCreationData() );
            } else {
                // Error condition. Logout & direct to FTUActivity
                logger.w("Got an error adding account, now moving to FTU screen");
                DeliveryServicesException e = result.getDeliveryServicesException();
                // errorResult keeps its default status when there is no exception; otherwise
                // processException sets it from the exception.
                final com.pelvaro.work.Result errorResult = new com.pelvaro.work.Result();

                if (e != null) {
                    logger.w("Error is: " + e.getErrorCode());
                    errorResult.processException(e);
                }

                // Logout happens on every error path before any screen or dialog is chosen.
                boolean logoutStatus = EnrollmentFactory.getServerEnrollment(context).logout( context );
                logger.d("Did logout succeeded ? " + logoutStatus);
                logger
                        .i("Did we get Cert Mismatch error ? "
                                + (errorResult.asyncTaskResult == AsyncTaskStatus.StatusSSLCertificateMismatchError));

                // These five statuses skip the FTU/alert logic and go to the report or unenroll
                // branch below.
                if (errorResult.asyncTaskResult != AsyncTaskStatus.StatusSSLCertificateMismatchError
                        && errorResult.asyncTaskResult != AsyncTaskStatus.StatusAGLicenseExceeded
                        && errorResult.asyncTaskResult != AsyncTaskStatus.StatusErrorInvalidServiceRecord
                        && errorResult.asyncTaskResult != AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse
                        && errorResult.asyncTaskResult != AsyncTaskStatus.StatusErrorMaxDevicesRegistrationReached) {
                    // If we got no exception or an unsupported server error from Delivery Service,
                    // or no network is available in the MAM/MDM case, show an alert dialog.
                    if (e != null
                            && (e.getErrorCode() != AsyncTaskStatus.StatusErrorUnsupportedServer
                            && e.getErrorCode() !=
                            AsyncTaskStatus.StatusErrorUnsupportedServerForXmeSharedDevices)
                            && !(errorResult.asyncTaskResult == AsyncTaskStatus.StatusIOException
                            && serverType == ServerType.MAM_MDM_TYPE)) {
                        // createProfile may fail with a CancelledByUserException after the user
                        // logged off; log off the auth manager as well before going to FTU.
                        if( e != null && e.getErrorInfo() != null && e.getErrorInfo()
                                .getException() != null ) {
                            // Every branch here ends in FTUActivity; the only difference is that a
                            // CancelledByUserException cause also logs off the auth manager first.
                            if( e.getErrorInfo().getException() instanceof CancelledByUserException ) {
                                logger
                                        .i("The createProfile call failed throwing a DeliveryServicesException. Logging off AM & going back to FTU.");
                                // Going back to home screen as user logged off from Athena
                                AuthManagerSingleton.get().logOff();
                                startFTUActivtity(context, errorResult);
                            } else {
                                startFTUActivtity(context, errorResult);
                            }
                        } else {
                            startFTUActivtity(context, errorResult);
                        }
                    } else {
                        // Re-enrollment is triggered before the alert is shown, so it does not
                        // wait for the user's answer.
                        EnrollClient.reEnroll(context);
                        // Error message differs by error
                        String dialogMsgTitle;
                        String dialogMessage;
                        // The title and message follow errorResult's status. For example, an IO
                        // error on a MAM_MDM server falls through to the generic error title with
                        // the network-access message.
                        if (errorResult.asyncTaskResult == AsyncTaskStatus.StatusErrorUnsupportedServer) {
                            dialogMsgTitle = context
                                    .getString(R.string.cannotUseReceiverTitle);
                            dialogMessage = context.getString(R.string.enrollementBlockedForX1);
                        } else if (errorResult.asyncTaskResult
                                == AsyncTaskStatus.
                                StatusErrorUnsupportedServerForXmeSharedDevices) {
                            dialogMsgTitle = context
                                    .getString(R.string.shared_devices_enrollment_failed_title);
                            dialogMessage = context
                                    .getString(R.string
                                            .shared_devices_enrollment_failed_message);

                        } else {
                            dialogMsgTitle = context
                                    .getString(R.string.error);
                            dialogMessage = context
                                    .getString(R.string.network_access_error);
                            logger.e("No access to company network Alert displayed : StatusIOException  while Adding Account");
                        }

                        com.tellelin.android.util.Utils.displayAlertWithTitleInAgent(
                                context, dialogMsgTitle, dialogMessage, R.string.strOk,
                                new CustomDialog.CustomDialogListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button leads to FTUActivity;
                                        // cancelling the dialog does nothing further.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                startFTUActivtity(context, errorResult);
                                                break;
                                        }

                                    }

                                    @Override
                                    public void onDialogCanceled() {

                                    }
                                }
                        );
                    }

                } else {
                    // Servers other than MAM_TYPE get a report dialog with retry; MAM-only servers
                    // are unenrolled at once with no dialog.
                    if (serverType != ServerType.MAM_TYPE)
                    {
                        logger.d("Server is not MAM type");

                            // The activity must implement IUIActivityCallback, or this cast
                            // throws.
                            com.tellelin.android.util.Utils.showReportDialogWithRetry( (IUIActivityCallback)context, context,
                                    errorResult.getErrorString( context ),
                                    -1,
                                    new CustomDialog.CustomDialogListener() {
                                        @Override
                                        public void onClick( DialogInterface dialog, int which ) {
                                            switch ( which ) {
                                                // Only the negative button unenrolls; every other
                                                // button leaves the state as it is.
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    logger.i("Enroll: " +
                                                            errorResult.asyncTaskResult + ", doing a selective Wipe and launching FTU Activity.");
                                                    EnrollClient.unenrollWhenException( context, errorResult, serverType );
                                                    break;

                                                default:
                                                    break;

                                            }
                                        }

                                        @Override
                                        public void onDialogCanceled() {

                                        }
                                    });
                    } else {
                        logger.i("Enroll MAM only: " +
                                errorResult.asyncTaskResult + ", doing a selective Wipe and launching FTU Activity.");
                        EnrollClient.unenrollWhenException( context, errorResult, serverType );
                    }
                }
            }
        }
    }
}
