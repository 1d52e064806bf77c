/*
 * Handles an incoming token import link or file. It reads the token from the intent's data URI,
 * asks the user for the token's password, then runs RSATokenImportTask. onCreate picks the token
 * data and source by URI scheme, then hands off to a worker thread that blocks on the credentials
 * form and starts the task back on the UI thread. The task's callback either opens the success
 * screen or shows an error dialog. Only an invalid-password failure sends the user back to the
 * prompt; every other failure closes the activity. m_tokenData and m_tokenSource are set once in
 * onCreate and reused on each retry.
 */
package com.pelvaro.work.rsa.softtoken;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.authmanager.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.gui.AlertHandler;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.rsa.softtoken.asynctasks.RSATokenImportTask;
import com.pelvaro.work.rsa.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.pelvaro.work.uriparsers.ImportRSATokenUriParser;
import com.tellelin.R;

import java.net.URI;
import java.net.URISyntaxException;

public class RSATokenFileHandler extends UICallbackActivity
{
    /**
     * Schemes are compared exactly with equals, so any other scheme, including one that differs
     * only in case, lands in the error branch.
     */
    private static final String SchemeHttp = "http";
    private static final String SchemeFile = "file";
    private static final String SchemeContent = "content";

    private static final Logger m_logger = Logger.getLogger(RSATokenFileHandler.class);

    /**
     * Chooses what happens after the user confirms an error dialog.
     */
    private enum PostErrorAction
    {
        Finish,
        RestartCredentialsPrompt
    }
    Context m_context;
    Resources m_resources;
    String m_tokenData;
    RSATokenImportTask.TokenSource m_tokenSource;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_context = this;
        m_resources = getResources();
        try
        {
            Intent intent = getIntent();
            // An empty data string is treated the same as a missing intent.
            if (intent != null && !TextUtils.isEmpty(intent.getDataString()))
            {
                // URI.create throws IllegalArgumentException for a malformed string, which the
                // catch below turns into the import-failed dialog.
                URI uri = URI.create(intent.getDataString());
                String scheme = uri.getScheme();
                if (SchemeHttp.equals(scheme))
                {
                    //Http Scheme
                    ImportRSATokenUriParser parser = new ImportRSATokenUriParser(uri.toString());
                    // For http links only the token extracted by the parser is kept, not the whole
                    // URI.
                    m_tokenData = parser.getToken();
                    m_tokenSource = RSATokenImportTask.TokenSource.TokenSourceHttpUri;

                    gatherCredentialsAndStartImport();
                }
                else if (SchemeContent.equals(scheme) || SchemeFile.equals(scheme))
                {
                    //Does not require parsing
                    m_tokenSource = RSATokenImportTask.TokenSource.TokenSourceContentUri;
                    // For both content and file URIs the whole URI string is the token data,
                    // tagged as TokenSourceContentUri.
                    m_tokenData = intent.getDataString();

                    gatherCredentialsAndStartImport();
                }
                else
                {
                    // Only the log names the failing scheme; the user sees the same generic
                    // import-failed dialog in every error branch of onCreate.
                    String msg = (scheme == null) ? "No Schema found" : "Unable to process scheme of " + scheme;
                    m_logger.e(msg);
                    displayMessage(m_resources.getString(R.string.strRSATokenImportFailedErr), m_resources.getString
                            (R.string.strRSATokenImportFailedErr), PostErrorAction.Finish);
                }
            }
            else
            {
                m_logger.e("Null intent or empty/null data string");
                displayMessage(m_resources.getString(R.string.strRSATokenImportFailedErr), m_resources.getString
                        (R.string.strRSATokenImportFailedErr), PostErrorAction.Finish);
            }
        }
        catch (IllegalArgumentException iae)
        {
            iae.printStackTrace();
            displayMessage(m_resources.getString(R.string.strRSATokenImportFailedErr), m_resources.getString
                    (R.string.strRSATokenImportFailedErr), PostErrorAction.Finish);
        }
        catch (URISyntaxException urise)
        {
            // URI.create wraps its own syntax errors as IllegalArgumentException, so this catch
            // covers the http parser.
            urise.printStackTrace();
            displayMessage(m_resources.getString(R.string.strRSATokenImportFailedErr), m_resources.getString
                    (R.string.strRSATokenImportFailedErr), PostErrorAction.Finish);
        }
    }



    private void gatherCredentialsAndStartImport()
    {
        // The gatherer waits for the user's answer to the form it shows on the UI thread, so it
        // is called from a worker thread; the import task is started back on the UI thread.
        new Thread(this::collectCredentialsAndStartImport).start();
    }

    private void collectCredentialsAndStartImport()
    {
        CredentialsGatherer gatherer = new CredentialsGatherer(this, null, R.string.strOk, R.string.strCancel);
        try
        {
            // Blocks this worker thread until the user answers the form.
            char[] rsaPasscode = gatherer.collectRsaPasscode(R.string.strRSAEnterPasswordMessage, m_resources.getString(R.string.strPassword), false);

            // The entered password goes into the task params together with the token data and
            // source chosen in onCreate.
            RSATokenImportTaskParams params = new RSATokenImportTaskParams(m_context, m_tokenData, new String(rsaPasscode), m_tokenSource);

            //execute
            final RSATokenImportTask task = new RSATokenImportTask(m_RSATokenImportCallback);
            runOnUiThread(() -> task.execute(params));
        }
        catch (DeliveryServicesException e)
        {
            e.printStackTrace();
            // A gathering failure ends the import silently, with no dialog.
            finish();
        }
    }

    private void displayMessage(String title, String message,
                                final PostErrorAction postErrorAction)
    {
        // There is no negative button, and cancelling the dialog does nothing, so only OK moves
        // the flow on.
        AlertHandler.showDialog(RSATokenFileHandler.this, title, message, R.string.strOk, -1, new CustomDialog.CustomDialogListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    if (postErrorAction == PostErrorAction.Finish)
                    {
                        RSATokenFileHandler.this.finish();
                    }
                    else if (postErrorAction == PostErrorAction.RestartCredentialsPrompt)
                    {
                        // A retry starts a new worker thread and a new prompt for the same token
                        // data.
                        gatherCredentialsAndStartImport();
                    }
                }
            }

            @Override
            public void onDialogCanceled()
            {
            }
        }, null, 0);
    }


    /**
     * Maps the import task's outcome to the next screen.
     */
    IRSATokenImportCallback m_RSATokenImportCallback = new IRSATokenImportCallback()
    {
        @Override
        public void onTokenImportSuccess()
        {
            Intent ImportSuccessIntent = new Intent(RSATokenFileHandler.this, RSATokenImportSuccessActivity.class);
            startActivity(ImportSuccessIntent);
            // Finishing removes this handler from the back stack, so Back from the success screen
            // does not return to it.
            finish();
        }


        @Override
        public void onTokenImportFailure(Integer errorMessage)
        {
            String resourcedErrorString;
            String msg = m_resources.getString(R.string.strRSAUnknownErr);
            // The Integer is unboxed for the switch. Code 10 and any unlisted value both show the
            // unknown-error text. For example, code 6 shows the unsupported-format text and then
            // finishes.
            switch (errorMessage)
            {
                case 1:
                    resourcedErrorString = m_resources.getString(R.string.strRSAInvalidParameterErr);
                break;

                case 2:
                    resourcedErrorString = m_resources.getString(R.string.strRSAInvalidPasswordErr);
                break;

                case 3:
                    resourcedErrorString = m_resources.getString(R.string.strRSADeviceIdInaccesibleErr);
                break;

                case 4:
                    resourcedErrorString = m_resources.getString(R.string.strRSADeviceBindingErr);
                break;

                case 5:
                    resourcedErrorString = m_resources.getString(R.string.strRSAWrongFormFactorErr);
                break;

                case 6:
                    resourcedErrorString = m_resources.getString(R.string.strRSAUnsupportedTokenFmtErr);
                break;

                case 7:
                    resourcedErrorString = m_resources.getString(R.string.strRSAExpiredTokenErr);
                break;

                case 8:
                    resourcedErrorString = m_resources.getString(R.string.strRSADatabaseErr);
                break;

                case 9:
                    resourcedErrorString = m_resources.getString(R.string.strRSADatabaseFullErr);
                break;

                case 10:
                    resourcedErrorString = m_resources.getString(R.string.strRSAUnknownErr);
                break;

                case 11:
                    resourcedErrorString = m_resources.getString(R.string.strRSALoadlibraryErr);
                break;

                default:
                    resourcedErrorString = msg;
                break;
            }
            // an invalid password (2) lets the user enter it again
            PostErrorAction postErr = errorMessage.intValue() == 2 ? PostErrorAction.RestartCredentialsPrompt : PostErrorAction.Finish;
            // Unlike the onCreate errors, the failure dialog passes no title.
            displayMessage(null, resourcedErrorString, postErr);
        }
    };
}
