/*
 * Answers inventory requests in device owner mode; only applyDevicePolicyAndGet does any work,
 * returning a Bundle of certificate inventory data.
 */
package com.tellelin.manager;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.work.log.Logger;
import com.tellelin.configuration.SoftwareCertificate;

import java.util.List;

public class CopeInventoryManager implements ICopeManager {

    private final Logger logger = Logger.getLogger(CopeInventoryManager.class.getSimpleName());
    private Context context;
    private List<String> name;
    private List<String> value;

    public CopeInventoryManager(Context context, List<String> name, List<String> value) {
        this.context = context;
        this.name = name;
        this.value = value;
    }
    @Override
    public int applyDevicePolicy()
            throws Exception{
        // Always returns 0 without applying anything.
        int lRc = 0;
        logger.w("applyDevicePolicy(): this is not supported yet.");
        return lRc;
    }

    /**
     * Expects name.get(0) to be "commandCode" and value.get(0) to be a number; any other name or
     * code throws, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    @Override
    public Bundle applyDevicePolicyAndGet()
            throws Exception{
        Bundle lBundle = new Bundle();
        String lCommandName=name.get(0);
        if("commandCode".equals(lCommandName)) {
            int command = Integer.parseInt((value.get(0)));
            // 7: certificate inventory
            if (command == 7) {
                // The list from SoftwareCertificate.getParcelableCommand is stored under
                // key_parcelCertInventoryCommand, the only entry in the returned Bundle.
                lBundle.putParcelableArrayList("key_parcelCertInventoryCommand",
                        SoftwareCertificate.getParcelableCommand(context));
            }
            else{
                throw(new Exception("This command code is not supported in COPE DO mode yet:  , " + command));
            }
        }
        else{
            throw(new Exception("WRONG name for command , " + lCommandName));
        }
        return  lBundle;
    }
}
