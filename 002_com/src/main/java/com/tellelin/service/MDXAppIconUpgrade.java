/*
 * Walks the installed applications of the current profile and resets each one's MDX install state.
 * For MAM apps it also refreshes the stored icon and display name from the package manager and
 * saves the row. It returns false only when the application list is null, while an empty list does
 * no work and returns true. A DeliveryServicesException is logged and then rethrown to the caller.
 */
package com.tellelin.service;

import android.content.Context;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.MAM.MDXApplicationHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.PackageManagerUtils;

import java.util.List;

public class MDXAppIconUpgrade {

    /**
     * Logger reference.
     */
    private Logger logger = Logger.getLogger(getClass().getSimpleName());

    public boolean handleUpgrade(Context context) throws DeliveryServicesException {
        try {
            logger.d("handleUpgrade called for MDXAppIconUpgrade");

            int profileId = WorkUtils.getModifiedProfileId(-1);
            AndroidDatabaseHelper dbh = AndroidDatabaseHelper.getHelper(context);
            List<Application> apps = ApplicationHelper.getInstalledApplicationsList(dbh, profileId);

            if (apps != null) {
                logger.d("Application is not null");
                for (Application app : apps) {
                    logger.w("App " + app.getMAMPkgName() + "is installing, reset its state to INSTALLED");
                    // 4: installed state
                    MDXAgent.setInstallingApp(context, MDXApplicationHelper.create(app), 4);
                    
                    // Only MAM apps with a package name can be looked up in the package manager;
                    // any other app gets the state reset alone.
                    if(app.isMAMApp() && app.getMAMPkgName() != null){
                        app.m_icon = PackageManagerUtils.getApplicationIcon(context, app.getMAMPkgName());
                        logger.d("Retrieved app icon");
                        app.m_fName = PackageManagerUtils.getAppName(context, app.getMAMPkgName());
                        logger.d("Retrieved app name: " + PackageManagerUtils.getAppName(context, app.getMAMPkgName()));
                        // Persists the new icon and name; without this call the changes stay on
                        // this in-memory object only.
                        app.update();
                    }                   
                }
            } else {
                logger.e("No application found");
                return false;
            }

        } catch (DeliveryServicesException e) {
            logger.e("Fails to update MDX app: ", e);
            throw e;
        }
        return true;
    }

}
