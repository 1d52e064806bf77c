/*
 * Stand-in for the outside VPN app's network component host service (NCHS), which installs and runs
 * the native VPN components with system privileges. Written from its callers in com.cisco.anyconnect:
 * it answers binds for the host interface (INetworkComponentHostService) and, with that action, the
 * support interface (INetworkComponentSupportService). It keeps the components it is asked to install
 * in memory, records every call in CALLS, and has no native components to run: the device counts as
 * supported, the support service has no device-admin certificates and trusts no server chain.
 */
package com.cisco.android.nchs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.cisco.android.nchs.aidl.ByteArrayParcel;
import com.cisco.android.nchs.aidl.CertificateChain;
import com.cisco.android.nchs.aidl.INCHSShutdownListener;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentSupportService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NCHSStateParcel;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.aidl.StringBuilderParcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NetworkComponentHostService extends Service {

    /** Every call, as "Method package ...", in order. */
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    /** Installed components by package: their state and properties. */
    static final Map<String, NCHSState> STATES = Collections.synchronizedMap(new LinkedHashMap<String, NCHSState>());
    static final Map<String, Map<String, String>> PROPERTIES = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

    private final RemoteCallbackList<INCHSShutdownListener> mShutdownListeners = new RemoteCallbackList<INCHSShutdownListener>();

    private static NCHSReturnCodeParcel result(NCHSReturnCode code) {
        return new NCHSReturnCodeParcel(code);
    }

    private static NCHSReturnCodeParcel done() {
        return result(NCHSReturnCode.RESULT_OPERATION_COMPLETED);
    }

    private final INetworkComponentHostService.Stub mHost = new INetworkComponentHostService.Stub() {
        @Override
        public NCHSReturnCodeParcel RegisterShutdownListener(String packageName, INCHSShutdownListener listener) {
            CALLS.add("RegisterShutdownListener " + packageName);
            mShutdownListeners.register(listener);
            return done();
        }

        @Override
        public NCHSReturnCodeParcel UnregisterShutdownListener(String packageName, INCHSShutdownListener listener) {
            CALLS.add("UnregisterShutdownListener " + packageName);
            mShutdownListeners.unregister(listener);
            return done();
        }

        @Override
        public NCHSReturnCodeParcel UpdateComponentState(String packageName, String userFacingText, NCHSStateParcel state) {
            CALLS.add("UpdateComponentState " + packageName + " " + state.getState() + " " + userFacingText);
            if (!STATES.containsKey(packageName)) {
                return result(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
            STATES.put(packageName, state.getState());
            return done();
        }

        @Override
        public NCHSReturnCodeParcel InstallNetworkComponent(String packageName, String archivePath, String signaturePath, int uid) {
            CALLS.add("InstallNetworkComponent " + packageName + " " + archivePath + " " + signaturePath);
            if (!new java.io.File(archivePath).isFile() || !new java.io.File(signaturePath).isFile()) {
                return result(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
            STATES.put(packageName, NCHSState.IDLE);
            return done();
        }

        @Override
        public NCHSReturnCodeParcel UninstallNetworkComponent(String packageName) {
            CALLS.add("UninstallNetworkComponent " + packageName);
            STATES.remove(packageName);
            PROPERTIES.remove(packageName);
            return done();
        }

        @Override
        public NCHSReturnCodeParcel IsDeviceInfoAvailable() {
            CALLS.add("IsDeviceInfoAvailable");
            return done();
        }

        @Override
        public NCHSReturnCodeParcel IsDeviceSupported() {
            CALLS.add("IsDeviceSupported");
            return done();
        }

        @Override
        public NCHSReturnCodeParcel IsNetworkComponentInstalled(String packageName) {
            CALLS.add("IsNetworkComponentInstalled " + packageName);
            return result(STATES.containsKey(packageName) ? NCHSReturnCode.RESULT_OPERATION_COMPLETED : NCHSReturnCode.RESULT_OPERATION_FAILED);
        }

        @Override
        public NCHSReturnCodeParcel GetNetworkComponentProperty(String packageName, String key, StringBuilderParcel value) {
            CALLS.add("GetNetworkComponentProperty " + packageName + " " + key);
            Map<String, String> props = PROPERTIES.get(packageName);
            if (props == null || !props.containsKey(key)) {
                return result(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
            value.getStringBuilder().append(props.get(key));
            return done();
        }

        @Override
        public NCHSReturnCodeParcel SetNetworkComponentProperty(String packageName, String key, String value) {
            CALLS.add("SetNetworkComponentProperty " + packageName + " " + key + " " + value);
            if (!STATES.containsKey(packageName)) {
                return result(NCHSReturnCode.RESULT_OPERATION_FAILED);
            }
            Map<String, String> props = PROPERTIES.get(packageName);
            if (props == null) {
                props = new HashMap<String, String>();
                PROPERTIES.put(packageName, props);
            }
            props.put(key, value);
            return done();
        }

        @Override
        public NCHSReturnCodeParcel SetDisplayNotifications(String packageName, String notification, boolean display) {
            CALLS.add("SetDisplayNotifications " + packageName + " " + notification + " " + display);
            return done();
        }

        @Override
        public NCHSReturnCodeParcel ShutdownService(String packageName, String message) {
            CALLS.add("ShutdownService " + packageName + " " + message);
            int n = mShutdownListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                try {
                    mShutdownListeners.getBroadcastItem(i).NCHSShutdownCB(packageName);
                } catch (Exception e) {
                    // a listener that is gone is skipped
                }
            }
            mShutdownListeners.finishBroadcast();
            stopSelf();
            return done();
        }

        @Override
        public List<NativeComponentInfo> GetAllComponentInfo() {
            CALLS.add("GetAllComponentInfo");
            List<NativeComponentInfo> infos = new ArrayList<NativeComponentInfo>();
            synchronized (STATES) {
                for (Map.Entry<String, NCHSState> e : STATES.entrySet()) {
                    infos.add(new NativeComponentInfo(e.getKey(), e.getValue()));
                }
            }
            return infos;
        }
    };

    private final INetworkComponentSupportService.Stub mSupport = new INetworkComponentSupportService.Stub() {
        @Override
        public NCHSReturnCodeParcel GetDeviceAdminPKCS12ClientCertificates(String alias, ByteArrayParcel certs) {
            CALLS.add("GetDeviceAdminPKCS12ClientCertificates " + alias);
            return result(NCHSReturnCode.RESULT_OPERATION_FAILED);
        }

        @Override
        public int VerifyServerCertificateChain(CertificateChain chain) {
            CALLS.add("VerifyServerCertificateChain " + chain.getDerEncodedCerts().size());
            return -1;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (INetworkComponentSupportService.class.getName().equals(intent.getAction())) {
            return mSupport;
        }
        return mHost;
    }
}
