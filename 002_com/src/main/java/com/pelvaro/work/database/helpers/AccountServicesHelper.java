/*
 * Reads and writes per-id site service settings. It copies endpoint URLs and support details from
 * a DSServiceEndpoints result into a SiteServices record, stores client property maps in that
 * record as serialized bytes, and queries the SiteServices table for the STA ticket address. Each
 * update method sets the record's fields and then calls its update() once at the end. An endpoint
 * is copied only when isEnpointEmptyOrNull reports a usable URL. Serialization failures are logged
 * by the callers rather than passed on.
 */
package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AccountServicesHelper {

    private static final Logger m_logger = Logger.getLogger(AccountServicesHelper.class);

    /**
     * Returns the STATicketServiceAddress of the SiteServices row with this _id. It returns null
     * when no row matches or the stored value is null, and it closes the cursor before returning.
     */
    private static String getSTATicketServiceAddress(AndroidDatabaseHelper aDBHelper, int id) {
        Cursor cursor = aDBHelper.getDatabase().query("SiteServices",
                new String[]{"STATicketServiceAddress"},
                "_id = ?", new String[]{String.valueOf(id)},
                null, null, null);
        String staTicketServiceAddress = null;
        if (cursor.moveToFirst()) {
            staTicketServiceAddress = cursor.getString(cursor.getColumnIndex("STATicketServiceAddress"));
        }
        cursor.close();
        return staTicketServiceAddress;
    }

    /**
     * True only for a non-empty stored address, so a missing row, a null column and an empty
     * string all give false.
     */
    public static boolean isSTAURLAvailable(AndroidDatabaseHelper aDBHelper, int id) {
        return ! TextUtils.isEmpty(getSTATicketServiceAddress(aDBHelper, id));

    }

    public static SiteServices getAccountServices(AndroidDatabaseHelper aDBHelper, int id) {
        return SiteServices.getAccountServices(aDBHelper, id);
    }

    /**
     * Copies the token validation, token and client-certificate URLs, then calls update() even if
     * none was set. A null accountServices makes this a no-op, but endpoints must be non-null
     * because only accountServices is checked.
     */
    public static void updateAccountServicesAuthEndpointInformation(SiteServices accountServices, DSServiceEndpoints endpoints) {
        if (accountServices != null) {

            if (! isEnpointEmptyOrNull(endpoints.getTokenValidationServiceEndpoint())) {
                // Strips the service-id placeholder in both literal and percent-encoded form. For
                // example, ".../tvs/{tokenValidationServiceId}" and
                // ".../tvs/%7BtokenValidationServiceId%7D" both become ".../tvs/".
                accountServices.m_tokenValidationService = endpoints.getTokenValidationServiceEndpoint().endpointUrl.toExternalForm()
                        .replace("{tokenValidationServiceId}", "").replace("%7BtokenValidationServiceId%7D", "");
            }

            if (! isEnpointEmptyOrNull(endpoints.getTokenServiceEndpoint()))
                accountServices.m_tokenService = endpoints.getTokenServiceEndpoint().endpointUrl.toExternalForm();

            if (! isEnpointEmptyOrNull(endpoints.getClientCertServiceEndpoint()))
                accountServices.m_clientCertificateServiceAddress = endpoints.getClientCertServiceEndpoint().endpointUrl.toExternalForm();

            accountServices.update();
        }
    }

    /**
     * Merges a full endpoint result into accountServices and calls update() once at the end. If
     * either argument is null, nothing happens.
     */
    public static void updateAccountServicesEndpointInformation(SiteServices accountServices, DSServiceEndpoints endpoints) {
        if (accountServices != null && endpoints != null) {
            // Each field is overwritten only when the incoming URL or string is non-empty. Entries
            // absent from this result keep their previously stored value rather than being
            // cleared.
            if (!isEnpointEmptyOrNull(endpoints.getMAMDeviceManagementServiceEndpoint()))
                accountServices.m_mamDeviceManagementEndpointAddress = endpoints.getMAMDeviceManagementServiceEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getDeviceKeyManagementServiceEndpoint()))
                accountServices.m_keyManagementServiceAddress = endpoints.getDeviceKeyManagementServiceEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getDevicePolicyServiceEndpoint()))
                accountServices.m_policyServiceAddress = endpoints.getDevicePolicyServiceEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getResourcesAutoProvisionEndpoint()))
                accountServices.m_resourceAddress = endpoints.getResourcesAutoProvisionEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getDeviceShareFileTokenServiceEndpoint())) {
                // Skip the update while the shared device status is non-zero and the enroller has not checked in

                if (SharedDevice.getStatus(Monitor.getAppContext()) != 0 ||
                        SharedDevice.isEnrollerCheckedIn()) {
                    // The address is updated when the status is non-zero or the enroller has
                    // checked in. Only status 0 together with no check-in reaches the skip branch
                    // below, which leaves the previous address in place.
                    m_logger.i("Updating sharefileTokenServiceAddress from Account record: SharedDevice Status[ " + SharedDevice.getStatus(Monitor.getAppContext())  + " ]  isEnrollerCheckedIn[ " + SharedDevice.isEnrollerCheckedIn() + " ]");
                    accountServices.m_sharefileTokenServiceAddress = endpoints.getDeviceShareFileTokenServiceEndpoint().endpointUrl.toExternalForm();
                 } else {
                    m_logger.i("Skipping update sharefileTokenServiceAddress from Account record: SharedDevice Status[ " + SharedDevice.getStatus(Monitor.getAppContext())  + " ]  isEnrollerCheckedIn[ " + SharedDevice.isEnrollerCheckedIn() + " ]");
                }
            }

            if (!isEnpointEmptyOrNull(endpoints.getSTATicketServiceEndpoint()))
                accountServices.m_STATicketServiceAddress = endpoints.getSTATicketServiceEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getDeviceShareFileConnectorServiceEndpoint()))
                accountServices.m_ShareFileConnectorServiceAddress = endpoints.getDeviceShareFileConnectorServiceEndpoint().endpointUrl.toExternalForm();

            if (!TextUtils.isEmpty(endpoints.getGTAChatToken()))
                accountServices.m_GTAChatToken = endpoints.getGTAChatToken();

            if (! TextUtils.isEmpty(endpoints.getGTATicketServiceEmail()))
                accountServices.m_GTATicketServiceEmailAddress = endpoints.getGTATicketServiceEmail();

            // The MDM service sits inside a nested info object, so that object is null-checked
            // before its endpoint is read.
            if (null != endpoints.getMDMDeviceManagementServiceInfo()) {
                Endpoint mdmMgmtService = endpoints.getMDMDeviceManagementServiceInfo().getMDMDeviceManagementServiceEndpoint();
                if (! isEnpointEmptyOrNull(mdmMgmtService))
                    accountServices.m_mdmDeviceManagementServiceAddress = mdmMgmtService.endpointUrl.toExternalForm();
            }

            if (!TextUtils.isEmpty(endpoints.getSupportEmail()))
                accountServices.m_supportEmail = endpoints.getSupportEmail();

            if (!TextUtils.isEmpty(endpoints.getSupportPhone()))
                accountServices.m_supportPhone = endpoints.getSupportPhone();

            if (!isEnpointEmptyOrNull(endpoints.getDeviceLogUploadServiceEndpoint()))
                accountServices.m_supportDeviceLogUpoloadServiceAddress = endpoints.getDeviceLogUploadServiceEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getWebUIEndpoint()))
                accountServices.m_webUI = endpoints.getWebUIEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getWebUIAuthenticationEndpoint()))
                accountServices.m_webUIAuthentication = endpoints.getWebUIAuthenticationEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getStocktakeServiceEndpoint()))
                accountServices.m_stocktakeService = endpoints.getStocktakeServiceEndpoint().endpointUrl.toExternalForm();

            if (!isEnpointEmptyOrNull(endpoints.getWebLaunchStoreEndpoint()))
                accountServices.m_webLaunchStore = endpoints.getWebLaunchStoreEndpoint().endpointUrl.toExternalForm();

            // The two AAD compliance URLs are copied only when this flag's status is exactly 2;
            // any other status leaves those fields unchanged.
            if (FeatureFlagController.getFlagStatus("aad.user.registration") == 2) {
                setAADDetails(accountServices,endpoints);
            }

            accountServices.update();
        }
    }

    /**
     * Uses the same non-empty rule as the other endpoints. It does not call update(); the caller
     * calls it afterwards.
     */
    protected static void setAADDetails(SiteServices accountServices, DSServiceEndpoints endpoints) {
        if (!isEnpointEmptyOrNull(endpoints.getAADDeviceComplianceGetClientDetails()))
            accountServices.m_aADDeviceComplianceGetClientDetails = endpoints.getAADDeviceComplianceGetClientDetails().endpointUrl.toExternalForm();
        if (!isEnpointEmptyOrNull(endpoints.getAADDeviceComplianceValidateToken()))
            accountServices.m_aADDeviceComplianceValidateToken = endpoints.getAADDeviceComplianceValidateToken().endpointUrl.toExternalForm();
    }

    /**
     * Overwrites the ShareFile token address only for a non-empty value, but calls update() either
     * way. account must be non-null.
     */
    public static void updateShareFileTokenServiceEndpoint(SiteServices account, String sfTokenServiceEndpoint) {
        if (!TextUtils.isEmpty(sfTokenServiceEndpoint)) {
            m_logger.i("Updating sharefileTokenServiceAddress from resource enumeration: " + sfTokenServiceEndpoint);
            account.m_sharefileTokenServiceAddress = sfTokenServiceEndpoint;
        }
        account.update();
    }

    /**
     * If serialization fails, the failure is only logged and m_clientProperties keeps its old
     * bytes. MDXAgent is still notified and update() still runs, so the agent can receive
     * properties that were not stored. The log shows e.getCause(), which is null for an exception
     * with no cause.
     */
    public static <T extends Map> void updateClientProperties(SiteServices siteServices, T parsedClientProperties) {
        try {
            siteServices.m_clientProperties = convertToBytes(parsedClientProperties);
        } catch (Exception e) {
            m_logger.w(" Failed to update client properties. Possible SiteServices DB change/upgrade " + e.getCause());
        }

        // Notify MDXAgent of the updated client properties.
        MDXAgent.handleClientPropertyUpdate(parsedClientProperties);

        siteServices.update();
    }

    /**
     * Deserializes the stored bytes. Null bytes, corrupt data or an unknown class all end in the
     * catch and yield an empty HashMap. The cast to T is unchecked, so a stored map of another Map
     * type fails with ClassCastException only where the caller uses it as T.
     */
    public static <T extends Map> T getClientProperties (SiteServices siteServices) {
        try {
            T clientProperties = (T) convertFromBytes(siteServices.m_clientProperties);
            return clientProperties;
        } catch (Exception e) {
            m_logger.w(" Failed to fetch client properties. Possible SiteServices DB change/upgrade " + e.getCause());
        }
        return (T) new HashMap();
    }

    /**
     * Uses Java object serialization, so the map and every key and value must be Serializable.
     * Otherwise writeObject throws, and the exception is rethrown after both streams are closed.
     */
    private static byte[] convertToBytes(Object object) throws IOException {
        ByteArrayOutputStream bos = null;
        ObjectOutputStream out = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            return bos.toByteArray();
        } catch (Exception e ) {
            if (bos != null) {
                bos.close();
            }
            if (out != null) {
                out.close();
            }
            throw e;
        }
    }

    /**
     * Reverses convertToBytes by reading one object back. It throws ClassNotFoundException if that
     * class is not available, and it rethrows any failure after closing whichever streams were
     * opened.
     */
    private static Object convertFromBytes(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = null;
        ObjectInputStream in = null;
        try {
            bis = new ByteArrayInputStream(bytes);
            in = new ObjectInputStream(bis);
            return in.readObject();
        } catch (Exception e ) {
            if (bis != null) {
                bis.close();
            }
            if (in != null) {
                in.close();
            }
            throw e;
        }
    }

    /**
     * True for a null endpoint, a null URL, or a URL whose external form is empty. False means
     * endpointUrl can be dereferenced and its text copied.
     */
    private static boolean isEnpointEmptyOrNull(Endpoint endpoint) {
        if ((null != endpoint) && (null != endpoint.endpointUrl) &&
                !TextUtils.isEmpty(endpoint.endpointUrl.toExternalForm())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Deletes the SiteServices row keyed by the profile id, passed as a string selection argument.
     * If no row matches, nothing is deleted.
     */
    protected static void onDeleteProfile(SQLiteDatabase db, int id) {
        db.delete("SiteServices", "_id = ?", new String[]{Long.toString(id)});
    }

    /**
     * Requires both a non-empty BackgroundServices policy value and a stored STA address. The &&
     * short-circuits, so the database is queried only when the policy value is present.
     */
    public static boolean hasBackgroundServiceAndSTA(AndroidDatabaseHelper aDBHelper, int id, PolicyParser policy) {
        return (!TextUtils.isEmpty(policy.getString("BackgroundServices")) && isSTAURLAvailable(aDBHelper, id));
    }
}
