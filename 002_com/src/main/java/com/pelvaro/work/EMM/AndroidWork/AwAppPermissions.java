/*
 * Pushes a server-supplied runtime permission policy to the device through DevicePolicyManager. It
 * first sets a device-wide default policy, then per-app grant states for nine permission groups.
 * apply() sets the global policy and passes each group's app list to applyPermissions.
 * applyPermissions builds a "package--permission--permission" string, either taken from the
 * server's app name or made by appending the group's built-in permission string. It then splits
 * that string and sets the grant state of each permission. Server codes 1 and 2 map to the Android
 * grant and deny constants, and any other code falls back to prompt or default.
 */
package com.pelvaro.work.EMM.AndroidWork;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.EMM.AndroidWork.pojo.AppPermissions;
import com.pelvaro.work.EMM.AndroidWork.pojo.PermissionsObject;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.util.List;

public class AwAppPermissions {

    private AppPermissions permissions;
    private Context context;

    private DevicePolicyManager dpm;
    private Logger logger = Logger.getLogger(AwAppPermissions.class);

    /**
     * Each group string begins with "--", so appending it to a bare package name and splitting on
     * "--" gives the package as token 0 and one token per permission.
     */
    private final String calendarPermissions = "--android.permission.READ_CALENDAR" +
            "--android.permission.WRITE_CALENDAR";
    private final String cameraPermissions = "--android.permission.CAMERA";
    private final String contactsPermissions = "--android.permission.READ_CONTACTS" +
            "--android.permission.WRITE_CONTACTS" +
            "--android.permission.GET_ACCOUNTS";
    private final String locationPermissions = "--android.permission.ACCESS_FINE_LOCATION" +
            "--android.permission.ACCESS_COARSE_LOCATION";
    private final String microphonePermissions = "--android.permission.RECORD_AUDIO";
    private final String phonePermissions = "--android.permission.READ_PHONE_STATE" +
            "--android.permission.READ_PHONE_NUMBERS" +
            "--android.permission.CALL_PHONE" +
            "--android.permission.ANSWER_PHONE_CALLS" +
            "--android.permission.ADD_VOICEMAIL" +
            "--android.permission.USE_SIP";
    private final String sensorPermissions = "--android.permission.BODY_SENSORS";
    private final String smsPermissions = "--android.permission.SEND_SMS" +
            "--android.permission.RECEIVE_SMS" +
            "--android.permission.READ_SMS" +
            "--android.permission.RECEIVE_WAP_PUSH" +
            "--android.permission.RECEIVE_MMS";
    private final String storagePermissions = "--android.permission.READ_EXTERNAL_STORAGE" +
            "--android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * getPermissions maps each of these nine values to one of the permission strings above.
     */
    enum PERMISSION_CATEGORY {
        CALENDAR,CAMERA,CONTACTS,LOCATIONS,MICROPHONE,PHONE,SENSORS,SMS,STORAGE
    }

    public AwAppPermissions(Context context,AppPermissions permissions){
        this.permissions = permissions;
        this.context = context;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * This method applies the global permission policy and the per-category app permissions
     * @return true
     */
    public boolean apply() {
        // Runtime permission policy calls need Marshmallow, so older devices skip the whole policy
        // and still report success.
        if(!Util.ATLEAST_MARSHMALLOW){
            logger.d("App permissions cannot be applied for devices running < M");
            return true;
        }
        ComponentName componentName = AndroidWorkProvider.getComponentName(context);
        // The device-wide policy is set first, and the per-app grant states below are then applied
        // on top of it for individual permissions.
        dpm.setPermissionPolicy(componentName, getPermissionPolicyStatusForGlobal(permissions.getGlobalStatus()));
        logger.i("Applying global state as: "+permissions.getGlobalStatus());

        logger.i("Calendar");
        applyPermissions(componentName,permissions.getCalendar(),PERMISSION_CATEGORY.CALENDAR);

        logger.i("Camera");
        applyPermissions(componentName,permissions.getCamera(),PERMISSION_CATEGORY.CAMERA);

        logger.i("Contacts");
        applyPermissions(componentName,permissions.getContacts(),PERMISSION_CATEGORY.CONTACTS);

        logger.i("Location");
        applyPermissions(componentName,permissions.getLocation(),PERMISSION_CATEGORY.LOCATIONS);

        logger.i("Microphone");
        applyPermissions(componentName,permissions.getMicrophone(),PERMISSION_CATEGORY.MICROPHONE);

        logger.i("Phone");
        applyPermissions(componentName,permissions.getPhone(),PERMISSION_CATEGORY.PHONE);

        logger.i("Sensors");
        applyPermissions(componentName,permissions.getSensors(),PERMISSION_CATEGORY.SENSORS);

        logger.i("SMS");
        applyPermissions(componentName,permissions.getSms(),PERMISSION_CATEGORY.SMS);

        logger.i("Storage");
        applyPermissions(componentName,permissions.getStorage(),PERMISSION_CATEGORY.STORAGE);
        // The result is true whenever Marshmallow or later is present, whatever each
        // setPermissionGrantState call returned, because those results are only logged.
        return true;
    }

    /**
     * To apply permissions based on their category
     */
    private void applyPermissions(ComponentName componentName,List<PermissionsObject> list,PERMISSION_CATEGORY permission_category){
        List<PermissionsObject> permissionsObjectList = list;
        // The list is iterated directly, so a null group list from the server object throws
        // NullPointerException and stops the remaining groups.
        for(PermissionsObject object:permissionsObjectList){
            String name = object.getAppName();
            // A name that already contains "--" is treated as an explicit package-and-permissions
            // list, and the group defaults are not added. For example, "com.example.app" in CAMERA
            // becomes "com.example.app--android.permission.CAMERA".
            if(!name.contains("--")) {
                name+= getPermissions(permission_category);
            }
            // String.split drops trailing empty tokens, so a name like "pkg--" yields only the
            // package, and no grant state is set for it.
            String[] appData = name.split("--");
            String packageName = appData[0];
            // Token 0 is the package name, so permissions start at index 1, and every permission
            // of one object gets that object's single grant status.
            for(int i=1;i<appData.length;i++){
                int grantStatus = getPermissionPolicyStatusForPermissions(object.getGrantStatus());
                boolean status = dpm.setPermissionGrantState(componentName,packageName,appData[i],grantStatus);
                logger.i("For "+packageName+" applied grant status as: "+grantStatus+ " for " + appData[i] + " and result is: "+status);
            }
        }
    }

    /**
     * Returns the permissions based on the category
     */
    private String getPermissions(PERMISSION_CATEGORY permission_category){
        String permissions = "";
        switch (permission_category){
            case CALENDAR:
                permissions = calendarPermissions;
                break;
            case CAMERA:
                permissions = cameraPermissions;
                break;
            case CONTACTS:
                permissions = contactsPermissions;
                break;
            case LOCATIONS:
                permissions = locationPermissions;
                break;
            case MICROPHONE:
                permissions = microphonePermissions;
                break;
            case PHONE:
                permissions = phonePermissions;
                break;
            case SENSORS:
                permissions = sensorPermissions;
                break;
            case SMS:
                permissions = smsPermissions;
                break;
            case STORAGE:
                permissions = storagePermissions;
                break;
        }
        return permissions;
    }

    /**
     * private method to convert the server api values to android api for global status of permissions
     */
    private int getPermissionPolicyStatusForGlobal(int status){
        // Maps server code 1 to auto-grant and 2 to auto-deny; 0, negative or any unrecognised
        // value gives the prompt policy.
        switch (status){
            case 1:
                return DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT;
            case 2:
                return DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY;
            default:
                return DevicePolicyManager.PERMISSION_POLICY_PROMPT;
        }
    }

    /**
     * private method to convert the server api values to android api for individual permissions
     */
    private int getPermissionPolicyStatusForPermissions(int grantStatus){
        // Maps server code 1 to granted and 2 to denied; any other value gives the default state,
        // which leaves the permission to the user and the global policy.
        switch (grantStatus){
            case 1:
                return DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
            case 2:
                return DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
            default:
                return DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;
        }
    }
}
