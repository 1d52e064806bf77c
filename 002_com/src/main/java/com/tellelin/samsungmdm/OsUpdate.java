package com.tellelin.samsungmdm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.samsung.android.knox.EnterpriseDeviceManager;

/**
 * Handler class to perform E-FOTA update
 */
public class OsUpdate {

    private Logger logger = Logger.getLogger(OsUpdate.class.getSimpleName());

    private EnterpriseDeviceManager edm;
    private Context context;
    private Gson gson;
    /**
     * Holds the last parsed or applied policy. load(), both apply() variants and selectiveWipe()
     * overwrite it, and getEFOTAPayload() returns it.
     */
    private EFOTA payload;

    /**
     * Constructor for the OsUpdate class.
     *
     * @param context: The Context of the running App.
     */
    public OsUpdate(Context context) {
        this.context = context;
        gson = new Gson();
        edm = EnterpriseDeviceManager.getInstance(this.context);
    }

    /**
     * Applies E-FOTA policy
     *
     * @param efotaPolicyPayload JSON string containing E-FOTA parameters
     * @return true if applied successfully, false otherwise
     **/
    public boolean apply(String efotaPolicyPayload) throws Exception {

        // Rejects null and empty input up front. Unlike apply(), this variant also throws when
        // parsing yields no payload instead of returning false.
        if (TextUtils.isEmpty(efotaPolicyPayload)) {
            throw new IllegalArgumentException("Policy cannot be empty");
        }
        try {
            payload = gson.fromJson(efotaPolicyPayload, EFOTA.class);
        } catch (JsonSyntaxException e) {
            // Callers see only IllegalArgumentException for malformed JSON, the same type as for
            // empty input.
            throw new IllegalArgumentException("Payload is not properly formatted");
        }

        // Validate the payload again before applying.
        if (payload == null) {
            // Gson returns null when the JSON text is the literal null.
            throw new IllegalArgumentException("EFOTA payload is null. Cannot apply the policy");
        } else if (payload.isEnabled() && (TextUtils.isEmpty(payload.getMdmId()) ||
                TextUtils.isEmpty(payload.getCustomerId()) || TextUtils.isEmpty(payload.getGroupId()))) {
            // The three IDs are required only when enabling. A disabled policy may omit them
            // because applyPayload then clears the version.
            logger.e("OS Update policy for E-FOTA was enabled but either of " +
                    "MDM ID or Customer ID or Group ID was not sent");
            throw new IllegalArgumentException("Either MDM ID or Customer ID or Group ID is not sent");
        }
        return applyPayload(payload);
    }


    /**
     * Loads the E-FOTA Policy
     *
     * @param efotaPolicyPayload JSON string containing E-FOTA parameters
     **/
    public void load(String efotaPolicyPayload) {

        // Only parses and stores the payload. The ID checks run later, in apply().
        if (TextUtils.isEmpty(efotaPolicyPayload)) {
            throw new IllegalArgumentException("Policy cannot be empty");
        }
        try {
            payload = gson.fromJson(efotaPolicyPayload, EFOTA.class);
        } catch (JsonSyntaxException e) {
            throw new IllegalArgumentException("Payload is not properly formatted");
        }
    }

    /**
     * Applies the E-FOTA policy.
     *
     * @return true if applied successfully, false otherwise.
     **/
    public boolean apply() {

        // Validate the payload again before applying.
        if (this.payload == null) {
            // Nothing has been loaded yet, so this is reported as failure rather than thrown.
            logger.e("payload is null...");
            return false;
        } else if (this.payload.isEnabled() && (TextUtils.isEmpty(this.payload.getMdmId()) ||
                TextUtils.isEmpty(this.payload.getCustomerId()) || TextUtils.isEmpty(this.payload.getGroupId()))) {
            logger.e("OS Update policy for E-FOTA was enabled but either of " +
                    "MDM ID or Customer ID or Group ID was not sent");
            throw new IllegalArgumentException("Either MDM ID or Customer ID or Group ID is not sent");
        }
        return applyPayload(payload);
    }

    /**
     * Applies the E-FOTA policy in a selective wipe scenario
     *
     * @return true if applied successfully, false otherwise.
     **/
    public boolean selectiveWipe() {
        logger.i("Setting the device back to B2C mode during selective wipe");
        // A disabled policy with empty fields sends applyPayload down the reset branch, which
        // needs no IDs.
        payload = new EFOTA("", "", "", "", "", false);
        return applyPayload(payload);
    }

    /**
     * Checks whether {@code EFOTA} API is supported for the device
     *
     * @return true if the API is supported, false otherwise
     **/
    public boolean isEfotaAPIavailable() {
        // Uses the same SDK threshold as the guard in applyPayload, so the two must change
        // together.
        boolean isAPI = Version.getSdkVersionInt(context) >= 0x15 ? true : false;
        logger.d("isEfotaAPIavailable: " + isAPI);
        return isAPI;
    }

    /**
     * Applies the E-FOTA policy
     *
     * @return true if applied successfully, false otherwise.
     **/
    private boolean applyPayload(EFOTA efotaPolicy) {
        boolean status = false;

        // Below this SDK version no restriction call is made and the result is always false.
        if (Version.getSdkVersionInt(context) < 0x15) {
            logger.i("EFOTA API not available");
            return false;
        }

        if (!efotaPolicy.isEnabled()) {
            try {
                // A null version with a null bundle clears the allowed FOTA version, returning the
                // device to B2C mode.
                status = edm.getRestrictionPolicy().setAllowedFOTAVersion(null, null);
                logger.i("Resetting the device to B2C successful? " + status);
            } catch (Exception e) {
                // Any exception here is logged and the method reports false.
                logger.e("Exception occurred disabling E-FOTA: ", e);
            }
        } else {    // Enable/Update E-FOTA
            try {
                logger.i("Setting the fota version to: " + efotaPolicy.fotaVersion);
                Bundle bundle = new Bundle();
                // The IDs are joined with slashes, e.g. mdmId "m1", customerId "c2", groupId "g3"
                // gives "m1/c2/g3".
                bundle.putString("update_fota_corpid", String.format("%s/%s/%s", efotaPolicy.mdmId, efotaPolicy.customerId, efotaPolicy.groupId));
                status = edm.getRestrictionPolicy().setAllowedFOTAVersion(efotaPolicy.fotaVersion, bundle);
                logger.i("E-FOTA policy applied. Status is:" + status);
            } catch (SecurityException e) {
                // Only SecurityException is caught in this branch. Other runtime exceptions reach
                // the caller, unlike in the disable branch.
                logger.e("Security Exception occurred when applying E-FOTA: ", e);
            }
        }
        return status;
    }

    /**
     * Sets the {@code EnterpriseDeviceManager} used to apply the policy
     **/
    void setEnterpriseDeviceManager(EnterpriseDeviceManager e) {
        // Package-private so the manager obtained in the constructor can be replaced.
        edm = e;
    }

    public EFOTA getEFOTAPayload() {
        return this.payload;
    }
}
