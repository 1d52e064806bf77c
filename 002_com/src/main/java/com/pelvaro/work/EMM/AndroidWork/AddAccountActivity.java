/*
 * Adds the enrollment account for this device and then runs the server post-enroll step. It takes
 * the credentials from the launching intent, installs the device certificate through the server
 * enrollment, and adds either a managed work account or a Google account. The path depends on the
 * server's work settings. For version v2 with emm management, the certificate broadcast starts an
 * auth-token request, and that request's callbacks add the work account. Otherwise a Google
 * account is added through AccountManager, using an email taken from LDAP attributes when SAML
 * needs it. Each step hands off through local broadcasts or callbacks, and any failure selectively
 * wipes the device, shows a toast and closes the activity.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.EMM.AndroidWork.pojo.AWAuthToken;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.TopInfoCustom;
import com.pelvaro.work.enrollment.Enrollment;
import com.pelvaro.work.enrollment.EnrollmentFactory;
import com.pelvaro.work.enrollment.ZdmParameters;
import com.pelvaro.work.enrollment.results.AWAuthResult;
import com.pelvaro.work.enrollment.tasks.GenerateAuthenticationToken;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;
import com.google.android.apps.work.dpcsupport.WorkAccountAddedCallback;
import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback;
import com.tellelin.R;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.KernelService;

import java.io.IOException;
import java.util.Map;

/**
 * Implements the token callbacks, so the GenerateAuthenticationToken task started in
 * getAuthenticationToken reports back through onSuccess, onFailure and onCancelled below.
 */
public class AddAccountActivity extends UICallbackActivity implements
        GenerateAuthenticationToken.GetAuthenticationCallbacks {
    private static Logger logger = Logger.getLogger(AddAccountActivity.class.getSimpleName());
    /**
     * Extra key for the success flag of the user attributes broadcast; the certificate branch
     * reads the same key as a literal.
     */
    public static final String SUCCESS = "Success";

    /**
     * Same value as the literal key the certificate branch uses to read its error code.
     */
    public static final String ERROR_CODE = "ErrorCode";
    /**
     * Account type added through AccountManager and later locked against user changes in
     * googleManagedPostEnroll.
     */
    private final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /**
     * Account type locked against user changes once the managed work account is ready.
     */
    private final String EMM_ACCOUNT_TYPE = "com.google.work";

    /**
     * Credentials copied from the silent enrollment map in onCreate and passed unchanged to
     * certificate install and post-enroll.
     */
    private String upn = null;
    private String password = null;
    /**
     * Replaced in onCreate by the AZURE_TOKEN entry when that entry is present and non-null.
     */
    private String token = null;
    private String pin = null;
    private String cemAuthToken;
    /**
     * Kept so that a pending token request can be cancelled; assigned in getAuthenticationToken.
     */
    private GenerateAuthenticationToken generateAuthenticationToken;
    /**
     * Second account name the add-account callback accepts besides upn. It is set to upn on the
     * direct path, or to the LDAP email once attributes arrive, and it is empty before that.
     */
    private String modifiedUpn = "";
    /**
     * Matched case-insensitively in fetchEmailFromAttributes; its length marks where the value
     * starts.
     */
    private final String KEY_EMAIL = "email=";
    private TopInfoCustom logoText;

    /**
     * Assigned in onResume, so onPause relies on onResume having run first.
     */
    AnimationDrawable frameAnimation;

    /**
     * Returns the value after the first "email=" up to the next comma, or an empty string when the
     * input is null or has no such key. For "cn=a,email=b,ou=c" the key is found at 5, the value
     * starts at 11, the comma is at 12, and the result is "b".
     */
    String fetchEmailFromAttributes(String ldapString){
        String email = "";

        if(ldapString != null && ldapString.toLowerCase().contains("email")){
            logger.i("Found email in LDAP attributes");

            // The index found in the lower-cased copy is applied to the original string, so a key
            // like "EMAIL=" still matches while the value keeps its own case.
            int startIndex = ldapString.toLowerCase().indexOf(KEY_EMAIL);
            if (startIndex == -1) {
                // "email" appears only as part of another attribute name
                return email;
            }
            // The value ends at the next comma after the key, or at the end of the string when no
            // comma follows.
            int secondIndex = ldapString.indexOf(",", startIndex);
            if(secondIndex == -1){
                secondIndex = ldapString.length();
            }
            email = ldapString.substring(startIndex + KEY_EMAIL.length(), secondIndex);
        } else {
            logger.i("Did not find any email in LDAP attributes");
        }
        return email;
    }

    /**
     * Finishes the Google account path. It disables account management for the Google account type
     * under this app's admin component, then asks the server enrollment to post-enroll with the
     * stored credentials.
     */
    public void googleManagedPostEnroll(Context context){
        logger.i("Starting Google Managed Post enroll");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setAccountManagementDisabled(AndroidWorkProvider.getComponentName(context), GOOGLE_ACCOUNT_TYPE, true);

        Enrollment serverenroll=EnrollmentFactory.getServerEnrollment(AddAccountActivity.this);
        serverenroll.postEnroll(AddAccountActivity.this, upn, password, token, pin, cemAuthToken);
    }

    /**
     * Handles two local broadcasts: the certificate install result and the user attributes result.
     * It is registered in registerBroadcastAndInstallCert and
     * registerBroadcastForFetchingLdapAttributes and removed only in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if ("com.tellelin.intent.CERT_INTENT".equals(action)) {
                logger.d("got local broadcast for device certificate: " + action);
                // Missing extras default to success and code 200, so a broadcast without them
                // counts as a successful install.
                boolean success = intent.getBooleanExtra("Success", true);
                int errorCode = intent.getIntExtra("ErrorCode", 200);

                // 6: device registration limit reached
                if (errorCode == 6){
                    logger.i("Device Registration limit reached. Cancelling the flow and going back to FTU");
                    //Show the dialog
                    Utils.showDeviceRegistrationLimitDialog(AddAccountActivity.this,
                            getResources().getString(R.string.max_device_registration_reached));
                    return;
                }

                // This check applies only to a successful install. Without stored LDAP attributes
                // it only requests them and stops, and the USER_ATTRIBUTES broadcast continues the
                // flow. Once attributes are stored, later cert broadcasts pass this point.
                if(success && WorkUtils.getShouldUseEmailForSamlAuth(context) && TextUtils.isEmpty(GenericSecretVault.getStringValue(context, "LDAP_ATTRIBUTES"))){
                    logger.i("Should use email for SAML auth but dont have LDAP attributes yet. Fetching them");
                    EnrollmentFactory.getServerEnrollment(context).getUserLdapAttributes(context);
                    return;
                }

                // Reaching here means the install succeeded with attributes already stored, or
                // failed, or SAML email is not in use.
                if (success) {
                    logger.d("Installing zdm cert successful");
                    if (WorkUtils.isServerAWEnabled(context) && WorkUtils.getAWVersion(context)
                            .equals("v2") &&
                            WorkUtils.getAWManagementType(context).equals("emm")) {
                        // The same v2 and emm check as in onCreate; here the certificate is
                        // installed, so the token request that leads to the work account can
                        // start.
                        getAuthenticationToken();
                    } else {
                        logger.i("Completing enrollment for Google managed accounts...");
                        AddAccountActivity.this.googleManagedPostEnroll(context);
                    }
                } else {
                    logger.e("Installing zdm cert failed with error code: " + errorCode);
                    wipeAndShowToast(getString(R.string.afw_error_add_account));
                }
            }else if("com.tellelin.intent.USER_ATTRIBUTES".equals(action)){

                logger.i("Got local broadcast for installing user attributes");
                boolean isSuccess = intent.getBooleanExtra(SUCCESS, true);

                if(isSuccess){
                    logger.i("UPN that user entered: " + upn);
                    // modifiedUpn is set before addAccount so that the callback accepts the email
                    // as the account name; an empty result is passed on as the account name as
                    // well.
                    modifiedUpn = fetchEmailFromAttributes(GenericSecretVault.getStringValue(context, "LDAP_ATTRIBUTES"));
                    AccountManager accountManager = AccountManager.get(AddAccountActivity.this);
                    Bundle options = new Bundle();
                    options.putString("authAccount", modifiedUpn);
                    addGoogleAccount(options, accountManager);
                } else {
                    logger.e("Fetching user attributes was successful");
                    wipeAndShowToast(getString(R.string.afw_error_google_account));
                }
            }
        }
    };

    /**
     * Runs once AccountManager completes the request; no handler is given to addAccount, so
     * AccountManager runs it on the main thread.
     */
    final AccountManagerCallback<Bundle> accountManagerCallback = new AccountManagerCallback<Bundle>() {
        /**
         * Receives the result of adding the Google account.
         * <p/>
         * 1. If the added account matches the user, enrollment continues.
         * 2. If the operation was cancelled, the account is added again.
         * 3. Otherwise the device is selectively wiped and an error is shown.
         *
         * @param future The {@link android.accounts.AccountManagerFuture}
         */
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                String uname = bundle.getString("authAccount");
                // Either the entered upn or the LDAP email counts as a match, so a SAML flow that
                // added the email account still goes on.
                if (uname != null && !uname.isEmpty() &&
                        (uname.equals(upn) || uname.equals(modifiedUpn))) {
                    AnalyticsHelper.sendCustomEvent("Enrollment", "GoogleAccountAdded",
                            "success");
                    // On the SAML email path the certificate was already installed from onCreate,
                    // so post-enroll follows at once. Otherwise the certificate is requested now,
                    // and its broadcast completes the flow.
                    if (WorkUtils.getShouldUseEmailForSamlAuth(AddAccountActivity.this)) {
                        logger.i("Starting post enroll for Google Managed accounts");
                        googleManagedPostEnroll(AddAccountActivity.this);
                    } else {
                        logger.i("Requesting cert install for Google Managed accounts");
                        registerBroadcastAndInstallCert();
                    }
                } else {
                    AnalyticsHelper.sendCustomEvent("Enrollment", "GoogleAccountAdded",
                            "failed");
                    logger.e("Adding Google account failed!");
                    wipeAndShowToast(getString(R.string.afw_error_google_account));
                }
            } catch (OperationCanceledException e) {
                // The retry uses upn rather than modifiedUpn, and each cancellation starts another
                // add-account request.
                logger.d("Operation cancelled. Trying to add again. " + e.toString());
                AccountManager accountManager = AccountManager.get(AddAccountActivity.this);
                Bundle options = new Bundle();
                options.putString("authAccount", upn);
                addGoogleAccount(options, accountManager);
            } catch (IOException e) {
                logger.e("IOException: ", e);
                AnalyticsHelper.sendCustomEvent("Enrollment", "GoogleAccountAdded",
                        "failed");
                wipeAndShowToast(getString(R.string.afw_error_google_account));
            } catch (AuthenticatorException e) {
                AnalyticsHelper.sendCustomEvent("Enrollment", "GoogleAccountAdded",
                        "failed");
                logger.e("AuthenticatorException: ", e);
                wipeAndShowToast(getString(R.string.afw_error_google_account));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.d("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_account_activity);
        logoText = (TopInfoCustom) findViewById(R.id.logoText);
        logoText.setText(null);
        Intent intent = getIntent();
        // onCreate needs this extra to hold a map of the credential entries read below.
        Map<String, String> silentMap = (Map<String, String>) intent.getSerializableExtra("silentEnrollmentMap");
        upn = silentMap.get("user");
        password = silentMap.get("password");
        token = silentMap.get("token");
        pin = silentMap.get("pin");
        cemAuthToken = silentMap.get("cemAuthToken");
        // The Azure token overrides the token entry, so it is what the certificate install and
        // post-enroll receive.
        if(silentMap.containsKey("AZURE_TOKEN") && silentMap.get("AZURE_TOKEN") != null) {
            logger.d("Contains Azure token. Using that as password for authentication");
            token = silentMap.get("AZURE_TOKEN");
        }

        // Chooses the path: the work-account path installs the certificate first and adds the
        // account after the token request; all other configurations go to the Google account
        // branch.
        if (WorkUtils.isServerAWEnabled(this) && WorkUtils.getAWVersion(this)
                .equals("v2") &&
                WorkUtils.getAWManagementType(this).equals("emm")) {

            AnalyticsHelper.sendCustomEvent("Enrollment", "EnrolledInAFWEMM");

            logger.i("Fetching user authentication token...");
            // Drops any earlier token request; a new one starts only after the certificate
            // broadcast reports success.
            if (generateAuthenticationToken != null) {
                generateAuthenticationToken.cancel(true);
                generateAuthenticationToken = null;
            }
            registerBroadcastAndInstallCert();
        } else {
            //In case if it is a not a EMM managed account.
            AnalyticsHelper.sendCustomEvent("Enrollment", "EnrolledInAFW");
            Bundle options = new Bundle();
            options.putString("authAccount", upn);
            AccountManager accountManager = null;
            logger.d("Adding Google Account");

            // With email-based SAML, both receivers are registered and the certificate is
            // installed first; the Google account is added only after the attributes broadcast
            // arrives.
            if(WorkUtils.getShouldUseEmailForSamlAuth(AddAccountActivity.this)) {
                registerBroadcastForFetchingLdapAttributes(AddAccountActivity.this);
                registerBroadcastAndInstallCert();
            }else {
                accountManager = AccountManager.get(AddAccountActivity.this);
                modifiedUpn = upn;
                addGoogleAccount(options, accountManager);
            }
        }
    }

    /**
     * Register the receiver to listen for the user (LDAP) attributes broadcast
     * @param context the Activity context
     */
    private void registerBroadcastForFetchingLdapAttributes(Context context) {
        // Shares mMessageReceiver with the certificate filter; the single unregister in onDestroy
        // removes both filters.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(mMessageReceiver, new IntentFilter("com.tellelin.intent.USER_ATTRIBUTES"));
    }


    public void addGoogleAccount(Bundle options, AccountManager accountManager){
        // The activity is passed so AccountManager can launch the authenticator's sign-in screens;
        // the result comes back through accountManagerCallback.
        accountManager.addAccount(GOOGLE_ACCOUNT_TYPE, null, null, options, AddAccountActivity.this, accountManagerCallback, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.pelvaro.work.Utils.setupGreyStripIfTablet(this,R.id.widthView);
        overridePendingTransition(R.animator.activity_fade_in_animation,
                R.animator.activity_fade_out_animation);
        // The spinner runs only between onResume and onPause, where it is stopped.
        frameAnimation = (AnimationDrawable) findViewById(R.id.spinner)
                .getBackground();
        frameAnimation.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.animator.activity_fade_in_animation,
                R.animator.activity_fade_out_animation);
        frameAnimation.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.d("Unregistering broadcast...");
        // LocalBroadcastManager removes every filter registered for this receiver, so no further
        // broadcasts reach the destroyed activity.
        LocalBroadcastManager.getInstance(AddAccountActivity.this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Common failure exit for broadcast, AccountManager and token callbacks. The toast is posted
     * with runOnUiThread so it works from any of those threads, and the task is then sent back and
     * the activity finished.
     */
    private void wipeAndShowToast(final String errorMessage) {
        EMMProviderFactory.getEMMType(this).selectiveWipe(
                KernelService.shtp, AddAccountActivity.this, true);
        logger.e("Performed Selective wipe : " + errorMessage);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AddAccountActivity.this, errorMessage,
                        Toast.LENGTH_LONG).show();
            }
        });
        moveTaskToBack(true);
        finish();
    }

    private void registerBroadcastAndInstallCert() {
        try {

            // The receiver is registered before the request, so a result broadcast that follows
            // quickly is still received.
            LocalBroadcastManager.getInstance(AddAccountActivity.this).registerReceiver(mMessageReceiver,
                    new IntentFilter("com.tellelin.intent.CERT_INTENT"));

            // Non-blocking request: the outcome arrives later as the CERT_INTENT broadcast handled
            // in mMessageReceiver.
            EnrollmentFactory.getServerEnrollment(AddAccountActivity.this).
                    installZdmCert(AddAccountActivity.this, new ZdmParameters.Builder()
                            .withToken(token)
                            .withPass(password)
                            .withPin(pin)
                            .withCemAuthToken(cemAuthToken)
                            .withBlocking(false)
                            .build());
            logger.d("Requested for device cert in non blocking way");
        } catch (InterruptedException e) {
            logger.e("Interrupted Exception ", e);
            wipeAndShowToast(getString(R.string.afw_error_enrollment_interrupted));
            logger.e("Performed Selective wipe : " + getString(R.string.afw_error_enrollment_interrupted));
        }

    }

    /**
     * Token received. Device preconditions are checked before the work account is added, and a
     * failed check wipes like any other enrollment error.
     */
    @Override
    public void onSuccess(final AWAuthToken awAuthToken) {
        logger.i("passing the token to AccountManager.");

        final AndroidForWorkAccountSupport androidForWorkAccountSupport = new AndroidForWorkAccountSupport(
                this,
                AndroidWorkProvider.getComponentName(this));

        androidForWorkAccountSupport
                .ensureWorkingEnvironment(new WorkingEnvironmentCallback() {
                    @Override
                    public void onSuccess() {
                        logger.i("onSuccess. Preconditions met. " +
                                "Adding emm managed account");
                        addEmmAccount(awAuthToken, androidForWorkAccountSupport);
                    }

                    @Override
                    public void onFailure(WorkingEnvironmentCallback.Error error) {
                        logger.e("onFailure. Pre Account condition failed: " + error.name());
                        wipeAndShowToast(getString(R.string.afw_error_add_account));
                    }
                });
    }

    /**
     * Adds the managed work account with the received token. When the account is ready, the work
     * account type is locked against user changes and the server post-enroll runs; a failure is
     * recorded in analytics with the error name and then wipes.
     */
    public void addEmmAccount(AWAuthToken awAuthToken,
                              AndroidForWorkAccountSupport androidForWorkAccountSupport) {
        androidForWorkAccountSupport.addAndroidForWorkAccount(
                awAuthToken.getToken(),
                new WorkAccountAddedCallback() {
                    @Override
                    public void onAccountReady(Account account, String key) {
                        logger.i("onAccountReady. Account has been added." +
                                " Calling post enroll routine ");

                        AnalyticsHelper.sendCustomEvent("Enrollment", "EMMAccountAdded",
                                "success");

                        ComponentName adminComponentName = AndroidWorkProvider.getComponentName(AddAccountActivity.this);
                        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                        dpm.setAccountManagementDisabled(adminComponentName, EMM_ACCOUNT_TYPE, true);

                        // Connect + register with Server
                        Enrollment serverenroll=EnrollmentFactory.getServerEnrollment(AddAccountActivity.this);
                        serverenroll.postEnroll(AddAccountActivity.this, upn, password, token, pin, cemAuthToken);
                    }

                    @Override
                    public void onFailure(WorkAccountAddedCallback.Error error) {
                        AnalyticsHelper.sendCustomEvent("Enrollment", "EMMAccountAdded",
                                "failed " + error.name());
                        logger.e("onFailure. Account failed to be added : "
                                + error.name());
                        wipeAndShowToast(getString(R.string.afw_error_add_account));
                    }
                });
    }

    /**
     * The token request did not succeed; its status is only logged before the device is wiped.
     */
    @Override
    public void onFailure(AWAuthResult awAuthResult) {
        logger.w("passing the token failed : " + awAuthResult.getStatus());
        wipeAndShowToast(getString(R.string.afw_error_add_account));
    }

    /**
     * A cancelled token request ends enrollment the same way as a failed one.
     */
    @Override
    public void onCancelled() {
        logger.w("user cancelled the operation. ");
        wipeAndShowToast(getString(R.string.afw_error_add_account));
    }

    /**
     * Requests for device api token by calling generate Auth token
     */
    private void getAuthenticationToken() {
        logger.i("Fetching enrollment token for EMM managed accounts...");
        generateAuthenticationToken = new GenerateAuthenticationToken(this,
                this, this);
        SharedPreferences mobilePrefs = getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        String serverUrl = mobilePrefs.getString("ip", "");
        int schemeport = mobilePrefs.getInt("port", 443);
        StringBuffer adminUrl = new StringBuffer();
        adminUrl.append(serverUrl);
        // A port of -1 is treated as the default 443, and only a non-443 port is appended. For
        // example, port 8443 with host "h" gives "h:8443", and port 443 gives just "h".
        if (schemeport == -1){
            schemeport= 443;
        }
        if(schemeport != 443) {
            adminUrl.append(":");
            adminUrl.append(schemeport);
        }
        // The URL and upn are the task's two arguments; its result returns through this activity's
        // onSuccess, onFailure or onCancelled.
        generateAuthenticationToken.execute(new String[]{adminUrl.toString(),upn});
    }
}
