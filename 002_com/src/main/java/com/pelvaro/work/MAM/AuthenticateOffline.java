/*
 * An Activity that runs an offline logon for the app that started it and returns a bundle
 * describing the outcome to that app. handleIntent records the calling package and whether
 * encryption keys were requested, then starts the agent's offline logon. Its outcome is expected
 * back in onActivityResult, which builds the reply from the returned extras and the MAM database,
 * sets the result and finishes. The package name and key flag are kept in fields because the reply
 * is built in a later callback. The database helper fetched in onCreate is closed in onDestroy.
 */
package com.pelvaro.work.MAM;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXAgentResult;
import com.pelvaro.mdx.agent.interfaces.MDXAuthInfo;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.UserEntropyHelper;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;

public class AuthenticateOffline extends Activity
{
	private static final Logger m_logger = Logger
			.getLogger(AuthenticateOffline.class);

	/**
	 * Set from the GetEncryptionKeys extra. When true, onActivityResult also adds encryption keys
	 * to the reply.
	 */
	private boolean bGetKeys = false;

	private MASSAndroidDatabaseHelper mHelper;

    private String m_appPackage = null;

    private static final String PARAM_RESULT_SIGNIN_RESULT = "SignInResult";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // If this is set, then force activity to be portrait only
        if (MDXAgent.bPortraitOnly)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		mHelper = MASSAndroidDatabaseHelper.getHelper(this);
        handleIntent(getIntent());
	}

    /**
     * Handle the given intent
     * 
     * @param intent
     *            The intent to handle
     */
    private void handleIntent(Intent intent)
    {
        // getCallingPackage returns null unless the activity was started for a result, so an empty
        // value means there is no caller to answer.
        m_appPackage = getCallingPackage();

        if (TextUtils.isEmpty(m_appPackage))
        {
            m_logger.w("Calling package is NULL - not logging in");
            this.finish();
        }
        else
        {
            m_logger.i("Offline logon requested for " + m_appPackage);

            String logonReason = intent.getStringExtra("LogonReason");
            if (!TextUtils.isEmpty(logonReason))
            {
                m_logger.i(logonReason);
            }

            bGetKeys = intent.getBooleanExtra("GetEncryptionKeys", false);

            // If the logon cannot start, the activity finishes without setting a result, so the
            // caller receives RESULT_CANCELED.
            if (!MDXAgent.agent.authAPIs().logonOffline(this, m_appPackage))
            {
                // logonOffline has failed
                this.finish();
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A new intent reruns the handling and overwrites the stored package and key flag.
        handleIntent(intent);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Bundle bExtras = new Bundle();
		Intent iBack = new Intent();

		if (data == null)
		{
			m_logger.e("onActivityResult called with null Intent, resultCode = " + resultCode);
			// With no returned data, the caller gets only the result code and a null intent.
			iBack = null;
		}
		else
		{
			m_logger.d("logonOffline for " + m_appPackage + " resultCode = " + resultCode);

			SQLiteDatabase db = mHelper.getDatabase();
			int appProfileId = MobileAppManagementHelper.getMamAppProfileIdFromDb(db, m_appPackage);

			MAMAppInfo.AuthResult authResult = null;

			if (data.getExtras() != null)
			{
                // Two reply shapes are accepted. A SignInResult extra is converted through
                // getSignInResult into an AuthResult. Otherwise an AuthResult extra is read
                // directly.
                if (data.getExtras().containsKey(PARAM_RESULT_SIGNIN_RESULT))
                {
                    MDXAgentResult agentResult = MDXAgent.agent.authAPIs().getSignInResult(null, resultCode, data);
                    MDXAuthInfo authInfo = new MDXAuthInfo();
                    authInfo.setAuthResult(agentResult.asyncTaskStatus);
                    authResult = authInfo.getAuthResult();
                }
                else
                {
                    authResult = (MAMAppInfo.AuthResult) data.getSerializableExtra("AuthResult");
                }

                bExtras.putSerializable("AuthResult", authResult);
			}

			bExtras.putSerializable("AuthenticationType", MAMAppInfo.AuthenticationType.OFFLINE);
			bExtras.putBoolean("userChallenged", true);

			// Any outcome other than SUCCESSFUL, including missing extras where authResult stays
			// null, marks LoggedOn false. Success clears the logon notification instead.
			if (authResult == null || authResult != MAMAppInfo.AuthResult.SUCCESSFUL)
			{
				bExtras.putBoolean("LoggedOn", false);
			}
			else if (authResult != null && authResult == MAMAppInfo.AuthResult.SUCCESSFUL)
			{
				// Clear the user entropy logon/password change notification
				UserEntropyHelper.clearLogonNotification(this.getApplicationContext());
			}
			
			MAMDBHelper.getApplicationInfo(this, m_appPackage, db, bExtras);
			MAMDBHelper.getAuthState(this, appProfileId, db, bExtras);

			// If the app profile exists (i.e. there is a valid APK ID)
			if (bGetKeys)
			{
				// Keys are added only when the caller asked for them, the logon returned
				// RESULT_OK, and the package has a profile id other than -1.
				if (resultCode == RESULT_OK && appProfileId != -1)
				{
					MDXProvider.readEncryptionKeys(this, bExtras, m_appPackage, appProfileId);
				}
			}

			iBack.putExtras(bExtras);
		}

		// The logon's result code is passed back to the caller unchanged.
		setResult(resultCode, iBack);
		this.finish();
	}

	@Override
	public void onDestroy()
	{
		// mHelper is still null if onCreate never reached the getHelper call.
		if (mHelper != null)
		{
			mHelper.close();
		}

		super.onDestroy();
	}
}
