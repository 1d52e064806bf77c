/*
 * Replaces the list of packages allowed to change data sync for one MIME type in the current Knox
 * container. It reads the currently allowed list, revokes every package missing from the new list,
 * then grants the new list and returns the result of that grant.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;

import java.util.ArrayList;
import java.util.List;

/**
 * Barrier policy. Call only in container.
 */
public class ContainerBarrier {

    /**
     * Throws when the Knox API level is below 14. Example: current [a, b] and new [b, c] revoke
     * [a], then set [b, c] as allowed. The result of the revoke call is ignored; only the final
     * grant decides the returned value.
     */
    public static boolean appsBarrier(Context context, ArrayList<String> newPackageNames, String mimeType) throws Exception {
        if (Version.getKnoxAPILevel(context) < 14) {
            throw new Exception("Knox API < 2.3");
        }
        KnoxContainerManager cm = EnterpriseKnoxManager.getInstance(context).getKnoxContainerManager(Container.getId(context));
        RCPPolicy rcp = cm.getRCPPolicy();

        List<String> currentPackageNames = rcp.getListFromAllowChangeDataSyncPolicy(mimeType, true);

        ArrayList<String> packageNamesToRevoke = new ArrayList<>();
        // check for packages to revoke
        for (String currentPackage : currentPackageNames) {
            boolean found = false;
            for (String newPackage : newPackageNames) {
                if (currentPackage.equals(newPackage)) {
                    found = true;
                }
            }

            if (!found) {
                // package in current list not in new list
                packageNamesToRevoke.add(currentPackage);
            }
        }

        if (!packageNamesToRevoke.isEmpty()) {
            // revoke all packages that were not in the new list
            rcp.setAllowChangeDataSyncPolicy(packageNamesToRevoke, mimeType, false);
        }

        // set packages
        return rcp.setAllowChangeDataSyncPolicy(newPackageNames, mimeType, true);
    }
}
