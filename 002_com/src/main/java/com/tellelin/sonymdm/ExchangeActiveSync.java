/*
 * Manages a single Exchange ActiveSync account through the Sony enterprise Configuration API,
 * using AdminFunction as the admin component. The address of the account it added and a signature
 * of its settings are kept in one preferences file. configure compares the requested address and
 * signature with those stored values and returns early when nothing relevant changed; otherwise it
 * adds the account, installing a client certificate through Security first when one is given.
 * selectiveWipe removes the recorded account and then clears the stored record.
 */
package com.tellelin.sonymdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.sonymobile.enterprise.Configuration;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.configuration.AdminFunction;

/**
 * Configures Exchange or Google EAS accounts
 */
public class ExchangeActiveSync {
    /**
     * Preferences file holding two keys: "email" (the managed account address) and "sig" (the
     * settings signature); clearing it drops both.
     */
    public static final String PREFS_MANAGED = "managedSonyEAS";
    private static Logger logger = Logger.getLogger("sonymdm.ExchangeActiveSync");

    /**
     * Removes the selected EAS account and its data. If no account is in use and this method
     * is called, nothing happens.
     */
    public static void selectiveWipe(Context aContext) throws SecurityException {
        // The stored address is the only record of which account to remove, so when it is null
        // nothing is wiped.
        String account = getManagedAccount(aContext);
        if (account != null) {
            logger.d("wiping " + account);
            Configuration c = new Configuration(aContext);
            ComponentName cn = new ComponentName(aContext, AdminFunction.class);
            c.removeEmailAccount(cn, account);
            // Passing null clears the whole file, signature included, so a later configure with
            // identical settings adds the account again instead of returning early.
            setManaged(aContext, null);
        }
    }

    /**
     * Configure EAS accounts (N.B. can handle only one EAS account)
     */
    public static void configure(
            Context aContext,
            String aAddress,
            String aDescription,
            String aHost,
            String aUsername,
            String aDomain,
            int aPort,
            String aPassword,
            boolean aSsl,
            boolean aTrustCerts,
            boolean aCalendar,
            boolean aContacts,
            boolean aCertificate,
            String aCert,
            String aCertName,
            String aCertPassword) throws Exception {

        // A null or empty description falls back to the username.
        String description = (aDescription != null && aDescription.isEmpty() == false) ? aDescription : aUsername;
        // Only username, host, domain, port and the SSL, trust and certificate flags feed the
        // signature, so changing just the password, description, calendar or contacts under the
        // same address does not count as a change.
        String signature = buildSignature(aUsername, aHost, aDomain, aPort, aSsl, aTrustCerts, aCertificate);

        Configuration c = new Configuration(aContext);
        ComponentName cn = new ComponentName(aContext, AdminFunction.class);

        // handle client auth cert
        byte[] cert = null;
        // The certificate is decoded only when the flag is set and data is given; with the flag
        // set but aCert null, cert stays null and the account is added without a certificate.
        if(aCertificate  == true && aCert != null) {
            cert = Base64.decode(aCert);
            // Both checks throw before anything is installed or stored, so a bad certificate
            // leaves the device and preferences unchanged.
            if (cert == null || cert.length == 0){
                logger.e(aCert);
                throw new Exception("Could not set " + aAddress  + " certificate");
            }
            if(aCertName == null || aCertName.length() == 0) {
                throw new Exception("Could not set " + aAddress  + " certificate");
            }
        }

        String previousAccount = getManagedAccount(aContext);

        // The early return needs the same address, no certificate and a matching signature;
        // supplying a certificate always reinstalls it and re-adds the account.
        if (previousAccount != null && previousAccount.equals(aAddress) &&
            cert == null && signature.equals(getSignature(aContext))) {
            logger.d(aAddress + " EAS account is already configured");
            return;
        }

        logger.d("adding " + aAddress + " EAS account");
        if (cert == null) {
            c.addEasAccount(cn,
                    description,
                    aAddress,
                    aHost,
                    aPassword,
                    aUsername,
                    aDomain,
                    aPort,
                    aSsl ? "SSL" : null,
                    aTrustCerts,
                    null,
                    true,
                    aCalendar,
                    aContacts);
        } else { // install the client cert and add the account referencing it
            // installPkcs12 throws when installation fails, so the account is not added and the
            // stored record keeps its previous values.
            Security.installPkcs12(aContext, aCertName, cert, aCertPassword, CertificateInventoryEntry.CERT_SONY_EMAIL);
            c.addEasAccount(cn,
                    description,
                    aAddress,
                    aHost,
                    aPassword,
                    aUsername,
                    aDomain,
                    aPort,
                    aSsl ? "SSL" : null,
                    aTrustCerts,
                    null,
                    aCertName,
                    true,
                    aCalendar,
                    aContacts);
        }

        // The address and signature are stored only after addEasAccount returns normally.
        setManaged(aContext, aAddress);
        setSignature(aContext, signature);
    }

    private static void setManaged(Context aContext, String aAddress) {
        SharedPreferences settings = aContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);

        if( aAddress == null) {
            settings.edit().clear().apply();
        } else {
            settings.edit().putString("email", aAddress).apply();

        }
    }

    private static String getManagedAccount(Context aContext) {
        SharedPreferences settings = aContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        return settings.getString("email", null);
    }

    private static void setSignature(Context aContext, String aSig) {
        SharedPreferences settings = aContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        settings.edit().putString("sig", aSig).apply();
    }

    private static String getSignature(Context aContext) {
        SharedPreferences settings = aContext.getSharedPreferences(PREFS_MANAGED, Context.MODE_PRIVATE);
        return settings.getString("sig", null);
    }

    /**
     * Concatenates the fields without separators and returns the decimal String.hashCode of the
     * result; for example user "u", host "h", domain "d", port 443, SSL true, trust false and
     * certificate false give the string "uhd443truefalsefalse", and a null domain is appended as
     * "null".
     */
    private static String buildSignature(String aUsername, String aHost, String aDomain, int aPort, boolean aSsl, boolean aTrustCerts, boolean aCertificate) {
        StringBuilder signatureBuilder = new StringBuilder(aUsername);
        signatureBuilder.append(aHost);
        signatureBuilder.append(aDomain);
        signatureBuilder.append(aPort);
        signatureBuilder.append(aSsl);
        signatureBuilder.append(aTrustCerts);
        signatureBuilder.append(aCertificate);
        return Integer.toString(signatureBuilder.toString().hashCode());
    }
}
