/*
 * Obtains a VPN configuration file for a server session through the VPN service wrapper and
 * reports whether the VPN can be used. getVpnInfo resets the m_vpnInfo field and, when an Android
 * context exists, calls fetchVPNConfig. That method registers a key manager and a trust manager
 * built for the URL's host and port, derives a per-call file identifier, and asks the wrapper for
 * the file. recordVPNConfigFileLocation then fills m_vpnInfo through its setters, which is why
 * getVpnInfo must create that object first. A static helper empties the private vpn directory.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.X509TrustManager;

public class VpnSupportImpl implements VpnSupport {

    private static final String VPN_FOLDER = "vpn";

    private Context m_androidContext;
    /**
     * Replaced by each getVpnInfo call and returned to the caller, so a VpnInfo returned earlier
     * is not changed by later calls.
     */
    private VpnInfo m_vpnInfo;
    private AMClientDependencies m_clientDependencies;
    private String m_storeId;

    /**
     * storeId selects the key manager and the server certificate validator used when fetching the
     * config.
     */
    public VpnSupportImpl(Context context, AMClientDependencies clientDependencies, String storeId){
        m_androidContext = context;
        m_clientDependencies = clientDependencies;
        m_storeId = storeId;
    }

    @Override
    public VpnInfo getVpnInfo(AMUrl amUrl, String sessionId, String identifier) throws AuthManException {

        m_vpnInfo = new VpnInfo();
        // Without a context nothing is fetched, and the default VpnInfo (not capable, no location)
        // is returned.
        boolean contextIsNull = m_androidContext == null? true : false;

        if(!contextIsNull) {
            String vpnConfigFileLocation = fetchVPNConfig(amUrl, sessionId, identifier);
            recordVPNConfigFileLocation(vpnConfigFileLocation);
        }

        return m_vpnInfo;
    }

    private String fetchVPNConfig(AMUrl amUrl, String sessionId, String identifier) throws AuthManException {

        String vpnConfigFileLocation;

        // Call vpnClient to get vpnFile
        KeyManagerRequestParams keyParams = new KeyManagerRequestParams(m_storeId, false, amUrl.toURL(), null, null);
        KeyManager keyManager = m_clientDependencies.getKeyManager(keyParams);

        final X509TrustManager trustManager = HttpObjectBuilder.createTrustManager(m_clientDependencies.getServerCertValidator(m_storeId), amUrl.getHostName(), amUrl.getPort());
        // Both managers are registered with the wrapper before the configuration request below is
        // made.
        CitrixVpnServiceWrapper.initializeKeyManagerAndTrustManager(m_androidContext, keyManager,trustManager);

        String vpnFileIdentifierHash = null;
        try {
            vpnFileIdentifierHash  = getVpnFileIdentifierHash(amUrl, identifier);
        } catch(Exception ex){
            // Each preparatory step wraps its failure in a system error naming that step, so the
            // caller can tell which stage failed.
            throw AuthManException.systemError(ex,"During AgeeLogon.fetchVPNConfig."+
                    " Failed to create VPN file hash. ");
        }

        String userAgentString = null;
        try {
            userAgentString = m_clientDependencies.getUserAgentHeaderValue();
        } catch(Exception ex){
            throw AuthManException.systemError(ex, "During AgeeLogon.fetchVPNConfig."+
                        " Failed to get User Agent.");
        }
        try {
            vpnConfigFileLocation = CitrixVpnServiceWrapper.getConfigurationFile(m_androidContext, amUrl.getHostName(),
                    String.valueOf(amUrl.getPort()), amUrl.getScheme(), sessionId, userAgentString, vpnFileIdentifierHash);
        }catch (UnknownHostException e) {
            e.printStackTrace();
            throw AuthManException.systemError(e,"During AgeeLogon.fetchVPNConfig");
        } catch (SSLException sslEx) {
            // An SSL failure is not fatal: the location becomes null, which
            // recordVPNConfigFileLocation turns into not capable.
            sslEx.printStackTrace();
            Utils.amWarn("fetchVPNConfig SSL Exception on trying to fetch vpn config file. Ignore VPN and continue with CVPN");
            vpnConfigFileLocation = null;
        } catch (IOException e) {
            e.printStackTrace();
            // The flag passes on whether a key manager was obtained for this request.
            throw AuthManException.networkIOError(e, (keyManager!=null), "During AgeeLogon.fetchVPNConfig");
        } catch (Exception e){
            throw AuthManException.systemError(e,"During AgeeLogon.fetchVPNConfig: CitrixVpnServiceWrapper.getConfigurationFile");
        }

        return vpnConfigFileLocation; //May return null or empty string
    }

    private void recordVPNConfigFileLocation(String vpnConfigFileLocation) {
        //CVPN-creates the vpn file; make sure we can generate a config from it
        if(!TextUtils.isEmpty(vpnConfigFileLocation)) {
            // Any non-empty path marks the result capable. If the wrapper cannot build a config
            // from the file's bytes, the file is deleted and the location cleared while the
            // capable flag stays true, so a null location can appear alongside capable true.
            setVpnCapable(true);
            setVpnConfigFileLocation(vpnConfigFileLocation);
            byte[] data = FileUtils.getFileBytes(vpnConfigFileLocation);
            if (CitrixVpnServiceWrapper.getConfig(m_androidContext, data, null) == null) {
                Utils.amWarn("Failed to parse config, deleting config file");
                FileUtils.delete(vpnConfigFileLocation);
                setVpnConfigFileLocation(null);
            }
        } else {
            Utils.amWarn("vpn config file location is empty. Setting vpn capable to false");
            setVpnCapable(false);
        }
    }

    private void setVpnCapable(boolean vpnCapable) {
        m_vpnInfo.m_vpnCapable = vpnCapable;
    }

    private void setVpnConfigFileLocation(String vpnConfigFileLocation) {
        m_vpnInfo.m_vpnConfigFileLocation = vpnConfigFileLocation;
    }

    public static void  deleteVPNConfigFiles(Context context) {
        Utils.amLog("deleteVPNConfigFiles called.");
        try {
            if (context!=null) {
                // getDir creates the private directory if it does not exist; only its direct
                // children are deleted, and a null listing (unreadable directory) is skipped.
                File vpnAppDir = context.getDir(VPN_FOLDER, Context.MODE_PRIVATE);

                String[] children = vpnAppDir.list();
                if (children != null) {
                    for (String child : children) {
                        File file = new File(vpnAppDir, child);
                        FileUtils.delete(file.getAbsolutePath());
                    }
                }
            }

        } catch (Exception ex) {
            // Failures are logged and swallowed, so cleanup never throws to the caller.
            Utils.amLog("deleteVPNConfigFiles encountered exception: %s", ex);
        }
    }

    /**
     * Builds an 86-character URL-safe identifier: the bytes of host, identifier and current
     * millisecond time are XOR-folded into 64 bytes, mixed by three spreading passes, then
     * base64-encoded without padding (64 bytes give 21 full groups of four characters plus two for
     * the last byte). The timestamp makes each call return a different value even for the same
     * host and identifier.
     */
    public static String getVpnFileIdentifierHash( AMUrl amUrl, String identifier ) throws Exception{

        if( TextUtils.isEmpty( identifier ) ){
            // An empty identifier is replaced by a fixed label, so the hash input still has a
            // middle part.
            identifier = "clientCertOnlyAuth";
        }

        String str = amUrl.getHostName() + identifier + System.currentTimeMillis();

        //Create a 64 byte hash, xor all bytes of the host name, identifier and current time into this array
        byte[] strArray = str.getBytes();
        byte[] hashArray = new byte[64];

        for( int i = 0, len = strArray.length; i < len; i++ ) {
            // Byte i lands at position i mod 64, so input longer than 64 bytes wraps around; for
            // example bytes 0 and 64 are XORed into the same slot.
            int idx = (i % 64);
            hashArray[idx] ^= strArray[i];
        }

        //Do a simple distribution of the hash bytes to get a higher char entropy
        XOrDistributeHash(hashArray, 7);
        XOrDistributeHash(hashArray, 23);
        XOrDistributeHash(hashArray, 37);

        //return the hash as URL-safe base64 without padding or line breaks
        return Base64.encodeToString(hashArray,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
    }

    /**
     * Works in place, XORing each byte into the one spreadAmount positions later and wrapping at
     * the end; updates feed later steps. With spread 7 on 64 bytes, byte 7 takes the original byte
     * 0, byte 14 then takes the already-updated byte 7, and the last seven iterations fold back
     * into positions 0 to 6.
     */
    private static void XOrDistributeHash(byte[] arr, int spreadAmount ) {
        int arrLen = arr.length;
        for( int i = 0; i < arrLen; i++ ) {
            arr[(i + spreadAmount) % arrLen] ^= arr[i];
        }
    }
}
