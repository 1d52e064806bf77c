/*
 * Reacts to the VPN bind-result broadcast by creating, recreating or removing a Knox generic VPN
 * profile. It relies on static state that must already be set in Vpn (policy handle, profile JSON,
 * certificates, per-app package list, reference) and on KernelService.hashListVpn, which records
 * hashes of applied profile JSON. Outcomes are reported through Response, with 0 for success and 1
 * for failure. On success it stores the profile name against the VPN package in shared
 * preferences.
 */
package com.tellelin.samsungmdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class VPNBindReciever extends BroadcastReceiver {

    /**
     * Only broadcasts with this action are processed; any other action is reported as a failure.
     */
    public static final String ACTION_BIND_RESULT = "com.samsung.android.mdm.VPN_BIND_RESULT";

    public static final String BIND_VENDOR = "vpn_bind_vendor";
    public static final String BIND_STATUS = "vpn_bind_status";

    static Logger logger = Logger.getLogger("samsungmdm.VPNBindReciever");

    /**
     * Written by difJsonVpn with the matching slot index; nothing in the shown code reads it.
     */
    private int indexVpnHash = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equalsIgnoreCase(ACTION_BIND_RESULT)) {

            String vendorName = intent.getStringExtra(BIND_VENDOR);
            intent.getBooleanExtra(BIND_STATUS, false);

            logger.d("vendorName " + vendorName);
            int addProfile;

            // Gets the policy lazily, using the container id for a container VPN and 0 otherwise.
            // If it is still null, the broadcast is dropped without a response.
            if(Vpn.gm==null){
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance(context);
                if (Vpn.isContainerVpn) {
                    Vpn.gm = ekm.getGenericVpnPolicy(Vpn.packageName, Container.getId(KernelService.getContext()));
                } else {
                    Vpn.gm = ekm.getGenericVpnPolicy(Vpn.packageName, 0);
                }
            }

            if(Vpn.gm == null){
                return;
            }

            List<String> vpnProfileNames = Vpn.gm.getAllVpnProfiles();
            String nameConfig = getNameProfile(Vpn.objectJson);

            logger.d("nameConfig " + nameConfig);
            logger.d("Vpn.profilesDeleted " + Vpn.profilesDeleted);
            // In delete mode no profile is created. The logging call itself also calls
            // removeVpnProfile, so removal is invoked twice. Clearing the flag makes the next
            // broadcast go back to creating profiles.
            if(Vpn.profilesDeleted){
                logger.d("Remove profile " + Vpn.gm.removeVpnProfile(Vpn.profilesNames));
                Vpn.gm.removeVpnProfile(Vpn.profilesNames);
                Vpn.profilesDeleted = false;
                return ;
            }

            logger.d("objectJson " + Vpn.objectJson);

            if(vpnProfileNames == null){
                addProfile = Vpn.gm.createVpnProfile(Vpn.objectJson);
                logger.d("add profile " + addProfile);
                setCertificate();
            }else{
                logger.d("count vpn container " + vpnProfileNames.size());
                // 300 marks that a profile list existed and no create call replaced it; any create
                // below overwrites it with the real result code. For example, with profiles [A,
                // B], a new JSON named B and its hash already recorded, nothing is created and 300
                // stays.
                addProfile = 300;
                boolean note = false;
                for(String config: vpnProfileNames){
                    String nameConf = getNameProfile(config);
                    logger.d("vpn name " + nameConf);
                    if(nameConf.equals(getNameProfile(Vpn.objectJson)) ){
                        logger.d("vpn name " + nameConf + " exist");
                        note = true;

                        // recreate the profile when its configuration is not a known one
                        if(!difJsonVpn()){
                            logger.d("vpn name " + nameConf + " update");
                            Vpn.gm.removeVpnProfile(nameConf);
                            addProfile = Vpn.gm.createVpnProfile(Vpn.objectJson);
                            logger.d("add profile " + addProfile);
                            for(int i = 0; i < KernelService.hashListVpn.length; i++){
                                if(KernelService.hashListVpn[i] == config.hashCode()){
                                    KernelService.hashListVpn[i] = 0;
                                }
                            }
                        }
                        setCertificate();
                    }
                }
                if(!note){
                    addProfile = Vpn.gm.createVpnProfile(Vpn.objectJson);
                    logger.d("add profile " + addProfile);
                    setCertificate();
                }
            }

            // Success without per-app packages fills every slot that is zero or negative with the
            // new JSON's hash. For example, [0, 123, -5] becomes [h, 123, h].
            if (addProfile == 0 ) {
                try {
                    if(Vpn.packageNamesPerVpns.isEmpty()) {
                        for(int i = 0; i < KernelService.hashListVpn.length; i++){
                            if(KernelService.hashListVpn[i] <= 0){
                                KernelService.hashListVpn[i] = Vpn.objectJson.hashCode();
                            }
                        }

                        new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, Vpn.refVpn, true);
                        android.content.SharedPreferences.Editor prefs = context.getSharedPreferences(Vpn.PREFS_VPN_PROFILE, Context.MODE_PRIVATE).edit();
                        prefs.putString(nameConfig, Vpn.packageName);
                        prefs.commit();
                    }else {
                        Vpn.configureVpnPerAppContainer(KernelService.getContext(), getNameProfile(Vpn.objectJson), Vpn.packageNamesPerVpns, Vpn.refVpn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.e("Exception "+e.getMessage());
                    new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, Vpn.refVpn, true);
                }
            }

            // Any other create result is a failure; 300 is handled below.
            if (addProfile != 0 && addProfile != 300) {
                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, Vpn.refVpn, true);
            }

            // An unchanged existing profile still counts as success, after the per-app setup if
            // there is one. If that setup throws, only a failure is sent and preferences are not
            // written.
            if (addProfile == 300) {
                try {
                    if (!Vpn.packageNamesPerVpns.isEmpty()) {
                        Vpn.configureVpnPerAppContainer(KernelService.getContext(), getNameProfile(Vpn.objectJson), Vpn.packageNamesPerVpns, Vpn.refVpn);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.e("Exception "+e.getMessage());
                    new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, Vpn.refVpn, true);
                    return;
                }
                new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 0, Vpn.refVpn, true);
                android.content.SharedPreferences.Editor prefs = context.getSharedPreferences(Vpn.PREFS_VPN_PROFILE, Context.MODE_PRIVATE).edit();
                prefs.putString(nameConfig, Vpn.packageName);
                prefs.commit();
            }

        } else {
            new Response(KernelService.shtp, ServicesEnumeration.XML_CONFIG, 1, Vpn.refVpn, true);
        }
    }

    /**
     * Returns true when the current JSON's hashCode is already stored in hashListVpn, meaning that
     * configuration was applied before.
     */
    private boolean difJsonVpn(){

        int hashJson = Vpn.objectJson.hashCode();
        for(int i = 0; i < KernelService.hashListVpn.length; i++){
            if(KernelService.hashListVpn[i] == hashJson){
                indexVpnHash = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Records a VPN certificate by name and Base64 SHA-1 hash, with checkCertRemove run for that
     * name before the add.
     */
    private void setInventoryCert(String certName, String certHash){

        CertificateInventoryEntry entry = new CertificateInventoryEntry(CertificateInventoryEntry.CERT_SAMSUNG_VPN, certName, certHash);
        CertificateInventory.checkCertRemove(KernelService.getContext(), certName);
        CertificateInventory.add(KernelService.getContext(), entry);
    }

    /**
     * Returns the text between the 15-character prefix "profileName":" and the next double quote.
     * For example, {"profileName":"work"} gives "work". If the name has no closing quote,
     * substring(0, -1) throws.
     */
    private String getNameProfile(String configuration){

        int indexProfile = configuration.indexOf("\"profileName\":\"") + 15;
        String nameString = configuration.substring(indexProfile);
        indexProfile = nameString.indexOf("\"");
        return nameString.substring(0, indexProfile);

    }

    /**
     * Installs the CA and user certificates only when their Base64 strings are non-empty, then
     * adds each to the inventory. Vpn.gm must be non-null, which onReceive ensures. The install
     * result is only logged, so a failed install is still added to the inventory.
     */
    private void setCertificate(){

        boolean addCH = false;
        byte[] caCertBytes = null;
        byte[] userCertBytes = null;

        try{

            MessageDigest md = MessageDigest.getInstance("SHA-1");

            if(!Vpn.caCertVpn.equals("")){
                caCertBytes = Base64.decode(Vpn.caCertVpn);
                addCH = Vpn.gm.setCACertificate(getNameProfile(Vpn.objectJson), caCertBytes);
                logger.d("add cert ca " + addCH);
                setInventoryCert(Vpn.caCertVpnId, Base64.encodeBytes(md.digest(caCertBytes)));
            }

            if(!Vpn.userCertVpn.equals("")){
                userCertBytes = Base64.decode(Vpn.userCertVpn);
                addCH = Vpn.gm.setUserCertificate(getNameProfile(Vpn.objectJson), userCertBytes, Vpn.passUserCertVpn);
                logger.d("add cert user " + addCH);
                setInventoryCert(Vpn.userCertVpnId, Base64.encodeBytes(md.digest(userCertBytes)));
            }

        }catch (IOException ioe) {
            logger.e("IOException "+ioe.getMessage());
        }catch (NoSuchAlgorithmException e){
            logger.e("NoSuchAlgorithmException "+e.getMessage());
        }
    }
}
