/*
 * Installs VPN profiles through AmazonPolicyManager and tracks which profile keys it created so
 * they can be removed later. configure installs any requested certificates, builds a metadata
 * Bundle of the profile settings, checks that a device password policy is in force, sends a
 * CONFIGURE_PROFILE policy, and then records the key in the amazonVpns shared preferences.
 * selectiveWipe reads those recorded keys, sends a REMOVE_PROFILE policy for each, and clears the
 * preferences, so it targets only profiles configured through configure.
 */
package com.tellelin.amazonmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.policy.AmazonPolicyManager;
import com.amazon.policy.Policy;
import com.amazon.policy.PolicyMetadata;
import com.pelvaro.work.log.Logger;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.configuration.AdminFunction;

import java.io.IOException;
import java.util.Set;

public class Vpn
{
    static Logger logger = Logger.getLogger("amazonmdm.Vpn");
    /**
     * Preferences file whose keys are the managed VPN keys; the stored boolean values are not read
     * here.
     */
    public static final String PREFS_MANAGED = "amazonVpns";

    /**
     * Each key's removal is attempted independently: an exception is logged and the loop
     * continues. The recorded keys are cleared afterwards regardless of failures, so a profile
     * whose removal failed is no longer tracked.
     */
    public static void selectiveWipe(Context context)
    {
        ComponentName componentName = new ComponentName(context, AdminFunction.class);
        AmazonPolicyManager policyManager = AmazonPolicyManager.newInstance(context);

        Set<String> keys = getManaged(context);

        for (String key : keys) {
            // Build and apply metadata
            Bundle metadata = new Bundle();
            metadata.putString("vpn.key", key);

            try {
                logger.d("removing " + key + " VPN");

                Policy policy = Policy.newPolicy("POLICY_VPN")
                    .addMetadata(PolicyMetadata.newMetadata()
                        .addValue("REMOVE_PROFILE", metadata));

                policyManager.setPolicy(componentName, policy);
            } catch (Exception e) {
                logger.w(key, e);
            }
        }

        clearManaged(context);
    }

    /**
     * Each non-certificate String argument below must be non-null, since isEmpty is called on it;
     * an empty string omits that metadata entry. Certificate installation happens before the
     * password check, so on a device without a sufficient password the certificates are still
     * installed before the exception is thrown.
     */
    public static void configure(Context context, String key, String type, String server, String username, String password, String dns, String searchDomains, String routes, String l2tpSecret, String ipsecIdentId, String ipsecSecret, Boolean mppe, boolean cliCert, boolean caCert, boolean serCert, String user_cert, String ca_cert, String ser_cert, String paswdUserCert, String userCrtName, String serverCrtName, String paswdCaCert, String paswdServCrt, Long siteId) throws IOException, Exception
    {
        logger.d("configuring " + key + " VPN");
        logger.d("useClientCert " + cliCert + " useCaCert " + caCert + " useServCert "+ serCert);

        // Selects one of seven install calls by the combination of client, CA and server flags;
        // with all three false nothing is installed. The three trailing booleans passed repeat the
        // flags in CA, client, server order.
        if (cliCert == true && caCert == false && serCert == false)// installCert for user.
        {
            CertificateAmazon.install(context, user_cert, null , null, paswdUserCert, null , null, userCrtName, null, CertificateInventoryEntry.CERT_AMAZON_VPN, false, true, false);
        }
        else if(caCert == true && cliCert == false && serCert == false)
            CertificateAmazon.install(context, null, ca_cert, null, null, paswdCaCert, null, null, null, CertificateInventoryEntry.CERT_AMAZON_VPN, true, false, false);
        else if(caCert == true && cliCert == true && serCert == false)
            CertificateAmazon.install(context, user_cert, ca_cert, null, paswdUserCert, paswdCaCert, null, userCrtName,null, CertificateInventoryEntry.CERT_AMAZON_VPN, true, true, false);
        else if(serCert == true && caCert == false && cliCert == false)
            CertificateAmazon.install(context, null, null, ser_cert, null, null, paswdServCrt, null, serverCrtName, CertificateInventoryEntry.CERT_AMAZON_VPN, false, false, true);
        else if(caCert == true && cliCert == false && serCert == true)
            CertificateAmazon.install(context, null, ca_cert, ser_cert, null, paswdCaCert, paswdServCrt, null, serverCrtName, CertificateInventoryEntry.CERT_AMAZON_VPN, true, false, true);
        else if(caCert == false && cliCert == true && serCert == true)
            CertificateAmazon.install(context, user_cert, null, ser_cert, paswdUserCert, null, paswdServCrt, userCrtName, serverCrtName, CertificateInventoryEntry.CERT_AMAZON_VPN, false, true, true);
        else if(caCert == true && cliCert == true && serCert == true)
            CertificateAmazon.install(context, user_cert, ca_cert, ser_cert, paswdUserCert, paswdCaCert, paswdServCrt, userCrtName, serverCrtName, CertificateInventoryEntry.CERT_AMAZON_VPN,true,true,true);

        ComponentName componentName = new ComponentName(context, AdminFunction.class);
        AmazonPolicyManager policyManager = AmazonPolicyManager.newInstance(context);

        // Build and apply metadata
        Bundle metadata = new Bundle();

        logger.d("name : "+key);

        // The key doubles as the display name, and is the same value selectiveWipe later sends in
        // vpn.key.
        metadata.putString("vpn.key", key);
        metadata.putString("vpn.name", key);

        // Maps the type name to an integer code from 0 to 5; an unrecognised name adds no vpn.type
        // entry. Example: L2TP_IPSEC_RSA becomes 2.
        if(!type.isEmpty()) {
            if (type.equals("PPTP"))
                metadata.putInt("vpn.type", 0);
            else if (type.equals("L2TP_IPSEC_PSK"))
                metadata.putInt("vpn.type", 1);
            else if (type.equals("L2TP_IPSEC_RSA"))
                metadata.putInt("vpn.type", 2);
            else if(type.equals("IPSEC_XAUTH_PSK"))
                metadata.putInt("vpn.type", 3);
            else if(type.equals("IPSEC_XAUTH_RSA"))
                metadata.putInt("vpn.type", 4);
            else if(type.equals("IPSEC_HYBRID_RSA"))
                metadata.putInt("vpn.type", 5);
        }

        if (!server.isEmpty()) {
            metadata.putString("vpn.server", server);
        }

        if (!username.isEmpty()) {
            metadata.putString("vpn.username", username);
        }

        if (!password.isEmpty()) {
            metadata.putString("vpn.password", password);
        }

        if (!dns.isEmpty()) {
            metadata.putString("vpn.dns", dns);
        }

        if (!searchDomains.isEmpty()) {
            metadata.putString("vpn.searchdomain", searchDomains);
        }

        if (!routes.isEmpty()) {
            metadata.putString("vpn.routes", routes);
        }

        if (!l2tpSecret.isEmpty()) {
            metadata.putString("vpn.l2tp.secret", l2tpSecret);
        }

        if (!ipsecSecret.isEmpty()) {
            metadata.putString("vpn.ipsec.secret", ipsecSecret);
        }

        if (!ipsecIdentId.isEmpty()) {
            metadata.putString("vpn.ipsec.identifier", ipsecIdentId);
        }

        // Certificate references combine the CERT_AMAZON_VPN prefix, a per-kind marker
        // (_certInstall_, _caInstall_, _servInstall_) and the caller-supplied certificate value,
        // and are added only when the matching flag is set.
        if(cliCert){
            logger.d("install cert user "+ CertificateInventoryEntry.CERT_AMAZON_VPN+"_certInstall_" + user_cert);
            metadata.putString("vpn.ipsec.usercert", CertificateInventoryEntry.CERT_AMAZON_VPN+"_certInstall_" + user_cert);
        }

        if(caCert) {
            logger.d("install cert ca "+CertificateInventoryEntry.CERT_AMAZON_VPN+"_caInstall_"+ca_cert);
            metadata.putString("vpn.ipsec.cacert", CertificateInventoryEntry.CERT_AMAZON_VPN+"_caInstall_"+ ca_cert);
        }

        if(serCert) {
            logger.d("install cert serv " + CertificateInventoryEntry.CERT_AMAZON_VPN+"_servInstall_" + ser_cert);
            metadata.putString("vpn.ipsec.servercert", CertificateInventoryEntry.CERT_AMAZON_VPN+"_servInstall_" + ser_cert);
        }

        // mppe is optional: null leaves vpn.mppe out of the metadata.
        if (mppe != null) {
            metadata.putBoolean("vpn.mppe", mppe);
        }

        metadata.putBoolean("vpn.save_login", true);

        Policy policy = Policy.newPolicy("POLICY_VPN");

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Refuses to configure unless an admin password quality is set for this component and the
        // current password satisfies it. The exception leaves the profile unsent and the key
        // unrecorded.
        if (devicePolicyManager.getPasswordQuality(componentName) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED
                || !devicePolicyManager.isActivePasswordSufficient()) {
            throw new Exception("Password policy must be installed and enforced before configuring VPN");
        }

        policy.addMetadata(PolicyMetadata.newMetadata().addValue("CONFIGURE_PROFILE", metadata));
        policyManager.setPolicy(componentName, policy);

        // Recorded only after setPolicy returns without throwing, so a failed configuration is not
        // tracked for wipe.
        setManaged(context, key);
    }

    /**
     * commit writes synchronously, so the key is persisted before configure returns.
     */
    private static void setManaged(Context context, String key)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * Returns the key set of getAll; selectiveWipe iterates it before clearing the file.
     */
    private static Set<String> getManaged(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        return prefs.getAll().keySet();
    }

    private static void clearManaged(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
