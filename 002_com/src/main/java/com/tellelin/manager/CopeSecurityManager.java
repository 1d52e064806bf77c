/*
 * Carries out a server security command: value.get(0) gives the command code, 0 for a full wipe
 * and 2 for a lock, and the name and value lists are read as parallel key and value entries.
 * applyDevicePolicy parses the code and hands it to securityCommand. securityCommand either
 * records a wipe flag before wiping, or looks up an optional new password and then calls
 * performDeviceLock. Each path returns 0 on success and 1 on failure, and applyDevicePolicy passes
 * that value straight to its caller.
 */
package com.tellelin.manager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.configuration.AdminUtil;

import java.util.List;

/**
 * Process Security command passed from service
 */

public class CopeSecurityManager implements ICopeManager {
    private static final Logger logger =
            Logger.getLogger(CopeSecurityManager.class.getSimpleName());
    private Context context;
    private ManagerSecurity manager;
    private List<String> name;
    private List<String> value;
    public CopeSecurityManager(Context context, List<String> name, List<String> value) {
        this.context = context;
        this.name = name;
        this.value = value;
    }

    @Override
    public int applyDevicePolicy()
            throws Exception{
        // A non-numeric first value makes Integer.parseInt throw NumberFormatException, which
        // propagates out of this method.
        return securityCommand(Integer.parseInt(value.get(0)));
    }

    @Override
    public Bundle applyDevicePolicyAndGet()
            throws Exception{
        logger.w("applyDevicePolicyAndGet(): this is not supported yet.");
        return null;
    }


    /**
     * Process security command passed from server using command code
     * @param commandCode the security command code (0: wipe, 2: lock)
     * @return 0 on success, 1 if the device lock or wipe failed
     * @throws RemoteException if a remote call fails
     */
    public int securityCommand(int commandCode) throws RemoteException {
        SharedPreferences sp = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        logger.i("security command: [" + commandCode + "]");
        String lPassword=null;
        if (commandCode == 0) {
            AnalyticsHelper.sendCustomEvent("SecurityPolicy", "FullWipe");
            // The wipe flag is written before the wipe starts; apply writes it to disk
            // asynchronously.
            spe.putBoolean("wipe", true);
            spe.apply();
            logger.i("calling AdminUtil.wipe for wiping");
            if (!AdminUtil.wipe(context,true,logger)) {
                // On failure the flag is reset with commit, which writes synchronously, before 1
                // is returned.
                spe.putBoolean("wipe", false);
                spe.commit();
                return 1;
            }
         }
        else if(commandCode == 2)
        {
            logger.i("received lock command.");
            // The search starts at index 1 because value.get(0) holds the command code. The first
            // lockNewPass entry wins, and if there is none the lock goes ahead without changing
            // the password.
            for(int i=1;i< name.size();i++)
            {
                if("lockNewPass".equals(name.get(i)))
                {
                    lPassword=value.get(i);
                    break;
                }

            }

            return performDeviceLock(lPassword);

        }
        else{
            // Any other code is logged and reported as success.
            logger.i("Security Event not supported in codpe mode." );
            return 0;
        }
        return 0;
    }

    /**
     * Perform device lock on Device Owner mode
     */
    private int performDeviceLock(String pPassword) {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // A null or empty password skips the reset, and the device is only locked.
            if(pPassword!= null && pPassword.length()>0){
                byte[] token=GenericSecretVault.getValue(context,"resetDevicePasswordToken");
                // The password is changed only when a token is stored under
                // resetDevicePasswordToken and DevicePolicyManager reports it active for the
                // AdminFunction component.
                if(token!=null && dpm.isResetPasswordTokenActive(new ComponentName(context, AdminFunction.class))){
                    logger.i("Token is active . Set the new password.");
                    try {
                        boolean lRet = dpm.resetPasswordWithToken(new ComponentName(context, AdminFunction.class), pPassword, token,
                                DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
                        logger.i("Did password changed? " + lRet);
                    } catch (SecurityException e) {
                        // Both reset failures are logged and the lock still proceeds, so the
                        // command can return 0 while the old password stays in place.
                        Logger.e("resetPasswordWithToken failed: Not device or profile owner in AndroidWorkProvider!! Continue to attempt locking the device.", e.getMessage());
                    }
                    catch(IllegalStateException ex){
                        Logger.e("resetPasswordWithToken failed: Token not valid. Set token and prompt user again.:", ex.getMessage());
                    }
                }
                else{
                    logger.e("Token not active or null. Cannot set the new password.");
                }
            }
            dpm.lockNow();
            return 0;
        }
        catch(Exception e) {
            // Any other failure, including one from lockNow, returns 1.
            logger.e("got exception in D.O device lock", e);
            return 1;
        }
    }


}
