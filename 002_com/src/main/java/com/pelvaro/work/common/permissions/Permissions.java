/*
 * Wraps a Context to check and request runtime permissions. Below API 23 every check reports
 * granted. Requests need an Activity context. Already granted entries are removed from the
 * caller's list, and any remaining location permission on a device that is not device owner is
 * sent through LocationDisclosureActivity instead of the system request.
 */
package com.pelvaro.work.common.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.activities.LocationDisclosureActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.util.ArrayList;
import java.util.List;

public class Permissions
{
    public static final String PERMISSIONS = "permissions";
    public static final String REQUEST_CODE = "requestCode";
    private static final Logger logger = Logger.getLogger(Permissions.class.getSimpleName());

    private Context context;

    public Permissions(Context context)
    {
        this.context = context;
    }

    public boolean hasPermissions(String permission)
    {
        if (!Util.ATLEAST_MARSHMALLOW)
        {
            logger.d("Device SDK < 23. Permission: " + permission + " granted");
            return true;
        }

        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        {
            logger.d(permission + " is granted");
            return true;
        }

        logger.d(permission + " is denied");
        return false;
    }

    /**
     * An empty list returns true; the first denied entry ends the loop with false.
     */
    public boolean hasPermissions(List<String> permissions)
    {
        if (!Util.ATLEAST_MARSHMALLOW)
        {
            logger.d("Device SDK < 23. Permission: " + permissions + " granted");
            return true;
        }

        for (String permission : permissions)
        {
            if (!hasPermissions(permission))
            {
                logger.d(permission + " is denied");
                return false;
            }
        }

        logger.d(permissions + " are granted");
        return true;
    }

    public void requestPermissions(List<String> permissions, int requestCode) throws IllegalArgumentException
    {
        if (context instanceof Activity)
        {
            // Walking backwards lets entries be removed from the caller's own list without
            // shifting indices not yet visited.
            for (int i = permissions.size() - 1; i >= 0; i--)
            {
                if (hasPermissions(permissions.get(i)))
                {
                    permissions.remove(permissions.get(i));
                }
            }

            // When this branch runs, the whole remaining list, including any non-location entries,
            // goes to the disclosure activity and no system request is made here.
            if (!EMMUtil.isDeviceOwner(context) && (
                permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
                || permissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
            {
                logger.i("IsDeviceOwner value :" + String.valueOf(EMMUtil.isDeviceOwner(context)));
                PermissionUtil permissionUtil = new PermissionUtil();
                permissionUtil.setLocationDisclosureInDisplayStatus(true);
                Intent intent = new Intent(context, LocationDisclosureActivity.class);
                // The cast needs the caller's list to be an ArrayList, otherwise it throws
                // ClassCastException.
                intent.putStringArrayListExtra("permissions", (ArrayList<String>) permissions);
                intent.putExtra("requestCode", requestCode);
                context.startActivity(intent);
                logger.i("Starting the LocationDisclosureActivity");
                return;
            }

            // Skips the system call when every permission was already granted.
            if (!permissions.isEmpty())
            {
                ((Activity) context).requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
            }
        }
        else
        {
            throw new IllegalArgumentException("To request permissions, the context passed in Permissions must be instance of Activity");
        }
    }
}
