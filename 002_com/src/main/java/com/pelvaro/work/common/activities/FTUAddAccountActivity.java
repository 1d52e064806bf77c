/*
 * Adds an account from details passed in the launching Intent. onCreate hides the server address,
 * user name and password fields and takes the X509CtxKeyManager handed over through the static
 * m_keyManager. It then calls addAccount(keyManager) at once, which prefills fields and starts an
 * AddAccountTask without user input, or finishes the activity when the server address or type is
 * missing. The logon button checks the visible fields and starts the same creation again. Task
 * callbacks decide the next screen: the main activity on success, a report dialog on failure, or
 * OfflinePasswordCreationActivity when an offline password is needed. ScreenLoadAsyncTask loads a
 * branding logo in the background meanwhile.
 */
package com.pelvaro.work.common.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvaro.work.Constants.ServerType;
import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.Result;
import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.activities.OfflinePasswordCreationActivity;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.asynctask.asynctaskmanagement.AsyncTaskEventHandlerWithoutProgressDialog;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.customviews.CustomDialog.CustomDialogListener;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.BrandingResourceHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.management.AccountInputData;
import com.pelvaro.work.profile.management.PreAccountCreationData;
import com.pelvaro.work.profile.management.asynctasks.AddAccountTask;
import com.pelvaro.work.profile.management.asynctasks.AddAccountTask.AddAccountTaskCallback;
import com.pelvaro.work.profile.management.asynctasks.params.AddAccountTaskParams;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

import java.io.Serializable;
import java.net.URL;

public class FTUAddAccountActivity extends UICallbackActivity
{
    private static final Logger m_logger = Logger
        .getLogger("FTUAddAccountActivity");
    private Button m_logonButton;
    private EditText m_userNameTextView;
    private EditText m_passwordTextView;
    private EditText m_securityTokenTextView;

    /**
     * Static hand-off set by the caller before this activity starts; onCreate reads it and resets
     * it to null, so a recreated instance receives null.
     */
    public static X509CtxKeyManager m_keyManager = null;

    private AndroidDatabaseHelper m_helper;
    /**
     * Written on the background thread in ScreenLoadAsyncTask and read in its onPostExecute.
     */
    private Bitmap m_bitmap = null;
    private AsyncTaskEventHandlerWithoutProgressDialog m_asyncTaskEventHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        m_logger.d("onCreate");

        super.onCreate(savedInstanceState);

        // Must run before setContentView below, since window features cannot be requested once
        // content is set.
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        m_helper = AndroidDatabaseHelper.getHelper(getApplicationContext());

        setContentView(R.layout.ftuaddaccount);

        findViewById(R.id.serverAddress_ftuaddaccount).setVisibility(
            View.GONE);
        m_userNameTextView = ((EditText) findViewById(R.id.username_ftuaddaccount));
        m_passwordTextView = ((EditText) findViewById(R.id.password_ftuaddaccount));
        
        m_securityTokenTextView = ((EditText) findViewById(R.id.securityToken_ftuaddaccount));
        
        // While these fields are hidden, the click handler's empty-field checks for them are
        // skipped; the security token field keeps the layout's visibility.
        m_userNameTextView.setVisibility(View.GONE);
        m_passwordTextView.setVisibility(View.GONE);

        // Report the password and security token view ids to TestFairy so that
        // these views are hidden in its screenshots
        Log.d("testfairy-secure-viewid", String.valueOf(R.id.password_ftuaddaccount));
        Log.d("testfairy-secure-viewid", String.valueOf(R.id.securityToken_ftuaddaccount));
        
        m_logonButton = (Button) findViewById(R.id.logon_ftuaddacount);

        // The handler is built from the progress text, progress view and logon button ids; every
        // task callback below dismisses it.
        m_asyncTaskEventHandler = new AsyncTaskEventHandlerWithoutProgressDialog(
            R.id.spinner_progress_text, this, R.id.spinner_progress_view,
            R.id.logon_ftuaddacount);

        // Copied into a final local so both the click handler and the automatic call below use the
        // same key manager after the static is cleared.
        final X509CtxKeyManager keyManager = FTUAddAccountActivity.m_keyManager;
        FTUAddAccountActivity.m_keyManager = null;

        m_logonButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Check for network connectivity before
                // proceeding.
                if (Utils.isNetworkAvailable(FTUAddAccountActivity.this))
                {
                    // Text is read even from hidden fields and is passed on as it stands.
                    String userName = m_userNameTextView.getText().toString();
                    String password = m_passwordTextView.getText().toString();
                    String securityToken = m_securityTokenTextView.getText().toString();
                    // Checks run in order: user name, password, security token. Only the first
                    // empty visible field raises an alert, and hidden fields always pass.
                    if ((m_userNameTextView.getVisibility() == View.VISIBLE)
                        && TextUtils.isEmpty(userName))
                    {
                        Utils.displayAlertInAgent(
                            FTUAddAccountActivity.this,
                            getString(R.string.enterUsername));
                    }
                    else if ((m_passwordTextView.getVisibility() == View.VISIBLE)
                        && TextUtils.isEmpty(password))
                    {
                        Utils.displayAlertInAgent(
                            FTUAddAccountActivity.this,
                            getString(R.string.enterPassword));
                    }
                    else if (m_securityTokenTextView.getVisibility() == View.VISIBLE
                            && TextUtils.isEmpty(securityToken)) {
                        Utils.displayAlertInAgent(
                                FTUAddAccountActivity.this,
                                getString(R.string.enterSecurityToken));
                    }
                    else
                    {
                        // Server details come from the Intent on every click, not from any field,
                        // so a retry targets the same server.
                        URL serverAddress = getServerAddress(getIntent());
                        ServerType serverType = getServerType(getIntent());
                        String userInputAddress = getUserInputAddress(getIntent());

                        addAccount(serverAddress, serverType, userInputAddress, userName,
                            password,
                            keyManager);
                    }
                }
                else
                {
                    Utils.displayAlertInAgent(FTUAddAccountActivity.this, getString(R.string.noInternetConnection));
                }
            }
        });

        // Runs alongside the account creation started on the next line; neither waits for the
        // other.
        new ScreenLoadAsyncTask(this, getApplicationContext()).execute();

        // Creation starts without waiting for a click; the button serves as a manual retry.
        addAccount(keyManager);
    }

    private void addAccount(X509CtxKeyManager keyManager)
    {
        Intent intent = getIntent();
        URL serverAddress = getServerAddress(intent);
        ServerType serverType = getServerType(intent);
        String userInputAddress = getUserInputAddress(intent);
        // Used only on the certificate-domain path below.
        AgAuthResult agAuthResult = getAGAuthResult(intent);
        String userName = getUserInputUsername(intent);
        String password = getUserInputPassword(intent);

        m_logger.i("addAccount() called with serverType " + serverType);

        // An Intent user name is shown in the field, and the local userName keeps it for the
        // creation call.
        if (!TextUtils.isEmpty(userName))
        {
            m_logger.i("Received user name from intent");
            m_userNameTextView.setText(userName);
        }

        // The cookie fallback applies only when the field is still empty and the server type is
        // ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE. The field is then disabled so the
        // user cannot change that name.
        if (TextUtils.isEmpty(m_userNameTextView.getText().toString())
            && serverType == ServerType.ACCESS_GATEWAY_EE_CERT_DOMAIN_WITH_ACCOUNT_SERVICE)
        {
            // This overwrites the local userName even when the cookie is empty, and that value is
            // what reaches addAccount.
            userName = agAuthResult.get_NSC_NAME_CookieValue();
            if (!TextUtils.isEmpty(userName))
            {
                m_logger.i("Received user name from NSC_NAME cookie");
                m_userNameTextView.setText(userName);
                m_userNameTextView.setEnabled(false);
            }
        }

        // The password is copied into the field only when a user name is present, but the Intent
        // password is passed to account creation either way.
        if (!TextUtils.isEmpty(m_userNameTextView.getText().toString())
            && !TextUtils.isEmpty(password))
        {
            m_logger.i("Received password from Intent");
            m_passwordTextView.setText(password);
        }

        // ServerType.UNKNOWN is also the default when the Intent has no server type extra, so a
        // missing extra ends the activity.
        if (serverAddress == null || serverType == ServerType.UNKNOWN)
        {
            m_logger.e("Invalid input to AddAccount activity.");
            finish();
        }
        else
        {
            m_logger
            .i("Proceeding to account creation without user intervention.");
            addAccount(serverAddress, serverType, userInputAddress, userName,
                password, keyManager);
        }

    }

    private void addAccount(URL serverAddress, final ServerType serverType,
        String userInputAddress, String userName, String password,
        X509CtxKeyManager keyManager)
    {
        // A user name of the form "domain\\user" carries the authentication domain
        String authenticationDomain = "";
        // Example: "CORP\\alice" splits on one backslash into ["CORP", "alice"], giving domain
        // CORP and user alice. "a\\b\\c" gives three parts and "CORP\\" gives one part once the
        // trailing empty string is dropped; both leave the name unchanged with an empty domain.
        if (userName != null && userName.contains("\\"))
        {
            String[] splittedString = userName.split("\\\\");
            if (splittedString != null && splittedString.length == 2)
            {
                authenticationDomain = splittedString[0];
                userName = splittedString[1];
            }
        }

        final AccountInputData accountInputData = new AccountInputData(
            serverAddress, userInputAddress, serverType, userName, password,
            authenticationDomain, keyManager);

        AddAccountTask addAccountTask = new AddAccountTask(this,
            getApplicationContext(), m_asyncTaskEventHandler,
            new AddAccountTaskCallback()
            {
                @Override
                public void onAccountCreationSucceeded(Intent mainActivityIntent)
                {
                    FTUAddAccountActivity.m_logger
                        .d("account creation succeeded");
                    m_asyncTaskEventHandler.dismiss();

                    // NEW_TASK with CLEAR_TASK replaces the whole task, so Back from the main
                    // activity does not return here.
                    mainActivityIntent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainActivityIntent);
                    finish();
                }

                @Override
                public void onAccountCreationFailed(
                    final Result resultResponse)
                {
                    FTUAddAccountActivity.m_logger
                        .d("account creation failed");
                    // Only this failure path calls TellelinHelper.returnSharedActivityLock; the
                    // other callbacks do not.
                    TellelinHelper.returnSharedActivityLock();

                    m_asyncTaskEventHandler.dismiss();

                    // Nothing is shown on a finishing activity, where a dialog window would have
                    // no valid host.
                    if (!FTUAddAccountActivity.this.isFinishing())
                    {
                        // Do not proceed if the activity is finishing.
                        DisableTextSuggestion();
                        Utils.showReportDialogWithRetry(FTUAddAccountActivity.this, FTUAddAccountActivity.this,
                            resultResponse.getErrorString(FTUAddAccountActivity.this), -1,
                            new CustomDialogListener()
                            {
                                @Override
                                public void onDialogCanceled()
                                {

                                }

                                @Override
                                public void onClick(
                                    DialogInterface dialog,
                                    int which)
                                {
                                }
                            });
                    }
                }

                @Override
                public void onAccountCreationOfflinePasswordRequired(
                    PreAccountCreationData preAccountCreationData)
                {
                    m_asyncTaskEventHandler.dismiss();

                    // On a finishing activity the offline-password screen is not started, and
                    // finish is not called again.
                    if (!FTUAddAccountActivity.this.isFinishing())
                    {
                        // Do not proceed if the activity is
                        // finishing.
                        OfflinePasswordCreationActivity.startActivity(
                            FTUAddAccountActivity.this,
                            preAccountCreationData);
                        finish();
                    }
                }

                @Override
                public void onAccountCreationCancelled()
                {
                    // After cancellation the activity stays open, so the user can retry with the
                    // logon button.
                    m_asyncTaskEventHandler.dismiss();
                }
            });

        addAccountTask.execute(new AddAccountTaskParams(this,
            accountInputData));
    }

    /**
     * Password input type together with the transformation masks the text and marks both fields as
     * passwords for the keyboard.
     */
    private void DisableTextSuggestion() {
        m_passwordTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        m_passwordTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        m_securityTokenTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        m_securityTokenTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
    
    /**
     * Returns null when the extra is absent. A Serializable of another type fails the cast with
     * ClassCastException.
     */
    private static URL getServerAddress(Intent intent)
    {
        URL serverAddress = null;
        Serializable serAddr = intent
            .getSerializableExtra("serverAddressIntentKey");
        if (serAddr != null)
            serverAddress = (URL) serAddr;
        return serverAddress;
    }

    private static String getUserInputAddress(Intent intent)
    {
        return intent.getStringExtra("userInputEmailOrServerAddressIntentKey");
    }

    private static String getUserInputUsername(Intent intent)
    {
        return intent.getStringExtra("userInputUsernameIntentKey");
    }

    private static String getUserInputPassword(Intent intent)
    {
        return intent.getStringExtra("userInputPasswordIntentKey");
    }

    /**
     * A missing extra yields UNKNOWN, which addAccount(keyManager) treats as invalid input.
     */
    private static ServerType getServerType(Intent intent)
    {
        ServerType serverType = ServerType.UNKNOWN;
        Serializable serSerType = intent
            .getSerializableExtra("serverTypeIntentKey");
        if (serSerType != null)
            serverType = (ServerType) serSerType;
        return serverType;
    }

    private static AgAuthResult getAGAuthResult(Intent intent)
    {
        // Null when the Intent has no such extra.
        return (AgAuthResult) intent
            .getSerializableExtra("agAuthResultKey");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private class ScreenLoadAsyncTask extends BaseAsyncTask<Void, Void, Void>
    {

        protected ScreenLoadAsyncTask(IUIActivityCallback resultConsumer,
            Context applicationContext)
        {
            super(resultConsumer, applicationContext);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Skips decoding when this instance already holds a bitmap.
            if (m_bitmap == null)
            {
                byte[] data = BrandingResourceHelper.getBrandingImage(
                    m_helper, -1);
                if (data != null)
                {
                    // decodeByteArray returns null for undecodable data, which leaves the plain
                    // title in place.
                    FTUAddAccountActivity.this.m_bitmap = BitmapFactory
                        .decodeByteArray(data, 0, data.length);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread; the title is swapped for the logo only when a bitmap was
            // decoded.
            if (m_bitmap != null)
            {
                findViewById(R.id.title).setVisibility(View.GONE);
                ImageView logoView = (ImageView) findViewById(R.id.brand);
                logoView.setImageBitmap(m_bitmap);
                logoView.setVisibility(View.VISIBLE);
            }
        }
    }
}
