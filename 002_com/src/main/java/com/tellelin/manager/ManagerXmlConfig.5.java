package com.tellelin.manager;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.pelvaro.work.EMM.AndroidWork.AwCredential;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.amazonmdm.CertificateAmazon;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.certificate.InstallCertificate;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.gui.NPNotification;
import com.tellelin.samsungmdm.Security;
import com.tellelin.zebramdm.Certificate;
import com.tellelin.zebramdm.Profile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerXmlConfig {

    static final Logger logger = Logger.getLogger(ManagerXmlConfig.class.getSimpleName());
    private SHTP shtp = null;
    private Context ctx;

    /**
     * Returns null for both null and empty entries, so callers test one case. An index past the
     * list end throws IndexOutOfBoundsException.
     */
    private String getWithNull(ArrayList<String> mParamsValue, int index) {
        String restVal = mParamsValue.get(index);
        if (restVal != null && restVal.isEmpty() == false) {
            return restVal;
        }
        return null;
    }

    /**
     * Throws unless the agent is an active device admin. The first value drives the camera: "0"
     * allows it, any other integer disallows it, and non-numeric text throws.
     */
    private boolean restriction(ArrayList<String> mParamsName, ArrayList<String> mParamsValue, Long reference) throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only for admin capable phone
        if (dpm.isAdminActive(new ComponentName(ctx, AdminFunction.class)) != true) {
            throw new Exception("Could not use restrictions api (agent is not an admin)");
        }
        com.tellelin.configuration.Restriction restriction = new com.tellelin.configuration.Restriction();
        restriction.allowCamera = (Integer.parseInt(mParamsValue.get(0)) == 0);
        boolean result = restriction.apply(dpm, ctx);
        Response params = new Response(this.shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
        return result;
    }

    /**
     * The last occurrence of each flag wins, only the value 1 counts as enabled, and a non-numeric
     * value throws. Example: forcePin=1 and forcePinForProfile=0 gives "2", both 1 gives "3",
     * neither gives "".
     */
    private String getCOPEPolicyTypeForAndroidPasswordPolicy(List<String> mParamsName, List<String> mParamsVal) {
        String policyType = "";
        boolean forcePinEnabled = false;
        boolean forcePinForProfileEnabled = false;
        for (int ii=0; ii < mParamsName.size(); ++ ii) {
            String name = mParamsName.get(ii);
            String val = mParamsVal.get(ii);
            switch (name) {
                case "forcePin":
                    if(Integer.parseInt(val) == 1) {forcePinEnabled = true;} else {forcePinEnabled = false;}
                    break;
                case "forcePinForProfile":
                    if(Integer.parseInt(val) == 1) {forcePinForProfileEnabled = true;} else {forcePinForProfileEnabled = false;}
                    break;
            }
        }
        if(forcePinEnabled == true && forcePinForProfileEnabled == true) {
            policyType = "3"; //3 -> profile and device
        }else if (forcePinEnabled == true) {
            policyType = "2"; // 2 -> device
        }else if (forcePinForProfileEnabled == true) {
            policyType = "1"; // 1 -> profile
        }
        return policyType;
    }


    protected void applyCredentialPolicy(List<String> mParamsName, List<String> mParamsVal, Long reference) throws Exception {
        String certId = null;
        String clientCertPwd = "";
        String certType = null;
        String certData = null;
        String fingerprint = null;
        String profileType = "0";
        boolean applyToCope = false;
        boolean removeCredential = false;
        boolean removeUserCredentials = false;
        boolean removeTrustedRoot = false;
        String whiteListedApps = null;
        boolean updateEmptyCert = false;
        String certificateAlias = null;

        // If a key repeats, the later value wins. clientCert, clientContent, certContent and
        // caCertContent all fill certData, so the last one present is used. Flag values go through
        // Integer.parseInt, so a non-numeric value throws NumberFormatException. mParamsVal must
        // be at least as long as mParamsName.
        for (int i = 0; i < mParamsName.size(); ++i) {
            String name = mParamsName.get(i);
            if (name.equals("certId")) {
                certId = mParamsVal.get(i);
            } else if (name.equals("clientCertPwd")) {
                clientCertPwd = mParamsVal.get(i);
            } else if (name.equals("certType")) {
                certType = mParamsVal.get(i);
            } else if (name.equals("clientCert")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("clientContent")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("certContent")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("caCertContent")) {
                certData = mParamsVal.get(i);
            } else if (name.equals("fingerprint")) {
                fingerprint = mParamsVal.get(i);
            } else if (name.equals("profileType")) {
                profileType = mParamsVal.get(i);
            } else if (name.equals("applyToCope")) {
                applyToCope = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("removeCredential")) {
                removeCredential = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("removeUserCredentials"))  {
                removeUserCredentials = Integer.parseInt(mParamsVal.get(i)) != 0;
            }  else if (name.equals("removeTrusedRootCertificate"))  {
                removeTrustedRoot = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("whiteListedApps")) {
                whiteListedApps = mParamsVal.get(i);
            } else if (name.equals("updateEmptyCert")) {
                updateEmptyCert = Integer.parseInt(mParamsVal.get(i)) != 0;
            } else if (name.equals("certificateAlias")) {
                certificateAlias = mParamsVal.get(i);
            }
        }
        // return if the policy is not set for this enrollment mode
        if (!(isPolicyApplicableForDevice(ctx, applyToCope))) {
            logger.d("credential policy is not applicable for this device as policy is not set for this enrollment mode");
            Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG).withFunctionCode(1).withReference(reference).withStatus(0).withPostPacket(true)
                    .send();
            return;
        }
        logger.d("credential policy is applicable for this device");

        // check the profileType before applying policies
        // return from this method only when the profileType isn't compatible with the device
        // else proceed with the device-level/profile-level policies depending on the device
        if (!isPolicyApplicable(ctx, profileType)) {
            this.maybeApplyInDeviceOwnerScopeForCopeNoResponse("zdmCertificate", mParamsName, mParamsVal, reference);
            return;
        } else {
            // For profile type "3" with a nonzero reference, status -2014 is recorded in the COPE
            // map first. The policy is then also applied in device-owner scope, and execution
            // still continues to apply it here. A null or zero reference skips both steps.
            if ("3".equals(profileType)) {
                if ((reference != null) && (reference != 0)) {
                    Response.getCopeStatusMap().put(reference, -2014);
                    maybeApplyInDeviceOwnerScopeForCopeNoResponse("zdmCertificate", mParamsName, mParamsVal, reference);
                }
            }
        }
        // apply
        if((removeCredential == true) && (EMMUtil.isAWEnabled(ctx) && EMMUtil.isAFWEnrolled(ctx))){
            applyCredentialPolicyRemovalAE(removeUserCredentials, removeTrustedRoot, reference);
            return;
        }
        if (removeCredential == true) {
            throw new Exception("Could not apply remove certificate policy for device not enrolled in Android Enterprise mode");
        }

        byte[] byteCert = null;
        if (certData != null) {
            byteCert = Base64.decode(certData);
        }
        // An empty or missing payload is accepted only when updateEmptyCert is set. This lets a
        // whitelist-only update reach updateCertSilentAccessAppsIds without certificate bytes.
        if ((byteCert == null || byteCert.length == 0) && updateEmptyCert == false) {
            throw new Exception("Could not set user certificate for " + mParamsName + " certifInstallSystem");
        }
        // Whitelisted apps are stored before this check, even when the method returns false. It
        // returns true only for an empty-cert update whose certId is already in the inventory. In
        // every other case the install continues below.
        if ( updateCertSilentAccessAppsIds(whiteListedApps, certId, updateEmptyCert, reference) == true) {
            logger.d("updated the PackageIds to silently grant the access to the user cert " +
                    "issued by Credential Provider.");
            return;
        }
        // Android Enterprise mode
        if (EMMUtil.isAWEnabled(ctx) && EMMUtil.isAFWEnrolled(ctx)) {
            // Only a PKCS12 certificate with an empty password skips the Android Enterprise
            // installer and falls through to the vendor or default path below. A null or
            // non-PKCS12 type, or a PKCS12 with a password, is installed through AwCredential
            // instead.
            if (certType == null || certType.equals("PKCS12") == false || clientCertPwd.isEmpty() == false) {
                applyCredentialPolicyAE(certType, certId, clientCertPwd, certData, fingerprint, reference, certificateAlias);
                return;
            }
            logger.d("cert is wifi cert. Installing as a regular cert in non-AE mode");
        }

        // Samsung API available
        if (com.tellelin.samsungmdm.Check.haveSamsungAPI(ctx)) {
            applyCredentialPolicyForSamsung(certType, certId, clientCertPwd, byteCert, reference);
        }
        //Zebra API available
        else if(com.tellelin.zebramdm.Check.haveZebraAPI(ctx)){
            applyCredentialPolicyForZebra(certType, certId, clientCertPwd, byteCert, reference);
        }
        // amazon mdm API available
        else if(com.tellelin.amazonmdm.Check.haveAmazonAPI(ctx)){
            applyCredentialPolicyForAmazon(certType, certId, certData, clientCertPwd,reference);
        }
        // Do defaut action
        else {
            applyCredentialPolicyDefault(clientCertPwd, certId, fingerprint, certType, byteCert, reference);
        }
    }

    /**
     * The status is 7 only when user-certificate removal returns false. The outcome of CA removal
     * never changes it, and before Nougat user certificates are left in place with status 0.
     */
    private void applyCredentialPolicyRemovalAE(boolean removeUserCredentials, boolean removeTrustedRootCert, Long reference) throws Exception{
        AwCredential credential = new AwCredential(this.ctx);
        boolean removeSuccess =  true;
        if(removeTrustedRootCert){
            credential.uninstallAllCACertificates();
        }

        if(removeUserCredentials && Util.ATLEAST_NOUGAT) {
            removeSuccess = credential.uninstallAllUserCertificates();
        }

        Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                .withFunctionCode(1)
                .withReference(reference)
                .withStatus(removeSuccess ? 0 : 7)
                .withPostPacket(true)
                .checkCOPEandSend(ctx);
    }

    /**
     * whiteListedApps must be a JSON array of objects with an "appName" string, otherwise
     * JSONException propagates. Duplicate names collapse in the set. An empty array still stores
     * an empty set for certId.
     */
    private boolean updateCertSilentAccessAppsIds (String whiteListedApps, String certId,
                                                boolean updateEmptyCert, Long reference) throws JSONException {

        if (whiteListedApps != null) {
            JSONArray whiteListedAppsArray = new JSONArray(whiteListedApps);
            Set<String> packageIds = new HashSet<String > ();
            // collect the package ids of the apps allowed silent access to the cert
            for (int i = 0; i < whiteListedAppsArray.length(); i++) {
                JSONObject item = whiteListedAppsArray.getJSONObject(i);
                packageIds.add(item.getString("appName"));
            }

            WorkUtils.setCertSilentAccessApps(ctx, certId, new HashSet<>(packageIds));
            if (packageIds.size() > 0) {
                logger.d("Added the packageIds of the apps to silently grant access to the User cert issued by the Credential Provider " + packageIds);
            } else {
                logger.d("No app in the Work Profile will be silently granted access of the user cert.");
            }
        }
        // if it is an update to the existing certificate,
        // check if the cert is present in the inventory and proceed with the reply
        if (updateEmptyCert == true && CertificateInventory.checkCert(ctx, certId) == true) {
            Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                    .withFunctionCode(1)
                    .withReference(reference)
                    .withStatus(0)
                    .withPostPacket(true)
                    .checkCOPEandSend(ctx);
            return true;
        }
        return false;
    }

    /**
     * PKCS12 needs at least Nougat and otherwise answers status 7. Any other type is installed as
     * a CA certificate, using the fingerprint.
     */
    private void applyCredentialPolicyAE (String certType, String certId,
                                          String pfxPwd, String certData, String fingerprint,
                                          Long reference, String certificateAlias) throws Exception {

        boolean isSuccess = true;
        AwCredential credential = new AwCredential(this.ctx, certData, certId);
        if (certType != null && certType.equals("PKCS12")) {
            if (Util.ATLEAST_NOUGAT) {
                logger.i("Installing user identity certificate in AE mode");
                isSuccess = credential.installUserCertificate(pfxPwd, certificateAlias);
            } else {
                logger.e("Installing user identity certificate in AE mode requires at least OS version Nougat");
                isSuccess = false;
            }
        }
        else {
            logger.i("Installing root certificate in AE mode");
            isSuccess = credential.installCACertificate(fingerprint);
        }
        Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                .withFunctionCode(1)
                .withReference(reference)
                .withStatus(!isSuccess ? 7 : 0)
                .withPostPacket(true)
                .checkCOPEandSend(ctx);
    }

    private void applyCredentialPolicyDefault(String pfxPwd, String certId, String fingerprint,
                                              String certType, byte[] certData, Long reference) {
        // certData is always attached. Type, password, id and fingerprint are added only when
        // present, and an empty password is omitted.
        Intent i = new Intent(ctx, InstallCertificate.class);
        i.putExtra(InstallCertificate.CERTIFICATE, certData);
        i.putExtra(InstallCertificate.CERTIFICAT_REFERENCE_RESPONSE, reference);
        if (certType != null) {
            i.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, certType); // certif wifi
        }
        if (TextUtils.isEmpty(pfxPwd) == false) {
            i.putExtra(InstallCertificate.UNIQUE_KEY_CERTIFICAT , pfxPwd);
        }
        if (certId != null) {
            i.putExtra(InstallCertificate.ID_CERTIFICAT , certId);
        }
        if (fingerprint != null) {
            i.putExtra(InstallCertificate.CERTIFICAT_FINGERPRINT , fingerprint);
        }
        // for serialize certificat installer
        if (InstallCertificate.intentCerts.size() == 0) {
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            TellelinHelper.getSharedActivityLock();
            // On Android Q a background app that is not device owner cannot start an activity
            // directly, so the install intent is posted behind a notification instead.
            if(Util.ANDROID_Q && !Util.isAppOnForeground(ctx) && !EMMUtil.isDeviceOwner(ctx)) {
                logger.d("Android Q and app is in background, so put a notification");
                logger.d("Putting up a notification");
                PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                NPNotification.backgroundActivitystartNotification(pIntent, 54, ctx.getString(R.string.UninstallApp));
            } else {
                logger.d("Start activity if app is in foreground or OS version is not Q");
                ctx.startActivity(i);
            }

        } else {
            InstallCertificate.intentCerts.add(i);
        }
    }

    /**
     * Unlike the Samsung and Zebra paths, the certificate is passed on as the received Base64
     * string, not decoded bytes. Only the three trailing flags differ between the PKCS12 and CA
     * calls.
     */
    private void applyCredentialPolicyForAmazon(String certType, String certId, String certData, String pfxPwd,Long reference) throws Exception{
        CertificateInventory.checkCertRemove(ctx, certId);
        if (certType != null && certType.equals("PKCS12")) // certif wifi
        {
            CertificateAmazon.install(ctx, certId, certId, null, certData, certData, null, pfxPwd, null,
                    CertificateInventoryEntry.CERT_INSTALL, false,true, false);
        }
        else
        {
            CertificateAmazon.install(ctx, certId, certId, null, certData, certData, null, pfxPwd, null,
                    CertificateInventoryEntry.CERT_INSTALL, true,false, false);
        }
        Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                .withFunctionCode(1).withStatus(0).withReference(reference).withPostPacket(true)
                .checkCOPEandSend(ctx);
    }



    private void applyCredentialPolicyForSamsung(String certType, String certId, String pfxPwd,
                                                 byte[] certData, Long reference) throws Exception{
        // Any existing entry for certId is handled before the new certificate is installed.
        CertificateInventory.checkCertRemove(ctx, certId);
        if (certType != null && certType.equals("PKCS12")) // certif wifi
        {
            Security.installPkcs12(ctx, certId, certData, pfxPwd, CertificateInventoryEntry.CERT_INSTALL);
        }
        else
        {
            Security.installCA(ctx, certId, certData, CertificateInventoryEntry.CERT_INSTALL);
        }

        // Status 0 is sent once the install calls return without throwing.
        Response.build(shtp, ServicesEnumeration.XML_CONFIG)
                .withStatus(0)
                .withReference(reference)
                .withPostPacket(true).checkCOPEandSend(ctx);
    }
        
    private void applyCredentialPolicyForZebra(final String certType, final String certId, final String pfxPwd,
                                               final byte[] certData, final Long reference) throws Exception{
        // Any inventory entry with the same certId is handled before reinstalling, so repeated
        // pushes of one certId do not stack entries.
        CertificateInventory.checkCertRemove(ctx, certId);
        if ("PKCS12".equals(certType))
        {
            // The reply is sent asynchronously from the listener, with Zebra's error code as the
            // status. The inventory entry is added only when the code is 0, and the PKCS12
            // signature is computed with the password.
            Profile.process(Certificate.buildPkcs12(ctx, certId, certData, pfxPwd), new Profile.Listener()
            {
                @Override
                public void onResult(int errorCode)
                {
                    if (errorCode == 0)
                    {
                        CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_INSTALL, certId, Cert.signature(certData, pfxPwd)));
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CredentialZebra", "Enabled");
                    } else {
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CredentialZebra", "failed");
                    }

                    Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                            .withFunctionCode(1)
                            .withReference(reference)
                            .withStatus(errorCode)
                            .withPostPacket(true).checkCOPEandSend(ctx);
                }
                @Override
                public void onResultXml(String s)
                {
                }
            });
        } 
        else
        {
            // Same asynchronous reply as the PKCS12 branch, but the CA signature is computed
            // without a password.
            Profile.process(Certificate.buildCA(ctx, certId, certData), new Profile.Listener()
            {
                @Override
                public void onResult(int errorCode)
                {
                    if(errorCode == 0){
                        CertificateInventory.add(ctx, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_INSTALL,
                                certId, Cert.signature(certData)));
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "Enabled");
                    } else {
                        AnalyticsHelper.sendCustomEvent("XMLPolicy", "CustomXmlZebra", "failed");
                    }
                    Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG)
                            .withFunctionCode(1)
                            .withReference(reference)
                            .withStatus(errorCode)
                            .withPostPacket(true)
                            .checkCOPEandSend(ctx);
                    
                }
                @Override
                public void onResultXml(String s)
                {
                }
            });
        }

    }

    /**
     * Codes 1 to 3 follow the SystemUpdatePolicy install types. Any other value is echoed back,
     * for example 7 becomes "Unknown type:7".
     */
    String getSystemUpdateType(int systemUpdateType) {
        switch(systemUpdateType){
            case 1: return "TYPE_INSTALL_AUTOMATIC";
            case 2: return "TYPE_INSTALL_WINDOWED";
            case 3: return "TYPE_POSTPONE";
            default: return "Unknown type:"+systemUpdateType;
        }
    }

}
