/*
 * Shows a location-use disclosure, then asks the system for the permissions passed in the
 * launching intent. Agree requests every listed permission not yet granted. Decline requests the
 * same list minus fine location and, on Q, background location. The activity finishes once the
 * system answers, or at once if nothing is left to ask.
 */
package com.pelvaro.work.activities;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.common.permissions.Permissions;
import com.tellelin.R;
import com.tellelin.Util;

import java.util.ArrayList;
import java.util.List;

public class LocationDisclosureActivity extends Activity {

    private int requestCode;
    private List<String> permissionsList;
    private PermissionUtil permissionUtil;
    private Permissions permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_disclosure);


        Button allowButton = (Button)findViewById(R.id.agree);
        Button denyButton = (Button)findViewById(R.id.decline);
        allowButton.setOnClickListener(allowLocationView -> {
            // Runtime permission requests exist only from Android M, so on older versions both
            // buttons do nothing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions( false);
            }
        });
        denyButton.setOnClickListener(denyLocationView -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions( true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume with 1001 as the default and passed to the system request as its
        // request code.
        requestCode = getIntent().getIntExtra("requestCode", 1001);
    }

    public List<String> getPermissionsList() {
       return getIntent().getStringArrayListExtra("permissions");
    }

    public void requestPermissions(boolean shouldExclude) {
       // getStringArrayListExtra gives null when the permissions extra is missing, and an empty
       // list is used instead.
       permissionsList = getPermissionsList();
        if(permissionsList == null) {
            permissionsList = new ArrayList<>();
        }
       // Walks backward so that removing an already-granted entry does not shift the entries still
       // to be checked.
       for (int i = permissionsList.size() - 1; i >= 0; i--) {
            if(getPermissionsInstance().hasPermissions(permissionsList.get(i))) {
                permissionsList.remove(permissionsList.get(i));
            }
        }

        updatePermissions(shouldExclude);
        if(!permissionsList.isEmpty()) {
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
        } else {
            // With nothing left to ask, for example when all are granted or only location was
            // listed on decline, the screen closes without a system dialog.
            finish();
        }
    }

    private void updatePermissions(boolean shouldRemove) {
        if(shouldRemove) {
            if(Util.ANDROID_Q) {
                permissionsList.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            permissionsList.remove(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)  {
        // Finishes whatever the user granted or denied; the results are not inspected here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    public PermissionUtil getPermissionUtilInstance() {
        if (permissionUtil == null) {
            permissionUtil = new PermissionUtil();
        }
        return permissionUtil;
    }

    public Permissions getPermissionsInstance() {
        if (permissions == null) {
            permissions = new Permissions(this);
        }
        return permissions;
    }
}
