/*
 * Builds a profile document that installs or upgrades one APK. create() nests a Profile and an
 * AppMgr characteristic, picks Upgrade when the package is already installed and Install
 * otherwise, and closes both with two pops. build(Context, byte[]) writes the bytes to a temporary
 * APK, reads the package name from that archive, and hands both to build(String, String).
 */
package com.tellelin.zebramdm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.pelvaro.work.log.Logger;
import com.tellelin.communication.KernelService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;

public class Apps extends Builder {
    private static Logger logger = Logger.getLogger("zebramdm.Apps");

    public void create(String app, String packageName) throws Exception {
        characteristic("Profile");
        parm("ProfileName", "CitrixZebraProfile");
        characteristic("AppMgr");
        // The name uses the text after the last slash: "/cache/CitrixZebraApp1.apk" gives "app
        // install CitrixZebraApp1.apk". With no slash, lastIndexOf returns -1 and the whole string
        // is used.
        parm("emdk_name", "app install " + app.substring(app.lastIndexOf("/") + 1));
        if (checkUpdateApp(packageName, KernelService.getContext())) {
            parm("Action", "Upgrade");
            logger.d("Upgrade");
        } else {
            parm("Action", "Install");
            logger.d("Install");
        }
        parm("APK", app);
        pop();
        pop();
    }

    /**
     * Linear scan that returns true as soon as any installed package has exactly this name.
     */
    private boolean checkUpdateApp(String packageName, Context context) {
        ArrayList<PackageInfo> installedPackages = (ArrayList<PackageInfo>) context.getPackageManager().getInstalledPackages(0);
        for (int i = 0, len = installedPackages.size(); i < len; i++) {
            if (packageName.equals(installedPackages.get(i).packageName))
                return true;
        }
        return false;
    }

    public static String createTempFile(Context context, byte[] data) throws IOException {
        File app = File.createTempFile("CitrixZebraApp", ".apk", context.getCacheDir());
        FileUtils.writeByteArrayToFile(app, data);
        // The cache file is made readable by all users, not only the owner, so a process outside
        // this app can open the APK.
        app.setReadable(true, false);
        return app.getAbsolutePath();
    }

    public static Document build(String app, String packageName) throws Exception {
        Apps apps = new Apps();
        apps.create(app, packageName);
        logger.d(apps.pretty());
        return apps.getDocument();
    }

    public static Document build(Context context, byte[] appData) throws Exception {
        String path = createTempFile(context, appData);
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        // If the archive cannot be parsed the package name is empty, the installed-package scan
        // finds no match, and Install is chosen.
        return build(path, info != null ? info.packageName : "");
    }
}
