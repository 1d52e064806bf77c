/*
 * A bound service whose binder receives command results and turns them into server Responses.
 * Static helpers let other code send such results across. Each helper posts a Runnable to the main
 * looper with a one-second delay, builds a new cross-profile binding to this same service class in
 * the user EMMUtil names, and calls the matching IProfileOwnerService method on it. For XML config
 * results, the receiving side merges two statuses for one reference through the shared map from
 * Response.getCopeStatusMap, so the order in which the two reports arrive decides what is sent.
 */
package com.pelvaro.work.EMM.AndroidWork.cope;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.telephony.TelephonyManager;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.location.geofence.GeofenceClient;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.configuration.DeviceInfo;

public class ProfileOwnerService extends Service {

    /**
     * Created once in onCreate and returned for every bind, so all clients share one
     * ProfileOwnerServiceImpl.
     */
    private Binder binder;

    @Override public void onCreate() {
        super.onCreate();
        this.binder = new ProfileOwnerService.ProfileOwnerServiceImpl(this);
    }

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    // Make sure that we are in COPE
    public static boolean respondInProfileOwnerScopeForCope(Context context, Logger logger) {
        // An empty target-user list is treated as not being in COPE mode, and the device-owner
        // check runs only after this one passes.
        if (EMMUtil.getBindDeviceAdminTargetUsers(context).size() == 0) {
            logger.i("Not in COPE mode");
            return false;
        }
        if (!EMMUtil.isDeviceOwner(context)) {
            logger.i("We are not in DO scope");
            return false;
        }
        return true;
    }

    /**
     * Unlike maybeRespondInProfileOwnerScopeForCope, these senders do not check the COPE scope.
     * The reference is unboxed only inside the delayed callback, so a null reference fails there
     * rather than at this call.
     */
    public static void send_XML_CONFIG_DO_ResponseInProfileOwner(final Context context, final Logger logger, final Long reference, final int status,
                                                                 final String name, final boolean postPacket) {
        sendResponseInProfileOwner(context, logger, new OnServiceBoundListener<IProfileOwnerService>() {

            @Override public void onServiceBound(IProfileOwnerService iProfileOwnerService, ResponseListener listener) throws RemoteException {
                logger.i("Passing XML_CONFIG response to profile owner to be sent to server");
                iProfileOwnerService.send_XML_CONFIG_DO_Response(reference, status,
                        name, postPacket);
            }
        });
    }

    public static void send_INVENTORY_ResponseInProfileOwner(final Context context, final Logger logger, final int commandCode, final boolean postPacket) {
        sendResponseInProfileOwner(context, logger, new OnServiceBoundListener<IProfileOwnerService>() {
            @Override public void onServiceBound(IProfileOwnerService iProfileOwnerService, ResponseListener listener) throws RemoteException {
                logger.i("Passing INVENTORY response to profile owner to be sent to server");
                iProfileOwnerService.send_INVENTORY_Response(commandCode, postPacket);
            }
        });
    }

    public static void sendGeofenceResultInProfileOwner(final Context context, final boolean isBreached, final boolean locServiceDisabled, final Logger logger) {
        sendResponseInProfileOwner(context, logger, new OnServiceBoundListener<IProfileOwnerService>() {
            @Override public void onServiceBound(IProfileOwnerService impl, ResponseListener listener) throws RemoteException {
                logger.i("Passing Geo-fence breach response to profile owner to be sent to server");
                impl.sendGeofenceResult(isBreached, locServiceDisabled);
            }
        });
    }

    /**
     * Shared by the three senders. The binding is built and established on the main thread one
     * second after this returns, and each call creates its own Handler and binding.
     */
    private static void sendResponseInProfileOwner(final Context context, Logger logger, final OnServiceBoundListener<IProfileOwnerService> listener) {
        logger.d("Posting message to handler.");
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                getCrossProfileServiceBindingForProfileOwner(context).establish(listener);
            }
        }, 1000);
    }

    // If in COPE and have a reference, send to the PO to report status
    public static boolean maybeRespondInProfileOwnerScopeForCope(final Context context, final Long reference, final int status, final Logger logger) {
        // Checked before the scope test, so a missing reference is never posted and never reaches
        // the unboxing in the callback.
        if(reference == null ) {
            logger.w("reference is null!");
            return false;
        }
        if(!respondInProfileOwnerScopeForCope(context,logger)) {
            return false;
        }
        logger.d("Posting message to handler.");
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                final CrossProfileServiceBinding<IProfileOwnerService> binding = getCrossProfileServiceBindingForProfileOwner(context);

                binding.establish(new OnServiceBoundListener<IProfileOwnerService>() {
                    @Override public void onServiceBound(IProfileOwnerService impl, ResponseListener listener) throws RemoteException {
                        logger.i("Passing response to profile owner to be sent to server");
                        // Actually send the message
                        impl.sendResponse("", reference, status);
                    }
                });
            }
        }, 1000);
        // True means the message was posted, not delivered; anything that fails a second later in
        // the Runnable does not reach this caller.
        return true;
    }


    /**
     * Targets ProfileOwnerService itself in the user from EMMUtil.getTargetBindingUser. The
     * converter wraps the bound IBinder with Stub.asInterface, which gives a Proxy when the binder
     * is in another process.
     */
    private static CrossProfileServiceBinding<IProfileOwnerService> getCrossProfileServiceBindingForProfileOwner(Context context) {
        Class interfaceClass = ProfileOwnerService.class;
        UserHandle targetUser = EMMUtil.getTargetBindingUser(context);

        return new CrossProfileServiceBinding<IProfileOwnerService>(context, interfaceClass, new ServiceInterfaceConverter<IProfileOwnerService>() {
            @Override public IProfileOwnerService convert(IBinder iBinder) {
                return IProfileOwnerService.Stub.asInterface(iBinder);
            }
        }, targetUser);
    }

    /**
     * Packs two statuses into one int: the incoming status goes in bits 8 to 15, bit 16 is always
     * set, and a stored status for a non-zero reference is ORed into the low bits. Example: status
     * 3 with stored 5 gives 768 | 65536 | 5 = 66309, and without an entry 66304. A status above
     * 255 spills into bit 16.
     */
    public static int checkAndAddPOstatus(long reference, int status) {
        int copeStatus = status << 8;
        if (reference != 0 &&
                Response.getCopeStatusMap().containsKey(reference)) {
            copeStatus |= 1 << 16;
            copeStatus |= (Response.getCopeStatusMap().get(reference));
        } else {
            copeStatus |= 1 << 16;
        }
        return copeStatus;
    }

    /**
     * The mirror of checkAndAddPOstatus: the incoming status stays in the low bits and the stored
     * one moves to bits 8 to 15, with bit 16 set either way. Example: status 3 with stored 5 gives
     * 3 | 65536 | 1280 = 66819, and without an entry 65539.
     */
    public static int checkAndAddDOstatus(long reference, int status) {
        int copeStatus = status;
        if (reference != 0 &&
                Response.getCopeStatusMap().containsKey(reference)) {
            copeStatus |= 1 << 16;
            copeStatus |= (Response.getCopeStatusMap().get(reference)) << 8;
        } else {
            copeStatus |= 1 << 16;
        }
        return copeStatus;
    }

    /**
     * Runs calls arriving on this service's binder, using the Service from onCreate as its
     * Context.
     */
    static class ProfileOwnerServiceImpl extends IProfileOwnerService.Stub {
        private final Logger logger = Logger.getLogger(ProfileOwnerService.class.getSimpleName());

        private final Context context;

        @Override public void sendResponse(String unusedName, long reference, int status) throws RemoteException {
            logger.i("Sending response in the scope of PO for reference: " + reference + " and status: " + status);
            // Sends the status unchanged, with no merging through the COPE status map.
            Response.build(KernelService.shtp, ServicesEnumeration
                    .XML_CONFIG)
                    .withStatus(status)
                    .withReference(reference)
                    .send();
        }

        @Override
        public void send_XML_CONFIG_DO_Response(long reference, int status, String name,
                                                boolean postPacket) throws RemoteException {
            int copeStatus = status;
            boolean sendAndDone = true;
            logger.i("Sending XML_CONFIG response in the scope of PO for reference: "
                    + reference + " and status: " + status);
            // For a known non-zero reference there are two cases. If the map still holds the
            // waiting marker, this status takes its place and nothing is sent. Otherwise the
            // stored status is merged in through checkAndAddPOstatus. With no entry, the raw
            // status is sent.
            if (Response.getCopeStatusMap().containsKey(reference) && reference != 0) {
                if (Response.getCopeStatusMap().get(reference) == -2014) {//special status for await PO response
                    logger.d("PO side is not done yet, wait for PO to be done to send the " +
                            "response.");
                    // The entry stays in the map with this status, and the send below is skipped.
                    Response.getCopeStatusMap().put(reference, status);
                    sendAndDone = false;
                } else {
                    logger.d("PO side is done first, now sending the final status");
                    copeStatus = checkAndAddPOstatus (reference, status);
                }
            }
            if (sendAndDone) {
                logger.d("final COPE status is " + copeStatus);
                // The entry is removed before sending, so a later report for the same reference
                // finds no entry and sends its raw status.
                Response.getCopeStatusMap().remove(reference);
                // Actually send the response
                Response.build(KernelService.shtp, ServicesEnumeration
                        .XML_CONFIG)
                        .withStatus(copeStatus)
                        .withReference(reference)
                        .withName(name)
                        .withPostPacket(postPacket)
                        .send();
            }
        }

        @Override public void send_INVENTORY_Response(int commandCode, boolean postPacket) throws RemoteException {
            logger.i("Sending INVENTORY response in the scope of PO for commandcode: " + commandCode);
            // Only codes 1 and 10 produce a response, and code 1 alone passes true as the second
            // argument of DeviceInfo.information. Any other code is only logged.
            if (commandCode == 1 || commandCode == 10) {
                DeviceInfo deviceInfo = new DeviceInfo((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                // Actually send the response
                Response.build(KernelService.shtp, ServicesEnumeration
                        .INVENTORY)
                        .withInventoryServiceHandler(deviceInfo.information(context, commandCode == 1))
                        .withPostPacket(postPacket)
                        .send();
            } else {
                logger.w(commandCode + " not handled in COPE yet. ");
            }
        }

        @Override public void sendGeofenceResult(boolean isBreached, boolean locServiceDisabled) {
            logger.i("Sending Geo-fence breach in the scope of PO");
            // Passes both flags unchanged to GeofenceClient with this service's context.
            GeofenceClient.sendGeofenceResult(context, isBreached, locServiceDisabled);
        }

        public ProfileOwnerServiceImpl(Context context) {
            this.context = context;
        }
    }
}
