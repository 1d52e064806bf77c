/*
 * Plain profile settings: gateway address and cookie, user agent, excluded gateways, VPN
 * configuration and capability, timers and periods, FIPS and DNS flags, pinned keys, keystore
 * password, cached user-accepted certificates, and device registration details. No field has a
 * default beyond Java's.
 */
package com.pelvaro.mdx.agent.interfaces;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;

import java.util.ArrayList;
import java.util.Map;

public class MDXProfileInfo {
    public String athenaAuthDomain;
    public String AGAddress;
    public String NSC_AAAC_Cookie;
    public String userAgentString;
    public ArrayList<String> excludedGateways;
    public String vpnConfigLocation;
    public boolean bVpnCapable;
    public long lastDeviceCheckTime;
    public long inactivityTimer;
    public long containerSelfDestructPeriod;
    public long mobileAppAggregation;
    public boolean bIsSTAUrlAvailable;
    public boolean bFipsModeEnabled;
    public boolean gatewaySupportsFullVpn;
    public boolean bBlockDNSFromUnmanagedAppInFullVPN;
    /**
     * Maps a String key to raw public key bytes.
     */
    public Map<String, byte[]> pinnedPublicKeys;
    /**
     * A char array lets callers overwrite the password in place.
     */
    public char[] keystorePassword;
    public String networkLocation;
    /*
     * for storing user accepted certs
     */
    public byte[] userAcceptedCertsCacheAsKeystore;
    /*
     * device registration settings
     */
    public MAMAppInfo.DeviceState deviceState;
    
    public String deviceToken;
    public String deviceName;    
    public String deviceId;
    public String storeId;    
    public String mdmURL;
    public String siteHostname;
}
