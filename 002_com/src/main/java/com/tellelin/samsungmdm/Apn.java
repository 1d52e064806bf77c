/*
 * Builds one APN from parallel key and value lists and writes it to the device through the Knox
 * APN settings policy. The constructor prunes the key list, takes the name from it and copies
 * matching values into fields. createApn then reads the SIM operator and looks for an existing APN
 * with the same access point string. It either creates a new entry or updates the one it found.
 * create and updateApn fill the same fields with the same conversions, so a change to one mapping
 * belongs in both.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;

import java.util.ArrayList;
import java.util.List;

public class Apn {

    private static final int NOM_APN = 1;
    private String mName;
    private String mServer;
    private String mApn;
    private String mAuthVal;
    private String mUser;
    private String mPassword;
    private String mMmsc;
    private String mMmsProxy;
    private String mMmsPort;
    private String mProxy;
    private String mPort;
    private String mApnType;
    private Context ctx;

    /**
     * keys and values are read by position; keys is changed in place, values is not.
     */
    public Apn(ArrayList<String> keys, ArrayList<String> values, Context ctx) {
        // nom
        for (int i = 0; i < keys.size(); i++) {
            // Only position 1 matches, so the name is the key string at index 1, not a value. It
            // is removed from keys before the loop goes on over the shifted list. With fewer than
            // two keys mName stays null.
            if (i == NOM_APN) {
                mName = keys.get(i);
                keys.remove(i);
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            // The i-- keeps the index on the element that slid into the removed slot, so adjacent
            // repeated markers are all removed.
            if (keys.get(i).equals("CM_GPRSentries")) {
                keys.remove(i);
                i--;
            } else if(keys.get(i).equals("DevSpecificCellular")){
                keys.remove(i);
                i--;
            }
        }
        // first entries are read but not used
        String disabled = keys.get(0);

        String enabled = values.get(0);

        // set apn parameter
        for (int i = 0; i < keys.size(); i++) {
            // Each remaining key is paired with the value at the same index in the unchanged
            // values list. If a key appears twice the later value wins, and fields with no
            // matching key stay null.
            if (keys.get(i).equals("UserName")) {
                mUser = values.get(i);
            }
            if (keys.get(i).equals("Password")) {
                mPassword = values.get(i);
            }
            if (keys.get(i).equals("GPRSInfoAccessPointName")) {
                mApn = values.get(i);
            }
            if (keys.get(i).equals("Proxy")) {
                mProxy = values.get(i);
            }
            if (keys.get(i).equals("ProxyPort")) {
                mPort = values.get(i);
            }
            if (keys.get(i).equals("Server")) {
                mServer = values.get(i);
            }
            if (keys.get(i).equals("MMSC")) {
                mMmsc = values.get(i);
            }
            if (keys.get(i).equals("MMSProxy")) {
                mMmsProxy = values.get(i);
            }
            if (keys.get(i).equals("MMSPort")) {
                mMmsPort = values.get(i);
            }
            if (keys.get(i).equals("APNType")) {
                mApnType = values.get(i);
            }
            if (keys.get(i).equals("AuthType")) {
                mAuthVal = values.get(i);
            }
        }
        this.ctx = ctx;
    }

    // if apn don't exist on device create one, else update
    public boolean createApn() {

        // Without a readable SIM operator there is no mcc and mnc to write.
        if (netOpe().length() < 3) {
            return false;
        }
        // An APN counts as existing when its access point string equals mApn; the first match's id
        // is used.
        long idApn = apnExist(mApn);
        if (idApn == -1) {
            // createApnSettings signals failure with -1, so any other id counts as success.
            return create() != -1;
        } else {
            return updateApn(idApn);
        }
    }

    // if apn don't exist create apn on device
    private long create() {

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(ctx);
        ApnSettingsPolicy proxy = edm.getApnSettingsPolicy();

        ApnSettings apn = new ApnSettings();
        apn.apn = mApn;
        // Without an "AuthType" key the type is -1 (not set); any other value must be an integer
        // string, or parseInt throws.
        apn.authType = mAuthVal == null ? -1 : Integer.parseInt(mAuthVal);
        // The operator code starts with the three-digit mcc and the rest is the mnc, e.g. "20801"
        // gives mcc "208" and mnc "01". netOpe is queried again for each part.
        apn.mcc = netOpe().substring(0, 3);
        apn.mmsPort = mMmsPort;
        apn.mmsProxy = mMmsProxy;
        apn.mmsc = mMmsc;
        apn.mnc = netOpe().substring(3);
        apn.name = mName;
        apn.password = mPassword;
        // An empty or absent port becomes 0. Any other value must parse as an integer.
        if (mPort == null || mPort.equals("")) {
            apn.port = 0;
        } else {
            apn.port = Integer.parseInt(mPort);
        }
        apn.proxy = mProxy;
        apn.server = mServer;
        apn.type = mApnType;
        apn.user = mUser;
        return proxy.createApnSettings(apn);
    }

    // get mcc and mnc
    private String netOpe() {

        TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Reports the operator code as it is now; createApn rejects results shorter than three
        // characters before any substring is taken.
        return tel.getSimOperator();
    }

    // check if apn exist
    private long apnExist(String apnName) {

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(ctx);
        ApnSettingsPolicy proxy = edm.getApnSettingsPolicy();

        List<ApnSettings> settings = proxy.getApnList();

        for (ApnSettings aSetting : settings) {
            if (aSetting.apn.equals(apnName)) {
                return aSetting.id;
            }
        }
        // -1 is the not-found marker createApn tests for.
        return -1;

    }

    // apn exist, update it
    private boolean updateApn(long aIdApn) {
        // proxy
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(ctx);
        ApnSettingsPolicy proxy = edm.getApnSettingsPolicy();

        // Starts from the stored settings, so fields not set below keep their device values. The
        // others are overwritten with the same conversions as create, and an AuthType or ProxyPort
        // that is not an integer throws.
        ApnSettings apn = proxy.getApnSettings(aIdApn);
        apn.apn = mApn;
        apn.authType = mAuthVal == null ? -1 : Integer.parseInt(mAuthVal);
        apn.mcc = netOpe().substring(0, 3);
        apn.mmsPort = mMmsPort;
        apn.mmsProxy = mMmsProxy;
        apn.mmsc = mMmsc;
        apn.mnc = netOpe().substring(3);
        apn.name = mName;
        apn.password = mPassword;
        if (mPort == null || mPort.equals("")) {
            apn.port = 0;
        } else {
            apn.port = Integer.parseInt(mPort);
        }
        apn.proxy = mProxy;
        apn.server = mServer;
        apn.type = mApnType;
        apn.user = mUser;

        // This boolean becomes the result of createApn for an existing APN.
        boolean updateApn = proxy.updateApnSettings(apn);

        return updateApn;
    }
}
