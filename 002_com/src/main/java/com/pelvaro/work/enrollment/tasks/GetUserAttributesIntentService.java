/*
 * Fetches the signed-in user's attribute data from the configured server as a background job and
 * reports the outcome to the rest of the app. enqueueWork schedules the job, and onHandleWork
 * calls getUserAttributes. That method builds the URL from the "FileConn" shared preferences and
 * POSTs a small JSON request through the HttpClient created in the constructor, or one injected
 * through setNetworkServiceClient. A returned body is passed to WorkUtils. A local broadcast
 * carrying a "Success" flag is sent whether or not the fetch worked, and every kind of failure
 * shows up as a null body with the flag false.
 */
package com.pelvaro.work.enrollment.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.log.Logger;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetUserAttributesIntentService extends JobIntentService {
    /**
     * Action of the local broadcast sent after each run; receivers read the boolean extra
     * "Success" from it.
     */
    public static final String INTENT_USER_LDAP_ATTRIBUTES = "com.tellelin.intent.USER_ATTRIBUTES";

    private static final Logger m_logger = Logger.getLogger(GetUserAttributesIntentService.class);

    private static final String ENDPOINT = "/Citrix/MDM/v1/user/attributes";
    /**
     * Every enqueueWork call uses this same id, because JobIntentService expects one id per
     * service class.
     */
    private static int JOB_ID = 10000;

    private HttpClient mNetworkServiceClient;

    private Context mContext;

    public static void enqueueWork(Context context, Intent intent) {
        m_logger.d("enqueueWork for GetUserAttributesIntentService");
        enqueueWork(context, GetUserAttributesIntentService.class, JOB_ID, intent);
    }

    public GetUserAttributesIntentService() {
        m_logger.d("GetUserAttributesIntentService constructor");
        // Certificates are loaded only when Cert reports them present, and this happens before the
        // key and trust managers are read for the client below.
        if (Cert.haveCerts(Monitor.getAppContext()))
            Cert.getCertificates(Monitor.getAppContext());

        mNetworkServiceClient = HttpFactory.createHttpClientWithCustomClientAuth(
                Cert.getKeyManager(),
                Cert.getTrustManager(),
                10000,
                60000
        );
        // The service is itself a Context, so it serves as the context for preferences, WorkUtils
        // and the broadcast.
        this.mContext = this;
        m_logger.d("GetUserAttributesIntentService constructor call done");
    }

    /**
     * onHandleWork reads the field at run time, so a client set before the work is handled
     * replaces the one built in the constructor.
     */
    public void setNetworkServiceClient(HttpClient httpClient) {
        this.mNetworkServiceClient = httpClient;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        m_logger.d("onHandleWork");
        final String ldapAttributes = getUserAttributes(mContext);
        boolean result = false;
        // A null result covers every failure path in getUserAttributes, and any non-null body
        // counts as success.
        if (ldapAttributes != null) {
            result = true;
            WorkUtils.setLdapAttributesAndPassToMDX(mContext, ldapAttributes);
        }
        // Notify the UI that attribute retrieval is complete
        sendLocalBroadcastForUserLdapAttributes(mContext, result);
    }

    private boolean sendLocalBroadcastForUserLdapAttributes(Context context, boolean result) {
        m_logger.i("Fetching user LDAP attributes " + (result ? "successful" : "failed"));
        final Intent broadcastIntent = new Intent(INTENT_USER_LDAP_ATTRIBUTES);
        broadcastIntent.putExtra("Success", result);
        // The broadcast stays inside this process. The method returns true regardless of result,
        // and its caller ignores the return value.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        return true;
    }

    public String constructuserAttributesURL(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        int portNumber = preferences.getInt("port", 443);
        String portNumberStr = "";
        if (portNumber != -1) {
            portNumberStr = ":" + portNumber;
        }
        boolean portSsl = preferences.getBoolean("usePortSSL", true);
        String addr = preferences.getString("ip", "");
        return "http" + (portSsl ? "s" : "") + "://" + addr + portNumberStr + ENDPOINT;
    }

    public String getUserAttributes(Context context) {
        String returnValue = null;
        final String url = constructuserAttributesURL(context);
        m_logger.d("User Attributes Url = " + url);

        HttpResponse response = null;

        try {
            final HttpPost post = new HttpPost(url);
            final JSONObject jsonParams = new JSONObject();
            // The request body is {"action":"getEmsAttributes"}, encoded as UTF-8.
            jsonParams.put("action", "getEmsAttributes");
            post.setEntity(new StringEntity(jsonParams.toString(), "UTF-8"));

            response = mNetworkServiceClient.execute(post);

            final StatusLine statusLine = response.getStatusLine();
            final int statusCode = statusLine.getStatusCode();
            final String error = statusLine.getReasonPhrase();
            m_logger.i("User Attributes fetch returned:  " + statusCode);

            // Only status 200 yields a body; any other code, including other 2xx codes, is logged
            // and leaves the result null.
            if (statusCode == HttpStatus.SC_OK) {
                returnValue = EntityUtils.toString(response.getEntity());
                m_logger.d("User Attributes = " + returnValue);
            } else {
                m_logger.i("User attributes call failed with status: " + statusCode + "and Error" + error);
            }
        } catch (IllegalArgumentException iae) {
            // HttpPost throws this when the built URL is not a valid URI, for example when the
            // stored address contains spaces.
            m_logger.e("Unable to parse the response");
        } catch (IOException ioe) {
            m_logger.e("IOException fetching the user attributes", ioe);
        } catch (Exception ex) {
            m_logger.e("Exception fetching the configuration", ex);
        } finally {
            // Consuming the entity in finally releases the connection on every path, including
            // non-200 responses and exceptions thrown after execute returned.
            if (response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    m_logger.e("Failed to consume http content", e);
                }
            }
        }
        return returnValue;
    }
}
