/*
 * Applies one Wi-Fi policy pushed as XML, and skips the work when the same policy was already
 * applied and its network is still configured. apply turns Wi-Fi on if needed and scans the
 * configured networks for one that matches the policy's SSID. It keys each policy by the hashCode
 * of its XML text, kept as a string set in the FileConn preferences. Otherwise it passes the
 * parallel name and value lists to ConfigWifi.configure and reports the outcome to the server
 * through a Response on the SHTP channel. The static hash helpers and updateSSIDSharedPref share
 * that preferences file under separate keys.
 */
package com.tellelin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.Util;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.ConfigWifi;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ConfigWifiXml {

    static final Logger logger = Logger.getLogger("ConfigWifiXml");
    public static final String PREFS_CONN = "FileConn";
    public static final String WIFI_HASH_LIST = "wifiHashList";
    private String stringXmlConfig;
    private Context ctx;
    private Long reference;
    private SHTP shtp;
    /**
     * Parallel lists from the policy: name.get(2) holds the SSID, and value entries are read by
     * fixed index (0, 4 and 7).
     */
    private ArrayList<String> name;
    private ArrayList<String> value;

    /**
     * Set when apply found Wi-Fi off or turning off and switched it on itself.
     */
    private boolean desactiverWifi;
    /**
     * These flags start false in the constructor and apply only ever sets them to true, so a
     * second apply on the same object keeps the earlier results.
     */
    private boolean confWifiExiste;
    private boolean hachWifiExiste;

    private final WifiManager wm;


    public ConfigWifiXml(Context ctx,String stringXmlConfig, Long reference, SHTP shtp, ArrayList<String> name, ArrayList<String> value) {
        this.stringXmlConfig = stringXmlConfig;
        this.ctx = ctx;
        this.reference = reference;
        this.shtp = shtp;
        this.name = name;
        this.value = value;

        desactiverWifi=false;
        confWifiExiste=false;
        hachWifiExiste=false;
        wm = (WifiManager) ctx.getApplicationContext().getSystemService(ctx.WIFI_SERVICE);
    }

    public void apply() throws Exception {

        int nbConfigureMax = 20;
        int progress = 0;
        int result;
        // The whole XML text identifies the policy: an identical push yields the same hash and is
        // found in the stored list.
        int hash = stringXmlConfig.hashCode();

        logger.d("wifi state : " + wm.getWifiState());

        if (((wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
                || (wm.getWifiState() == WifiManager.WIFI_STATE_DISABLING))) {
            desactiverWifi = true;

            logger.d("wifi disabled");
            wm.setWifiEnabled(true);
            logger.d("wifi enable");

            // Polls every 500 ms for at most 20 rounds, so it waits up to about 10 seconds for the
            // enabled state.
            while (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED && (progress < nbConfigureMax)) {
                SHTP.Sleep(500);
                progress++;
            }

            // When Util.ANDROID_Q is set, Wi-Fi that never reached the enabled state does not
            // abort apply.
            if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED && !Util.ANDROID_Q) {
                throw new Exception("Cannot start WiFi");
            }
        }

        ArrayList<WifiConfiguration> listwc = (ArrayList<WifiConfiguration>) wm.getConfiguredNetworks();
        logger.d("size list conf wifi : " + listwc.size() + " wifi state : " + wm.getWifiState());

        ConfigWifi confWifi = new ConfigWifi();
        // Read once before the scan; the current hash is added to the stored list only after the
        // loop.
        hachWifiExiste = getWifiHashList().contains(hash);

        for (int i = 0; i < listwc.size(); i++) {
            WifiConfiguration wc = listwc.get(i);

            // Stored SSIDs carry surrounding quotes, so a policy SSID Office matches the stored
            // value "Office".
            if (wc.SSID.equals("\"" + name.get(2) + "\"")) {
                logger.d("ssid conf : " + wc.SSID + " ssid arraylist : " + name.get(2) + "wifi status : " + wc.status);
                // Status.CURRENT is the network in use.
                if (wc.status == WifiConfiguration.Status.CURRENT) {
                    logger.d("Connected to ssid that is currently being pushed down as policy: " + wc.SSID);
                    confWifiExiste = true;
                    // ConfigWifi.desactiveWifiLancher is called only when this method turned Wi-Fi
                    // on and the policy hash is already known.
                    if (desactiverWifi && hachWifiExiste) {
                        ConfigWifi.desactiveWifiLancher(wm);
                    }
                }
            }

            if (wc.preSharedKey != null) {
                // A matching SSID whose stored pre-shared key reads back as "*" counts as already
                // configured, provided value.get(4) is not empty; the WEP check below does the
                // same with the first WEP key.
                if (wc.SSID.equals("\"" + name.get(2) + "\"") && wc.preSharedKey.equals("*") && !value.get(4).equals("")) {
                    confWifiExiste = true;
                    logger.d("configuration wifi exist " + confWifiExiste);
                    if (desactiverWifi && hachWifiExiste) {
                        ConfigWifi.desactiveWifiLancher(wm);
                    }
                }
            }
            if (wc.wepKeys[0] != null) {
                if (wc.SSID.equals("\"" + name.get(2) + "\"") && wc.wepKeys[0].equals("*") && !value.get(4).equals("")) {
                    confWifiExiste = true;
                    logger.d("configuration wifi exist " + confWifiExiste);
                    if (desactiverWifi && hachWifiExiste) {
                        ConfigWifi.desactiveWifiLancher(wm);
                    }
                }
            }
            if (wc.enterpriseConfig != null) {
                // Enterprise networks match on SSID plus an identity equal to value.get(7); a null
                // or empty identity never matches.
                if (wc.SSID.equals("\"" + name.get(2) + "\"")
                        && wc.enterpriseConfig.getIdentity() != null
                        && !wc.enterpriseConfig.getIdentity().isEmpty()
                        && wc.enterpriseConfig.getIdentity().equals(value.get(7))) {
                    confWifiExiste = true;
                    logger.d("configuration of wifi exist: " + confWifiExiste);
                    if (desactiverWifi && hachWifiExiste) {
                        ConfigWifi.desactiveWifiLancher(wm);
                    }
                }
            }
        }

        //Check if we have configured the wifi for this hashcode before
        if (hachWifiExiste) {
            if (desactiverWifi && confWifiExiste)
                ConfigWifi.desactiveWifiLancher(wm);
            logger.d("hash xml wifi exist : " + hash);
        } else {
            // The hash is recorded before configure runs and is removed again below if configure
            // returns -1, so a failed policy is retried on its next push.
            addWifiHash(hash);
            logger.d("hash xml wifi add : " + hash);
        }

        // The configure step is skipped only when the hash is known and a matching network exists;
        // a known hash whose network is gone is applied again.
        if ((confWifiExiste) && (hachWifiExiste)) {
            new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
        } else {

            result=confWifi.configure(name, value, wm, desactiverWifi, ctx, hash, reference);
            // Result codes: -1 reports failure (code 1) and drops the hash, -2 sends no response
            // here, and any other value reports success (code 0).
            if (result==-1){
                logger.d("hash xml wifi erase : "+hash);
                removeWifiHash(hash);
                logger.e("ERROR config wifi");
                new Response(shtp, ServicesEnumeration.XML_CONFIG, 1, reference);
            }

            else if (result!=-2){
                new Response(shtp, ServicesEnumeration.XML_CONFIG, 0, reference);
            }
            // Called for every result, but it returns early for negative ones, so only successful
            // results change the SSID list.
            updateSSIDSharedPref(result, name, value);


        }
    }

    private void updateSSIDSharedPref(int result, ArrayList<String> name, ArrayList<String> value) {
        if (result < 0) {
            logger.d("Failed to configure wifi. No need to update shared preferences");
            return;
        }
        String ssid = name.get(2);
        if(TextUtils.isEmpty(ssid)) {
            logger.d("Cannot find SSID in the wifi policy");
            return;
        }
        SharedPreferences sp = ctx.getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Copy the stored set; the instance returned by getStringSet must not be modified
        Set<String> wificonfig = new HashSet<>(sp.getStringSet("wificonfig", new HashSet<String>()));

        // When value.get(0) is delete, the SSID is removed from the wificonfig set; otherwise it
        // is added, and adding one already present changes nothing.
        if("delete".equals(value.get(0))) {
            // Remove the wifi from shared preferences
            wificonfig.remove(ssid);
            edit.putStringSet("wificonfig", wificonfig).apply();
        } else {
            wificonfig.add(ssid);
            edit.putStringSet("wificonfig", wificonfig).apply();
        }
    }

    public static Set<Integer> getWifiHashList() {
        Set<Integer> intsWifiHashList = new HashSet<>();

        final Context context = Monitor.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE);
        // Integer.parseInt throws NumberFormatException on any stored entry that is not a decimal
        // int; the entries this class writes come from Integer.toString.
        Set<String> stringsWifiHashList = sp.getStringSet(WIFI_HASH_LIST, new HashSet<String>());
        for (String str : stringsWifiHashList) {
            intsWifiHashList.add(Integer.parseInt(str));
        }
        return intsWifiHashList;
    }

    /**
     * Replaces the whole stored list; a null argument stores an empty set.
     */
    public static void setWifiHashList(Set<Integer> intsWifiHashList) {
        Set<String> stringsWifiHashList = new HashSet<>();
        if (intsWifiHashList != null) {
            for (Integer i: intsWifiHashList) {
                stringsWifiHashList.add(i.toString());
            }
        }
        // Uses Monitor.getAppContext instead of an instance context, so these static helpers work
        // without a ConfigWifiXml object.
        final Context context = Monitor.getAppContext();
        context.getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE).edit().putStringSet(WIFI_HASH_LIST, stringsWifiHashList).apply();
    }

    /**
     * Add the given wifi hash to the list of configured wifi hashes in the SharedPreferences
     * @param hash the wifi hash to add
     */
    public static void addWifiHash(int hash) {
        final Context context = Monitor.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        Set<String> wifiHashList = new HashSet<>(sp.getStringSet(WIFI_HASH_LIST, new HashSet<String>()));
        wifiHashList.add(Integer.toString(hash));
        edit.putStringSet(WIFI_HASH_LIST, wifiHashList).apply();
    }

    /**
     * Remove the given wifi hash from the list of configured wifi hashes in the SharedPreferences
     * @param hash the wifi hash to remove
     */
    public static void removeWifiHash(int hash) {
        final Context context = Monitor.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(PREFS_CONN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        Set<String> wifiHashList = new HashSet<>(sp.getStringSet(WIFI_HASH_LIST, new HashSet<String>()));
        // Removing a hash that is not stored changes nothing, but the set is still written back.
        wifiHashList.remove(Integer.toString(hash));
        edit.putStringSet(WIFI_HASH_LIST, wifiHashList).apply();
    }
}
