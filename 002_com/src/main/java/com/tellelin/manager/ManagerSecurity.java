/*
 * Reads the security commands carried by one incoming packet and acts on each one in turn. The
 * commands are selective and full wipe, device and container lock, container unlock and password
 * reset, Knox attestation, SD card wipe, email attachment certificate install and shared device
 * status. The constructor runs the whole batch, so creating an instance is what processes the
 * commands. Each command is matched through shouldProcessCommandForCode, which also filters by
 * DirectBoot state, and most branches reply to the server over the shared SHTP. In COPE mode, full
 * wipe and device lock are sent across profiles to the device owner service, and the lock result
 * comes back through a one-slot queue filled by the binding callback.
 */
package com.tellelin.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.RemoteException;

import com.pelvaro.work.EMM.AndroidWork.cope.DeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.OnServiceBoundListener;
import com.pelvaro.work.EMM.AndroidWork.cope.ResponseListener;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.AdminUtil;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.htcmdm.HtcMdmApiCheck;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.AttestationCheck;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Container;
import com.tellelin.samsungmdm.Restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class ManagerSecurity {

    // name of the unique key sent to the device owner in the command to lock
    public static final String LOCK_COMMAND_NEW_UNIQUE_KEY = "lockNewPass";

    public static final String IS_SELECTIVE_WIPE_PUSHED = "selectiveWipe";

    public static final String PREFS_PARAMS = "selectiveWipePushed";

    static final Logger logger = Logger.getLogger("ManagerSecurity");

    private Context ctxSecurity = null;
    private DynamicDataHandler ddhSecurity = null;
    private SHTP shtpSecurity = null;
    /**
     * Holds at most one result code from the device owner's applyDevicePolicy. The lock branch
     * clears it, starts the cross-profile call and waits on it, and offer quietly drops a second
     * result while one is still unread.
     */
    private BlockingQueue<Integer> CopeResultQueue = new ArrayBlockingQueue<Integer>(1);

    /**
     * Stores the collaborators and then processes every pending command at once, so the context,
     * SHTP and handler must be ready before construction.
     */
    public ManagerSecurity(Context context, SHTP shtp, DynamicDataHandler ddh) {

        ctxSecurity = context;
        ddhSecurity = ddh;
        shtpSecurity = shtp;
        manager();
    }

    public void manager() {
        // The handler is cast without a check, so the DynamicDataHandler must carry a
        // SecurityServiceHandler. Each command is handled inside its own try, so a failing command
        // is logged and the loop goes on to the next.
        SecurityServiceHandler sec = (SecurityServiceHandler) ddhSecurity.getDataHandler();
        List<SecurityCommand> cmdList = sec.getCmdList();
        for (SecurityCommand securityCommand : cmdList) {
            int commandCode = securityCommand.getCommandCode();
            int options = securityCommand.getOptions();
            String data = securityCommand.getData();
            logger.d("Received " + commandCode + " security command");
            try {
                // isNotCopeMode is negated here, and isCopeMode decides whether wipe and lock are
                // routed to the device owner.
                boolean isCopeMode = !EMMUtil.isNotCopeMode(ctxSecurity);
                logger.i("is in COPE mode : " + isCopeMode);
                if (shouldProcessCommandForCode(commandCode, 5)) {
                    logger.i("Server sent a Wipe request");
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "SelectiveWipeFromServer");
                    EMMProviderFactory.getEMMType(ctxSecurity).selectiveWipe(shtpSecurity, ctxSecurity, false);
                    logger.i("Performed Selective Wipe : Received WIPE request :Security Command ::" + commandCode);
                } else if (shouldProcessCommandForCode(commandCode, 0)) {
                    logger.i("Schedule Full Wipe : Received Full Wipe Security Command");
                    // Like the other replying branches, this decrements the SHTP's received packet
                    // count and publishes the same SHTP through KernelService.shtp before acting.
                    shtpSecurity.packetReceived--;
                    KernelService.shtp = shtpSecurity;
                    // The wipe flag is written to FileConfig first with apply. It is set back to
                    // false with a synchronous commit only when AdminUtil.wipe reports failure
                    // outside COPE mode.
                    SharedPreferences preferences = ctxSecurity.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putBoolean("wipe", true);
                    prefsEditor.apply();
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy", "FullWipe");
                    if(isCopeMode) {
                        List<String> keys = new ArrayList<>();
                        List<String> values = new ArrayList<>();
                        keys.add("commandCode");
                        values.add(commandCode + "");
                        // The only key sent is the command code 0, and the callback for code 0
                        // reports to the server through sendResponseToServer first. This branch
                        // does not read the return value or any queued result.
                        maybeApplyInDeviceOwnerScopeForCope(commandCode,keys,values);
                    } else if(!AdminUtil.wipe(ctxSecurity, options == 1, logger)) {
                        prefsEditor.putBoolean("wipe", false);
                        prefsEditor.commit();
                    }

                } else if (shouldProcessCommandForCode(commandCode, 2)) {
                    logger.i("Server sent a lock command");
                    AnalyticsHelper.sendCustomEvent("SecurityPolicy",
                            "DeviceLock",
                            Build.VERSION.CODENAME);
                    shtpSecurity.packetReceived--;
                    KernelService.shtp = shtpSecurity;
                    if(isCopeMode) {
                        List<String> keys = new ArrayList<>();
                        List<String> values = new ArrayList<>();
                        keys.add("commandCode");
                        values.add(commandCode + "");
                        // The data field of the command is optional.
                        // If provided, it is passed on as the new password for the lock.
                        if(securityCommand.getData() != null && securityCommand.getData().length() > 0) {
                            keys.add(LOCK_COMMAND_NEW_UNIQUE_KEY);
                            values.add(securityCommand.getData());
                        }
                        // clear the queue so only the result for this command is read
                        CopeResultQueue.clear();
                        maybeApplyInDeviceOwnerScopeForCope(commandCode, keys, values);
                        // Waits up to 20 seconds for the device owner's result. If
                        // maybeApplyInDeviceOwnerScopeForCope skips the binding, nothing is
                        // queued, so the poll times out and returns null.
                        Integer response = CopeResultQueue.poll(20L, TimeUnit.SECONDS);
                        // Only a result code of exactly 0 counts as success. Null from a timeout
                        // or any non-zero code, such as 1, gives false, which is sent with reply
                        // code 3.
                        boolean lockResult = response == null || response != 0 ?
                                false : true;
                        AdminUtil.sendResponseForLockCommand(lockResult, 3);
                    } else {
                        // Outside COPE the lock goes to the provider chosen for this device, with
                        // the command data as the password argument; that data may be null.
                        boolean succeeded = EMMProviderFactory.getEMMType(ctxSecurity).lock(ctxSecurity, securityCommand.getData(), null);
                        AdminUtil.sendResponseForLockCommand(succeeded, 3);
                    }
                } else if (shouldProcessCommandForCode(commandCode, 10)) {
                    logger.i("Server sent a lock Container request");
                    shtpSecurity.packetReceived--;
                    KernelService.shtp = shtpSecurity;
                    if(Check.haveKnoxAPI(ctxSecurity)) {
                        // Container commands answer with a reply code one above the request, so 10
                        // gives 11, 12 gives 13 and 14 gives 15. Without the Knox API a fixed
                        // status of 1 is sent in place of the Container result.
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, Container.lock(ctxSecurity),
                                11, false, null);
                    } else {
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1,
                                11, false, null);
                    }
                } else if (shouldProcessCommandForCode(commandCode, 20)) {
                    logger.i("Server sent a lock COPE Container request");
                    shtpSecurity.packetReceived--;
                    KernelService.shtp = shtpSecurity;
                    if(isCopeMode) {
                        // Code 20 reuses the provider's device lock and replies with code 21.
                        // Outside COPE it sends status 1 without locking.
                        boolean succeeded = EMMProviderFactory.getEMMType(ctxSecurity).lock(ctxSecurity, securityCommand.getData(), null);
                        AdminUtil.sendResponseForLockCommand(succeeded, 21);
                    } else {
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1,
                                21, false, null);
                    }
                } else if (shouldProcessCommandForCode(commandCode, 12)) {
                    logger.i("Server sent an unlock Container request");
                    shtpSecurity.packetReceived--;
                    KernelService.shtp = shtpSecurity;
                    if(Check.haveKnoxAPI(ctxSecurity)) {
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, Container.unlock(ctxSecurity),
                                13, false, null);
                    } else {
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1,
                                13, false, null);
                    }
                } else if (commandCode == 14) {
                    logger.i("Server sent a Container password change request");
                    shtpSecurity.packetReceived--;
                    KernelService.shtp = shtpSecurity;
                    if(Check.haveKnoxAPI(ctxSecurity)) {
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, Container.pwdReset(ctxSecurity),
                                15, false, null);
                    } else {
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1,
                                15, false, null);
                    }
                } else if (shouldProcessCommandForCode(commandCode, 16)) {
                    logger.i("Server sent a Knox Attestation request");
                    // Attestation sets KernelService.shtp but does not decrement packetReceived
                    // and sends no Response here. The raw command data goes to AttestationCheck.
                    KernelService.shtp = shtpSecurity;
                    AttestationCheck.startAttestation(ctxSecurity, data, true);
                } else if (shouldProcessCommandForCode(commandCode, 7)) {
                    logger.i("Server sent a SD Card wipe request");
                    IZpHtcMdmExecutor zpHtcMdm = null;
                    // The HTC executor is loaded only when the HTC API check passes, so zpHtcMdm
                    // stays null on other devices.
                    if(HtcMdmApiCheck.checkForHtcAPI()) {
                        zpHtcMdm = HtcMdmExecutorLoader.load(ctxSecurity);
                    }
                    // the SD card is not wiped; a failure is reported in both cases
                    if(zpHtcMdm == null) {
                        logger.w("htcmdm:  failed to start SD_CARD_WIPE_REQUEST, HTC MDM is not available");
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1, 8, false, null);
                    } else {
                        logger.i("htcmdm:  running SD_CARD_WIPE_REQUEST, HTC MDM is available -- but no, disabled for EWB-10456, will re-enable some day for EWB-10492, presuming failure for now!");
                        new Response(shtpSecurity, ServicesEnumeration.SECURITY, 1, 8, false, null);
                    }
                } else if (shouldProcessCommandForCode(commandCode, 9)) {
                    // The data must be a JSON object with the string fields data, holding Base64
                    // certificate bytes, and secret. A missing field or malformed JSON throws
                    // JSONException, which the loop's catch logs.
                    JSONObject jsonObject = new JSONObject(securityCommand.getData());
                    String data2 = jsonObject.getString("data");
                    String data3 = jsonObject.getString("secret");
                    byte[] ica = Base64.decode(data2);
                    Cert.setEmailAttachmentCert(ctxSecurity, ica, data3);
                } else if (shouldProcessCommandForCode(commandCode, 18)) {
                    logger.i("Server sent a Shared device status");
                    // The shared device status comes from the options value, not from the data
                    // string.
                    shtpSecurity.packetReceived--;
                    SharedDevice.setStatus(ctxSecurity, options);
                }
            } catch (Exception e) {
                logger.w("", e);
            }
        }
    }

    /**
     * Returns true only when the two codes match and, under DirectBoot, the expected code is 2,
     * 10, 12 or 14. For example, a received 5 checked against 5 during DirectBoot returns false,
     * so selective wipe does not run until the device leaves DirectBoot.
     */
    public boolean shouldProcessCommandForCode(int receivedCommandCode, int commandCode) {
        boolean shouldProcess = false;
        if(WorkUtils.isDirectBoot(Monitor.getAppContext())) {
            // under DirectBoot only lock, lock container, unlock container and container password change are processed
            switch (commandCode) {
                case 2:
                case 10:
                case 12:
                case 14: {
                    logger.d("Command can be processed under DirectBoot");
                    break;
                }
                default:
                    return shouldProcess;
            }
        }

        if(receivedCommandCode == commandCode) {
            shouldProcess = true;
        }
        return shouldProcess;
    }

    /**
     * Sends a command to the device owner across profiles and returns true once binding is
     * requested. It returns false and sends nothing when there is no cross-profile target user or
     * when this app is itself the device owner. The work runs later in onServiceBound, so true
     * does not mean the policy has been applied.
     */
    private boolean maybeApplyInDeviceOwnerScopeForCope(int command, List<String> keys, List<String> values) throws RemoteException {
        //do the client command in device owner scope if we are in the work profile
        if (EMMUtil.getBindDeviceAdminTargetUsers(ctxSecurity).size() == 0) {
            logger.i("Not in COPE mode. Skipping service binding");
            return false; // Not in COPE mode. Skipping service binding
        }
        boolean ourWorkProfile = EMMUtil.isDeviceOwner(ctxSecurity);
        if (ourWorkProfile) {
            logger.i("We are already in device owner scope");
            return false; // We are already in device owner scope
        }
        logger.i("Sending the command to device owner");
        DeviceOwnerService.getCrossProfileServiceBindingForDeviceOwner(ctxSecurity).establish(new OnServiceBoundListener<IDeviceOwnerService>() {
            @Override
            public void onServiceBound(IDeviceOwnerService service, ResponseListener listener) throws RemoteException {
                logger.i("Sending the payload to device owner to apply");
                // For full wipe, the server is answered before the device owner applies the
                // command.
                if (command == 0) {
                    sendResponseToServer();
                }
                // Keys and values are parallel lists that the device owner applies under the
                // SECURITY service id. Its result code is queued for the lock branch to read.
                final int resultCode = service.applyDevicePolicy(ServicesEnumeration.SECURITY.getId(), null, keys, values, 0L);
                CopeResultQueue.offer(resultCode);
            }
        });
        return true;
    }

    /**
     * Tells the server whether the agent is ready for a full wipe. The result is false if device
     * admin is not active; otherwise it is true after Samsung restrictions are dropped when that
     * API is present. The finally block sends the response in every case, including when
     * Restriction.selectiveWipe throws.
     */
    private boolean sendResponseToServer(){
        boolean success = false;
        try{
            if (!AdminUtil.isAdminActive(ctxSecurity, logger)) {
                throw new Exception("Could not wipe (agent is not an admin)");
            }

            if(Check.haveSamsungAPI(ctxSecurity)) {
                logger.i("Samsung api detected, so dropping all restrictions before wipe.");
                Restriction.selectiveWipe(ctxSecurity);
            }

            success = true;
        } catch (Exception e) {
            logger.e("Could not perform full wipe : (agent is not an admin)",e);
        }finally {
            AdminUtil.sendResponseToServer(success, logger);
        }
        return success;
    }
}
