/*
 * Copies the settings and secrets a device-protected (direct boot) store needs into that store.
 * populateData reads from the "FileConn" and "FileConfig" preferences, from GenericSecretVault,
 * and from getters on WorkUtils, DiscoveryManager, AdminUtil, MDMUtils and AttestationCheck. It
 * writes each value either into the preferences returned by Utils.getDirectbootSharedPref or
 * through the matching direct-boot setter. The only state the class holds is its logger, so each
 * call writes the same keys again from current values.
 */
package com.tellelin.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.certificate.Cert;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.AttestationCheck;

import java.math.BigInteger;

public class UpgradeDirectBootHelper {
    private static Logger logger = new Logger(UpgradeDirectBootHelper.class.getSimpleName());
    public UpgradeDirectBootHelper() {
        logger.d("Upgrade directboot handler constructor");
    }

    /**
     * Reads through both the passed context and Monitor.getAppContext, so both must be usable when
     * this runs.
     */
    public void populateData(Context context) {
        logger.d("Writing data to directboot context");
        SharedPreferences sharedPreferences = Utils.getDirectbootSharedPref();
        // Without a direct-boot store nothing is copied, including the setter-based values further
        // down.
        if(sharedPreferences == null) {
            return;
        }

        // The username is written only when the vault holds one, so a missing name never reaches
        // putString.
        if(GenericSecretVault.getStringValue(Monitor.getAppContext(), "username") != null) {
            Utils.putString(sharedPreferences, "username", GenericSecretVault.getStringValue(Monitor.getAppContext(), "username"), true);
        }

        SharedPreferences fileConnPref = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        logger.d("Writing MDM stuff to directboot context");
        // Missing FileConn entries fall back to defaults: a null ip, port 443, SSL on, path "zdm".
        Utils.putString(sharedPreferences, "ip", fileConnPref.getString("ip", null), true);
        Utils.putInt(sharedPreferences, "port", fileConnPref.getInt("port", 443), true);
        Utils.putBoolean(sharedPreferences, "usePortSSL", fileConnPref.getBoolean("usePortSSL", true), true);
        Utils.putlargeString(sharedPreferences, "path", fileConnPref.getString("path", "zdm"));

        //handle server cert pinning
        logger.d("server cert pinning");
        // The pinning key is copied as raw vault bytes and its version as a string.
        Utils.putLargeByte(sharedPreferences, "serverCertPinningKey", GenericSecretVault.getValue(context, "serverCertPinningKey"));
        Utils.putString(sharedPreferences, "serverCertPinningVersion", GenericSecretVault.getStringValue(context, "serverCertPinningVersion"), true);
        Utils.putLargeByte(sharedPreferences, "userAcceptedServerCertChainLengthKey", GenericSecretVault.getValue(context, "userAcceptedServerCertChainLengthKey"));
        // The chain length is stored as two's-complement bytes that BigInteger decodes, e.g.
        // {0x03} gives 3. The loop then copies userAcceptedServerCertKey0 through
        // userAcceptedServerCertKey2. When the length entry is absent, no per-cert keys are
        // copied.
        byte[] userAcceptedServerCertChainLenByteArray = GenericSecretVault.getValue(Monitor.getAppContext(), "userAcceptedServerCertChainLengthKey");
        if (userAcceptedServerCertChainLenByteArray != null) {
            BigInteger userAcceptedServerCertChainLength = new BigInteger(userAcceptedServerCertChainLenByteArray);

            // intValue keeps only the low 32 bits, and a zero or negative length copies nothing.
            for (int i = 0; i < userAcceptedServerCertChainLength.intValue(); i++) {
                Utils.putLargeByte(sharedPreferences, "userAcceptedServerCertKey" + i, GenericSecretVault.getValue(context, "userAcceptedServerCertKey" + i));
            }
        }

        Utils.putLargeByte(sharedPreferences, "resetDevicePasswordToken",
                GenericSecretVault.getValue(context, "resetDevicePasswordToken"));

        logger.d("Writing server stuff to directboot context");
        // Server, enrollment and device state go through WorkUtils setters rather than the
        // sharedPreferences object above.
        WorkUtils.setServerModeForDirectBoot(WorkUtils.getServerMode(context));
        WorkUtils.setServerAWEnabledforDirectBoot(WorkUtils.isServerAWEnabled(context));
        WorkUtils.setEnrollmentModeforDirectBoot(WorkUtils.getEnrollmentMode(context));
        // The COSU device id is written only when it is non-empty.
        if(!TextUtils.isEmpty(WorkUtils.getCosuDeviceId(context)))
         WorkUtils.setCosuDeviceIdforDirectBoot(WorkUtils.getCosuDeviceId(context));

        WorkUtils.setMDMEnrolledforDirectBoot(WorkUtils.isMDMEnrolled(context));
        WorkUtils.setMDMConnectionOKforDirectboot(WorkUtils.isMDMConnectionOK(context));
        WorkUtils.setAppCURLforDirectBoot(WorkUtils.getAppCURL(context));
        WorkUtils.setWorkspaceUserModeEnabledForDirectBoot(WorkUtils.isWorkspaceEnabled(context));
        WorkUtils.setDeviceIdforDirectBoot(WorkUtils.getDeviceId(context));

        logger.d("Writing ftu stuff to directboot context");
        WorkUtils.setFtuCompleteforDirectBoot(WorkUtils.isFtuComplete(context));
        WorkUtils.setSafetyNetAttestEnabledForDirectBoot(WorkUtils.isSafetyNetAttestEnabled(context));
        // useCert defaults to true when FileConn has no entry for it.
        Utils.putBoolean(sharedPreferences, "useCert", fileConnPref.getBoolean("useCert",true),true);
        Utils.putBoolean(sharedPreferences,"userEntropyEnabled",GenericSecretVault.getUserEntropyEnabled(context),true);

        // The discovery, custom CA and pinning flags are mirrored through DiscoveryManager's
        // direct-boot setters.
        DiscoveryManager.setCheckServerCertforDirectBoot(DiscoveryManager.getCheckServerCert(context));
        DiscoveryManager.setUseCustomCAforDirectBoot(DiscoveryManager.getUseCustomCA(context));
        DiscoveryManager.setAGCheckServerCertforDirectBoot(DiscoveryManager.getAGCheckServerCert(context));
        DiscoveryManager.setAutoDiscoveryNetworkExceptionOccurredforDirectBoot(DiscoveryManager.getAutoDiscoveryNetworkExceptionOccurred(context));
        DiscoveryManager.setDiscoveryExceptionOccuredforDirectBoot(DiscoveryManager.getDiscoveryExceptionOccured(context));
        DiscoveryManager.setCertificatePinnedforDirectBoot(DiscoveryManager.getCertificatePinned(context));

        logger.d10("Adding Cert info for DirectBoot Upgrade");
        // The certificate copy uses the application context, not the passed context.
        Cert.copyCertDirectBoot(Monitor.getAppContext());
        Cert.saveIMEIforCertforDIrectBoot();

        AdminUtil.setWorkProfileProvisionedforDirectBoot(AdminUtil.isWorkProfileProvisioned(context));
        MDMUtils.enableKernelServiceRestartForDirectBoot(MDMUtils.isKernelServiceRestartEnabled(context));

        Utils.putLargeByte(sharedPreferences, "resetDevicePasswordToken",
                GenericSecretVault.getValue(context, "resetDevicePasswordToken"));

        // lastConnectionTime comes from FileConfig and becomes 0 when it has never been stored.
        Utils.putLong(sharedPreferences, "lastConnectionTime", Long.valueOf(context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).getLong("lastConnectionTime", 0L)));
        // canDo records AttestationCheck's answer at the moment of the copy, not a value read from
        // storage.
        Utils.putBoolean(sharedPreferences, "canDo",AttestationCheck.canDo(context),true);

        SharedPreferences fileConfigPreferences = context.getSharedPreferences("FileConfig",Context.MODE_PRIVATE);
        // FRESH_Q defaults to false, while MDM_UID and IMEI are passed through as null when
        // FileConfig lacks them.
        Utils.putBoolean(sharedPreferences, "FRESH_Q",fileConfigPreferences.getBoolean("FRESH_Q", false),true);
        Utils.putString(sharedPreferences, "MDM_UID", fileConfigPreferences.getString("MDM_UID", null),true);
        Utils.putString(sharedPreferences, "IMEI", fileConfigPreferences.getString("IMEI",null),true);

    }
}
