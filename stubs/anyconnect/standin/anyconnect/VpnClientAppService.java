/*
 * Stand-in for the outside VPN client app's service, bound with the action
 * com.cisco.anyconnect.vpn.android.service.IVpnService (ServiceConnectionManager). Written from what
 * this app asks of it: it is ready at once (ServiceReadyCB on registration), keeps the profiles it is
 * given, checks a PKCS#12 certificate against its password, records every call in CALLS, and has no
 * tunnel, native preferences, logs or certificate stores behind it. A test hands its binder to the
 * bind (Robolectric) and makes the package resolve.
 */
package standin.anyconnect;

import android.os.RemoteException;

import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IConnectionListener;
import com.cisco.anyconnect.vpn.android.service.IImportListener;
import com.cisco.anyconnect.vpn.android.service.IInfoListener;
import com.cisco.anyconnect.vpn.android.service.ILogUpdateListener;
import com.cisco.anyconnect.vpn.android.service.IPrivateVpnService;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IServiceStateListener;
import com.cisco.anyconnect.vpn.android.service.IStatsListener;
import com.cisco.anyconnect.vpn.android.service.IVpnConnectionList;
import com.cisco.anyconnect.vpn.android.service.IVpnLogger;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.JniHashMapParcel;
import com.cisco.anyconnect.vpn.android.service.ManagedCertificate;
import com.cisco.anyconnect.vpn.android.service.NoticeInfo;
import com.cisco.anyconnect.vpn.android.service.OperatingModeParcel;
import com.cisco.anyconnect.vpn.android.service.PreferenceInfoParcel;
import com.cisco.anyconnect.vpn.android.service.VPNStatsParcel;
import com.cisco.anyconnect.vpn.android.service.VpnConnection;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VpnClientAppService extends IVpnService.Stub {

    public static final String PACKAGE = "com.cisco.anyconnect.vpn.android.avf";

    /** Every call, as its method name, in order. */
    public final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());
    /** Imported profiles by name. */
    public final Map<String, String> profiles = new LinkedHashMap<String, String>();
    /** Certificates imported with their password. */
    public final List<byte[]> certificates = new ArrayList<byte[]>();
    /** Set false to have the client's connection listener refused. */
    public boolean acceptConnectionListener = true;

    private final List<IServiceStateListener> mStateListeners = new ArrayList<IServiceStateListener>();
    private String mCurrentProfile;
    private boolean mConnected;

    private boolean call(String name) {
        CALLS.add(name);
        return true;
    }

    @Override public boolean RegisterServiceStateListener(IServiceStateListener listener) throws RemoteException {
        call("RegisterServiceStateListener");
        mStateListeners.add(listener);
        listener.ServiceReadyCB();
        return true;
    }
    @Override public boolean UnregisterServiceStateListener(IServiceStateListener listener) {
        call("UnregisterServiceStateListener");
        return mStateListeners.remove(listener);
    }
    @Override public boolean RegisterStatsListener(IStatsListener listener) { return call("RegisterStatsListener"); }
    @Override public boolean UnregisterStatsListener(IStatsListener listener) { return call("UnregisterStatsListener"); }
    @Override public boolean RegisterLogListener(ILogUpdateListener listener) { return call("RegisterLogListener"); }
    @Override public boolean UnregisterLogListener(ILogUpdateListener listener) { return call("UnregisterLogListener"); }
    @Override public boolean RegisterConnectionListener(IConnectionListener listener) {
        call("RegisterConnectionListener");
        return acceptConnectionListener;
    }
    @Override public boolean UnregisterConnectionListener(IConnectionListener listener) { return call("UnregisterConnectionListener"); }
    @Override public boolean RegisterCertificateListener(ICertificateListener listener) { return call("RegisterCertificateListener"); }
    @Override public boolean UnregisterCertificateListener(ICertificateListener listener) { return call("UnregisterCertificateListener"); }
    @Override public boolean RegisterImportListener(IImportListener listener) { return call("RegisterImportListener"); }
    @Override public boolean UnregisterImportListener(IImportListener listener) { return call("UnregisterImportListener"); }
    @Override public boolean RegisterInfoListener(IInfoListener listener) { return call("RegisterInfoListener"); }
    @Override public boolean UnregisterInfoListener(IInfoListener listener) { return call("UnregisterInfoListener"); }
    @Override public boolean RegisterPromptHandler(IPromptHandler handler) { return call("RegisterPromptHandler"); }
    @Override public boolean UnregisterPromptHandler(IPromptHandler handler) { return call("UnregisterPromptHandler"); }

    /** No tunnel here: a connect is taken and the state becomes connected. */
    @Override public boolean Connect(VpnConnection conn) {
        call("Connect");
        mConnected = true;
        return true;
    }
    @Override public boolean ConnectWithPrefill(VpnConnection conn, JniHashMapParcel prefill) { return Connect(conn); }
    @Override public void Disconnect() {
        call("Disconnect");
        mConnected = false;
    }
    @Override public String GetErrorString(VpnServiceResult result) {
        call("GetErrorString");
        return result.name();
    }
    @Override public String GetDefaultHostname() {
        call("GetDefaultHostname");
        return null;
    }
    @Override public List<String> GetHostnames() {
        call("GetHostnames");
        return new ArrayList<String>();
    }
    @Override public PreferenceInfoParcel GetPreferences() {
        call("GetPreferences");
        return null;
    }
    @Override public boolean IsConnected() {
        call("IsConnected");
        return mConnected;
    }
    @Override public boolean IsVpnServiceAvailable() { return call("IsVpnServiceAvailable"); }
    @Override public boolean SavePreferences(PreferenceInfoParcel prefs) {
        call("SavePreferences");
        return false;
    }
    @Override public void SetBannerResponse(boolean accepted) { call("SetBannerResponse"); }
    @Override public void SetCertBannerResponse(boolean accepted, boolean importCert) { call("SetCertBannerResponse"); }
    @Override public void UserSubmit(ConnectPromptInfoParcel prompt) { call("UserSubmit"); }
    @Override public void SetNewTunnelGroup(String group) { call("SetNewTunnelGroup"); }
    @Override public List<NoticeInfo> GetAppMessages() {
        call("GetAppMessages");
        return new ArrayList<NoticeInfo>();
    }
    @Override public void ClearAppMessages() { call("ClearAppMessages"); }
    @Override public IVpnConnectionList GetConnectionList() {
        call("GetConnectionList");
        return null;
    }
    @Override public IVpnLogger GetVpnLogger() {
        call("GetVpnLogger");
        return null;
    }
    @Override public boolean GetClientCertificates() {
        call("GetClientCertificates");
        return false;
    }
    @Override public void EnableStateNotifications(boolean isEnabled) { call("EnableStateNotifications"); }
    @Override public VPNStatsParcel GetLastStats() {
        call("GetLastStats");
        return null;
    }
    @Override public VpnServiceResult RequestImportPKCS12(byte[] data) {
        call("RequestImportPKCS12");
        return VpnServiceResult.CERT_IMPORT_INVALID_STATE;
    }

    /** SUCCESS when the data is a PKCS#12 store that the password opens. */
    @Override public VpnServiceResult ImportPKCS12WithPassword(byte[] data, String password) {
        call("ImportPKCS12WithPassword");
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
            certificates.add(data);
            return VpnServiceResult.SUCCESS;
        } catch (Exception e) {
            return VpnServiceResult.OPERATION_FAILED;
        }
    }

    @Override public void ShutdownService(String msg) throws RemoteException {
        call("ShutdownService");
        for (IServiceStateListener listener : new ArrayList<IServiceStateListener>(mStateListeners)) {
            listener.ServiceShutdownCB(msg);
        }
    }
    @Override public boolean DeleteCurrentProfile() {
        call("DeleteCurrentProfile");
        if (mCurrentProfile == null) {
            return false;
        }
        profiles.remove(mCurrentProfile);
        mCurrentProfile = null;
        return true;
    }
    @Override public String GetCurrentProfileContents() {
        call("GetCurrentProfileContents");
        return mCurrentProfile == null ? null : profiles.get(mCurrentProfile);
    }

    /** Takes a profile that is XML text; the last one imported is the current one. */
    @Override public boolean ImportProfile(String name, String contents) {
        call("ImportProfile");
        if (name == null || contents == null || !contents.trim().startsWith("<")) {
            return false;
        }
        profiles.put(name, contents);
        mCurrentProfile = name;
        return true;
    }
    @Override public List<ManagedCertificate> EnumerateCertificates(int type) {
        call("EnumerateCertificates");
        return new ArrayList<ManagedCertificate>();
    }
    @Override public boolean DeleteCertificates(int type, List<String> certs) {
        call("DeleteCertificates");
        return false;
    }
    @Override public int GetVpnServiceVersion() {
        call("GetVpnServiceVersion");
        return 3;
    }
    @Override public String GetAnyConnectVersion() {
        call("GetAnyConnectVersion");
        return "stand-in";
    }
    @Override public VpnServiceResult RestoreDefaultL10nData() {
        call("RestoreDefaultL10nData");
        return VpnServiceResult.OPERATION_FAILED;
    }
    @Override public VpnServiceResult ImportServerL10nData(String fileName, String serverAddress) {
        call("ImportServerL10nData");
        return VpnServiceResult.OPERATION_FAILED;
    }
    @Override public boolean IsOperatingMode(OperatingModeParcel mode) {
        call("IsOperatingMode");
        return false;
    }
    @Override public List<String> GetAvailableLocales() {
        call("GetAvailableLocales");
        return new ArrayList<String>();
    }
    @Override public String GetActiveLocale() {
        call("GetActiveLocale");
        return "en";
    }
    @Override public boolean SetFipsMode(boolean enable) {
        call("SetFipsMode");
        return false;
    }
    @Override public IPrivateVpnService GetPrivateApi() {
        call("GetPrivateApi");
        return null;
    }
}
