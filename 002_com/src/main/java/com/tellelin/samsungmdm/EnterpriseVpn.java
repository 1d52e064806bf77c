/*
 * Holds one VPN profile's settings as public fields and applies them through the Knox
 * GenericVpnPolicy for the profile name and container id. configure first checks that Knox is
 * available and accepts only the key_vpn type. It then decodes the optional Base64 user and CA
 * certificates and serializes the object itself with Jackson into the JSON passed to
 * createVpnProfile. After that it attaches the certificates, records them in CertificateInventory,
 * and can make the profile the container VPN. selectiveWipe deactivates the profile, removes it
 * only if deactivation succeeded, and then clears every enterprise VPN certificate inventory
 * entry.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseVpn {
    static Logger logger = Logger.getLogger("samsungmdm.EnterpriseVpn");

    /**
     * Jackson writes each public instance field, including password and psk, into the profile JSON
     * in configure, so these field names become the JSON keys that Knox receives; the static
     * logger is not serialized.
     */
    public boolean isDefaultrouteEnabled;
    public boolean deadPeerDetect;
    public boolean backupServerEnabled;
    public boolean mobikeEnabled;
    public boolean isUserAuthEnabled;
    public String backupVPNServer;
    public String name;
    public String host;
    public String username;
    public String password;
    public String type;
    public String groupname;
    public String psk;
    public boolean pfs;

    public List<String> forwardRoutes = new ArrayList<String>();

    public int authMethod;
    public int iPSecIDType;
    public int p1DHGroup;
    public int splitTunnelType;
    public int p1Mode;
    public int ikeVersion;
    public int suiteBType;

    /**
     * These are the activateVpnProfile results that selectiveWipe tells apart; any other value is
     * logged as an error, and the profile is left in place.
     */
    private static final int DEACTIVATE_VPN_PROFILE_SUCCESS = 0;
    private static final int DEACTIVATE_VPN_PROFILE_FAIL = 1;

    /**
     * Removal runs only after deactivation returns 0. The certificate inventory is cleared whether
     * or not removal happened, unless a call throws first.
     */
    public static void selectiveWipe(Context context, EnterpriseVpn vpn) throws Exception {
        GenericVpnPolicy vpnPolicyAPI = EnterpriseKnoxManager.getInstance(context).getGenericVpnPolicy(vpn.name, Container.getId(context));

        //deactivate the vpn profile
        int status = vpnPolicyAPI.activateVpnProfile(vpn.name, false);

        //remove vpn if it was deactivated
        if(status == DEACTIVATE_VPN_PROFILE_SUCCESS) {
            logger.d("removing " + vpn.name + " enterprise VPN");
            vpnPolicyAPI.removeVpnProfile(vpn.name);
        } else {
            if (status == DEACTIVATE_VPN_PROFILE_FAIL) {
                logger.d(vpn.name + " enterprise VPN was not removed");
            } else {
                logger.d("Error while removing" + vpn.name + " enterprise VPN");
            }
        }
        //remove all enterprise VPN certs
        CertificateInventory.clear(context, CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN);
    }

    public static void configure(Context context, EnterpriseVpn vpn, boolean hasUserCert, String userCertData, String userCertAlias, String userCertPassword, boolean hasCaCert, String caCertData, String caCertAlias, boolean setAsVpn) throws Exception {

        logger.d("configuring " + vpn.name + " enterprise VPN");

        // Checked before any policy lookup, so a device without Knox fails with a plain exception.
        if (!Check.haveKnoxAPI(context)) {
            throw new Exception("Knox API not available");
        }

        //map alternative type name
        if (vpn.type.equals("VPN_TYPE_KEYVPN")) {
            // VPN_TYPE_KEYVPN is accepted as an alias and rewritten on the caller's object, so the
            // serialized JSON always carries key_vpn.
            vpn.type = "key_vpn";
        }

        if (!vpn.type.equals("key_vpn")) {
            throw new Exception("Unsupported enterprise VPN type: " + vpn.type);
        }

        //get VPN policy
        GenericVpnPolicy vpnPolicyAPI = EnterpriseKnoxManager.getInstance(context).getGenericVpnPolicy(vpn.name, Container.getId(context));

        byte[] userCert = null;
        // Certificates are decoded before the profile is touched, so bad data aborts before
        // anything is created; a null or zero-length decode result raises.
        if (hasUserCert && userCertData != null && userCertData.length() > 0) {
            userCert = (userCertData != null) ? Base64.decode(userCertData) : new byte[0];
            if (userCert == null || userCert.length == 0) {
                logger.e("Could not decode user certificate data for " + vpn.name + " enterprise VPN");
                throw new Exception("Could not set user certificate for " + vpn.name + " enterprise VPN");
            }
        }

        byte[] caCert = null;
        if (hasCaCert && caCertData != null && caCertData.length() > 0) {
            caCert = (caCertData != null) ? Base64.decode(caCertData) : new byte[0];
            if (caCert == null || caCert.length == 0) {
                logger.e(caCertData);
                throw new Exception("Could not set CA certificate for " + vpn.name + " enterprise VPN");
            }
        }

        //check if vpn profile is already created
        if (vpnPolicyAPI.getVpnProfile(vpn.name) == null) {

            //vpn profile is not created, so enough to create it
            if(hasUserCert && userCertAlias != null) {
                // If a user certificate is requested by alias but no data was supplied, the
                // alias's inventory entry is removed and creating a new profile is refused.
                if(userCert == null) {
                    CertificateInventory.remove(context, new CertificateInventoryEntry(CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN, userCertAlias, null));
                    throw new Exception("Could not create " + vpn.name + " enterprise VPN. Need certificate content.");
                }
            }

            //create VPN profile
            ObjectMapper Obj = new ObjectMapper();
            String jsonstr = null;

            try {
                // Serializes this object's public fields as the profile JSON. If serialization
                // fails, jsonstr stays null, and the status check below decides the outcome.
                jsonstr = Obj.writeValueAsString(vpn);
                logger.d("VPN profile info created for " + vpn.name);
            } catch (JsonProcessingException e) {
                logger.w("Error while creating VPN profile info ", e);
            }

            //create vpn profile with json string
            int status = vpnPolicyAPI.createVpnProfile(jsonstr);
            if (status != 0) {
                throw new Exception("Could not create " + vpn.name + " enterprise VPN");
            }
        } else {

            //vpn profile already exist, must update it
            ObjectMapper Obj = new ObjectMapper();
            String jsonstr = null;

            try {
                // The update path also calls createVpnProfile with the full JSON; only the log and
                // exception wording differ from the create path.
                jsonstr = Obj.writeValueAsString(vpn);
                logger.d("Update VPN profile info created for " + vpn.name);
            } catch (JsonProcessingException e) {
                logger.w("Error while updating VPN profile info ", e);
            }

            //update vpn profile with json string
            int status = vpnPolicyAPI.createVpnProfile(jsonstr);
            if (status != 0) {
                throw new Exception("Could not update " + vpn.name + " enterprise VPN");
            }
        }


        // Certificates are attached by profile name, so this runs only after the profile exists.
        // The user certificate reaches the inventory only after Knox accepts it.
        if (userCert != null) {
            if (!vpnPolicyAPI.setUserCertificate(vpn.name, userCert, userCertPassword)) {
                throw new Exception("Could not set user certificate for " + vpn.name + " enterprise VPN");
            }
            //put certificate to inventory
            Security.addCertToInventory(context, CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN, userCertAlias, userCert, userCertPassword);
        }
        if (caCert != null) {
            if (!vpnPolicyAPI.setCACertificate(vpn.name, caCert)) {
                throw new Exception("Could not set CA certificate for " + vpn.name + " enterprise VPN");
            }
            //put certificate to inventory
            if (caCertAlias != null) {
                // The CA certificate is recorded in the inventory only when an alias is given, and
                // no password is stored with it.
                Security.addCertToInventory(context, CertificateInventoryEntry.CERT_SAMSUNG_ENTERPRISE_VPN, caCertAlias, caCert, null);
            }
        }

        // Runs last, so the container VPN is set only to a profile whose creation and certificates
        // have already succeeded.
        if (setAsVpn) {
            Container.setVPN(context, vpn.name);
        }
    }
}
