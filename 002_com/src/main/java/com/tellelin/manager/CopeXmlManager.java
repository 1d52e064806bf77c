/*
 * Applies one device policy whose settings arrive as two parallel lists, names and the values at
 * the same positions, together with a reference number and a policy type string. applyDevicePolicy
 * picks a handler from the type. Most handlers pass the lists and reference straight to a
 * ManagerXmlConfig built from the same context. The location handler parses a JSON payload itself,
 * and the OS update handler pulls two named values out of the lists first.
 */
package com.tellelin.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvaro.work.EMM.AndroidWork.AwLocation;
import com.pelvaro.work.EMM.AndroidWork.pojo.location.LocationPolicyParams;
import com.pelvaro.work.log.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CopeXmlManager implements ICopeManager {
    private Context context;
    /**
     * Created in the constructor from the same context; the location and Wi-Fi handlers are the
     * only ones that do not delegate to it.
     */
    private ManagerXmlConfig manager;
    /**
     * Parallel to value: the setting name at index i pairs with value.get(i).
     */
    private List<String> name;
    private List<String> value;
    private Long reference;
    private String policyType;
    private final Logger logger = Logger.getLogger(CopeXmlManager.class.getSimpleName());

    public CopeXmlManager(Context context, List<String> name, List<String> value, Long reference, String policyType) {
        this.context = context;
        this.name = name;
        this.value = value;
        this.reference = reference;
        this.policyType = policyType;
        this.manager = new ManagerXmlConfig(context);
    }

    @Override
    public int applyDevicePolicy() throws Exception {
        int retValue = 0;
        // A null policyType throws NullPointerException here, and a type not listed matches no
        // case, so the method returns 0. The two license-key types share one handler, which is
        // given the type to tell them apart.
        switch (policyType) {
            case "restrictions":
                retValue = applyRestrictionsPolicy();
                break;
            case "zdmCertificate":
                retValue = applyCredentialsPolicy();
                break;
            case "knox_platform_key":
            case "samsungMDMLicenseKey":
                retValue = applySamsungMdmLicenseKeyPolicy(policyType);
                break;
            case "Wi-Fi":
                retValue = applyWifiPolicy();
                break;
            case "androidPasswordPolicy":
                retValue = applyAndroidPasswordPolicy();
                break;
            case "awLocationPolicy":
                retValue = applyLocationPolicy();
                break;
            case "androidEnterpriseKeyguardPolicy":
                retValue = applyKeyguardPolicy();
                break;
            case "osUpdate":
                retValue = applyOsUpdatePolicy();
                break;
        }
        return retValue;
    }

    @Override
    public Bundle applyDevicePolicyAndGet() {
        logger.w("applyDevicePolicyAndGet(): this is not supported yet.");
        return null;
    }

    /**
     * Apply AE android restrictions policy.
     *
     * @return 0
     * @throws Exception
     */
    public int applyRestrictionsPolicy() throws Exception {
        // Fresh ArrayList copies are passed, so the callee gets lists separate from the fields.
        manager.applyRestrictionsAE(reference, new ArrayList<>(name), new ArrayList<>(value), false);
        return 0;
    }

    /**
     * Apply android AE credentials policy.
     *
     * @return 0
     * @throws Exception
     */
    public int applyCredentialsPolicy() throws Exception {
        manager.applyCredentialPolicy(name, value, reference);
        return 0;
    }

    /**
     * Apply Samsung MDM license key policy
     *
     * @param policyType the license key policy type
     * @return 0
     */
    public int applySamsungMdmLicenseKeyPolicy(String policyType) throws Exception {
        manager.applySamsungMdmLicensePolicy(policyType, name, value, reference);
        return 0;
    }

    /**
     * Apply Android AE password policy.
     *
     * @return 0
     * @throws Exception
     */
    public int applyAndroidPasswordPolicy() throws Exception {
        manager.applyAndroidPasswordPolicy(name, value, reference);
        return 0;
    }

    /**
     * Apply location policy on A4W device.
     *
     * @return 0 on success, 1 otherwise
     * @throws RemoteException
     */
    public int applyLocationPolicy() throws RemoteException {
        // The entry named payload must be present: indexOf returns -1 otherwise, and get(-1) then
        // throws IndexOutOfBoundsException.
        String payload = value.get(name.indexOf("payload"));
        // The payload is JSON mapped onto LocationPolicyParams; the boolean from AwLocation.apply
        // is mapped to 0 for true and 1 for false.
        LocationPolicyParams params = new Gson().fromJson(payload, LocationPolicyParams.class);
        boolean status = new AwLocation(context, params).apply();
        return status ? 0 : 1;
    }

    /**
     * Apply keyguard policy for AfA.
     *
     * @return 0
     * @throws RemoteException
     */
    public int applyKeyguardPolicy() throws RemoteException {
        manager.applyKeyguardPolicy(name, value, reference);
        return 0;
    }

    /**
     * Apply OS update policy for android for work devices.
     *
     * @return result of the OS update policy
     */
    public int applyOsUpdatePolicy() {
        String payload = "";
        String efotaPayload = "";

        // Scans every pair. If a name occurs twice the later value wins, and a missing name leaves
        // its payload as the empty string.
        for (int i = 0; i < name.size(); i++) {
            switch (name.get(i)) {
                case "payload":
                    payload = value.get(i);
                    break;
                case "efotaPayload":
                    efotaPayload = value.get(i);
                    break;
            }
        }
        // Unlike the other handlers, this one returns the manager's result code unchanged.
        return this.manager.applyOsUpdatePolicyForAfw(reference, payload, efotaPayload);
    }

    /**
     * Apply AE wifi policy.
     *
     * @return 0
     */
    public int applyWifiPolicy() {
        return 0;
    }
}
