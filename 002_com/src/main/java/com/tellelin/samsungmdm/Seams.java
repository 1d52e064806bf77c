/*
 * Manages one Knox SEAMS container through SEAMSPolicy. The constructor picks or creates the
 * container id, and addApp and removeSeams work on that id using each package's signing signatures
 * read from PackageManager. The static softwareSeams works on its own: it reads the container's
 * packages and flags matching entries in a software inventory list.
 */
package com.tellelin.samsungmdm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.seams.SEAMSPolicy;
import com.melveren.npcommon.services.InventoryCommand;

import java.util.Iterator;
import java.util.List;

public class Seams {

    static final Logger logger = Logger.getLogger("Seams");

    /**
     * Secure Enterprise Application management Service
     */

    private int id = 0;
    /**
     * Fetched once in the constructor and shared by addApp and removeSeams, which both act on the
     * container id below.
     */
    private SEAMSPolicy seamsPolicy = null;
    private Context ctx = null;

    /**
     * Reuses the first container id the policy reports; a new container is created only when the
     * id array is null or empty.
     */
    public Seams(Context context) {
        ctx = context;
        seamsPolicy = SEAMSPolicy.getInstance(context);
        int[] ids = seamsPolicy.getSEContainerIDs();
        if ((ids != null) && (ids.length != 0)) {
            id = ids[0];
        } else {
            id = seamsPolicy.createSEContainer();
        }
    }

    /**
     * Adds each package with all of its signatures turned to char strings. The return value
     * reflects only the last package handled: 0 when its add returned 0 or -9, and -1 otherwise.
     * For example, apps [a, b] where a succeeds and b fails returns -1. An empty list returns -1,
     * and an unknown package throws NameNotFoundException before later packages are tried.
     */
    public int addApp(List<String> apps, int flag) throws PackageManager.NameNotFoundException {

        int ret = -1;
        logger.d("apps seams " + apps.size());

        for (String app : apps) {
            logger.d("app " + app);

            String appName = app;

            Signature[] signatures = ctx.getPackageManager().getPackageInfo(appName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) {
                ret = -1;
                continue;
            }

            // Collect all the signatures into a String array
            String[] signaturesHash = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) {
                signaturesHash[i] = signatures[i].toCharsString();
            }

            int retSeams = seamsPolicy.addAppToContainer(appName, signaturesHash, id, flag);

            logger.d("retSeams " + retSeams + ", " + id);

            if (retSeams != 0 && retSeams != -9) {
                ret = -1;
                continue;
            } else {
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Removes every package from the container, then removes the container itself and returns that
     * call's result.
     */
    public int removeSeams() {

        int ret = 0;

        try {
            logger.d("remove seams");

            String[] pkgNameList = seamsPolicy.getPackageNamesFromSEContainer(id, 3);
            // With no package list, the container is removed only when hasSEContainers returns 1;
            // otherwise 0 is returned and nothing is removed.
            if (pkgNameList == null) {
                if (seamsPolicy.hasSEContainers() == 1) {
                    // remove the container
                    ret = seamsPolicy.removeSEContainer(id);
                }
                return ret;
            }

            logger.d(pkgNameList.length + " apps into seams");

            for (int j = 0; j < pkgNameList.length; j++) {

                Signature[] signatures = ctx.getPackageManager().getPackageInfo(pkgNameList[j], PackageManager.GET_SIGNATURES).signatures;
                if (signatures == null) {
                    continue;
                }

                // Collect all the signatures into a String array
                String[] signaturesHash = new String[signatures.length];
                for (int i = 0; i < signatures.length; i++) {
                    signaturesHash[i] = signatures[i].toCharsString();
                }
                int removeResult = seamsPolicy.removeAppFromContainer(pkgNameList[j], signaturesHash, id, 3);
                logger.d(" remove " + pkgNameList[j] + " " + removeResult);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            logger.d("Remove failed");
            return -1;
        }
        // remove the container once the packages are removed from the container
        return seamsPolicy.removeSEContainer(id);
    }
    /**
     * Marks inventory entries whose package name appears in the container and returns the same
     * list it was given, changed in place. It only ever sets the flag to true and never clears it.
     */
    public static List<InventoryCommand> softwareSeams(List<InventoryCommand> updateSoftwareInventory, Context context){

        SEAMSPolicy seamsPolicy = SEAMSPolicy.getInstance(context);
        int id = 0;
        int[] seamsConteinerId = seamsPolicy.getSEContainerIDs();

        if(seamsConteinerId != null) {

            // After the loop, id holds the last reported container; an empty array leaves id at 0.
            for (int index = 0; index < seamsConteinerId.length; index++) {
                logger.d("id seams " + seamsConteinerId[index]);
                id = seamsConteinerId[index];
            }

            String[] pkgNameList = seamsPolicy.getPackageNamesFromSEContainer(id, 3);

            if(pkgNameList != null){
                if(pkgNameList.length != 0){

                    // Compares every container package with every inventory entry, so a package
                    // listed more than once in the inventory gets flagged each time.
                    for(int i = 0; i < pkgNameList.length; i++){

                        for (int j = 0; j < updateSoftwareInventory.size(); j++) {
                            logger.d("Inventory packageName device : " + updateSoftwareInventory.get(j).getPackageName()  + " packageName Seams " + pkgNameList[i]);
                            if(updateSoftwareInventory.get(j).getPackageName().equals(pkgNameList[i])){
                                updateSoftwareInventory.get(j).setBelongsToContainerLight(true);
                            }
                        }
                    }
                }

            }else{
                logger.d("packageNames seams null");
            }

        }else{
            logger.d("id seams null");
        }

        return updateSoftwareInventory;
    }

}
