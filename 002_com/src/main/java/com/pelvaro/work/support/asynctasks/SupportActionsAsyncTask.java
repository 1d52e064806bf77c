/*
 * Runs one of three support actions, chosen by the action constant passed at construction, and
 * either builds on a worker thread an Intent for the caller to start or reports an error. Dial
 * builds a dialer intent. Chat asks for an email address and checks it before building a
 * chat-session intent. Mail compresses the logs and then either uploads them, when secure logging
 * is on, or builds an email intent with them attached. doInBackground records the mail outcome in
 * m_supportActionError and keeps the subject and body in fields; onPostExecute reads them to pick
 * the alert it shows and to rebuild the email on resend. onPreExecute shows a progress dialog for
 * mail only, which onProgressUpdate relabels and onPostExecute dismisses.
 */
package com.pelvaro.work.support.asynctasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.Toast;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.support.DeviceLogUploadService;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.gui.ProgressDialogUtil;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.http.HttpUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.log.WorxHomeLogProvider;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.support.GTA.GTAChatActivity;
import com.pelvaro.work.support.asynctasks.params.SupportActionAsyncTaskParams;
import com.pelvaro.work.util.EmailUtils;
import com.pelvaro.work.util.PackageManagerUtils;
import com.pelvaro.work.util.feedbackprovider.FeedbackProvider;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.certificate.Cert;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportActionsAsyncTask extends
        BaseAsyncTask<SupportActionAsyncTaskParams, Void, Intent> {
    /**
     * Values for the action argument; any other value matches no switch branch, so doInBackground
     * returns null and onPostExecute ends in onFailure.
     */
    public static final int ACTION_DIAL = 1;
    public static final int ACTION_CHAT = 2;
    public static final int ACTION_MAIL = 3;

    private static final Logger m_logger = Logger.getLogger(SupportActionsAsyncTask.class);
    private static final String SCHEME_TELEPHONE = "tel";
    /**
     * Extra keys put on the email intent: a fetch-log status, always false here, and the app name.
     */
    private static final String MDX_FETCH_LOG_RESULT = "MDXFetchLogStatus";
    private static final String MDX_FETCH_LOG_APPNAME = "AppName";

    /**
     * Called from onPostExecute and from dialog buttons without a null check, so it must be
     * non-null.
     */
    private ISupportActionsAsyncTaskCallback m_completionCallback;
    private int m_action = -1;
    private Context m_appContext;
    /**
     * Assigned in doInBackground and read again by the resend-email button handler in
     * onPostExecute, which runs after the background work has finished.
     */
    private SupportActionAsyncTaskParams m_param;
    /**
     * Created only for ACTION_MAIL in onPreExecute and cleared in onPostExecute.
     */
    private ProgressDialogUtil.TransparentProgressDialog pDialog;
    /**
     * Subject and body of the support mail built in doInBackground, kept so the failed-upload
     * dialog can build the same email again.
     */
    private String m_subjectLine = null;
    private String feedbackEmailText = null;

    private ServerType m_serverType;
    /**
     * -1 means no profile: every profile lookup is skipped and the profile stays null.
     */
    private int m_profileRowId = -1;

    /**
     * onSuccess receives an Intent to start, or null after a successful upload has been
     * acknowledged; onFailure means there is nothing to start.
     */
    public static interface ISupportActionsAsyncTaskCallback {
        public void onSuccess(Intent startIntent);

        public void onFailure();
    }

    public SupportActionsAsyncTask(final IUIActivityCallback uiCallback, Context context, int action,
            ISupportActionsAsyncTaskCallback completionCallback, ServerType serverType,
            int profileRowId) {
        super(uiCallback, context);
        m_appContext = context;
        m_action = action;
        m_completionCallback = completionCallback;
        m_serverType = serverType;
        m_profileRowId = profileRowId;
    }

    @Override
    protected void onPreExecute() {
        m_logger.d("onPreExecute");
        // Only the mail action shows progress; onPreExecute runs on the UI thread before
        // doInBackground, so the dialog is built here.
        if (m_action == ACTION_MAIL) {
            // show dialog for getting the logs
            pDialog = ProgressDialogUtil.createProgressDialog(m_appContext,
                    LayoutInflater.from(m_appContext),
                    m_appContext.getString(R.string.fetching_logs), null, false);
            pDialog.show();
        }
    }

    @Override
    protected Intent doInBackground(SupportActionAsyncTaskParams... asyncParams) {
        DSClientExecutionContext execContext = getExecutionContext();
        Intent returnIntent = null;
        // Kept in a field rather than a local because onPostExecute's resend handler reads the
        // support address and mail preference from it.
        m_param = asyncParams[0];
        try {
            // Throws DeliveryServicesException if the task was already cancelled; the catch below
            // then returns null.
            execContext.throwIfCancelled();

            switch (m_action) {
                case ACTION_DIAL:
                    returnIntent = new Intent(Intent.ACTION_DIAL);
                    // With no number the intent carries no data and the dialer opens empty.
                    if (!TextUtils.isEmpty(m_param.m_phoneNumber))
                        returnIntent.setData(Uri.fromParts(SCHEME_TELEPHONE, m_param.m_phoneNumber,
                                ""));
                    break;
                case ACTION_CHAT:
                    /* If the Email is not available in profile or not set for this user for the first time
                     * Get the user Email from our own Dialog Box.
                     */
                    if (TextUtils.isEmpty(m_param.m_GTAChatUserEmail)) {
                        CredentialsGatherer gatherer = new CredentialsGatherer(
                                getExecutionContext().getUICallback(),
                                R.string.strGTAEmailAcceptTitle, R.string.strOk, R.string.strCancel);

                        // The returned address is written back into the params so the checks and
                        // the launch intent below use it. If it is empty, no intent is built and
                        // onPostExecute shows the chat failure toast and calls onFailure.
                        m_param.m_GTAChatUserEmail = gatherer.collectGTAEmail();

                        if (!TextUtils.isEmpty(m_param.m_GTAChatUserEmail)) {

                            // Only a valid address is saved and used. An invalid one leaves
                            // returnIntent null, so the user sees the invalid-email alert here and
                            // then the chat failure toast from onPostExecute.
                            if (com.pelvaro.work.Utils.isEmailAddress(m_param.m_GTAChatUserEmail)) {
                                ProfileData profile = null;
                                if (m_profileRowId != -1) {
                                    profile = ProfileManager.getInstance()
                                            .getProfile(m_profileRowId);
                                }
                                // The address is saved only when a profile was found for
                                // m_profileRowId.
                                if (profile != null)
                                    profile.setUserEmail(m_param.m_GTAChatUserEmail);

                                returnIntent = GTAChatActivity.getGTASessionLaunchIntent(
                                        m_appContext, m_param.m_GTAChatToken,
                                        m_param.m_GTAChatUserEmail);
                            } else {
                                final Activity activity = getExecutionContext().getUICallback()
                                        .getVisibleActivity();
                                if (activity != null) {
                                    // doInBackground runs off the UI thread, so the alert is
                                    // posted to the visible activity's UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.displayAlertInAgent(
                                                    activity,
                                                    activity.getString(R.string.strInvalidEmailError));
                                        }
                                    });
                                } else {
                                    m_logger.e("No activity available to display UI");
                                }
                            }
                        }
                    } else {
                        returnIntent = GTAChatActivity.getGTASessionLaunchIntent(m_appContext,
                                m_param.m_GTAChatToken, m_param.m_GTAChatUserEmail);
                    }
                    break;
                case ACTION_MAIL:
                    // action chosen is to send email
                    if (!Utils.isNetworkAvailable(m_appContext)) {
                        // Without a network nothing is collected, and onPostExecute shows the
                        // no-network alert.
                        m_supportActionError = SupportActionEmailError.NO_NETWORK_CONNECTION;
                        break;
                    }
                    m_logger.d("creating support email with logs");
                    // get the username
                    String userId = "";
                    ProfileData profile = null;
                    if (m_profileRowId != -1) {
                        profile = ProfileManager.getInstance().getProfile(m_profileRowId);
                    }

                    // The user name comes from the profile first. Without a profile, MDM_TYPE and
                    // MAM_MDM_TYPE servers read it from the secret vault under "username"; any
                    // other server type leaves it as the initial value.
                    if (profile != null)
                        userId = profile.getProfileUserName();
                    else if (m_serverType == ServerType.MDM_TYPE
                            || m_serverType == ServerType.MAM_MDM_TYPE)
                        userId = GenericSecretVault.getStringValue(m_appContext,
                                "username");

                    ArrayList<Uri> fileUris = new ArrayList<Uri>();
                    // create compressed file

                    File compressedLogFile = null;
                    // With logging on, one compressed log file is written and its provider Uri is
                    // attached, and a null file ends the action with LOG_FETCHING_FAILED. With
                    // logging off, no file is made, fileUris stays empty and a note saying so goes
                    // into the body.
                    if (Logger.isLoggingEnabled(m_appContext)) {
                        compressedLogFile = WorxHomeLogProvider.saveSingleCompressedLogFile(
                                m_appContext, m_param.m_packageName, m_param.m_isLoggingDisabled);
                        if (compressedLogFile == null) {
                            m_supportActionError = SupportActionEmailError.LOG_FETCHING_FAILED;
                            break;
                        }
                        fileUris.add(WorxHomeLogProvider.getCompressedLogsUri());
                    } else {
                        m_param.m_emailNote = m_appContext.getString(R.string.all_logging_disabled_note);

                    }
                    String to = m_param.m_supportEmail;

                    // prepare the email body
                    String bodyText = String.format(
                            m_appContext.getString(R.string.messageContentPrefixForApplicationLogs),
                            m_param.m_problemDescription, userId, m_param.m_issueOccurred);
                    // The format fills the problem description, user id and occurrence text in
                    // that order, and the FeedbackProvider string is appended after it.
                    bodyText += new FeedbackProvider(m_appContext).getFeedbackInformationString(false);
                    // add email note if one is set
                    if (!TextUtils.isEmpty(m_param.m_emailNote)) {
                        bodyText += m_appContext.getString(R.string.email_note)
                                + m_param.m_emailNote;
                    }

                    // saving this as class variable to resend in case of failure
                    feedbackEmailText = bodyText;
                    // set subject line
                    String appName = m_param.m_appName.replace('\n', ' ');
                    // Line breaks in the app name were turned into spaces just above, so a name
                    // such as "My\nApp" gives a one-line subject containing "My App".
                    m_subjectLine = String.format(
                            m_appContext.getString(R.string.sendApplicationLogs),
                            appName);

                    // upload log files instead of sending mail
                    if (Logger.isSecureLogEnabled(m_appContext)) {
                        // With secure logging the bundle is uploaded instead of mailed;
                        // publishProgress makes onProgressUpdate relabel the progress dialog on
                        // the UI thread.
                        publishProgress();
                        // create json string
                        String metaDataInJSON = createJSONMetadata(m_appContext, userId,
                                m_param.m_packageName, m_param.m_problemDescription,
                                m_param.m_issueOccurred);

                        // MAM_TYPE and MAM_MDM_TYPE servers upload through the profile's bundle
                        // service, and every other server type uses uploadLogFile. Either way the
                        // outcome is recorded only in m_supportActionError.
                        if (m_serverType == ServerType.MAM_TYPE
                                || m_serverType == ServerType.MAM_MDM_TYPE) {
                            // upload log using MAM authentication
                            m_logger.i("Using MAM authentication to upload logs");

                            // The MAM route takes its upload client from the profile, so without a
                            // profile the upload is marked failed.
                            if (profile != null) {
                                DeviceLogUploadService m_logUploadServiceClient = profile
                                        .getUploadSupportBundleServieClient(getExecutionContext());
                                try {
                                    if (m_logUploadServiceClient.uploadSupportBundle(
                                            getExecutionContext(), compressedLogFile,
                                            metaDataInJSON, m_subjectLine, feedbackEmailText))
                                        m_supportActionError = SupportActionEmailError.SUCCESSFUL;
                                    else
                                        m_supportActionError = SupportActionEmailError.LOG_UPLOAD_FAILED;
                                } catch (DeliveryServicesException e) {
                                    m_supportActionError = SupportActionEmailError.LOG_UPLOAD_FAILED;
                                    m_logger.e("log upload failed", e);
                                }
                            } else {
                                m_supportActionError = SupportActionEmailError.LOG_UPLOAD_FAILED;
                                m_logger.e("profile data is null");
                            }

                        } else {
                            // upload log using MDM authentication
                            m_logger.i("Using MDM authentication to upload logs");
                            if (uploadLogFile(m_appContext, compressedLogFile, metaDataInJSON,
                                    m_subjectLine,
                                    feedbackEmailText))
                                m_supportActionError = SupportActionEmailError.SUCCESSFUL;
                            else
                                m_supportActionError = SupportActionEmailError.LOG_UPLOAD_FAILED;
                        }
                        // Both upload routes leave returnIntent null here, so onPostExecute
                        // reports the outcome from m_supportActionError, success included.
                        break;
                    }

                    // call email intent
                    String[] emails = null;
                    // An empty support address gives a null recipient array.
                    if (!TextUtils.isEmpty(to))
                        emails = new String[] {
                            to
                        };
                    // prepare intent
                    returnIntent = EmailUtils.getStartEmailActivityIntent(m_appContext,
                            m_subjectLine, emails, m_subjectLine, feedbackEmailText, fileUris,
                            m_param.m_preferWorxMail);

                    // A null intent from EmailUtils is recorded as NO_APP_TO_SEND_LOGS for
                    // onPostExecute's alert.
                    if (returnIntent != null) {
                        returnIntent.putExtra(MDX_FETCH_LOG_RESULT, false);
                        returnIntent.putExtra(MDX_FETCH_LOG_APPNAME, m_param.m_appName);
                    } else {
                        m_supportActionError = SupportActionEmailError.NO_APP_TO_SEND_LOGS;
                        m_logger.e("No app available to send logs");
                    }
            }

        } catch (DeliveryServicesException e) {
            // The exception is only logged, and whatever returnIntent holds is returned; after a
            // cancellation check that is null.
            m_logger.w("doInBackground", e);
        }

        return returnIntent;
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing.
        if (!TextUtils.isEmpty(toastText)) {
            Toast toast = Toast.makeText(m_appContext, toastText, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Reached only for secure-log uploads in the mail branch, where onPreExecute has already
        // created pDialog.
        pDialog.setMessage(m_appContext.getString(R.string.uploading_logs));
    }

    @Override
    protected void onPostExecute(Intent result) {
        try {
            // Dismissal can throw IllegalArgumentException when the dialog's window is no longer
            // attached. The context then switches to the visible activity so the alerts below have
            // an activity to attach to; if there is none, the method returns without calling
            // either callback.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
        } catch (IllegalArgumentException e) {
            m_logger.e("onPostExecute: progress dialog dismiss", e);
            m_appContext = getExecutionContext().getUICallback().getVisibleActivity();
            if (m_appContext == null) {
                m_logger.e("onPostExecute: no activity to show UI");
                return;
            }
        } finally {
            // Cleared whether or not dismissal succeeded, so no stale dialog is kept.
            pDialog = null;
        }

        if (result != null) {
            // A built intent goes straight to the caller, whatever the action.
            m_completionCallback.onSuccess(result);
        } else {
            // A null result reaches onFailure after this switch, except where the shown dialog's
            // button reports the outcome.
            switch (m_action) {
                case ACTION_CHAT:
                    showToast(m_appContext.getString(R.string.failedChat));
                    break;
                case ACTION_MAIL:
                    // Each error constant carries the string resource shown as the alert message.
                    String errorMsg = m_appContext.getString(m_supportActionError.errStrId);
                    m_logger.i("onPostExecute:ACTION_MAIL: " + errorMsg);
                    // need to display message
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_appContext);
                    alertDialogBuilder.setMessage(errorMsg);

                    // No network: a close-only dialog is shown, then the break leads to onFailure.
                    if (m_supportActionError == SupportActionEmailError.NO_NETWORK_CONNECTION) {
                        alertDialogBuilder.setTitle(R.string.noNetworkToUploadLogsTitle);

                        alertDialogBuilder.setPositiveButton(R.string.strClose,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog logUploadNoNetwokMessagAlertDialog = alertDialogBuilder
                                .create();
                        logUploadNoNetwokMessagAlertDialog.show();
                        break;
                    }

                    // Without secure logging an OK-only dialog shows the error; the case then
                    // falls through to default, and onFailure runs right after show().
                    if (!Logger.isSecureLogEnabled(m_appContext)) {
                        alertDialogBuilder.setNeutralButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        AlertDialog logFetchingFailureAlertDialog = alertDialogBuilder.create();
                        logFetchingFailureAlertDialog.show();

                    } else {
                        // A successful upload also arrives as a null result. The OK button of this
                        // non-cancelable dialog calls onSuccess(null), and the return skips
                        // onFailure.
                        if (m_supportActionError == SupportActionEmailError.SUCCESSFUL) {
                            alertDialogBuilder.setCancelable(false).setPositiveButton(
                                    android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            m_completionCallback.onSuccess(null);
                                        }
                                    });
                            AlertDialog logUploadDoneAlertDialog = alertDialogBuilder.create();
                            logUploadDoneAlertDialog.show();
                            return;
                        }

                        alertDialogBuilder.setTitle(R.string.failedToUploadLogTitle);
                        // option to resend log file using email if admin has enable email. if not
                        // just notify the error;
                        if (Logger.isEmailAllowed(m_appContext)) {
                            AlertDialog failedLogUploadckeAlertDialog = alertDialogBuilder
                                    .setNegativeButton(R.string.sendEmailButton,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Rebuilds the email from the subject and body saved
                                                    // in doInBackground, the params, and the existing
                                                    // compressed log Uri.
                                                    String to = m_param.m_supportEmail;
                                                    // do not create new log file.
                                                    ArrayList<Uri> fileArray = new ArrayList<Uri>();
                                                    fileArray.add(WorxHomeLogProvider
                                                            .getCompressedLogsUri());

                                                    // call intent
                                                    String[] emails = null;
                                                    if (!TextUtils.isEmpty(to))
                                                        emails = new String[] {
                                                            to
                                                        };

                                                    Intent retuenIntent = EmailUtils
                                                            .getStartEmailActivityIntent(
                                                                    m_appContext, m_subjectLine,
                                                                    emails,
                                                                    m_subjectLine,
                                                                    feedbackEmailText, fileArray,
                                                                    m_param.m_preferWorxMail);

                                                    // Whatever EmailUtils returns, null included, is
                                                    // handed to onSuccess.
                                                    m_completionCallback.onSuccess(retuenIntent);
                                                }
                                            })
                                    .setPositiveButton(R.string.sendAgainButton,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                }
                                            })
                                    .create();

                            // The positive button's text size is set in onShow because getButton
                            // returns null until the dialog is shown; the dimension resource is
                            // applied as a pixel size.
                            failedLogUploadckeAlertDialog
                                    .setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface alertDialog) {

                                            Button b = ((AlertDialog)alertDialog)
                                                    .getButton(DialogInterface.BUTTON_POSITIVE);

                                            if (b != null) {
                                                Resources res = m_appContext
                                                        .getResources();
                                                int padding = res
                                                        .getDimensionPixelSize(R.dimen.report_issue_send_again_button);
                                                b.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                        padding);
                                            }

                                        }
                                    });

                            failedLogUploadckeAlertDialog.show();
                        } else {
                            // there is no option to send email, only notify the failure
                            alertDialogBuilder.setCancelable(false).setNeutralButton(R.string.strOk,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            m_completionCallback.onFailure();
                                        }
                                    });
                            AlertDialog logUploadFailedErrorAlertDialog = alertDialogBuilder
                                    .create();
                            m_logger.e(errorMsg);
                            logUploadFailedErrorAlertDialog.show();
                            return;
                        }

                    }

                default:
                    break;

            }
            m_completionCallback.onFailure();
        }
    }

    /**
     * Builds the metadata JSON sent with an upload. A null packageName falls back to this app's
     * own package, so appname and appversion then describe the same package as worxhomeversion. A
     * JSONException is printed, and the partly filled object is still returned as a string.
     */
    public static String createJSONMetadata(Context context, String userId, String packageName,
            String problemDescription, String issueOccurred) {
        // create json string
        if (packageName == null)
            packageName = context.getPackageName();

        JSONObject json = new JSONObject();
        try {
            json.put("deviceid", WorkUtils.getDeviceId(context));
            json.put("userid", userId);
            json.put("ostype", "Android");
            json.put("osversion", Build.VERSION.RELEASE);
            json.put("appname", PackageManagerUtils.getAppName(context, packageName));
            json.put("appversion", PackageManagerUtils.getAppVersion(context, packageName));
            json.put("worxhomeversion",
                    PackageManagerUtils.getAppVersion(context, context.getPackageName()));
            json.put("problemdescription", problemDescription);
            json.put("issueoccurred", issueOccurred);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Uploads in two steps with client-certificate authentication: first POST the metadata,
     * subject and body to the token URL and read the JSON reply, then POST the file as
     * application/zip to the path the reply names. It returns true only when the second POST
     * returns 200; any exception, non-200 status or false success flag gives false.
     */
    private static boolean uploadLogFile(Context context, File logFile, String jsonMetaData,
            String subjectText, String bodyText) {
        // Checked here because doInBackground writes no log file when logging is disabled.
        if (!Logger.isLoggingEnabled(context)) {
            m_logger.e("Logging is disabled by admin");
            return false;
        }

        try {
            // get the URL for the upload token request
            URL endpoint = new URL(WorkUtils.getSupportLogUploadTokenRquestUrl(context));

            m_logger.d("Loading client cert ");
            // Certificates are fetched only when some are stored, but the key and trust managers
            // are read either way.
            if (Cert.haveCerts(context)) {
                Cert.getCertificates(context);
            }
            // Creates an HttpClient pre-configured for client authentication using MDM client
            // certificate.
            HttpClient httpClient = HttpFactory.createHttpClientWithCustomClientAuth(
                    Cert.getKeyManager(), Cert.getTrustManager(),
                    10000,
                    60000);

            m_logger.d("endpoint url " + endpoint.toExternalForm());
            HttpResponse response = HttpUtils.post(httpClient, endpoint, null, jsonMetaData,
                    subjectText, bodyText);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response
                        .getEntity().getContent(), "UTF-8"));
                // Only the first line of the body is parsed as JSON, so the reply must fit on one
                // line.
                String result = reader.readLine();
                reader.close();
                JSONObject jsonObj = new JSONObject(result);

                if (jsonObj.getBoolean("success")) {
                    m_logger.i("uploadLogFile: token request successful");

                    String value = jsonObj.getString("uploadURL");
                    // The upload URL keeps the token endpoint's protocol, host and port and uses
                    // uploadURL as its file part; a getPort value of -1 means the protocol's
                    // default port.
                    URL logUploadEndPoint = new URL(endpoint.getProtocol(), endpoint.getHost(),
                            endpoint.getPort(), value);

                    // The file is posted with an empty parameter set.
                    HttpRequestParameters uriParameters = new HttpRequestParameters();
                    HttpResponse responseForLogUpload = HttpUtils.post(httpClient,
                            logUploadEndPoint, uriParameters, logFile,
                            "application/zip");
                    if (responseForLogUpload.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        m_logger.i("uploadLogFile: Uploaded logs successfully, returned response = "
                                +
                                EntityUtils.toString(responseForLogUpload
                                        .getEntity()));
                        return true;
                    } else {
                        m_logger.e("uploadLogFile: Failed to upload logs, returned response = " +
                                EntityUtils.toString(responseForLogUpload
                                        .getEntity()));
                    }
                } else {
                    m_logger.e("uploadLogFile: token request failed with reason : "
                            + jsonObj.getString("reason"));
                }
            } else {
                m_logger.e("Failed to upload logs, returned response = " +
                        EntityUtils.toString(response.getEntity()));
            }
        } catch (Exception e) {
            m_logger.e("Failed to upload logs", e);
        }
        return false;
    }

    /**
     * Outcome of the mail action, each constant tied to the string resource that onPostExecute
     * shows.
     */
    enum SupportActionEmailError {

        SUCCESSFUL (R.string.succededToUploadLog),
        NO_NETWORK_CONNECTION (R.string.noNetworkToUploadLogsMsg),
        NO_APP_TO_SEND_LOGS (R.string.noAppToSendLogs),
        LOG_FETCHING_FAILED(R.string.failedToGetLogs),
        LOG_UPLOAD_FAILED(R.string.failedToUploadLog);
        int errStrId;
        SupportActionEmailError(int id) {
            errStrId = id;
        }

    }

    /**
     * Written in doInBackground's mail branch and read by onPostExecute; it stays null unless a
     * mail step sets it.
     */
    public SupportActionEmailError m_supportActionError;
}
