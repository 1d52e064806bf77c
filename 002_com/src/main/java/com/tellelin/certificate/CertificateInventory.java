/*
 * Keeps a per-service certificate inventory in a private SharedPreferences file. Each key joins
 * the service name, the certificate name and an optional wifi certificate name with
 * CertificateInventoryEntry.SEP, and each value is the certificate signature. A second preferences
 * file maps a certificate CN to a keystore alias. add, read and remove rebuild the same keys from
 * an entry, while readAll splits stored keys back into entries, so the key layout must match in
 * all of them. Every method is static synchronized on the class, so calls within one process run
 * one at a time, and writes use commit, which saves before returning.
 */
package com.tellelin.certificate;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.tellelin.communication.KernelService;

import java.util.ArrayList;
import java.util.Map;

public class CertificateInventory {

    /**
     * Holds the service and certificate keys with their signatures; clear and readAll work only on
     * this file.
     */
    private static final String PREFS = "CertInventory";
    /**
     * Separate file for the CN-to-alias mappings, which clear leaves untouched.
     */
    private static final String PREFS_SYSTEM_KEYSTORE = "CertInSystemKeyStore";
    private static final String CERT_ALIAS = "CertAlias_";

    private static Logger logger = Logger.getLogger("CertificateInventory");

    public static synchronized void clear(Context ctx, String serviceName) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (serviceName == null) {
            editor.clear();
        } else {
            // Remove only the entries that have a key starting with the serviceName
            String prefix = serviceName + CertificateInventoryEntry.SEP;
            // Matching on serviceName plus SEP, not serviceName alone, picks keys whose first
            // segment is the service name.
            for (String key : settings.getAll().keySet()) {
                if (key.startsWith(prefix)) {
                    editor.remove(key);
                }
            }
        }

        editor.commit();
    }

    public static synchronized void addAlias(Context ctx, String certificateCN, String alias) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_SYSTEM_KEYSTORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CERT_ALIAS + certificateCN, alias);
        editor.commit();
    }

    public static synchronized String readAlias(Context ctx, String certificateCN) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS_SYSTEM_KEYSTORE, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no alias was stored for the CN.
        return settings.getString(CERT_ALIAS + certificateCN, "");
    }

    public static synchronized void add(Context ctx, CertificateInventoryEntry entry) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Example: service "mail", cert "a@b" and wifi name "net" are stored under mail, SEP, a@b,
        // SEP, net; with no wifi name the key ends after a@b.
        if (entry.getCertNameWifi() == null)
            editor.putString(entry.serviceName + CertificateInventoryEntry.SEP+ entry.certName, entry.certSignature);
        else
            editor.putString(entry.serviceName + CertificateInventoryEntry.SEP+ entry.certName+ CertificateInventoryEntry.SEP + entry.getCertNameWifi(), entry.certSignature);

        editor.commit();
    }

    public static synchronized void remove(Context ctx, CertificateInventoryEntry entry) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Removes the two-segment key and, when the entry carries a wifi name, the three-segment key.
        editor.remove(entry.serviceName + CertificateInventoryEntry.SEP+ entry.certName);
        if (entry.getCertNameWifi() != null)
            editor.remove(entry.serviceName + CertificateInventoryEntry.SEP+ entry.certName+ CertificateInventoryEntry.SEP + entry.getCertNameWifi());
        editor.commit();
    }

    public static synchronized boolean read(Context ctx, CertificateInventoryEntry entry) {
        boolean ret = false;
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // Fills entry.certSignature in place: the caller's entry supplies the key parts and also
        // receives the result.
        entry.certSignature = settings.getString(entry.serviceName + CertificateInventoryEntry.SEP+ entry.certName, null);
        // Fall back to the key that also carries the wifi certificate name
        if (entry.certSignature == null) {
            entry.certSignature = settings.getString(entry.serviceName + CertificateInventoryEntry.SEP+ entry.certName + CertificateInventoryEntry.SEP + entry.getCertNameWifi(), null);
        }
        if (entry.certSignature != null)
            ret = true;

        return ret;
    }

    public static synchronized ArrayList<CertificateInventoryEntry> readAll(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ArrayList<CertificateInventoryEntry> ciIndexes = new ArrayList<CertificateInventoryEntry>();

        @SuppressWarnings("unchecked")
        Map<String, String> keys = (Map<String, String>)settings.getAll();
        for (String key : keys.keySet()) {
            // Reverses the key built in add: segment 0 is the service, 1 the certificate name and
            // 2 the wifi name; any further segments are dropped.
            String[] names = key.split(CertificateInventoryEntry.SEP);
            CertificateInventoryEntry entry = null;
            if(names != null && names.length >= 2) {
                entry = new CertificateInventoryEntry(names[0], names[1], keys.get(key));
            }else if(names != null && names.length < 2){
                // A key with no separator becomes an entry with an empty certificate name.
                entry = new CertificateInventoryEntry(names[0], "", keys.get(key));

            }

           if(names.length > 2 && entry != null){
               entry.setCertNameWifi(names[2]);
           }
            ciIndexes.add(entry);
        }

        return ciIndexes;
    }

    public static synchronized ArrayList<CertificateInventoryEntry> readAll(Context ctx, String serviceName) {
        ArrayList<CertificateInventoryEntry> appInventory = readAll(ctx);
        // A null service returns the whole list without filtering.
        if (serviceName == null)
            return appInventory;

        ArrayList<CertificateInventoryEntry> ciIndexes = new ArrayList<CertificateInventoryEntry>();

        for (CertificateInventoryEntry entry : appInventory) {
            // Exact, case-sensitive match on the service segment.
            if (serviceName.equals(entry.serviceName))
                ciIndexes.add(entry);
        }

        return ciIndexes;
    }

    public static synchronized boolean checkCertRemove(Context context, String email) {
        boolean flag = false;
        // Reads and removes through the context from KernelService.getContext(); when that is null
        // the method returns false.
        Context ctx = KernelService.getContext();
        if(ctx != null) {
            ArrayList<CertificateInventoryEntry> appInventory = readAll(ctx);
            for (CertificateInventoryEntry entry : appInventory) {
                if (entry.getCertName().equals(email)) {
                    // The entry came from readAll, so its wifi name is set exactly when its stored
                    // key had three segments, which lets remove delete that same key. Only the
                    // first match is removed.
                    CertificateInventory.remove(KernelService.getContext(), entry);
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    public static synchronized boolean checkCert(Context context, String email) {
        boolean flag = false;

        // A null context returns false without reading the inventory.
        if (context != null) {

            ArrayList<CertificateInventoryEntry> appInventory = readAll(context);
            for (CertificateInventoryEntry entry : appInventory) {
                if (entry.getCertName().equals(email)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
}
