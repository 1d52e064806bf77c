/*
 * Tracks Android runtime permission state and drives the prompts that ask the user to grant
 * permissions. Constructing an instance fills the static permission lists and a per-instance map
 * that marks each permission required or optional. It also opens the "permissionSettings"
 * preferences, which hold three per-permission flags: whether the system request was made, whether
 * an in-app rationale may still be shown, and a policy status. showPermissionsDialog uses
 * isPermissionRationaleRequested to pick a plain request message or a go-to-settings message, and
 * requestPermissions records that the system dialog was shown. checkAndShowPermissionDialog
 * handles a single missing permission by opening AllInOneActivity or posting a notification.
 */
package com.pelvaro.work.common.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;

import com.pelvaro.work.activities.AllInOneActivity;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Utils;
import com.tellelin.gui.NPNotification;
import com.tellelin.monitor.Monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtil
{
    public static final String SETUP_WIZARD = "setupWizard";
    public static final String START_UP = "startUp";

    public static final int REQUEST_ENROLLMENT = 1001;
    public static final int REQUEST_POLICY_PERMISSION = 1002;
    /**
     * Static lists shared by every instance. Each construction clears and refills them under the
     * class lock, so code that iterates them should hold that lock, as
     * isRequiredPermissionsGranted does.
     */
    public static final List<String> ENROLLMENT_PERMISSIONS = new ArrayList<String>();
    public static final List<String> LOCATION_PERMISSIONS = new ArrayList<String>();
    public static final List<String> AUDIO_PERMISSIONS = new ArrayList<String>();
    /**
     * Values stored in PERMISSIONS_REQUIRED_STATUS_HASHMAP and compared with equals when deciding
     * which denials matter.
     */
    private final String REQUIRED_PERMISSION = "RequiredPermission";
    private final String OPTIONAL_PERMISSION = "OptionalPermission";

    private static final String PERMISSION_SETTINGS = "permissionSettings";

    /**
     * Suffixes appended to a permission name to form its preference key, e.g.
     * "android.permission.RECORD_AUDIO" plus "_IsPermissionDialogShown".
     */
    private static final String IS_PERMISSION_DIALOG_SHOWN_KEY = "_IsPermissionDialogShown";
    private static final String PERMISSION_RATIONALE_ALLOWED = "_IsPermissionRationaleAllowed";

    private static final String IS_LOCATION_DISCLOSURE_IN_DISPLAY = "locationDisclosureInDisplay";

    private static final String POLICY_STATUS_KEY = "_PolicyStatus";

    /**
     * Filled in initialize. A permission missing from this map is treated as neither required nor
     * optional, and the grant checks skip it.
     */
    private final HashMap<String, String> PERMISSIONS_REQUIRED_STATUS_HASHMAP = new HashMap<String, String>();

    /**
     * Stored by name through toString and read back with valueOf, so renaming a constant makes
     * previously saved values fail to parse with IllegalArgumentException.
     */
    public enum PolicyPermissionStatus
    {
        POLICY_RECEIVED_NEED_TO_SHOW_DIALOG,
        POLICY_RECEIVED_DIALOG_SHOWN,
        POLICY_NOT_RECEIVED
    }

    private static Logger logger = Logger.getLogger(PermissionUtil.class);
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private CustomDialog customDialog;

    public PermissionUtil()
    {
        Context context = Monitor.getAppContext();
        initialize(context);
    }

    public PermissionUtil(Context context)
    {
        initialize(context);
    }

    /**
     * sharedPreferences is an instance field, so the null check passes for every new instance.
     * Each construction therefore clears and rebuilds the shared static lists while holding both
     * the instance and class locks. Enrollment order is fine location, background location (only
     * when Util.ANDROID_Q), phone state, then external storage.
     */
    private synchronized void initialize(Context context)
    {
        synchronized (PermissionUtil.class)
        {
        if ( sharedPreferences == null )
        {
            initializePermissionHashMaps();
            sharedPreferences = context.getSharedPreferences(PERMISSION_SETTINGS, Context.MODE_PRIVATE);
            sharedPreferencesEditor = sharedPreferences.edit();

            ENROLLMENT_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);

            if (Util.ANDROID_Q)
            {
                ENROLLMENT_PERMISSIONS.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                LOCATION_PERMISSIONS.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            ENROLLMENT_PERMISSIONS.add(Manifest.permission.READ_PHONE_STATE);
            ENROLLMENT_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            LOCATION_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
            AUDIO_PERMISSIONS.add(Manifest.permission.RECORD_AUDIO);

            PERMISSIONS_REQUIRED_STATUS_HASHMAP.put(Manifest.permission.READ_PHONE_STATE, REQUIRED_PERMISSION);
            PERMISSIONS_REQUIRED_STATUS_HASHMAP.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUIRED_PERMISSION);
            PERMISSIONS_REQUIRED_STATUS_HASHMAP.put(Manifest.permission.ACCESS_FINE_LOCATION, OPTIONAL_PERMISSION);
            if (Util.ANDROID_Q)
            {
                PERMISSIONS_REQUIRED_STATUS_HASHMAP.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, OPTIONAL_PERMISSION);
            }
            PERMISSIONS_REQUIRED_STATUS_HASHMAP.put(Manifest.permission.RECORD_AUDIO, OPTIONAL_PERMISSION);
        }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, String> getPermissionsRequiredStatusHashMap()
    {
        return PERMISSIONS_REQUIRED_STATUS_HASHMAP;
    }

    private void initializePermissionHashMaps()
    {
        ENROLLMENT_PERMISSIONS.clear();
        LOCATION_PERMISSIONS.clear();
        AUDIO_PERMISSIONS.clear();
        PERMISSIONS_REQUIRED_STATUS_HASHMAP.clear();
    }

    private boolean isPermissionDialogShown(String permission)
    {
        // Defaults to false, so a permission never requested counts as not yet shown.
        return sharedPreferences.getBoolean(permission + IS_PERMISSION_DIALOG_SHOWN_KEY, false);
    }

    private void setIsPermissionDialogShown(String permission, boolean isPermissionDialogShown)
    {
        sharedPreferencesEditor.putBoolean(permission + IS_PERMISSION_DIALOG_SHOWN_KEY, isPermissionDialogShown);
        // apply writes asynchronously. The policy and rationale setters use commit, which writes
        // before returning.
        sharedPreferencesEditor.apply();
    }

    /**
     * While this flag is true, requestPermissions does not mark the requested permissions as
     * shown.
     */
    boolean isLocationDisclosureInDisplay()
    {
        return sharedPreferences.getBoolean(IS_LOCATION_DISCLOSURE_IN_DISPLAY, false);
    }

    public void setLocationDisclosureInDisplayStatus(boolean locationStatus)
    {
        sharedPreferencesEditor.putBoolean(IS_LOCATION_DISCLOSURE_IN_DISPLAY, locationStatus);
        sharedPreferencesEditor.apply();

    }

    public void setIsPermissionDialogShown(List<String> permissions, boolean isPermissionDialogShown)
    {
        for (String permission : permissions)
        {
            setIsPermissionDialogShown(permission, isPermissionDialogShown);
        }
    }

    public PolicyPermissionStatus getPolicyStatus(String permission)
    {
        // With no stored value, the default POLICY_NOT_RECEIVED is returned.
        return PolicyPermissionStatus.valueOf(sharedPreferences.getString(permission + POLICY_STATUS_KEY, PolicyPermissionStatus.POLICY_NOT_RECEIVED.toString()));
    }

    public void setPolicyStatus(String permission, PolicyPermissionStatus policyStatus)
    {
        sharedPreferencesEditor.putString(permission + POLICY_STATUS_KEY, policyStatus.toString());
        sharedPreferencesEditor.commit();

    }

    private boolean isPermissionRationaleAllowed(String permission)
    {
        // Defaults to true, so the rationale is allowed until showPermissionsDialog marks it
        // otherwise.
        return sharedPreferences.getBoolean(permission + PERMISSION_RATIONALE_ALLOWED, true); //NOSONAR
    }

    private void setPermissionRationaleAllowed(String permission, boolean isPermissionRationaleAllowed)
    {
        sharedPreferencesEditor.putBoolean(permission + PERMISSION_RATIONALE_ALLOWED, isPermissionRationaleAllowed);
        sharedPreferencesEditor.commit();
    }

    private void setPermissionRationaleAllowed(List<String> permissions, boolean isPermissionRationaleShown)
    {
        for (String permission : permissions)
        {
            setPermissionRationaleAllowed(permission, isPermissionRationaleShown);
        }
    }

    /**
     * Returns false as soon as any one permission is marked disallowed. An empty list returns
     * true.
     */
    public boolean isPermissionRationaleAllowed(List<String> permissions)
    {
        for (String permission : permissions)
        {
            if (!isPermissionRationaleAllowed(permission))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Only enrollment permissions mapped as REQUIRED are checked, currently phone state and
     * external storage. A denied fine location is optional and still yields true. The class lock
     * guards against another construction rebuilding the static list mid-iteration.
     */
    public boolean isRequiredPermissionsGranted(Context context)
    {
        Permissions permissions = new Permissions(context);

        synchronized (PermissionUtil.class)
        {
        for (String permission : ENROLLMENT_PERMISSIONS)
        {
            if ((PERMISSIONS_REQUIRED_STATUS_HASHMAP.containsKey(permission))
                    && PERMISSIONS_REQUIRED_STATUS_HASHMAP.get(permission).equals(REQUIRED_PERMISSION))
            {
                if (!permissions.hasPermissions(permission))
                {
                    return false;
                }
            }
        }
        }
        return true;
    }

    public boolean isPermissionsGranted(Context context, List<String> permission)
    {
        Permissions permissions = new Permissions(context);
        return permissions.hasPermissions(permission);
    }


    /**
     * context must be an Activity because it is cast for the dialog. Once a rationale is
     * requested, the permissions are marked disallowed. On later calls
     * isPermissionRationaleRequested then returns true at its first check while any of them stays
     * ungranted, so the settings message persists. The flags reset to allowed only when no listed
     * ungranted permission triggers a request.
     */
    public void showPermissionsDialog(Context context, List permissions, CustomDialog.CustomDialogListener listener, boolean isCancelable)
    {
        String btnText = context.getString(R.string.ok);
        String dialogMessage = context.getString(R.string.permissionRequestDialogMessage);

        if (isPermissionRationaleRequested(context, permissions))
        {
            dialogMessage = context.getString(R.string.permissionRequestDialogSettingsMessage);
            btnText = context.getString(R.string.gotoSettings);
            setPermissionRationaleAllowed(permissions, false);
        }
        else
        {
            setPermissionRationaleAllowed(permissions, true);
        }

        // Keeps at most one dialog per instance by dismissing the earlier one before replacing the
        // reference.
        if (customDialog != null && customDialog.isShowing())
        {
            logger.d("Cancelling previously shown custom dialog");
            customDialog.dismiss();
        }
        // Reads a separate "startUp" preferences file. When the setup-wizard flag is set, the quit
        // button text is null, so no quit option is offered.
        SharedPreferences sharedPreferences = context.getSharedPreferences(START_UP, Context.MODE_PRIVATE);
        boolean isSetupWizard = sharedPreferences.getBoolean(SETUP_WIZARD, false);

        logger.i("Did we launch from Setup wizard ?" + isSetupWizard);

        customDialog =
                new CustomDialog( ( Activity ) context, null, dialogMessage, btnText, null, (isSetupWizard? null: context.getString(R.string.quit)), -1,
                                  CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.DEFAULT_LAYOUT, listener, false );

        // Transparent window background so only the custom layout's own drawing shows.
        customDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        customDialog.setCancelable(isCancelable);
        customDialog.show();
    }


    public boolean isPermissionDialogShown()
    {
        return (customDialog != null && customDialog.isShowing());
    }

    public void dismissPermissionDialog()
    {
        if (customDialog != null && customDialog.isShowing())
        {
            customDialog.dismiss();
        }
    }

    /**
     * Marking the permissions as shown arms the second check in isPermissionRationaleRequested.
     * The mark is skipped while the location disclosure is on display.
     */
    public void requestPermissions(Context context, List permissions, int requestCode) throws IllegalArgumentException
    {
        Permissions permissionsObj = new Permissions(context);
        permissionsObj.requestPermissions(permissions, requestCode);
        if (!isLocationDisclosureInDisplay())
        {
            setIsPermissionDialogShown(permissions, true);
        }
    }

    /**
     * Opens the system details page for this app's own package. context must be an Activity
     * because of the casts.
     */
    public void launchSystemSettingsActivity(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", ((Activity) context).getPackageName(), null);
        intent.setData(uri);

        ((Activity)context).startActivity(intent);
    }

    /**
     * Granted permissions are skipped. An ungranted one triggers true if its rationale was marked
     * disallowed. It also triggers true if the system no longer offers a rationale after this
     * class has already requested it, the state Android reaches once the user blocks further
     * prompts. Example: RECORD_AUDIO denied, requested before, and
     * shouldShowRequestPermissionRationale false gives true.
     */
    public boolean isPermissionRationaleRequested(Context context, List<String> permissions)
    {
        Permissions permissionsObj = new Permissions(context);
        for (String permission : permissions)
        {
            if (!(permissionsObj.hasPermissions(permission)))
            {
                if (!isPermissionRationaleAllowed(permission))
                {
                    return true; // return true when permission rationale cannot be shown.
                }
                if (!((Activity) context).shouldShowRequestPermissionRationale(permission) && isPermissionDialogShown(permission))
                {
                    return true; // dialog was already shown and the system no longer offers the rationale
                }
            }
        }
        return false;
    }

    /**
     * Meant for a permission result callback. permissions and grantResults are parallel arrays
     * with matching indices, and only entries mapped as REQUIRED can cause false.
     */
    public boolean isRequiredPermissionsGranted(String[] permissions, int[] grantResults)
    {
        for (int i = 0; i < permissions.length; i++)
        {
            if (PERMISSIONS_REQUIRED_STATUS_HASHMAP.containsKey(permissions[i]))
            {

                if (PERMISSIONS_REQUIRED_STATUS_HASHMAP.get(permissions[i]).equals(REQUIRED_PERMISSION))
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns true when the permission was missing and a prompt was started, and false when it is
     * already granted. A null context falls back to the application context.
     */
    public boolean checkAndShowPermissionDialog(Context context, String permission)
    {
        logger.d("checkAndShowPermissionDialog");

        if (context == null)
        {
            context = Monitor.getAppContext();
        }

        Permissions permissions = new Permissions(context);
        if (!permissions.hasPermissions(permission))
        {
            logger.w(permission + " not found. Requesting it");
            // Saved with commit before the activity starts, so the screen that opens can read the
            // pending status.
            setPolicyStatus(permission, PolicyPermissionStatus.POLICY_RECEIVED_NEED_TO_SHOW_DIALOG);
            if (Utils.isTellelinAppRunningInForeground(context.getPackageName(), context))
            {
                // Stays -1 if the profile lookup throws, and that value is still passed in the
                // intent.
                int aProfileId = -1;
                try
                {
                    logger.d("Fetching profile ID");
                    aProfileId = WorkUtils.getModifiedProfileId(-1);
                }
                catch (DeliveryServicesException e)
                {
                    logger.e("Got DeliveryServiceException fetching profile ID: ", e);
                }
                Intent intent = new Intent(context, AllInOneActivity.class);
                // NEW_TASK is needed because context may be the application context rather than an
                // Activity. CLEAR_TOP brings an existing AllInOneActivity forward instead of
                // stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // provide the app profile id to get the correct app state
                intent.putExtra("accountDBRowIdIntentKey", aProfileId);

                context.startActivity(intent);
            }
            else
            {
                //Putting a notification, to notify user about the permission.
                logger.i("Putting a notification for permission acceptance");
                // Used when the app is not in the foreground, so no activity is launched over
                // another app.
                NPNotification.errorPermissionNotification(context);
            }
            return true;
        }
        else
        {
            logger.i(permission + " already granted. No need to request");
        }
        return false;
    }
}
