/*
 * Turns create, connect and disconnect requests into work on the remote VPN service: building and
 * saving connection entries, or sending connect and disconnect intents to the service. Outcomes
 * are reported through the callback's ImportEndCB. When a create names a certificate common name,
 * processCreate requests the client certificates and returns early. The listener registered in the
 * constructor then receives the list and posts to mHandler, which finishes and saves the pending
 * connection. mNewConnection, mCertCommonName, mRequestedCerts and mCertList carry state across
 * that gap. mConnectionList, set by createConnection, must be set before saveNewConnection runs.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.JniHashMapParcel;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionListImpl;
import com.cisco.anyconnect.vpn.android.service.VpnConnectionValidationError;
import com.cisco.anyconnect.vpn.android.service.VpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;
import com.cisco.anyconnect.vpn.jni.JniHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

// Imports a VpnConnection.
public class ConnectionUtils {
    private static final String ENTITY_NAME = "ConnectionUtils";

    private IImportOperationCB mCallback;
    private Context mContext;
    private IVpnService mVpnService;
    /**
     * Cached by createConnection and used by saveNewConnection, so a connection has to be created
     * through this instance before any save.
     */
    private IVpnConnectionList mConnectionList;

    private IVpnCertificateList mCertList;
    /**
     * True only between a successful certificate request in processCreate and the handler
     * consuming the list; while false, certificate messages are ignored.
     */
    private boolean mRequestedCerts;
    private VpnConnection mNewConnection;
    private String mCertCommonName;

    /**
     * Message code for mHandler; it only has to differ from other codes this handler checks.
     */
    private static final int CREATE_VPN_CONN = 55;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * work posted from the binder-thread listener runs there.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (CREATE_VPN_CONN == msg.what && mRequestedCerts) {
                // Cleared before any work, so a second certificate message for the same request
                // does nothing.
                mRequestedCerts = false;
                List<VpnCertificate> certs = null;
                try {
                    certs = mCertList.GetClientCerts();
                } catch (RemoteException e) {
                    String errString = mContext.getString(2131427613);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
                    mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
                    return;
                }
                boolean foundCert = false;
                // Takes the first valid certificate whose common name matches exactly
                // (case-sensitive); invalid matches are logged and skipped, so an invalid match
                // followed by a valid one still picks the valid one.
                for (VpnCertificate vpnCert : certs) {
                    if (mCertCommonName.equals(vpnCert.getCommonName())) {
                        if (vpnCert.isValid()) {
                            mNewConnection.SetCertCommonName(mCertCommonName);
                            mNewConnection.SetCertHash(vpnCert.GetHash());
                            foundCert = true;
                            break;
                        } else {
                            AppLog.logDebugMessage(
                                    AppLog.Severity.DBG_WARN, ENTITY_NAME,
                                    "Certificate found with matching common name, "
                                            + mCertCommonName
                                            + ", but it is not currently valid. Skipping this certificate.");
                        }
                    }
                }

                // The import still goes ahead without a certificate hash; only the auth mode
                // changes from Manual to Automatic.
                if (!foundCert) {
                    AppLog.logDebugMessage(
                            AppLog.Severity.DBG_INFO,
                            ENTITY_NAME,
                            "A certificate could not be found with common name: "
                                    + mCertCommonName
                                    + ". Creating new VPN connection entry, but with cert auth mode set to Automatic.");
                    mNewConnection.SetCertAuthMode(CertAuthMode.Automatic);
                }

                // On the certificate path this is where the import is finally reported, since
                // processCreate already returned true.
                if (saveNewConnection(mNewConnection)) {
                    mCallback.ImportEndCB(
                            true,
                            mContext.getString(2131427612),
                            new HashMap<String, String>());
                } else {
                    String errString = mContext.getString(2131427613);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
                    mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
                }
            }
        }
    };

    /**
     * Only ClientCertificateCB is acted on; it just stores the list and posts CREATE_VPN_CONN so
     * the connection is finished on mHandler's thread.
     */
    private ICertificateListener mCertificateListener = new ICertificateListener.Stub() {
        @Override
        public void SCEPEnrollStartCB() throws RemoteException {
            // Not handled
        }

        @Override
        public void SCEPEnrollExitCB() throws RemoteException {
            // Not handled
        }

        @Override
        public void ClientCertificateCB(IVpnCertificateList certList)
                throws RemoteException {
            mCertList = certList;
            mHandler.sendEmptyMessage(CREATE_VPN_CONN);
        }

        @Override
        public void ImportPKCS12CompleteCB(byte[] data, String hash)
                throws RemoteException {
            // Not handled
        }
    };

    /**
     * Nulls are rejected with an exception. A failed listener registration is only reported
     * through ImportEndCB, and the object is still constructed.
     */
    public ConnectionUtils(IImportOperationCB callback, Context context,
            IVpnService vpnService) {
        if (callback == null || context == null || vpnService == null) {
            throw new IllegalArgumentException(
                    "Null argument(s) passed to ConnectionImporter()");
        }
        mCallback = callback;
        mContext = context;

        mVpnService = vpnService;
        if (!mCallback.RegisterCertificateListener(mCertificateListener)) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "failed to register cert listener");
            mCallback.ImportEndCB(false, mContext
                    .getString(2131427539),
                    new HashMap<String, String>());
        }
    }

    /**
     * Builds an unsaved entry from the service's connection list. It returns null if host is null
     * or the service call fails, and a null name defaults to the host (name null, host "h1" gives
     * an entry named "h1"). It also caches the list in mConnectionList for saveNewConnection.
     */
    private VpnConnection createConnection(String name, 
            String host) {
        if (host == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Invalid null host parameter.");
            return null;
        }
        if (name == null) {
            name = host;
        }

        IVpnConnectionList connList;
        VpnConnection conn;
        try {
            connList = mVpnService.GetConnectionList();
            mConnectionList = connList;
            conn = connList.CreateNew();
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "AIDL call failed.", e);
            return null;
        }
        conn.SetName(name);
        conn.SetHost(host);
        return conn;
    }

    /*
     * Returns false if the connection could not be created or saved. When a certificate
     * common name is given, returns true once the client certificates have been requested;
     * the connection is then saved asynchronously when the certificate list arrives.
     */
    public boolean processCreate(String name, String host, String certAuth,
            String certCommonName, String protocol, String authType,
            String identity) {

        mNewConnection = createConnection(name, host);
        mCertCommonName = certCommonName;
        // mCertCommonName is stored even when creation fails, but nothing uses it because the
        // method returns here.
        if (mNewConnection == null) {
            return false;
        }

        // A common name forces Manual. Otherwise certAuth goes through Boolean.valueOf, so only
        // "true" in any case gives Automatic, and any other text such as "yes" gives Disabled. If
        // both are null the mode stays as CreateNew set it.
        if (certAuth != null || certCommonName != null) {
            if (certCommonName != null) {
                mNewConnection.SetCertAuthMode(CertAuthMode.Manual);
            } else if (Boolean.valueOf(certAuth)) {
                mNewConnection.SetCertAuthMode(CertAuthMode.Automatic);
            } else {
                mNewConnection.SetCertAuthMode(CertAuthMode.Disabled);
            }
        }

        // Compared case-insensitively with the IPsec enum's string; a null or any other protocol
        // turns IPsec off.
        if (protocol != null
                && protocol
                        .equalsIgnoreCase(ConnectProtocolType.Ipsec.toString())) {
            mNewConnection.SetIsIPsecUsed(true);
            if (authType != null) {
                // For the three EAP auth types an IKE identity is always set, using an empty
                // string when none was given. Without an auth type the mode defaults to
                // USER_AUTH_IKE_EAP_ANYCONNECT.
                mNewConnection.SetIPsecAuthModeViaURI(authType);
                if (authType.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_GTC.toString())
                        || authType.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MD5.toString())
                        || authType.equalsIgnoreCase(IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2.toString())) {
                    if (identity == null) {
                        mNewConnection.SetIKEIdentity("");
                    } else {
                        mNewConnection.SetIKEIdentity(identity);
                    }
                }
            } else {
                mNewConnection
                        .SetIPsecAuthMode(IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT);
            }
        } else {
            mNewConnection.SetIsIPsecUsed(false);
        }

        // Returns before saving; the handler saves later when the certificate list arrives. If the
        // request itself fails, false is returned without any ImportEndCB.
        if (certCommonName != null) {
            try {
                mVpnService.GetClientCertificates();
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                        ENTITY_NAME, "GetClientCertificates failed.", e);
                return false;
            }
            mRequestedCerts = true;
            return true;
        }

        if (!saveNewConnection(mNewConnection)) {
            String errString = mContext.getString(2131427613);
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
            mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
            return false;
        }
        mCallback.ImportEndCB(true, mContext.getString(2131427612),
                new HashMap<String, String>());
        return true;
    }

    /**
     * Resolves the target connection, creating and saving one if nothing matches, then sends
     * ACTION_CONNECT to VpnService. Success is reported once the intent is handed off, not once
     * connected. Both URI lists must be non-null because isEmpty is called on them.
     */
    public boolean processConnect(String name, String host, 
            JniHashMap prefillCredMap, ArrayList<String> connectSuccessUris, 
            ArrayList<String> connectFailureUris) {
        // With name and host both null this logs and returns null, and the block below replaces
        // the result with the active connection.
        VpnConnection conn = ConnectionUtils.getConnection(name, host,
                mVpnService);

        // If neither name nor host is given, use the active connection if one exists.
        if (name == null && host == null) {
            try {
                String activeConnName = mVpnService.GetConnectionList()
                        .GetActive();
                if (activeConnName == null) {
                    // There is no active connection.
                    String errString = mContext.getString(2131427620);
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
                    mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
                    return false;
                } else {
                    conn = mVpnService.GetConnectionList().GetConnection(activeConnName);
                }
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Could not connect to active connection.", e);
                return false;
            }
        }

        // No matching connection: create and save a new one.
        if (conn == null) {
            // Also reached when a named connection's host differs. For example, with "a" stored on
            // host "h1" and a request for "a" on "h2", getConnection returns null, a new "a"/"h2"
            // is built, Save reports DuplicateName and the method returns false.
            conn = createConnection(name, host);
            if (conn == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                        "Failed to create a VpnConnection with the given host and name");
                return false;
            } else if (!saveNewConnection(conn)) {
                String errString = mContext.getString(2131427613);
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
                mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
                return false;
            }
        } 

        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_CONNECT");
        intent.setClass(mContext /* caller mContext */, VpnService.class /* class to call*/);   
        // The service is told only the connection name, so the entry must already be saved under
        // that name.
        intent.putExtra("connection_name", conn.GetName());
        if (prefillCredMap != null) {
            intent.putExtra("connection_prefill", new JniHashMapParcel(prefillCredMap));
        }
        
        // add OnSuccess / OnFailure lists into intent
        if (!connectSuccessUris.isEmpty()){
            intent.putStringArrayListExtra("connection_success_uri", connectSuccessUris);
        }
        if (!connectFailureUris.isEmpty()){
            intent.putStringArrayListExtra("connection_failure_uri", connectFailureUris);
        }
        
        mCallback.LaunchActivityOrService(intent, true);
        mCallback.ImportEndCB(true, null, new HashMap<String, String>());
        AppLog.dt("sent ACTION_CONNECT for connect uri");
        return true;
    }

    /**
     * Sends ACTION_DISCONNECT with the same URI-list extra keys as connect and names no
     * connection. Success is reported once the intent is launched, and both lists must be
     * non-null.
     */
    public void processDisconnect(ArrayList<String> disconnSuccessUri, 
            ArrayList<String> disconnFailureUri) {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_DISCONNECT");
        intent.setClass(mContext /* caller mContext */, VpnService.class /* class to call*/);   
        
        // add OnSuccess / OnFailure lists into intent
        if (!disconnSuccessUri.isEmpty()){
            intent.putStringArrayListExtra("connection_success_uri", disconnSuccessUri);
        }
        if (!disconnFailureUri.isEmpty()){
            intent.putStringArrayListExtra("connection_failure_uri", disconnFailureUri);
        }
        mCallback.LaunchActivityOrService(intent, true);
        mCallback.ImportEndCB(true, null, new HashMap<String, String>());
    }

    /**
     * Save returns a bitmask of validation errors, checked in order: DuplicateName, then
     * InvalidHost, then None. If both error bits are set, only the duplicate-name message is
     * reported. The two error branches call ImportEndCB themselves; the final branch only logs.
     * mConnectionList must already be set by createConnection.
     */
    private boolean saveNewConnection(VpnConnection conn) {
        int validation;
        try {
            validation = mConnectionList.Save(conn);
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to save the vpn connection.", e);
            return false;
        }
        if (VpnConnectionValidationError.DuplicateName.GetBitmask() == (VpnConnectionValidationError.DuplicateName
                .GetBitmask() & validation)) {
            String errString = mContext.getString(2131427614);
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
            mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
            return false;
        } else if (VpnConnectionValidationError.InvalidHost.GetBitmask() == (VpnConnectionValidationError.InvalidHost
                .GetBitmask() & validation)) {
            String errString = mContext.getString(2131427615);
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, errString);
            mCallback.ImportEndCB(false, errString, new HashMap<String, String>());
            return false;
        } else if (VpnConnectionValidationError.None.GetBitmask() == 
                (validation & VpnConnectionValidationError.None.GetBitmask())) {
            return true;
        } else {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Failed to save the new vpn connection entry.");
            return false;
        }
    }

    /*
     * Returns the connection that matches the given name and host. If a non-null
     * name is passed, null is returned if no connection with the given name is found. 
     * If only a host is passed, the first connection with that host is returned.
     * If both are passed, the named connection's host must match the given host.
     * Errors are logged and null is returned.
     */
    public static VpnConnection getConnection(String name, String host, 
            IVpnService vpnService) {
        VpnConnection conn = null;

        if (name == null && host == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "getConnection, Invalid null parameters.");
            return null;
        }

        if (vpnService == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "getConnection, null service passed");
            return null;
        }

        if (name != null) {
            try {
                conn = vpnService.GetConnectionList().GetConnection(name);
            } catch (RemoteException e) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "GetConnectionList failed.", e);
                return null;
            }

            if (conn == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "No connection named, " + name + ", was found.");
                return null;
            }
        }

        if (host != null) {
            if (conn != null) {
                // The host match here ignores case, while findConnectionByHost compares exactly.
                // So "H1" matches a named entry on "h1", but a host-only lookup for "H1" does not
                // find it.
                if (!host.equalsIgnoreCase(conn.GetHost())) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                            ENTITY_NAME, "Host name, " + host
                                    + ", did not match connection " + name);
                    return null;
                }
            } else {
                conn = findConnectionByHost(host, vpnService);
            }
        }
        return conn;
    }

    /**
     * Walks names in GetAllNames order and returns the first connection whose host equals the
     * given one exactly. It returns null if none matches or a service call fails.
     */
    private static VpnConnection findConnectionByHost(String host,
            IVpnService vpnService) {
        VpnConnection conn;
        try {
            IVpnConnectionList connList = vpnService.GetConnectionList();
            for (String name : connList.GetAllNames()) {
                conn = connList.GetConnection(name);
                if (host.equals(conn.GetHost())) {
                    AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO,
                            ENTITY_NAME,
                            "Found VpnConnection, " + name
                                    + ", with matching host name " + host);
                    // Found an imported VpnConnection with this host name
                    return conn;
                }
            }
        } catch (RemoteException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "VpnService aidl call failed.", e);
            return null;
        }

        return null;
    }

    /**
     * Works on a local VpnConnectionListImpl rather than the remote service. It keeps distinct,
     * non-empty profile names in connection order, so profiles "p", "", "p", "q" give ["p", "q"].
     */
    public static List <String> GetAllImportedProfileNames(VpnConnectionListImpl connList) {
        List<String> profileNames = new LinkedList<String>();
        
        for(String name : connList.GetAllConnectionNames()) {
            VpnConnection conn = connList.GetConnection(name);
            if(conn != null) {
                String profile = conn.GetProfileName();
                if (profile != null && !profile.equals("") && !profileNames.contains(profile)) {
                    profileNames.add(profile);
                }
            }
        }
        
        return profileNames;
    }
}
