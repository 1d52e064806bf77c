/*
 * Runs one shared VPN controller that starts the VPN service, exchanges Android Messenger messages
 * with it, and tracks the connection state, profile id and gateway address. connect packs gateway,
 * cookie, exclusion and certificate pinning extras into the service Intent, along with a receiver
 * Messenger, and marks the state CONNECTING once startService succeeds. handleMessage takes the
 * service's replies: an established message stores the service's replyTo Messenger and moves to
 * CONNECTED, while disconnects, errors, timeouts and restart requests clear it, and each reply is
 * passed on to the registered callbacks. Outgoing commands go through sendMessage, which needs
 * that stored Messenger, and a restart request spawns a thread that waits for the VPN process to
 * exit before asking the agent to restart the service.
 */
package com.pelvaro.mdx.agent.vpn;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.IMDXVPN;
import com.pelvaro.mdx.agent.interfaces.MDXProfileInfo;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.lib.TunnelWhitelistResolver;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class VpnServiceMessenger {
    private static final Logger m_logger = Logger.getLogger(VpnServiceMessenger.class);

    /**
     * Created lazily inside the synchronized instance(), so every caller shares one object and one
     * state.
     */
    private static VpnServiceMessenger m_instance = null;

    /**
     * Within this class only DISCONNECTED, CONNECTING and CONNECTED are ever assigned: connect
     * sets CONNECTING, and setMessanger sets CONNECTED or DISCONNECTED.
     */
    private ConnectionState m_ConnectionState = ConnectionState.DISCONNECTED;
    /**
     * Channel to the service, taken from replyTo of MSG_VPN_ESTABLISHED; it is null whenever no
     * command can be sent.
     */
    private Messenger m_VpnMessenger;
    /**
     * Recreated on each connect around a handler bound to that profile id, and handed to the
     * service in the Intent so the service can reply.
     */
    private Messenger m_receiverMessenger;

    /**
     * -1 means no profile; setMessanger(null) resets it to -1.
     */
    private int m_profileRowId = -1;
    private String m_agAddress =  null ;
    private ActivityManager mActMgr = null;
    private Thread mRestartSrv = null;
    /**
     * DNS server address as the int carried in arg1 of the established message; 0 means none is
     * known.
     */
    private int mDnsServerIp = 0;

    public static enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, RESTARTING
    }

    /**
     * Listeners notified of every state change. registerCallback keeps them free of null and
     * duplicates.
     */
    private ArrayList<VpnServiceCallbacks> mCallbacks = new ArrayList<VpnServiceCallbacks>(2);

    private VpnServiceMessenger() {
        m_receiverMessenger = null;
    }

    public static synchronized VpnServiceMessenger instance() {
        if (m_instance == null) {
            m_instance = new VpnServiceMessenger();
        }
        return m_instance;
    }
    
    public synchronized String getAGAddress(){
    	return this.m_agAddress ;
    }

    /**
     * The only place that ties the channel to the state: null gives DISCONNECTED and profile -1,
     * non-null gives CONNECTED. m_agAddress is left as it was.
     */
    private synchronized void setMessanger(Messenger messenger) {
        m_VpnMessenger = messenger;

        if (m_VpnMessenger == null) {
            m_ConnectionState = ConnectionState.DISCONNECTED;
            m_profileRowId = -1;
        } else {
            m_ConnectionState = ConnectionState.CONNECTED;
        }
    }

    /**
     * Returns false without sending while no channel exists, for example while still CONNECTING. A
     * RemoteException means the service process is gone, so the channel is cleared and listeners
     * are told the connection dropped.
     */
    private synchronized boolean sendMessage(int what, Bundle data) {
        boolean res = false;
        if (m_VpnMessenger != null) {
            try {
                m_logger.d("Sending msg to vpn service : " + what);
                Message msg = Message.obtain(null, what);
                if (data != null) {
                    msg.setData(data);
                }
                m_VpnMessenger.send(msg);
                res = true;
            } catch (RemoteException e) {
                m_logger.d("VPN Service is dead. Sending notification to all listeners");
                // Captured before setMessanger(null) resets the id to -1, so listeners receive the
                // profile that was actually connected.
                int oldProfile = m_profileRowId;
                setMessanger(null);
                for (VpnServiceCallbacks callbacks : mCallbacks) {
                    callbacks.OnVPNDisconnected(oldProfile);
                }
            }
        }
        return res;
    }

    /**
     * Returns false only for unknown message codes. The profileRowId passed in is the one bound to
     * the receiver handler, and it is what the callbacks get, not m_profileRowId.
     */
    public synchronized boolean handleMessage(int profileRowId, Message msg) {
        boolean result = true;
        m_logger.d("Received message from VPNService: " + msg.what);
        switch (msg.what) {
            // VPN established
            case VpnConstants.MSG_VPN_ESTABLISHED:
                m_logger.d("VPN Established");
                // The service's replyTo becomes the outgoing channel, and the state moves to
                // CONNECTED.
                setMessanger(msg.replyTo);
                mDnsServerIp = msg.arg1;
                for (VpnServiceCallbacks callbacks : mCallbacks) {
                    callbacks.OnVPNEstablished(profileRowId);
                }
                break;
            // VPN not established
            case VpnConstants.MSG_VPN_DISCONNECTED:
                setMessanger(null);
                mDnsServerIp = 0;
                for (VpnServiceCallbacks callbacks : mCallbacks) {
                    callbacks.OnVPNDisconnected(profileRowId);
                }
                break;
            // restart requested
            case VpnConstants.MSG_RESTART_VPN_SERVICE:
                m_logger.d("Restart was requested by the VPN Service");
                mDnsServerIp = 0;
                // reset the messenger
                setMessanger(null);
                int oldPid = msg.arg2;

                for (VpnServiceCallbacks callbacks : mCallbacks) {
                    callbacks.onVPNRestartDemanded(profileRowId);
                }
                // The restart runs on its own thread because the wait polls once a second and then
                // sleeps 10 seconds, which would otherwise block here while the lock is held.
                Context appContext = MDXAgent.agent.getAppContext();
                mRestartSrv = new Thread(new ThreadToReLaunchVpn(oldPid, profileRowId, appContext));
                mRestartSrv.start();
                break;
            // invalid cookie
            case VpnConstants.MSG_SESSION_TIMEOUT:
                // Before the connection is established, a timeout means the cookie was rejected.
                // Clearing the channel sets the state to DISCONNECTED and the profile to -1.
                if (isConnecting()) {
                    for (VpnServiceCallbacks callbacks : mCallbacks) {
                        callbacks.onVPNInvalidCookie(profileRowId);
                    }
                    setMessanger(null);
                    break;
                }
                // if not connecting, treat it like timeout.
                stopVPNService();
                for (VpnServiceCallbacks callbacks : mCallbacks) {
                    callbacks.onVPNSessionTimeout(profileRowId);
                }
                break;
            // error messages
            case VpnConstants.MSG_ERROR_UNKNOWN:
            case VpnConstants.MSG_ERROR_GETCONFIG:
            case VpnConstants.MSG_ERROR_INVALIDCONFIG:
            case VpnConstants.MSG_ERROR_DNS:
            case VpnConstants.MSG_ERROR_SSLEXCEPTION:
            case VpnConstants.MSG_ERROR_INTERFACE_CREATION:
            case VpnConstants.MSG_ERROR_INVALID_PARAMS:
            case VpnConstants.MSG_ERROR_UNEXPECTED:
                // Every error code clears the channel and passes the code itself to the listeners.
                setMessanger(null);
                for (VpnServiceCallbacks callbacks : mCallbacks) {
                    callbacks.OnVPNError(msg.what, profileRowId);
                }
                break;
            default:
                m_logger.c("Unhandled message from VPNService: " + msg.what);
                result = false;
                break;
        }
        return result;
    }

    public synchronized void registerCallback(VpnServiceCallbacks callbacks) {
        // A null callback or one already present (by equals) is ignored, so each listener is
        // called once per event.
        if (callbacks != null && !mCallbacks.contains(callbacks)) {
            mCallbacks.add(callbacks);
        }
    }

    public synchronized void removeCallback(VpnServiceCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    /**
     * Sends a stop only when CONNECTED, then forces DISCONNECTED whether or not the send
     * succeeded. The result is the send result, so a second call returns false.
     */
    public boolean stopVPNService() {
        boolean result = false;
        if (m_ConnectionState == ConnectionState.CONNECTED) {
            result = sendMessage(VpnConstants.MSG_STOP_VPN_SERVICE, null);
            m_logger.d("stopVpnService called, message sent.");
            m_ConnectionState = ConnectionState.DISCONNECTED;
        } else {
            m_logger.d("stopVPNService has already been called");
        }

        return result;
    }

    /**
     * Passes the new cookie under "COOKIE". It returns false when no channel exists yet.
     */
    public boolean reconnectVPNService(String cookie) {
        Bundle data = new Bundle();
        data.putString("COOKIE", cookie);
        return sendMessage(VpnConstants.MSG_RECONNECT, data);
    }

    public boolean addAppsToAllowedList(ArrayList<String> pkgNames) {
        Bundle data = new Bundle();
        data.putStringArrayList("ALLOWED_APP_LIST", pkgNames);
        return sendMessage(VpnConstants.MSG_ADD_APP, data);
    }

    public boolean removeAppsFromAllowedList(ArrayList<String> pkgNames) {
        Bundle data = new Bundle();
        data.putStringArrayList("ALLOWED_APP_LIST", pkgNames);
        return sendMessage(VpnConstants.MSG_DELETE_APP, data);
    }

    /**
     * CONNECTING and CONNECTED both count as connected, and so would RESTARTING.
     */
    public boolean isConnected() {
        return !(m_ConnectionState == ConnectionState.DISCONNECTED || m_ConnectionState == ConnectionState.DISCONNECTING);
    }

    public boolean isConnecting() {
        return m_ConnectionState == ConnectionState.CONNECTING;
    }

    public void setDisconnected() {
        m_ConnectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * True only when a connection is active for a different profile. With nothing connected it
     * returns false.
     */
    public boolean isAnotherProfileConnected(int profileRowId) {
        if (isConnected() && m_profileRowId != profileRowId) {
            return true;
        } else {
            return false;
        }
    }
    
    /*
     * In a multi gway environment, this method verifies passed gw in
     * determining if there is an active connection to that gw. In case of no gw
     * parameters it will simply rely on profile id to verify if connected.
     */
    public synchronized boolean isConnectedToPreferredGateway(final int profileRowId, final String passedAgAddress ) {
       
        // Check that we are connected to any gateway
        boolean isConnectedToGw = isConnected() && (m_profileRowId == profileRowId) ;

        // If connected and no preferred gw has been  passed then return
        // If connected and  preferred gw in passed then check that preferred gw matches
        // current gw
        return (isConnectedToGw &&  (TextUtils.isEmpty(passedAgAddress) || isHostNameAndPortSame(passedAgAddress, m_agAddress)));
    }

    /**
     * -1 when no profile is recorded.
     */
    public int profileConnected() {
        return m_profileRowId;
    }

    /**
     * Returns false when the profile is unknown, startService returns null or any exception is
     * thrown. An empty AGAddress reaches the generic catch through getURL's
     * IllegalArgumentException.
     */
    public synchronized boolean connect(Context context, int profileRowId, ArrayList<String> sharedDomains, IMDXVPN.KeyManagerData km) {

        MDXProfileInfo profileInfo = MDXAgent.agent.profileAPIs().getProfileInfo(profileRowId);
        boolean ret = true;

        if (profileInfo == null) {
            m_logger.e("profileInfo is not available");
            return false;
        }

        try {
            String addr = profileInfo.AGAddress;
            URL url = getURL(addr);
            int port = url.getPort();
            String portStr = "443";
            if(port == -1){
            	addr = profileInfo.AGAddress;
            }
            else{
            	addr = url.getProtocol()+"://"+url.getHost();
            	portStr = String.valueOf(url.getPort());
            }
            Intent intent = null;
            // A fresh receiver for each connect, so replies are attributed to this profile id.
            m_receiverMessenger = new Messenger(new VPNServiceMessageHandler(profileRowId));
            intent = new Intent(context, CitrixVpnServiceWrapper.class);
            intent.putExtra("ADDRESS", addr);
            if (profileInfo.mdmURL != null) {
                intent.putExtra("MDM_URL", profileInfo.mdmURL);
            }
            intent.putExtra("PORT", portStr);
            intent.putExtra("COOKIE", profileInfo.NSC_AAAC_Cookie);
            intent.putExtra("MESSENGER", m_receiverMessenger);
            intent.putExtra("USERAGENT", profileInfo.userAgentString);
            intent.putExtra("VPN_CONFIG_FILE_LOCATION", profileInfo.vpnConfigLocation);
            intent.putExtra("DEBUG", false);
            intent.putExtra("BLOCK_DNS_FROM_UNMANAGED_APPS_IN_FULL_VPN", profileInfo.bBlockDNSFromUnmanagedAppInFullVPN);
            if (profileInfo.userAcceptedCertsCacheAsKeystore != null) {
                intent.putExtra("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", profileInfo.keystorePassword);
                intent.putExtra("USER_ACCEPTED_CERTS_KEY_STORE", profileInfo.userAcceptedCertsCacheAsKeystore);
            }
            intent.putStringArrayListExtra("ALLOWED_APP_LIST", sharedDomains);
            // Key manager parameters are added only when a certificate alias is present.
            if (km != null && !TextUtils.isEmpty(km.m_certAlias)) {
                km.addIntentParams(intent);
            }
            // The whitelist domains are appended to the profile object's own excludedGateways
            // list, which is created here if null, and the combined list is sent as EXCLUDE_LIST.
            TunnelWhitelistResolver.schedule(context, true);
            Set<String> tunnelWhitelistDomains = TunnelWhitelistResolver.getWhitelistDomains();
            if (profileInfo.excludedGateways == null) {
                profileInfo.excludedGateways = new ArrayList<String>();
            }
            profileInfo.excludedGateways.addAll(tunnelWhitelistDomains);
            intent.putStringArrayListExtra("EXCLUDE_LIST", profileInfo.excludedGateways);
            
            m_logger.d("fips:" + (profileInfo.bFipsModeEnabled ? "enabled" : "disabled"));
            intent.putExtra("fips", profileInfo.bFipsModeEnabled);
            
            boolean pinCert = MDXAgent.agent.profileAPIs().getIsCertPinned(context);
            if (pinCert) {
                Map<String, ArrayList<String>> pinnedKeys = MDXAgent.agent.profileAPIs().getPinnedKeysPKToArrayList();
                // Pinning is sent as numbered pairs: with two keys, NUM_PINNED_KEYS is 2 and the
                // extras are PINNED_HOST0/PINNED_KEY0 and PINNED_HOST1/PINNED_KEY1, in key-set
                // iteration order.
                intent.putExtra("NUM_PINNED_KEYS", pinnedKeys.size());
                int i = 0;
                for (String pkey : pinnedKeys.keySet()) {
                    intent.putStringArrayListExtra("PINNED_HOST" + Integer.toString(i), pinnedKeys.get(pkey));
                    intent.putExtra("PINNED_KEY" + Integer.toString(i), pkey);
                    i++;
                    m_logger.i("Pinning  key : " + pinnedKeys.get(pkey).toString());
                }

            } else {
                // -1 means certificate pinning is off
                intent.putExtra("NUM_PINNED_KEYS", -1);
            }

           // State, profile and gateway are recorded only when the service component starts.
           // CONNECTED comes later, from MSG_VPN_ESTABLISHED.
           ComponentName cname = context.startService(intent);
           if (cname != null) {
               m_ConnectionState = ConnectionState.CONNECTING;
               m_profileRowId = profileRowId;
               m_agAddress = profileInfo.AGAddress ;
               ret = true;
           }

           ret = (cname != null);
        } catch (MalformedURLException e) {
            m_logger.e("Invalid AG URL", e);
            ret = false;
        } catch (Exception e) {
            m_logger.e("Exception caught while connecting VPN", e);
            ret = false;
        }
        return ret;
    }
    
    public static  URL getURL(String url) throws MalformedURLException{
    	if (TextUtils.isEmpty(url))
    		throw new IllegalArgumentException();
    	
		if (!url.startsWith("http://") && !url.startsWith("https://")){
			url = "https://" + url;
		}
		
		return new URL(url);
    }

    /**
     * The last DNS value is hidden while not connected, with 0 returned instead.
     */
    public int getDnsServerIp() {
        if (isConnected()) {
            return mDnsServerIp;
        }
        m_logger.w("VPN service is down. Ignoring DNS Server IP.");
        return 0;
    }

    public int getProfileRowId() {
        return m_profileRowId;
    }

    public ConnectionState getVpnState() {
        return m_ConnectionState;
    }

    /**
     * True only when no listener is registered.
     */
    public boolean canDisconnect() {
        return mCallbacks.isEmpty();
    }
    
    /**
     * Two empty gateways match, and one empty gateway never matches. Otherwise hosts compare
     * case-insensitively and ports exactly as URL reports them, so "gw:443" and "gw" differ (443
     * vs -1).
     */
    public static boolean isHostNameAndPortSame(String thisGw , String thatGw){
        if (TextUtils.isEmpty(thisGw) || TextUtils.isEmpty(thatGw)){
            if (TextUtils.isEmpty(thisGw) && TextUtils.isEmpty(thatGw))
                return true;
            
            return false;
        }
        
        try {
	        URL thisGwURL = VpnServiceMessenger.getURL(thisGw) ;
	        URL thatGwURL = VpnServiceMessenger.getURL(thatGw) ;
	        
	        return (thisGwURL.getHost().equalsIgnoreCase(thatGwURL.getHost()) && 
	                    (thisGwURL.getPort() == thatGwURL.getPort()));  
	
        } catch (MalformedURLException e) {
        	m_logger.e("Invalid AG URL", e);
        } catch (IllegalArgumentException e)
		{
        	m_logger.e("Invalid AG URL", e);
		}

        return false;
    }

    /**
     * An inner class holding the profile and application context needed to restart after the old
     * service exits.
     */
    class ThreadToReLaunchVpn implements Runnable {
        int mOldPid;
        int mProfileRowId;
        Context mAppCtx;

        ThreadToReLaunchVpn(int oldPid, int profileRowId, Context appCtx) {
            this.mOldPid = oldPid;
            this.mProfileRowId = profileRowId;
            this.mAppCtx = appCtx;
        }

        /**
         * waitForVpnToStop returns early on interrupt and restores the flag, so the sleep then
         * throws at once and is logged. Either way restartVPNService is still called.
         */
        public void run() {
            try {
                VpnServiceUtil.waitForVpnToStop(mAppCtx);
                // allow 10 seconds before we try again
                Thread.sleep(10 * 1000);
            } catch (Exception e) {
                m_logger.e("Exception caught while stopping VPN services", e);
            }
            MDXAgent.agent.vpnAPIs().restartVPNService(mAppCtx, mProfileRowId);
        }
    }

}
