/*
 * Implements IMDXDevice on a single static MDXDevice that caches the device-management id, name
 * and token last read, for whichever profile was asked. getMDXDevice refreshes that cache from the
 * database. onDeviceStateChange refreshes it, stores the new state under the management id, reads
 * the state back and reschedules the periodic device-check alarm. It then runs wipe or lock
 * handling only when the state read back differs from the new one. Two private convert overloads
 * translate between the two DeviceState enums.
 */
package com.pelvaro.work.MAM;

import android.content.Context;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.mdx.agent.interfaces.IMDXDevice;
import com.pelvaro.mdx.agent.interfaces.MDXDevice;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.DeviceManagementTable;
import com.pelvaro.work.database.helpers.DeviceManagementTableHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.work.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.work.log.Logger;

public class MDXDeviceHelper implements IMDXDevice {
    private static final Logger m_logger = Logger.getLogger(MDXDeviceHelper.class);
    // Cached device management info
    private static MDXDevice mdxDevice = null;


    /**
     * Returns the shared cached instance, not a new one, so a later call for another profile or a
     * delete changes what earlier callers hold.
     */
    @Override
    public MDXDevice getMDXDevice(Context context, int profileId) {
        // Get the database helper
        AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);
        set(DeviceManagementTable.getDeviceManagementInfo(dbh, profileId));
        dbh.close();
        return mdxDevice;
    }

    /**
     * The cache is refreshed first so managementId belongs to profileId. The alarm is rescheduled
     * on every call before handling starts. The helper is closed last because
     * handleDeviceCheckResult uses it.
     */
    @Override
    public void onDeviceStateChange(Context context, int profileId, MAMAppInfo.DeviceState newDeviceState) {
        // Get the database helper
        AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);

        // refresh the cached device info
        getMDXDevice(context, profileId);
        int deviceMgmtId = mdxDevice.managementId;
        // cache the new device state first
        DeviceManagementTableHelper.setDeviceState(dbh, deviceMgmtId, newDeviceState.ordinal());
        // get the last known state of the device directly from the database
        com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState currentDeviceState = DeviceManagementConstants.DeviceState.fromInt(DeviceManagementTableHelper.getLastKnownDeviceState(dbh, deviceMgmtId));
        // reschedule another alarm to handle periodic device check
        MDXAgent.setDeviceCheckAlarm(context, MAMHelper.getContainerSelfDestructPeriod(context, profileId), profileId);
        // handle the device check result
        handleDeviceCheckResult(context, profileId, currentDeviceState, convert(newDeviceState), dbh);

        dbh.close();
    }
    
    // Refreshes the cached device info from the given table row
    public static synchronized void set(DeviceManagementTable dmt) {
        if (mdxDevice == null) {
            mdxDevice = new MDXDevice();
        }
        mdxDevice.managementId = dmt.m_id;
        mdxDevice.name = dmt.m_deviceName;
        mdxDevice.token = dmt.m_deviceToken;
    }

    // Marks the cached device as no longer managed
    public static void delete(int profileId) {
        if (mdxDevice != null) {
            mdxDevice.managementId = -1;
        }
    }

    // a conversion from com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo.DeviceState to com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState
    private static com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState convert(MAMAppInfo.DeviceState newDeviceState) {
        com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState currentDeviceState = com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState.Unknown;
        switch (newDeviceState) {
        case OK:
            currentDeviceState = com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState.OK;
            break;
        case WIPE:
            currentDeviceState = com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState.Wipe;
            break;
        case LOCK:
            currentDeviceState = com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState.Lock;
            break;
        default:
            break;
        }
        return currentDeviceState;
    }
    // a conversion from com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState to com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo.DeviceState
    private static MAMAppInfo.DeviceState convert(com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState currentDeviceState) {
        MAMAppInfo.DeviceState deviceState = MAMAppInfo.DeviceState.UNKNOWN;
        switch (currentDeviceState) {
        case OK:
            deviceState = MAMAppInfo.DeviceState.OK;
            break;
        case Wipe:
            deviceState = MAMAppInfo.DeviceState.WIPE;
            break;
        case Lock:
            deviceState = MAMAppInfo.DeviceState.LOCK;
            break;
        default:
            break;
        }
        return deviceState;
    }

    // acts on a change of the device state from prevState to newState
    private static void handleDeviceCheckResult(Context context, int profileId, 
            com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState prevState, 
            com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants.DeviceState newState,
            AndroidDatabaseHelper dbh) {        
        DSClientExecutionContext executionContext = new DSClientExecutionContext(null, context);
        try {
            // Unknown does nothing and OK only logs on a transition. Wipe and Lock run their
            // handler only on a transition and log either way.
            switch(newState) { // to catch unknown device state
            case OK:
                if(prevState != DeviceManagementConstants.DeviceState.OK) {                
                    m_logger.d("Device now OK");
                }
                break;
            case Unknown:
                break;
            case Wipe:
                if(prevState != DeviceManagementConstants.DeviceState.Wipe) {
                    m_logger.e("Device state set to WIPE");
                    DeviceManagementUtility.handleDeviceWipe(executionContext, profileId, dbh);
                }
                else {
                    m_logger.e("Device state still set to WIPE");
                }
                break;
            case Lock:
                if(prevState != DeviceManagementConstants.DeviceState.Lock) {
                    m_logger.e("Device state set to LOCK");
                    DeviceManagementUtility.handleDeviceLock(executionContext, profileId, dbh);
                }
                else {
                    m_logger.e("Device state still set to LOCK");
                }
                break;
            default:
                m_logger.e("Unknown device state... this should never happen");
                break;
            }
        }
         catch (ProfileNotManagedException e) {
            e.printStackTrace();
        }
    }


}
