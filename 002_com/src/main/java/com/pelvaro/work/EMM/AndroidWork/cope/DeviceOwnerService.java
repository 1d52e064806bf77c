/*
 * Bound service that exposes the IDeviceOwnerService binder to callers in another user profile.
 * onCreate builds one DeviceOwnerServiceImpl and, on Oreo and later, moves the service to the
 * foreground with the COPE notification; onBind then hands that same binder to every client. The
 * static factory gives callers a CrossProfileServiceBinding aimed at this service, using the user
 * from EMMUtil.getTargetBindingUser and a converter that turns the returned binder into the
 * interface. Incoming policy calls are routed by service code to a CopeInventoryManager,
 * CopeXmlManager or CopeSecurityManager, which does the actual work.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.activities.CosuActivity;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.Util;
import com.tellelin.manager.CopeInventoryManager;
import com.tellelin.manager.CopeSecurityManager;
import com.tellelin.manager.CopeXmlManager;
import com.tellelin.manager.ICopeManager;

import java.util.List;

public class DeviceOwnerService extends Service {
    public static final String COPE_NOTIFICATION_CHANNEL_ID = "copeNotificationChannel";
    public static final String COPE_NAME_COMMAND_CODE = "commandCode";

    /**
     * Created once in onCreate and returned by every onBind. All bound clients therefore share one
     * implementation object and its Context and DevicePolicyManager.
     */
    private Binder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself is passed as the Context, so the managers built later run under this
        // service's user and package.
        binder = new DeviceOwnerService.DeviceOwnerServiceImpl(DeviceOwnerService.this);
        // On Oreo and later, resetDefaultRestrictions starts this service with
        // startForegroundService. A service started that way must call startForeground soon after
        // starting, and this call meets that rule.
        if (Util.ATLEAST_OREO) {
            startForeground(1657, EMMUtil.getCopeModeNotification(this));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Builds a binding whose converter goes through Stub.asInterface. Nothing is bound until the
     * caller invokes establish on the returned object.
     */
    public static CrossProfileServiceBinding<IDeviceOwnerService> getCrossProfileServiceBindingForDeviceOwner(Context context) {
        UserHandle handle = EMMUtil.getTargetBindingUser(context);
        return new CrossProfileServiceBinding<IDeviceOwnerService>(context, DeviceOwnerService.class, new ServiceInterfaceConverter<IDeviceOwnerService>() {
            @Override
            public IDeviceOwnerService convert(IBinder iBinder) {
                // Returns null for a null binder, the local stub when the binder lives in this
                // process, and otherwise a Proxy that marshals calls.
                return IDeviceOwnerService.Stub.asInterface(iBinder);
            }
        }, handle);
    }

    /**
     * Implementation of the IDeviceOwnerService AIDL interface, running in the device owner scope.
     */

    static class DeviceOwnerServiceImpl extends IDeviceOwnerService.Stub {
        private final Logger logger = Logger.getLogger(DeviceOwnerService.class.getSimpleName());
        private final Context context;
        private final DevicePolicyManager dpm;

        private DeviceOwnerServiceImpl(Context context) {
            this.context = context;
            dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        @Override
        public int applyDevicePolicy(int i, String nandshake, List<String> accumulator, List<String> devices, long timeout) throws RemoteException {
            // Stays 1 when the code matches no manager or the manager throws. Callers get 1 in
            // both cases, and the exception is only logged.
            int ret = 1;
            ICopeManager iManager = getCopeManager(i, nandshake, accumulator, devices, timeout);
            if (iManager != null) {
                try {
                    ret = iManager.applyDevicePolicy();
                } catch (Exception t) {
                    logger.e("Exception occurred applying the policy in device owner scope", t);
                }
            }
            // These role checks are logged after every call, whether or not a manager ran.
            logger.i("Is device owner: " + EMMUtil.isDeviceOwner(context));
            logger.i("Is profile owner: " + EMMUtil.isProfileOwner(context));
            return ret;
        }

        @Override
        public Bundle applyDevicePolicyAndGet(int i, String nandshake, List<String> accumulator, List<String> devices, long timeout) throws RemoteException {
            // Stays null for an unsupported code or a failing manager. The stub then writes a 0
            // marker and the caller receives null.
            Bundle result = null;
            ICopeManager iManager = getCopeManager(i, nandshake, accumulator, devices, timeout);
            if (iManager != null) {
                try {
                    result = iManager.applyDevicePolicyAndGet();
                } catch (Exception t) {
                    logger.e("Exception occurred applying the policy in device owner scope", t);
                }
            }
            logger.i("Is device owner: " + EMMUtil.isDeviceOwner(context));
            logger.i("Is profile owner: " + EMMUtil.isProfileOwner(context));
            return result;
        }

        @Override
        public Bundle getDiagnosticsInfo(String type) throws RemoteException {
            logger.i("Received call getDiagnosticsInfo()");
            // Always returns an empty Bundle. A non-empty type is only logged as unsupported, and
            // an empty or null type is not logged at all.
            Bundle bundle = new Bundle();
            try {
                if (!TextUtils.isEmpty(type)) {
                    logger.i(String.format("Unsupported diagnostics type: %s", type));
                }
            } catch (Exception ex) {
                logger.e("Received exception processing diagnostics: ", ex);
            }
            logger.i("Returning from getDiagnosticsInfo()");
            return bundle;
        }

        /**
         * Maps the code to a manager by comparing it with ServicesEnumeration ids. Only the XML
         * manager receives timeout and nandshake. Any other code yields null, so the public
         * methods fall back to their defaults.
         */
        private ICopeManager getCopeManager(int code, String nandshake, List<String> accumulator, List<String> devices, long timeout) {
            ICopeManager copeManager = null;
            if (code == ServicesEnumeration.INVENTORY.getId()) {
                copeManager = new CopeInventoryManager(context, accumulator, devices);
            } else if (code == ServicesEnumeration.XML_CONFIG.getId()) {
                copeManager = new CopeXmlManager(context, accumulator, devices, timeout, nandshake);
            } else if (code == ServicesEnumeration.SECURITY.getId()) {
                copeManager = new CopeSecurityManager(context, accumulator, devices);
            } else {
                logger.i("Unsupported service code: " + code);
            }
            return copeManager;
        }

        @Override
        public void notifyUserIsUnlocked(UserHandle forUser) throws RemoteException {
            //not implemented in DO scope
        }

        @Override
        public void resetDefaultRestrictions() throws RemoteException {

            // Builds the post-provisioning extras on a CosuActivity intent without starting the
            // activity. Only the extras are passed to the lock-task helper.
            Intent setupActivityIntent = CosuActivity.setDeviceOwnerPostProvisioningIntentExtras(
                    new Intent(context, CosuActivity.class));
            CosuActivity.LockTaskModeHelper lockTaskModeHelper = new CosuActivity.LockTaskModeHelper(
                    context);
            lockTaskModeHelper.handleLockTaskMode(setupActivityIntent.getExtras());

            // Restarts this service in foreground mode on Oreo and later, and onCreate then calls
            // startForeground.
            if (Util.ATLEAST_OREO) {
                logger.i("Bring DeviceOwnerService to foreground");
                Intent intent = new Intent(context, DeviceOwnerService.class);
                context.startForegroundService(intent);
            }
        }

        @Override
        public void notifyProfileProvisioned(UserHandle profileUser) throws RemoteException {
            //not implemented in DO scope
        }
    }
}
