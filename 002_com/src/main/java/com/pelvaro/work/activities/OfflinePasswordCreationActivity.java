/*
 * Collects a new offline password or PIN twice, checks it, and saves it. It saves either by
 * creating a profile from pre-account-creation data or by updating or recreating the password of
 * an existing profile. onCreate takes its inputs from a static handoff or from intent extras, then
 * runs ScreenLoadAsyncTask, which fills OfflinePasswordParams on a background thread before
 * loadFragment shows a numeric or alphanumeric entry fragment. The fragment callbacks store the
 * first and re-entered values and start OfflinePasswordValidateAsyncTask. Its result either shows
 * the entry fragment again with an error, unenrolls on a certificate mismatch, or finishes and
 * opens the next screen. Pressing back logs the profile off.
 */
package com.pelvaro.work.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvaro.work.AppcompatActionBarActivityUICallback;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordCreationException;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.fragments.NumericPinFragment;
import com.pelvaro.work.fragments.SingleAuthenticationFieldFragment;
import com.pelvaro.work.fragments.SingleAuthenticationFieldFragment.FragmentAuthType;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule;
import com.pelvaro.work.offlinepassword.OfflinePasswordResult;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileController;
import com.pelvaro.work.profile.ProfileControllerConstants;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.util.DeviceUtils;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.communication.Pwd;
import com.tellelin.enroll.EnrollClient;
import com.tellelin.gui.NPNotification;
import com.tellelin.monitor.Monitor;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import com.pelvaro.work.authcontroller.Constants;

/**
 * The two implemented interfaces are how the entry fragments report what the user typed, so each
 * fragment change and each validation starts from one of the callbacks below.
 */
public class OfflinePasswordCreationActivity extends AppcompatActionBarActivityUICallback
        implements SingleAuthenticationFieldFragment.AuthFragmentCallbacks, NumericPinFragment.INumericPinFragmentCallbacks {
    /**
     * Holds the most recent validation task so onStop can cancel it. It stays null until the first
     * validation starts.
     */
    private OfflinePasswordValidateAsyncTask mOfflinePasswordValidateAsyncTask;
    /**
     * Passed to the validation task as its UI event sink: the task's onPreExecute registers with
     * it and onPostExecute dismisses it.
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Written by ScreenLoadAsyncTask.doInBackground and read on the UI thread by loadFragment, the
     * validation result handler and the public getters. It is null until the background step runs,
     * which is why isPinNumeric and getMinPinLength fall back to defaults.
     */
    private OfflinePasswordParams mOfflinePasswordParams;
    private static final String PARAM_RETURN_RESULT = "returnResult";

    private static final String PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION = "OfflinePasswordCreationException";
    private static final Logger m_logger = Logger.getLogger(OfflinePasswordCreationActivity.class);
    private static final String ALPHANUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG = "alphaNumericPasswordConfirmFragment";
    private static final String NUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG = "numericPasswordConfirmFragment";
    private static final String NUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG = "numericPasswordFetchFragment";
    private static final String ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG = "alphaNumericPasswordFetchFragment";
    private static final String PARAM_OLD_OFFLINE_UNIQUE_KEY = "oldOfflinePassword";
    private static final String PARAM_AD_UNIQUE_KEY = "ADPassword";
    private static final String PARAM_PROFILE_ID = "profileId";
    /**
     * Set by the fragment callbacks: this one from the first entry and the next field from the
     * confirmation. Both are read by the validation task's doInBackground.
     */
    private String m_firstEnteredOfflinePassword = null;
    private String m_ReEnteredOfflinePassword = null;
    /**
     * Comes from the intent extra set by getChangeOfflinePasswordIntent. When it is non-empty, the
     * existing-profile path updates the password; when it is empty or null, it recreates the
     * password.
     */
    private String m_oldOfflinePassword = null;
    /**
     * Read from the intent only when there is no pre-account data, so in the account-creation path
     * it stays -1. That value is still passed to the fragments and to the log-off task.
     */
    private int profileRowId = -1;

    private PreAccountCreationData m_preAccountCreationData;
    private boolean m_returnResult;

    /**
     * Static weak reference to the most recently created instance. ScreenLoadAsyncTask compares it
     * with its own outer instance before touching fragments, so a task started by an instance that
     * has since been replaced does nothing.
     */
    private static WeakReference<OfflinePasswordCreationActivity> wrActivity = null;
    private AndroidDatabaseHelper m_helper;

    /**
     * Password from the intent extra written by getRecreateOfflinePasswordIntent; it is only
     * forwarded to recreateOfflinePassword.
     */
    private String m_adPassword = null;

    /**
     * Static handoff between startActivity and onCreate, shared by every instance. A second
     * startActivity call before the first onCreate runs overwrites the earlier value.
     */
    private static com.pelvaro.work.profile.management.PreAccountCreationData s_preAccountCreationData = null;

    @Override
    public void onSendWorxHomeLog() {

    }

    /**
     * Screen settings worked out once per screen load. hintTextId keeps -1 unless a branch in
     * doInBackground sets it, and titleId stays 0 if no branch matches.
     */
    private static class OfflinePasswordParams {
        boolean isNumeric;
        int passwordLength;
        int titleId;
        int hintTextId = -1;
        int editTextHintId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded before the screen-load task starts, so that task's onPostExecute can recognise
        // this instance as the current one.
        wrActivity = new WeakReference<OfflinePasswordCreationActivity>(this);

        m_logger.i("PIN creation screen shown to user");

        m_logger.d("onCreate");
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Moves the handoff into the instance and clears the static field. Only one onCreate uses
        // the data; any later instance, including one re-created after a configuration change,
        // takes the intent-extras path instead.
        m_preAccountCreationData = s_preAccountCreationData;

        // Clearing the variable
        s_preAccountCreationData = null;

        m_asyncTaskEventHandler = new AsyncTaskEventHandler(this);
        m_helper = AndroidDatabaseHelper.getHelper(this.getApplicationContext());
        m_oldOfflinePassword = getIntent().getStringExtra(PARAM_OLD_OFFLINE_UNIQUE_KEY);
        m_returnResult = getIntent().getBooleanExtra(PARAM_RETURN_RESULT, false);
        // Profile id and password extras matter only for the existing-profile path, so they are
        // read only when no pre-account data was handed over.
        if (m_preAccountCreationData == null) {
            profileRowId = getIntent().getIntExtra(PARAM_PROFILE_ID, -1);
            m_adPassword = getIntent().getStringExtra(PARAM_AD_UNIQUE_KEY);
        }
        setContentView(R.layout.background_screen);
        // Fragments depend on mOfflinePasswordParams, so only a plain background layout is set
        // here; the entry fragment is added after the task completes.
        ScreenLoadAsyncTask screenLoadAsyncTask = new ScreenLoadAsyncTask(this, this.getApplicationContext());
        screenLoadAsyncTask.execute();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logger.d("onResume");
        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
    }

    @Override
    protected void onPause() {
        super.onPause();
        m_logger.d("onPause");
        FragmentManager manager = getSupportFragmentManager();

        // Applies only on phones at API level 26 in landscape while a numeric create or confirm
        // fragment exists. In that case the keyboard is hidden through the hidden edit text's
        // window token, matching the special show path in showKeyboard.
        if (!DeviceUtils.isTablet() && android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                (manager.findFragmentByTag(NUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG) != null || manager.findFragmentByTag(NUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG) != null)) {

            m_logger.d("CXM-48276: API=26 and landscape view - hide keyboard");

            EditText hiddenText = (EditText) this.findViewById(R.id.hiddenEditText);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hiddenText.getWindowToken(), 0);

        }

        overridePendingTransition(R.animator.activity_fade_in_animation, R.animator.activity_fade_out_animation);
    }

    @Override
    protected void onStop() {
        m_logger.d("onStop");
        // Cancelling stops a running validation from delivering onPostExecute (and so from
        // changing fragments or finishing) after the activity has stopped; AsyncTask then calls
        // onCancelled instead.
        if (mOfflinePasswordValidateAsyncTask != null) {
            mOfflinePasswordValidateAsyncTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void finish() {
        m_logger.d("finish() called");
        // Clears the password that startActivity stored through Pwd.setPassord. This runs on every
        // finish, including the one after a failed screen load.
        com.tellelin.communication.Pwd.setPassord(null);
        super.finish();
    }

    /**
     * Intent for recreating the password of an existing profile. It carries no old-password extra,
     * so the validation task takes the recreate branch and passes the given password along.
     */
    public static Intent getRecreateOfflinePasswordIntent(Context context, int profileRowId, boolean returnResult, String adPassword, OfflinePasswordCreationException exception) {
        m_logger.d("getRecreateOfflinePasswordIntent");
        Intent intent = new Intent(context, OfflinePasswordCreationActivity.class);
        intent.putExtra(PARAM_PROFILE_ID, profileRowId);
        intent.putExtra(PARAM_RETURN_RESULT, returnResult);
        intent.putExtra(PARAM_AD_UNIQUE_KEY, adPassword);
        // The exception travels as a Serializable extra; its error code, flags and rules override
        // the stored profile values in both background tasks.
        intent.putExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION, exception);
        return intent;
    }

    /**
     * Intent for changing the password of an existing profile. The old-password extra makes the
     * validation task call updateOfflinePassword instead of recreateOfflinePassword.
     */
    public static Intent getChangeOfflinePasswordIntent(Context context, int profileRowId,
                                                        String oldOffpwd, boolean returnResult, OfflinePasswordCreationException exception) {
        m_logger.d("getChangeOfflinePasswordIntent");
        Intent intent = new Intent(context, OfflinePasswordCreationActivity.class);
        intent.putExtra(PARAM_PROFILE_ID, profileRowId);
        intent.putExtra(PARAM_OLD_OFFLINE_UNIQUE_KEY, oldOffpwd);
        intent.putExtra(PARAM_RETURN_RESULT, returnResult);
        intent.putExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION, exception);
        return intent;
    }

    /**
     * Starts this activity with the given pre-account creation data, or posts a notification
     * when the activity cannot be started from the background.
     *
     * @param parentActivity        parent activity
     * @param preAccountCreationData preAccountCreationData
     */
    public static void startActivity(Activity parentActivity, PreAccountCreationData preAccountCreationData) {

        m_logger.d("startActivity");

        //Intent to launch OfflinePasswordCreationActivity
        Intent intent = new Intent(parentActivity, OfflinePasswordCreationActivity.class);
        // Starts the activity in a new task and clears that task, so it becomes the only activity
        // in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Picked up and cleared by onCreate; the data cannot reach the activity through the intent
        // built here.
        s_preAccountCreationData = preAccountCreationData;
        AccountInputData accountInputData =
                (preAccountCreationData != null) ? preAccountCreationData.getAccountInputData() : null;
        // Stores the account password globally, or an empty string when there is no account input;
        // finish resets it to null.
        com.tellelin.communication.Pwd.setPassord((accountInputData  != null ) ?
                accountInputData.getPassword() : "");
        m_logger.d("Android Q feature flag is enabled");

        // Only when the ANDROID_Q flag is on, the app is not in the foreground, it is not device
        // owner and it lacks the overlay permission, the activity is not started directly. A
        // notification is posted instead, and its pending intent opens the same intent when
        // tapped. In every other case the activity starts at once.
        if (com.tellelin.Util.ANDROID_Q && !Util.isAppOnForeground(parentActivity) &&
                !EMMUtil.isDeviceOwner(parentActivity) && !Settings.canDrawOverlays(parentActivity)) {
            m_logger.d("Android Q and app is in background, so put a notification");
            // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent already held
            // by the system gets its extras replaced rather than a second one being made.
            PendingIntent pIntent = PendingIntent.getActivity(parentActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            m_logger.d("Putting up a notification");
            NPNotification.backgroundActivitystartNotification(pIntent, 49,
                    parentActivity.getString(R.string.OffilePasswordCreation));
        } else {
            m_logger.d("App is in foreground or pre Q");

                /** Prior to Android Q, it is possible to launch Activity from background*/
            parentActivity.startActivity(intent);
        }
    }

    /**
     * Shows the first entry fragment under the create tag and without a back-stack entry, so it
     * forms the base of the stack. Numeric entry needs only length, title and profile id.
     * Alphanumeric entry takes rules from the pre-account data first, then from the exception
     * extra, and otherwise builds the fragment without rules.
     */
    private void loadFragment() {
        m_logger.d("loadFragment");
        FragmentTransaction fTrans = this.getSupportFragmentManager().beginTransaction();
        if (mOfflinePasswordParams.isNumeric) {
            m_logger.i("Showing Numeric pin fragment");
            fTrans.replace(R.id.container,
                    NumericPinFragment
                            .newInstance(mOfflinePasswordParams.passwordLength, mOfflinePasswordParams.titleId, profileRowId),
                    NUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG)
                    .commit();
        } else {

            // editTextHintId is always passcode_hint, set at the start of
            // ScreenLoadAsyncTask.doInBackground.
            String hint = getResources().getString(mOfflinePasswordParams.editTextHintId);
            String cnfmHint = getResources().getString(R.string.offlineConfirmPasswordCharactersAlphanumericHint);

            //check for First time account creation first
            if (m_preAccountCreationData != null && m_preAccountCreationData.getAccountInfo() != null &&
                    m_preAccountCreationData.getAccountInfo().getPasswordRules() != null) {
                m_logger.i("Showing alphanumeric fragment");

                fTrans.replace(R.id.container,

                        SingleAuthenticationFieldFragment
                                .newInstance(FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId, mOfflinePasswordParams.hintTextId,
                                        m_preAccountCreationData.getAccountInfo().getPasswordRules(), mOfflinePasswordParams.passwordLength, hint, cnfmHint, null),
                        ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG).commit();
            } else if (getIntent().getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION) != null &&
                    ((OfflinePasswordCreationException) getIntent().getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION)).mPasswordRules != null) {
                fTrans.replace(R.id.container, SingleAuthenticationFieldFragment.newInstance(FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId, mOfflinePasswordParams.hintTextId,
                        ((OfflinePasswordCreationException) getIntent().getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION)).mPasswordRules,
                        mOfflinePasswordParams.passwordLength, hint, cnfmHint, null),
                        ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG).commit();
            } else {

                fTrans.replace(R.id.container,
                        SingleAuthenticationFieldFragment.newInstance(FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId,
                                mOfflinePasswordParams.hintTextId, mOfflinePasswordParams.passwordLength, hint, cnfmHint),
                        ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG)
                        .commit();
            }
        }


    }

    private class ScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, AsyncTaskStatus> {
        public ScreenLoadAsyncTask(IUIActivityCallback callback, Context context) {
            super(callback, context);
        }

        /**
         * Chooses the title text from the rule strength. Null rules, or an
         * IllegalArgumentException when the strength is not found, give the low title. For
         * example, MEDIUM, HIGH or STRONG give passcode_rule_medium_strong, and any other strength
         * keeps passcode_rule_low.
         */
        private int getTitleIdForPasscodeCreation(EnumMap<PasswordRules.Rules, String> rules) {
            int ruleid = R.string.passcode_rule_low;

            if (rules == null) {
                return ruleid;
            }

            try {
                ComplexityPasswordRule.PasswordStrength strength = OfflinePasswordHelper.getOfflinePasswordStrength(rules);

                if (strength == ComplexityPasswordRule.PasswordStrength.MEDIUM ||
                        strength == ComplexityPasswordRule.PasswordStrength.HIGH ||
                        strength == ComplexityPasswordRule.PasswordStrength.STRONG) {
                    ruleid = R.string.passcode_rule_medium_strong;
                }
            } catch (IllegalArgumentException e) {
                //strength not found
                m_logger.d("Passcode strength not found in rules");
            }
            return ruleid;
        }

        @Override
        protected void onPreExecute() {
            m_logger.d("ScreenLoadAsyncTask : onPreExecute");
        }

        @Override
        protected AsyncTaskStatus doInBackground(Void... params) {
            m_logger.d("ScreenLoadAsyncTask: doInBackground");
            AsyncTaskStatus errorCode = AsyncTaskStatus.StatusSuccess;
            // A fresh params object is built on the background thread each time. loadFragment
            // reads it only after onPostExecute, which runs after doInBackground returns.
            mOfflinePasswordParams = new OfflinePasswordParams();
            try {
                mOfflinePasswordParams.editTextHintId = R.string.passcode_hint;

                // In the account-creation path, the numeric flag, title, hint and minimum length
                // all come from the server's AccountInfo.
                if (m_preAccountCreationData != null)
                {
                    AccountInfo accountInfo = m_preAccountCreationData.getAccountInfo();
                    mOfflinePasswordParams.isNumeric = accountInfo.isOfflinePasswordNumeric();
                    if (mOfflinePasswordParams.isNumeric) {
                        mOfflinePasswordParams.hintTextId = R.string.strCreateWorxPinHint;
                        mOfflinePasswordParams.titleId = R.string.strCreateWorxPin;
                    } else {
                        //Alphanumeric
                        mOfflinePasswordParams.hintTextId = R.string.strCreateAlphanumericWorxPinHint;
                        if (accountInfo != null) {
                            mOfflinePasswordParams.titleId = getTitleIdForPasscodeCreation(accountInfo.getPasswordRules());
                        } else {
                            mOfflinePasswordParams.titleId = R.string.passcode_rule_low;
                        }
                    }

                    mOfflinePasswordParams.passwordLength = accountInfo.getOfflinePasswordMinLength();
                }
                else {

                    // In the existing-profile path the profile is loaded by row id. Rules come
                    // from the exception extra when it carries any, otherwise from the profile's
                    // stored offline-password rules.
                    ProfileData profileData = ProfileManager.getProfile(m_helper, profileRowId);

                    OfflinePasswordCreationException ex = (OfflinePasswordCreationException) getIntent()
                            .getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION);

                    EnumMap<PasswordRules.Rules, String> passwordRules = (ex != null) && (ex.mPasswordRules != null)
                            ? ex.mPasswordRules :
                            profileData.getOfflinePasswordRules().getRules();

                    mOfflinePasswordParams.isNumeric = OfflinePasswordHelper.isOfflinePasswordNumeric(passwordRules);

                    // The minimum-length rule is stored as text and parsed here, for example "6"
                    // becomes 6. Only DeliveryServicesException is caught below, so a parse
                    // failure is not turned into a status.
                    mOfflinePasswordParams.passwordLength = Integer.parseInt(passwordRules.get(PasswordRules.Rules.PASSCODE_MIN_LENGTH));

                    // Without an exception extra, the screen is set up as if creation were
                    // required. Title and hint follow the error code and the numeric flag. Codes
                    // not listed leave titleId at 0 and hintTextId at -1.
                    switch (ex != null ? ex.getErrorCode() : AsyncTaskStatus.StatusOfflinePasswordCreationRequired) {

                        case StatusOfflinePasswordDoesNotExist:
                            if (mOfflinePasswordParams.isNumeric) {
                                mOfflinePasswordParams.titleId = R.string.strCreateWorxPin;
                            } else {
                                //Alphanumeric
                                mOfflinePasswordParams.titleId = getTitleIdForPasscodeCreation(passwordRules);
                            }
                            break;

                        // For an expired password, the numeric case uses the expiry text as both
                        // title and hint, while the alphanumeric case keeps a strength-based title
                        // and shows expiry only as the hint.
                        case StatusOfflinePasswordExpired:
                            if (mOfflinePasswordParams.isNumeric) {
                                mOfflinePasswordParams.titleId = R.string.strOfflineNumericPasswordExpired;
                                mOfflinePasswordParams.hintTextId = R.string.strOfflineNumericPasswordExpired;
                            } else {
                                //Alphanumeric
                                mOfflinePasswordParams.titleId = getTitleIdForPasscodeCreation(passwordRules);
                                mOfflinePasswordParams.hintTextId = R.string.strOfflineAlphaNumericPasswordExpired;
                            }
                            break;

                        case StatusOfflinePasswordCreationRequired:
                            if (mOfflinePasswordParams.isNumeric) {
                                mOfflinePasswordParams.titleId = R.string.strCreateWorxPin;
                            } else {
                                //Alphanumeric
                                mOfflinePasswordParams.titleId = getTitleIdForPasscodeCreation(passwordRules);
                            }
                            break;

                        // A change required by the server replaces both title and hint, so the
                        // user sees that the properties changed on the server.
                        case StatusOfflinePasswordChangeRequired:
                            if (mOfflinePasswordParams.isNumeric) {

                                mOfflinePasswordParams.titleId = R.string.strUpdateWorxPin;
                                mOfflinePasswordParams.hintTextId = R.string.strWorxPinPropertiesChangedOnServer;
                            } else {
                                //Alphanumeric
                                mOfflinePasswordParams.titleId = R.string.strUpdateAlphanumericWorxPin;
                                mOfflinePasswordParams.hintTextId = R.string.strPasscodePropertiesChangedOnServer;
                            }
                            break;

                        // titleId is set first and then overwritten by whichever branch runs.
                        case StatusExistingOfflinePasswordPromptNeeded:
                            mOfflinePasswordParams.titleId = R.string.strEnterWorxPin;
                            if (mOfflinePasswordParams.isNumeric) {
                                mOfflinePasswordParams.titleId = R.string.strEnterWorxPin;
                            } else {
                                //Alphanumeric
                                mOfflinePasswordParams.titleId = R.string.strEnterAlphanumericWorxPin;
                            }
                            break;

                        default:
                            break;
                    }

                }

            } catch (DeliveryServicesException e) {
                errorCode = e.getErrorCode();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(AsyncTaskStatus result) {

            m_logger.d("ScreenLoadAsyncTask: onPostExecute");
            // Fragment transactions are committed only when the current instance recorded in
            // wrActivity is the one that started this task and it is not finishing. Otherwise the
            // result is dropped.
            Activity parentActivity = wrActivity.get();
            if (parentActivity == OfflinePasswordCreationActivity.this && !parentActivity.isFinishing() ) {

                if (result == AsyncTaskStatus.StatusSuccess) {
                    loadFragment();
                } else {
                    //This is bad. Lets exit.
                    finish();
                }
            } else {
                //Don't do FM transactions if the parent activity is killed
                m_logger.d("The activity may be destroyed, can not load fragments");
            }
        }
    }

    /**
     * A new task is made for each submission and stored so onStop can cancel it. Only the last one
     * started is kept.
     */
    private void validateAndSaveOfflinePassword() {
        m_logger.d("validateAndSaveOfflinePassword");
        mOfflinePasswordValidateAsyncTask = new OfflinePasswordValidateAsyncTask(this, this.getApplicationContext(),
                m_asyncTaskEventHandler);
        mOfflinePasswordValidateAsyncTask.execute();
    }

    private class OfflinePasswordValidateAsyncTask extends BaseAsyncTask<Void, Void, OfflinePasswordResult> {
        ProfileData m_ProfileData = null;

        private AsyncTaskEventSinks.UIEventSink uiCallback;

        protected OfflinePasswordValidateAsyncTask(IUIActivityCallback callback,
                                                   Context context, AsyncTaskEventSinks.UIEventSink uiCallback) {
            super(callback, context);

            this.uiCallback = uiCallback;
        }

        /**
         * In the workspace case, the flip flag is cleared before the launcher intent is returned,
         * so later successes go to AllInOneActivity. That intent carries the row id of
         * m_ProfileData and a server type name: MAM_MDM_TYPE when MDM-enrolled, otherwise
         * MAM_TYPE.
         */
        private Intent getLaunchIntent(Activity paramActivity,int profileRowId) {
            m_logger.d("OfflinePasswordValidateAsyncTask: getLaunchIntent");

            if (WorkUtils.isWorkspaceEnabled(paramActivity) && WorkUtils.shouldFlipToWorkspace(paramActivity)) {

                WorkUtils.setFlipToWorkspace(paramActivity, false);

                // Launch workspace if appropriate
                WorkspaceUtility wsUtility = new WorkspaceUtility();
                return wsUtility.getWorkspaceLauncherIntent(paramActivity);
            } else {
                Intent intent = new Intent(paramActivity, AllInOneActivity.class);
                intent.putExtra("accountDBRowIdIntentKey", m_ProfileData.getProfileRowId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ServerType serverType = WorkUtils.isMDMEnrolled(paramActivity) ? ServerType.MAM_MDM_TYPE : ServerType.MAM_TYPE;
                intent.putExtra("typeOfServerIntentKey", serverType.name());
                return intent;
            }

        }

        @Override
        protected void onPreExecute() {
            // Registers the task with the UI event sink so it can show progress. If the user
            // cancels from there, notifyOnCancel(true) is called.
            uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {

                @Override
                public void onCancelled() {
                    notifyOnCancel(true);
                }
            }, true);

        }

        @Override
        protected OfflinePasswordResult doInBackground(Void... params) {
            m_logger.d("OfflinePasswordValidateAsyncTask: doInBackground");
            // Statuses and error strings are written to this result only in the failure branches
            // below.
            OfflinePasswordResult offlinePasswordResult = new OfflinePasswordResult();
            DSClientExecutionContext dsClientExecutionContext = getExecutionContext();
            try {

                // Account-creation path: the entered values are checked against the server rules,
                // then the profile is created with the first value and logging is reset
                // afterwards. With null or empty rules, m_ProfileData stays null and
                // StatusOfflinePasswordUpdateFailed is returned.
                if (m_preAccountCreationData != null) {

                    EnumMap<PasswordRules.Rules, String> passwordRules = m_preAccountCreationData.getAccountInfo().getPasswordRules();

                    // With null or empty rules nothing is checked or created, m_ProfileData
                    // stays null and the save is reported as failed.
                    if (passwordRules != null && !passwordRules.isEmpty()) {
                        //check if the rules provided by user are satisfying the password rules
                        checkOfflinePasswordRules(passwordRules, m_firstEnteredOfflinePassword, m_ReEnteredOfflinePassword);

                        m_ProfileData = ProfileManager.getInstance().createProfile(dsClientExecutionContext, m_helper, m_preAccountCreationData,
                                dsClientExecutionContext.getApplicationContext(), m_firstEnteredOfflinePassword, passwordRules);

                        //set the logger.
                        Logger.resetLoggingAfterAccountCreation();
                    } else {
                        offlinePasswordResult.setStatus(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed);
                    }
                }
                else {

                    // Existing-profile path: each flag, and the rules, come from the exception
                    // extra when one was passed, otherwise from the stored profile and its site
                    // settings.
                    m_ProfileData = ProfileManager.getProfile(m_helper, profileRowId);

                    OfflinePasswordCreationException ex = (OfflinePasswordCreationException) getIntent().
                            getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION);

                    boolean newWorxPin = ex != null ? ex.mNewWorxPin :
                            m_ProfileData.m_site.isOfflinePasswordFlagEnabled();

                    boolean newPasswordCaching = ex != null ? ex.mNewPasswordCaching :
                            m_ProfileData.m_site.isPasswordCachingFlagEnabled();

                    boolean userEntropyChanged = ex != null ? ex.mUserEntropyChanged :
                            m_ProfileData.m_site.isUserEntropyFlagEnabled();

                    EnumMap<PasswordRules.Rules, String> rules = (ex != null) && (ex.mPasswordRules != null) ? ex.mPasswordRules :
                            m_ProfileData.getOfflinePasswordRules().getRules();

                    // The old-password extra decides between the two helpers: update needs the old
                    // value, and recreate needs the user-entropy flag, the password from the
                    // intent and the execution context.
                    if (!TextUtils.isEmpty(m_oldOfflinePassword)) {
                        m_logger.i("Requesting the user to update offline password");
                        ProfileHelper.updateOfflinePassword(m_ProfileData, newWorxPin,
                                newPasswordCaching, m_oldOfflinePassword,
                                m_firstEnteredOfflinePassword, m_ReEnteredOfflinePassword, rules);
                    } else {
                        m_logger.i("Requesting the user to recreate offline password");
                        ProfileHelper.recreateOfflinePassword(m_ProfileData, newWorxPin, newPasswordCaching, userEntropyChanged,
                                m_firstEnteredOfflinePassword, m_ReEnteredOfflinePassword, m_adPassword, rules, dsClientExecutionContext);
                    }

                }
            } catch (OfflinePasswordException offlinePassEx) {
                // Password exceptions carry a localized reason, which onPostExecute shows as is.
                // Service exceptions give only a status, and the message is then taken from
                // getErrorString.
                offlinePasswordResult.setStatus(offlinePassEx.getErrorCode());
                offlinePasswordResult.m_errorString = offlinePassEx.getFailureReason(OfflinePasswordCreationActivity.this.getApplicationContext());
            }
            catch (DeliveryServicesException e) {
                offlinePasswordResult.setStatus(e.getErrorCode());
            }
            return offlinePasswordResult;
        }

        @Override
        protected void onPostExecute(OfflinePasswordResult result) {
            m_logger.d("OfflinePasswordValidateAsyncTask: onPostExecute");
            // The progress UI is dismissed before any branch, because each one either shows new UI
            // or finishes.
            m_asyncTaskEventHandler.dismiss();

            if (!result.isSuccess()) {
                // On a certificate mismatch, non-MAM servers get a report dialog, and only its
                // negative button unenrolls. A MAM-only server is unenrolled without asking.
                if (result.asyncTaskResult == AsyncTaskStatus.StatusSSLCertificateMismatchError) {

                    final OfflinePasswordCreationActivity currentActivity = OfflinePasswordCreationActivity.this;

                    final ServerType serverType = WorkUtils.getServerType(currentActivity);

                    if (serverType != ServerType.MAM_TYPE) {
                        Utils.showReportDialogWithRetry(currentActivity, currentActivity, currentActivity.getString(R.string.strCertificateMismatchError), Notification.DEFAULT_ALL, new CustomDialog.CustomDialogListener() {

                            @Override
                            public void onDialogCanceled() {

                            }

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    m_logger.i("Certificate Mismatch, doing a selective Wipe and launching FTU Activity.");
                                    EnrollClient.unenrollWhenException(currentActivity, result, serverType);
                                }
                            }
                        });
                    } else {

                        m_logger.i("OfflinePasswordCreationActivity : Enroll MAM only: Certificate Mismatch, doing a selective Wipe and launching FTU Activity.");
                        EnrollClient.unenrollWhenException(currentActivity, result, serverType);

                    }

                } else {
                    // The exception's own reason is preferred, and the generic status text is used
                    // only when there is none.
                    String errorMessage = result.m_errorString;

                    if (errorMessage == null) {
                        errorMessage = result.getErrorString(OfflinePasswordCreationActivity.this);
                    }

                    //Pop the numericPin/SingleAuth Fragment
                    getSupportFragmentManager().popBackStackImmediate();

                    //Pop the numericPinConfirm/SingleAuth Confirm Fragment
                    getSupportFragmentManager().popBackStackImmediate();

                    // A fresh create fragment, carrying the error message, replaces whatever is
                    // shown, so the user types both values again from the start.
                    FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();

                    m_logger.i("Asking user to enter PIN again because of: " + errorMessage);

                    if (mOfflinePasswordParams.isNumeric) {
                        fTrans.replace(R.id.container,
                                NumericPinFragment.newInstance(mOfflinePasswordParams.passwordLength, mOfflinePasswordParams.titleId,
                                        errorMessage, null, true, profileRowId),
                                NUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG).commit();
                    }
                    else {

                        String hint = getResources().getString(mOfflinePasswordParams.editTextHintId);
                        String cnfmHint = getResources().getString(R.string.offlineConfirmPasswordCharactersAlphanumericHint);

                        if (m_preAccountCreationData != null && m_preAccountCreationData.getAccountInfo() != null &&
                                m_preAccountCreationData.getAccountInfo().getPasswordRules() != null) {
                            fTrans.replace(R.id.container,
                                    SingleAuthenticationFieldFragment.newInstance(FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId, mOfflinePasswordParams.hintTextId,
                                            m_preAccountCreationData.getAccountInfo().getPasswordRules(), mOfflinePasswordParams.passwordLength,
                                            hint, cnfmHint, errorMessage),
                                    ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG).commit();
                        } else if (getIntent().getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION) != null &&
                                ((OfflinePasswordCreationException) getIntent().getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION)).mPasswordRules != null) {

                            // In this retry branch the hint id passed is 0 rather than
                            // mOfflinePasswordParams.hintTextId.
                            fTrans.replace(R.id.container,
                                    SingleAuthenticationFieldFragment.newInstance(FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId, 0,
                                            ((OfflinePasswordCreationException) getIntent().getSerializableExtra(PARAM_OFFLINE_UNIQUE_KEY_CREATION_EXCEPTION)).mPasswordRules,
                                            mOfflinePasswordParams.passwordLength, hint, cnfmHint, errorMessage),
                                    ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG).commit();
                        } else {
                            fTrans.replace(R.id.container,
                                    SingleAuthenticationFieldFragment.newInstance(FragmentAuthType.OFFLINE_PASSWORD, mOfflinePasswordParams.titleId, mOfflinePasswordParams.hintTextId, null,
                                            mOfflinePasswordParams.passwordLength, hint, cnfmHint, errorMessage),
                                    ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG).commit();
                        }
                    }

                }

            } else {

                // Success clears the PIN-creation-required flag and the 32-bit upgrade flag before
                // the next screen is chosen.
                AuthControllerPresenterImpl.getInstance().setIsPinCreationRequired(false);
                WorkUtils.setUpgradeFrom32Bit(Monitor.getAppContext(), false);

                // In case of cert auth, send auth result message to auth manager
                if (getIntent().getParcelableExtra("X1AuthControllerHandlerObject") != null) {

                    Messenger messenger = (Messenger) getIntent().getParcelableExtra("X1AuthControllerHandlerObject");

                    m_logger.d("OfflienPasswordCreationActivity: sending message for Offline Auth Finished to AuthMan ");
                    Message message = Message.obtain();

                    message.what = Constants.MESSAGE_ID_AUTH_FINISHED;

                    try {
                        messenger.send(message);
                    } catch (RemoteException e) {
                        m_logger.e("Got an exception while sending cert only auth result. Exception Message: " + e.getMessage());
                    }
                }

                DSClientExecutionContext dsContext = getExecutionContext();
                // The visible activity comes from the execution context's UI callback. When it is
                // null, this activity neither sets a result, nor starts the next screen, nor
                // finishes.
                Activity activity = dsContext.getUICallback().getVisibleActivity();
                Intent intent;
                if (activity != null) {

                    // With returnResult set, RESULT_OK goes to the visible activity and nothing
                    // new is launched; otherwise the launch intent from getLaunchIntent is started
                    // when it is not null.
                    if (m_returnResult) {
                        activity.setResult(RESULT_OK);

                    } else {
                        intent = getLaunchIntent(activity, m_ProfileData.getProfileRowId());
                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    finish();

                }
            }
        }

        @Override
        protected void onCancelled() {
            // Reached after onStop cancels the task; onPostExecute is skipped, so no fragment
            // change or finish happens.
            super.onCancelled();
            m_logger.d("Activity was stopped. So cancelling the asynctask");
        }
    }

    /**
     * Checks run in a fixed order: an empty first value fails first, then a mismatch, then the
     * helper's rule checks. It returns true when none of them throws, and reports every failure by
     * throwing. For a mismatch, the message depends on the PASSCODE_TYPE rule after trimming and
     * upper-casing, so " numeric " matches NUMERIC and gives strEnteredPasswordsDoNotMatch, while
     * any other type gives mismatch_passcode.
     */
    public boolean checkOfflinePasswordRules(EnumMap<PasswordRules.Rules, String> passwordRules,
                                             String p_firstEnteredOfflinePassword, String p_ReEnteredOfflinePassword) throws OfflinePasswordException {

        if (TextUtils.isEmpty(p_firstEnteredOfflinePassword)) {
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, new PasswordRuleResultReason(R.string.strOfflinePasswordCannotbeEmpty));
        }

        if (!p_firstEnteredOfflinePassword.equals(p_ReEnteredOfflinePassword)) {
            PasswordRuleResultReason reason = ComplexityPasswordRule.PasswordType.NUMERIC.toString().equals(passwordRules.get(PasswordRules.Rules.PASSCODE_TYPE).trim().toUpperCase()) ?
                    new PasswordRuleResultReason(R.string.strEnteredPasswordsDoNotMatch) :
                    new PasswordRuleResultReason(R.string.mismatch_passcode);
            throw new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordUpdateFailed, reason);
        }

        OfflinePasswordHelper.checkPasswordRules(p_firstEnteredOfflinePassword, null, passwordRules);

        return true;
    }


    // Invoked when a PIN is entered into Numeric pin fragment
    @Override
    public void onNumericPinEntered(String enteredPin, boolean isNumeric) {
        m_logger.d("onNumericPinEntered");
        NumericPinFragment fragment = (NumericPinFragment) this.getSupportFragmentManager().findFragmentByTag(NUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG);

        if ((fragment != null) && (fragment.isVisible())) {
            // First reset all the values of this fragment. This is important because if user
            // comes to this fragment using backpress ie. user is changing the password, we
            // may end up with old values of fragments
            fragment.reset();

            FragmentTransaction fTrans = this.getSupportFragmentManager().beginTransaction();
            // The back-stack entry lets back press return to the create fragment, and it is also
            // the entry the failure handler pops.
            fTrans.addToBackStack(null);
            fTrans.replace(R.id.container,
                    NumericPinFragment
                            .newInstance(mOfflinePasswordParams.passwordLength,
                                    R.string.strConfirmWorxPin,
                                    profileRowId),
                    NUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG).commit();
            m_firstEnteredOfflinePassword = enteredPin;
        } else {
            m_ReEnteredOfflinePassword = enteredPin;
            validateAndSaveOfflinePassword();
        }
    }

    @Override
    public void onEmptyTextEntered() {
        Utils.displayAlertInAgent(this, this.getApplicationContext().getResources().getString(R.string.strOfflinePasswordCannotbeEmpty),
                new CustomDialog.CustomDialogListener() {
                    @Override
                    public void onDialogCanceled() {
                        // nothing to do
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                });
    }

    // Invoked when User finish entering Alpha numeric password in the first fragment
    @Override
    public void onCorrectTextEntered(String enteredText, String credentialLabel) {
        m_logger.d("onCorrectTextEntered 1");
        SingleAuthenticationFieldFragment fragment = (SingleAuthenticationFieldFragment) this.getSupportFragmentManager().findFragmentByTag(ALPHANUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG);

        if ((fragment != null) && (fragment.isVisible())) {
            // First reset all the values of this fragment. This is important because if user
            // comes to this fragment using backpress ie. user is changing the password, we
            // may end up with old values of fragments
            fragment.reset();
            FragmentTransaction fTrans = this.getSupportFragmentManager().beginTransaction();
            fTrans.addToBackStack(null);
            fTrans.replace(R.id.container,
                    SingleAuthenticationFieldFragment.newInstance(FragmentAuthType.CONFIRM_OFFLINE_PASSWORD, R.string.strConfirmAlphanumericWorxPin),
                    ALPHANUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG).commit();
            m_firstEnteredOfflinePassword = credentialLabel;
        } else {
            m_ReEnteredOfflinePassword = credentialLabel;
            SingleAuthenticationFieldFragment fragmentConfirmAlphaNumeric = (SingleAuthenticationFieldFragment) this.getSupportFragmentManager().findFragmentByTag(ALPHANUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG);
            if ((fragmentConfirmAlphaNumeric != null) && (fragmentConfirmAlphaNumeric.isVisible())) {
                // If we are here, that means user has already entered password once and now is entering it second time
                validateAndSaveOfflinePassword();
            }
        }
    }

    // Invoked when User finish entering Alpha numeric password in the second fragment
    @Override
    public void onCorrectTextEntered(String enteredText, String credentialLabel, String confCredentialLabel) {
        m_logger.d("onCorrectTextEntered 2");
        m_firstEnteredOfflinePassword = credentialLabel;
        m_ReEnteredOfflinePassword = confCredentialLabel;
        validateAndSaveOfflinePassword();
    }

    @Override
    public void onBackPressed() {
        m_logger.d("onBackPressed");
        LogOutAsyncTask logoutAsyncTask = new LogOutAsyncTask(this, getApplicationContext());
        logoutAsyncTask.execute();

        super.onBackPressed();
    }

    /**
     * Async Task that logs the profile off
     */

    private class LogOutAsyncTask extends BaseAsyncTask<Void, Void, Void> {
        public LogOutAsyncTask(IUIActivityCallback theUICallback, Context context) {
            super(theUICallback, context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                m_logger.d("LogOutAsyncTask: doInBackground");
                // Uses profileRowId as it stands, which is -1 in the account-creation path. A
                // DeliveryServicesException is only printed, and nothing is reported to the UI.
                ProfileController.getInstance(getExecutionContext().getApplicationContext(), profileRowId)
                        .doOperation(getExecutionContext(), ProfileControllerConstants.LOG_OFF);
            } catch (DeliveryServicesException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Before the screen-load task has filled the params, this reports numeric; afterwards it
     * reports the loaded flag.
     */
    public boolean isPinNumeric() {
        boolean isNumeric = true;

        if(mOfflinePasswordParams != null) {
            isNumeric = mOfflinePasswordParams.isNumeric;
        }

        return isNumeric;
    }

    /**
     * Returns 4 until the params exist; after that it returns the loaded minimum length, for
     * example 6 when the rule was "6".
     */
    public int getMinPinLength() {
        int minPinLength = 4 ;

        if(mOfflinePasswordParams != null) {
            minPinLength = mOfflinePasswordParams.passwordLength;
        }
        return minPinLength;
    }

    /**
     * Only the account-creation path can report complexity; with no pre-account data or no
     * AccountInfo the result is false.
     */
    public boolean isPasscodeComplex() {

        boolean isPasscodeComplex = false;

        if (m_preAccountCreationData != null && m_preAccountCreationData.getAccountInfo() != null) {
            isPasscodeComplex = m_preAccountCreationData.getAccountInfo().isOfflinePasswordComplex();
        }

        return isPasscodeComplex;
    }

    /**
     * Acts only while a numeric create or confirm fragment exists, because the keyboard feeds the
     * hidden edit text rather than a visible field. On phones at API level 26 in landscape it
     * turns off the full-screen extract UI and uses the toggle-then-show sequence. In every other
     * case it asks for an implicit show.
     */
    public void showKeyboard(View parent) {
        m_logger.d("showKeyboard");
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentByTag(NUMERIC_UNIQUE_KEY_CREATE_FRAGMENT_TAG) != null || manager.findFragmentByTag(NUMERIC_UNIQUE_KEY_CONFIRM_FRAGMENT_TAG) != null) {
            EditText hiddenText = (EditText) this.findViewById(R.id.hiddenEditText);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!DeviceUtils.isTablet() && android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                m_logger.d("CXM-48276: API=26 and landscape view - show keyboard");

                hiddenText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                imm.toggleSoftInput(2,2);
                imm.showSoftInput(hiddenText, 2);

            } else {

                imm.showSoftInput(hiddenText, InputMethodManager.SHOW_IMPLICIT);

            }

        }
    }

    @Override
    public void onForgotWorxPinClicked(boolean isNumeric) {

    }
}
