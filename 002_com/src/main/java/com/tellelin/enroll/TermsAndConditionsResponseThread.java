/*
 * Sends the user's terms-and-conditions answer to the server as an AsyncTask. onPreExecute shows a
 * progress dialog over the listener activity, doInBackground POSTs a form to baseURL plus
 * "/cxf/termsanswer", and onPostExecute dismisses the dialog and tells the listener whether the
 * body reports an OK status. If the dialog cannot be shown, isThreadCancelled makes the later
 * phases return early, so the listener hears about the failure only from onPreExecute.
 */
package com.tellelin.enroll;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.pelvaro.work.gui.ProgressDialogUtil;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.listener.TAndCAcceptanceResponseListener;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SimpleHttpClientFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TermsAndConditionsResponseThread extends AsyncTask<Void, String, String> {

    private static Logger logger = Logger.getLogger("TermsAndConditionsResponseThread");

    private final String Declined_Arg = "Decline";
    private final String Accepted_Arg = "Accept";
    /**
     * Set only when showing the progress dialog throws; doInBackground and onPostExecute both
     * return early when it is true.
     */
    private  boolean isThreadCancelled = false;
    private TAndCAcceptanceResponseListener listener;
    private boolean isTermsAccepted;
    private Activity context;
    private String baseURL;
    private String user;
    private ProgressDialogUtil.TransparentProgressDialog progressDialog;

    public TermsAndConditionsResponseThread(boolean isTermsAccepted, TAndCAcceptanceResponseListener listener, String baseURL, String user) {
        this.isTermsAccepted = isTermsAccepted;
        // The listener must also be an Activity; otherwise this cast throws in the constructor.
        this.context = (Activity) listener;
        this.listener = listener;
        this.baseURL = baseURL;
        this.user = user;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            // When the activity is finishing or destroyed no dialog is shown, but the request is
            // still sent and progressDialog stays null, which onPostExecute allows for.
            if ( ! (context.isFinishing() || context.isDestroyed()) ) {
                progressDialog = ProgressDialogUtil.createProgressDialog(context, context.getLayoutInflater(), context.getString(R.string.terms_and_conditions_progress_msg), new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                }, false, false);
                progressDialog.show();
            }
        } catch (Exception ex) {
            // A failure while showing the dialog skips the request entirely. The listener is told
            // that the response failed.
            isThreadCancelled = true;
            ex.printStackTrace();
            listener.onResponseFailed(isTermsAccepted);
        }

    }

    @Override
    protected String doInBackground(Void... data) {
        if(isThreadCancelled) {
            return null;
        }
        String response = null;
        try {
            response = sendAcceptanceRequest(isTermsAccepted);
            logger.i("response="+response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        if (isThreadCancelled) {
            return;
        }
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This is a plain substring test on the raw body with no spaces allowed, so a body such as
        // {"status": "OK"} with a space after the colon counts as a failure.
        if (response != null && response.contains("\"status\":\"OK\"")) {
            listener.onResponseSent(isTermsAccepted, response);
        } else {
            listener.onResponseFailed(isTermsAccepted);
        }

    }

    public String sendAcceptanceRequest(boolean accepted) throws Exception {

            String url = baseURL + "/cxf/termsanswer";
            String recommendation;
            try {
                String content = null;
                HttpClient httpclient = SimpleHttpClientFactory.get(false, 45);
                HttpPost httpMethod = new HttpPost(url);

                recommendation = accepted ? Accepted_Arg : Declined_Arg;

                // Without a unique device id no request is made and the call fails.
                String wifiMAC_Addr = Util.getUniqueId(context);
                if (wifiMAC_Addr == null) {
                    throw new Exception("Error. Cannot generate unique device id.");
                }
                logger.i("Terms and conditions status: " + recommendation);

                List<NameValuePair> formParams = new ArrayList<NameValuePair>();

                formParams.add(new BasicNameValuePair("a", recommendation));
                logger.d("a=" + recommendation);
                formParams.add(new BasicNameValuePair("wifiMacAddr", wifiMAC_Addr));
                logger.d("wifiMacAddr=" + wifiMAC_Addr);
                // group, name and version come from the static
                // KernelService.termsAndConditionsDetails, which must be filled before this task
                // runs.
                formParams.add(new BasicNameValuePair("group", KernelService.termsAndConditionsDetails.group));
                logger.d("group=" + KernelService.termsAndConditionsDetails.group);
                formParams.add(new BasicNameValuePair("name", KernelService.termsAndConditionsDetails.name));
                logger.d("name=" + KernelService.termsAndConditionsDetails.name);
                formParams.add(new BasicNameValuePair("version", KernelService.termsAndConditionsDetails.version));
                logger.d("version=" + KernelService.termsAndConditionsDetails.version);
                formParams.add(new BasicNameValuePair("u", user));
                logger.d("u=" + user);

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, "UTF-8");

                httpMethod.setEntity(entity);
                // make request
                HttpResponse response = httpclient.execute(httpMethod);

                int returnCode = response.getStatusLine().getStatusCode();
                // get result
                if (returnCode == 200) {
                    logger.i("Result is ok.");
                    HttpEntity httpEntity = response.getEntity();
                    if (httpEntity != null) {
                        content = EntityUtils.toString(httpEntity);
                        logger.i(content);
                    }
                } else {
                    logger.i("Result is not ok. " + returnCode);
                    logger.w("could not request " + url);
                    logger.w("return code: " + returnCode);
                    HttpEntity httpEntity = response.getEntity();
                    // The body of a non-200 reply is consumed before throwing.
                    httpEntity.consumeContent();
                    throw new Exception();
                }

                return content;

            } catch (Exception e) {
                // Logs and rethrows, so doInBackground sees every failure and leaves the response
                // null.
                logger.e("", e);
                throw e;
            }

        }

}
