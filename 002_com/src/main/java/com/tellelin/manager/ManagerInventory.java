package com.tellelin.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.pelvaro.work.EMM.AndroidWork.cope.DeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.IDeviceOwnerService;
import com.pelvaro.work.EMM.AndroidWork.cope.OnServiceBoundListener;
import com.pelvaro.work.EMM.AndroidWork.cope.ParcelableCertInventoryCommand;
import com.pelvaro.work.EMM.AndroidWork.cope.ResponseListener;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.configuration.DeviceInfo;
import com.tellelin.configuration.SoftwareCertificate;
import com.tellelin.configuration.SoftwareInventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles one inventory request at construction and answers through Response. Exceptions are only
 * logged, so a failure sends no answer.
 */
public class ManagerInventory {

    /**
     * Must match the key under which the device owner side puts the certificate list into the
     * returned Bundle.
     */
    public static final String KEY_PARCELABLE_CERT_INVENTORY_COMMAND = "key_parcelCertInventoryCommand";
    final static Logger logger = Logger.getLogger("ManagerInventory");
    private Context ctx = null;
    private SHTP shtp = null;
    private DynamicDataHandler ddh = null;

    @SuppressWarnings("static-access")
    public ManagerInventory(Context ctxInv, SHTP shtpIn, DynamicDataHandler ddhGPS) {
        this.shtp = shtpIn;
        this.ddh = ddhGPS;
        this.ctx = ctxInv;
        manager();
    }

    public void manager() {
        try {
            logger.d("manager() : ");
            InventoryServiceHandler disv = (InventoryServiceHandler) ddh.getDataHandler();
            // Only the first command is handled.
            List<InventoryCommand> iclt = new ArrayList<>();
            iclt = disv.getCmdList();
            // An empty command list throws here. The catch below logs it and nothing is sent.
            InventoryCommand ic = iclt.get(0);
            logger.d("managerInventory() : " + ic.getCommandCode());
            switch (ic.getCommandCode()) {

            case 1: {
                DeviceInfo deviceInfo = new DeviceInfo(
                        (TelephonyManager) ctx
                                .getSystemService(Context.TELEPHONY_SERVICE));
                Response response = new Response(
                        shtp,
                        ServicesEnumeration.INVENTORY,
                        deviceInfo.information(ctx,
                                true),
                        false);
            }
                break;

            case 2:

            case 5:
            case 6:
            case 8:
            case 9: {
                // The command code itself selects what SoftwareInventory collects, so all these
                // codes share one path.
                SoftwareInventory sli = new SoftwareInventory(ctx);
                Response response = new Response(
                        shtp,
                        ServicesEnumeration.INVENTORY,
                        sli.execute(ic
                                .getCommandCode()),
                        false);
            }
                break;
            // In the managed case the reply is sent later from the service callback, not before
            // manager() returns.
            case 7: {
                // Check whether the device is bound to a device owner or profile owner.
                boolean isDeviceOwnerOrProfileOwner = EMMUtil.getBindDeviceAdminTargetUsers(ctx).size() > 0;
                if (!isDeviceOwnerOrProfileOwner) {
                    // Device is not managed by DO or PO.
                    Response response = new Response(shtp, ServicesEnumeration.INVENTORY,
                            SoftwareCertificate.execute(ctx, ic.getCommandCode()), false);
                } else {
                    // Fetch the certificate inventory through the device owner service.
                    processForCopeMode(SoftwareCertificate.execute(ctx, ic.getCommandCode()));
                }
            }
                break;
            default: {
                logger.w("Unknown inventory command (" + ic.getCommandCode() + ")");
            }
            }// switch
        } catch (Exception ioe) {
            logger.e("", ioe);
        }
    }

    /**
     * Binds to the device owner service and asks it for the certificate inventory (command code 7).
     * The returned parcelable commands are converted and added to the given handler, which is then
     * sent to the server.
     *
     * @param inventoryServiceHandler - Object that will be filled in with command received from device policy service.
     */
    private void processForCopeMode(final InventoryServiceHandler inventoryServiceHandler) {
        // Establish service with COPE policy
        DeviceOwnerService.getCrossProfileServiceBindingForDeviceOwner(ctx)
                .establish(new OnServiceBoundListener<IDeviceOwnerService>() {
                    
                    @Override
                    public void onServiceBound(IDeviceOwnerService service,
                                               ResponseListener finalResponseListener)
                            throws RemoteException {
                        logger.i("Service is bound. Sending the payload to device owner to apply");

                        // build all keys and values for restrictions
                        List<String> keys = new ArrayList<>();
                        List<String> values = new ArrayList<>();
                        // Keys and values are index-aligned lists: key i gets value i. Here the
                        // only pair is commandCode=7.
                        String certCommand = "commandCode";
                        String commandCode = "7";
                        keys.add(certCommand);
                        values.add(commandCode);

                        // Request id is passed as 0.
                        Bundle restrictionsBundle = service.applyDevicePolicyAndGet
                                (ServicesEnumeration.INVENTORY.getId(), null, keys, values, 0L);
                        // A null bundle or a missing list still falls through to the Response
                        // below. The server then gets the handler holding only what
                        // SoftwareCertificate filled in.
                        if (restrictionsBundle != null) {
                            // Tell the bundle what class loader to use to unpack the data from the other side
                            restrictionsBundle.setClassLoader(getClass().getClassLoader());
                            // Retrieve the parcelable from the bundle
                            ArrayList<ParcelableCertInventoryCommand> parcelCertInventoryCommandList =
                                    restrictionsBundle.getParcelableArrayList(KEY_PARCELABLE_CERT_INVENTORY_COMMAND);
                            if (parcelCertInventoryCommandList != null) {
                                List<InventoryCommand> icList = inventoryServiceHandler.getCmdList();
                                for (ParcelableCertInventoryCommand pcic : parcelCertInventoryCommandList) {
                                    // Converted commands are appended to the handler's own list,
                                    // after any entries it already holds.
                                    icList.add(convert(pcic));
                                }
                            } else {
                                logger.e("The bundle returned does not have parcelable in it!");
                            }
                        } else {
                            logger.e("applyDevicePolicyAndGet() returned null!");
                        }

                        // send response to server after filling in with data.
                        new Response(shtp, ServicesEnumeration.INVENTORY, inventoryServiceHandler, false);
                    }
                }, new ResponseListener() {
                    @Override
                    public void onResponse(long requestId, int responseCode) {
                        // not used
                    }
                });

    }

    /**
     * Convert the given parcelable to a certificate inventory command.
     *
     * @param pcic - parcelable command class to convert.
     * @return - the matching inventory command.
     */
    private static InventoryCommand convert(ParcelableCertInventoryCommand pcic) {
        // The code is fixed at 7 because only certificate inventory comes back through this path.
        InventoryCommand command = new InventoryCommand(7);
        command.setCertType(pcic.getCertType());
        command.setCertId(pcic.getCertId());
        command.setFlags(pcic.getFlags());
        command.setCertFingerprint(pcic.getFingerPrint());
        return command;
    }

}
