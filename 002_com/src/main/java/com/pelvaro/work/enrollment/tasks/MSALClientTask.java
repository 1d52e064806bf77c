/*
 * Builds an MSAL single-account client application inside an AsyncTask. In the background, support
 * supplies a controller that fetches AAD client details; these are formatted into an MSAL JSON
 * configuration, written to a private app file, and that file is passed to support to create the
 * ISingleAccountPublicClientApplication. The single String parameter is an integer selector for
 * the controller, not JSON; the same variable is then reused to hold the generated configuration.
 * Caught errors become an MSALResult with StatusErrorOther. onPostExecute deletes the file and
 * invokes one of the MSALTaskCallbacks methods.
 */
package com.pelvaro.work.enrollment.tasks;

import android.content.Context;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.appmanagement.AADClientDetails;
import com.pelvaro.work.asynctask.BaseAsyncTask;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enrollment.results.MSALResult;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;

/**
 * @brief Task class for fetching the AAD Client Info from backend server
 * and preparing the SingleAccountApplication(SingleAccountPublicClientApplication) object from
 * MSAL lib.
 */
public class MSALClientTask extends BaseAsyncTask<String, Void, MSALResult> {
    private static final Logger logger = Logger.getLogger(MSALClientTask.class);
    private static final String MSAL_CONFIG_FILE = "citrix_auth_config.json";
    /**
     * Left package-private so code in the same package can replace the support object.
     */
    MSALClientTaskSupport support;
    private final MSALTaskCallbacks callbacks;
    private final DSClientExecutionContext dsExecutionContext;
    private final Context context;
    /**
     * Created only while null; an existing instance is reused rather than rebuilt.
     */
    private ISingleAccountPublicClientApplication singleAccountApp;
    /**
     * Written by getConfigFile, cached until deleteConfigFile clears it.
     */
    private File configFile;

    /**
     * Invoked from onPostExecute, one method per task run: cancelled, success, or failure.
     */
    public interface MSALTaskCallbacks {
        void onSuccess(ISingleAccountPublicClientApplication mSingleAccountApp);

        void onFailure(MSALResult result);

        void onCancelled();
    }

    /**
     * Initializes the task with the required parameters
     */
    public MSALClientTask(IUIActivityCallback callingActivity, Context context, MSALClientTaskSupport support, MSALTaskCallbacks callbacks) {
        super(callingActivity, context);
        this.callbacks = callbacks;
        this.context = context;
        this.support = support;
        this.dsExecutionContext = new DSClientExecutionContext(callingActivity, context);
    }

    @Override
    protected MSALResult doInBackground(String... param) {
        // Get the AADClientInfo from the server and preparing the MSAL Config file
        String configJson = param[0];
        try {
            // param[0] must be a decimal integer string, for example "2" selects controller 2 from
            // support.
            AADClientDetails aadClientDetails = support.getAadDeviceComplianceController(context, Integer.parseInt(configJson)).getAADClientInfo(dsExecutionContext);
            if (aadClientDetails != null) {
                // Only the client id, redirect URI and account mode vary; the webview agent,
                // broker flag and organizations authority are fixed.
                configJson = String.format("{\n" +
                                "  \"client_id\" : \"%s\",\n" +
                                "  \"authorization_user_agent\" : \"WEBVIEW\",\n" +
                                "  \"redirect_uri\" : \"%s\",\n" +
                                "  \"account_mode\" : \"%s\",\n" +
                                "  \"broker_redirect_uri_registered\": true,\n" +
                                "  \"authorities\" : [\n" +
                                "    {\n" +
                                "      \"type\": \"AAD\",\n" +
                                "      \"authority_url\": \"https://login.microsoftonline.com/organizations\"\n" +
                                "    }\n" +
                                "  ]\n" +
                                "}",
                        aadClientDetails.getClientId(), aadClientDetails.getRedirectURI(),
                        aadClientDetails.getMode());
            } else {
                // Null details are turned into an exception so they share the catch block and its
                // failure result.
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
            }
        } catch (DeliveryServicesException | JSONException | IOException e) {
            // configJson still holds the original parameter here, because the reassignment happens
            // only after details are obtained.
            logger.e(String.format("Error occurred while getting the AADClientDetails from the store: %s, error: %s ", configJson, e.getMessage()));
            return new MSALResult(singleAccountApp, AsyncTaskStatus.StatusErrorOther, e);
        }
        // Preparing the Single Account Public Client Application object from MSAL lib
        if (singleAccountApp == null) {
            // On success configJson now holds the formatted configuration, which getConfigFile
            // writes to disk.
            try {
                singleAccountApp = support.getmSingleAccountApp(context, getConfigFile(configJson));
            } catch (InterruptedException | MsalException | IOException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again for code further up.
                if (e instanceof InterruptedException) {
                    // Restore interrupted state...
                    Thread.currentThread().interrupt();
                }
                logger.e("Error occurred while preparing the SingleAccountPublicClientApplication object", e);
                // singleAccountApp is still null here, so the failure result carries no
                // application.
                return new MSALResult(singleAccountApp, AsyncTaskStatus.StatusErrorOther, e);
            }
        }
        logger.i("Got the SingleAccountPublicClientApplication(mSingleAccountApp) object from MSAL lib");
        return new MSALResult(singleAccountApp, AsyncTaskStatus.StatusSuccess, null);
    }

    private File getConfigFile(String configJson) throws IOException {
        // A cached file is returned without rewriting, so the JSON passed to a later call would be
        // ignored until deleteConfigFile runs.
        if (configFile != null)
            return configFile;
        // With a null context nothing is written and null is returned to support.
        if (context != null) {
            // MODE_PRIVATE replaces any earlier file of this name; getBytes uses the platform
            // default charset.
            try (FileOutputStream fos = context.openFileOutput(MSAL_CONFIG_FILE, Context.MODE_PRIVATE)) {
                fos.write(configJson.getBytes());
                fos.flush();
            }
            // Resolves the name to the absolute path of the file just written in the app's private
            // files directory.
            configFile = context.getFileStreamPath(MSAL_CONFIG_FILE);
        }
        return configFile;
    }

    /**
     * A failed delete is only logged; the field is cleared either way, so the next getConfigFile
     * writes the file again.
     */
    private void deleteConfigFile() {
        if (configFile != null) {
            if (configFile.delete()) {
                logger.d("Config file is deleted");
            } else {
                logger.e("Config file is not deleted");
            }
        }
        configFile = null;
    }

    @Override
    public void onPostExecute(MSALResult result) {
        super.onPostExecute(result);
        // The config file is removed before any callback, on every outcome.
        deleteConfigFile();
        // Cancellation is checked first, so a cancelled task reports onCancelled even if its
        // result was a success.
        if (isCancelled()) {
            logger.w("Fetching AAD Client configuration is cancelled.");
            callbacks.onCancelled();
        } else if (result.getStatus() == AsyncTaskStatus.StatusSuccess) {
            logger.i("Fetching AAD Client configuration is succeeded");
            callbacks.onSuccess(result.getMSingleAccountApp());
        } else {
            logger.e("Fetching AAD Client configuration is failed.");
            callbacks.onFailure(result);
        }
    }
}
