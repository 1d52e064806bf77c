/*
 * Places and removes app shortcuts on the Samsung DeX desktop when the device enters Knox desktop
 * mode. onReceive reads the add and remove lists from the FileConfig preferences and clears the
 * whole screen on the first connection. It then removes the packages queued in removeOnce, then
 * those in the remove list, and adds the queued apps. Static state shared across receiver
 * instances ties this together: packagemap maps package names to launch components, emptyspace
 * queues freed grid cells, and usedPosition records cell positions. Positions are "x y" strings
 * joined with "#", and the empty-cell queue is written back to preferences after every run.
 */
package com.tellelin.samsungmdm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.dex.DexManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * This is the HandlerReceiver class for SamsungDex
 */
public class SamsungDexReceiver extends BroadcastReceiver
{

    /**
     * Only the enter action is handled; any other action, including the exit one, does nothing.
     */
    public static final String SEM_ACTION_ENTER_KNOX_DESKTOP_MODE = "android.app.action.ENTER_KNOX_DESKTOP_MODE";
    public static final String SEM_ACTION_EXIT_KNOX_DESKTOP_MODE = "android.app.action.EXIT_KNOX_DESKTOP_MODE";
    /**
     * Fetched lazily in onReceive when no instance has been injected through
     * setCustomDeviceManager.
     */
    private static CustomDeviceManager cdm;
    static Logger logger = Logger.getLogger("samsungmdm.SamsungDexReceiver");

    static String USED_PACKAGE_NAME = "usedPackageNameDeX";
    static String USED_PACKAGE_POSOTION = "usedPackagePositionDeX";
    static String EMPTY_SPACE = "emptySpaceDeX";
    static String spliter = "#";
    static String coordinateSeparator = " ";

    /**
     * Static, so launch components looked up once stay available to later broadcasts in the same
     * process.
     */
    private static HashMap<String, ComponentName> packagemap = new HashMap<String, ComponentName>();
    /**
     * Packages whose shortcuts are removed on the next enter broadcast, after which the list is
     * emptied.
     */
    private static ArrayList<String> removeOnce = new ArrayList<String>();
    /**
     * Freed grid cells in "x y" form, reused first-in first-out before any new cell is allocated.
     */
    private static Queue<String> emptyspace = new LinkedList<String>();
    private static HashMap<String, String> usedPosition = new HashMap<String, String>();

    private String ADD_SHORTCUT_TO_SAMSUNG_DEX = "addShortCutToSamsungDeX";
    private String REMOVE_SHORTCUT_FROM_SAMSUNG_DEX = "removeShortcutListDeX";


    public static void setCustomDeviceManager(CustomDeviceManager value){
        cdm = value;
    }
    /**
     * Handles entering Knox desktop mode.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equalsIgnoreCase(SEM_ACTION_ENTER_KNOX_DESKTOP_MODE)){
            SharedPreferences mPrefs = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mPrefs.edit();
            if (cdm == null) cdm = CustomDeviceManager.getInstance();
            DexManager dex = cdm.getDexManager();
            // The map is built only when empty, so apps installed later are looked up only if the
            // map is replaced through setPackageMap or the process restarts.
            if (packagemap.size()==0) getPackageMap(context);
            try {
                Set<String> samsungDeXApps = mPrefs.getStringSet(ADD_SHORTCUT_TO_SAMSUNG_DEX, null);
                Set<String> samsungRemoveDeXApps = mPrefs.getStringSet(REMOVE_SHORTCUT_FROM_SAMSUNG_DEX, null);

                String firstConnect = mPrefs.getString("FirstConnectDeX", null);

                // A missing or empty FirstConnectDeX value marks the first connection.
                // clearDeXScreen then removes every known shortcut and stores "no", so this runs
                // once.
                if(firstConnect==null || firstConnect.length()==0){
                    //the first time connect to dex
                    clearDeXScreen(editor, dex);
                }
                logger.i("enter broadcast receiver");
                // Only removals from removeOnce return cells to emptyspace. Because they run
                // before the add step, freed cells can be filled in the same broadcast.
                if(removeOnce.size()>0){
                    removeShortcutInRemoveOnce(dex);
                }
                if(samsungRemoveDeXApps!=null && samsungRemoveDeXApps.size()>0){
                    for (String packagename : samsungRemoveDeXApps) {
                        ComponentName componentName = packagemap.get(packagename);
                        if (componentName != null) {
                            // The result is only logged; this removal neither frees a recorded
                            // cell nor touches usedPosition.
                            int res = dex.removeShortcut(componentName);
                            logger.d("The result of remove package:" + packagename + " res:" + res);
                        }
                    }
                }
                // Adding happens only while the flag is true. addShortCutToDeX resets the flag, so
                // each list is placed once per time the flag is set.
                if (mPrefs.getBoolean(ADD_SHORTCUT_TO_SAMSUNG_DEX + "flag", false)) {
                    addShortCutToDeX(samsungDeXApps, mPrefs, editor, dex);
                }

                // Persisted on every enter broadcast, even when nothing changed, so the stored
                // string follows the in-memory queue.
                saveEmptyPosition(editor);
            } catch(Exception e){
                // Any failure is logged as a warning, such as a malformed coordinate reaching
                // Integer.parseInt, and the steps after it are left undone.
                logger.w("Exception: " + e);
            }
        }
    }

    /**
     * Builds the map of package name to launchable activity for all installed apps.
     */
    public void getPackageMap(Context context)
    {
        logger.i("enter get package map");
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo pi : packages) {
            Intent intent = packageManager.getLaunchIntentForPackage(pi.packageName);
            // Apps without a launch intent are left out, so they never get a DeX shortcut.
            if (intent == null) continue;
            try {
                // Existing entries are overwritten and none are removed; this method only adds to
                // the map.
                packagemap.put(pi.packageName, intent.getComponent());
            } catch (Exception e){
                logger.w(pi.packageName + " do not have component");
            }
        }
    }

    static void setPackageMap(HashMap<String, ComponentName> map){
        packagemap = map;
    }

    static int getPackageMapSize(){
        return packagemap.size();
    }

    static void addRemoveOncePackage(String remove){
        removeOnce.add(remove);
    }

    /**
     * Replaces the queue contents. A null input leaves the queue empty, and empty tokens from
     * doubled or trailing "#" are skipped. Example: "0 3##1 5" yields the two cells "0 3" and "1
     * 5".
     */
    public static void setEmptySpace(String input)
    {
        emptyspace.clear();
        if(input == null)  return;
        String emptys[] = input.split(spliter);
        for (String empty : emptys)
        {
            if (empty == null || empty.length() == 0) continue;
            emptyspace.add(empty);
            logger.d("emptyspace:" + empty);
        }
    }

    /**
     * remove all the shortcut
     */
    public void clearDexShortcut(DexManager dex){
        // Removes the shortcut for every mapped package, whether or not it is on screen. Results
        // are ignored.
        for(String packageName : packagemap.keySet()){
            dex.removeShortcut(packagemap.get(packageName));
        }
    }

    /**
     * Splits both strings on "#" and pairs the tokens by index. The i-th token of position becomes
     * the key and the i-th token of usedPackageNames becomes the value. A pair whose position
     * token is empty is skipped.
     */
    public static void setUsedPosition(String usedPackageNames, String position)
    {
        usedPosition.clear();
        if(usedPackageNames == null) return;
        String usedPositions[] = usedPackageNames.split(spliter);
        String usedPosionitons[] = position.split(spliter);

        for(int i = 0; i< usedPositions.length; i++){
            if(usedPosionitons[i] == null || usedPosionitons[i].length() == 0) continue;
            usedPosition.put(usedPosionitons[i], usedPositions[i]);
            logger.d("already used:" + usedPosionitons[i] + "   " + usedPositions[i]);
        }
    }

    public static HashMap<String, String> getusedPosition()
    {
        // Returns the live map, so changes made by callers alter the receiver's state.
        return usedPosition;
    }

    public static Queue<String> getEmptySpace(){
        return emptyspace;
    }

    /**
     * Drains the queue into a "#"-joined string while refilling a fresh queue in the same order,
     * then swaps that queue in, so the cells stay available. Example: cells "0 3" then "1 5" are
     * saved as "0 3#1 5".
     */
    public static void saveEmptyPosition(SharedPreferences.Editor editor){
        StringBuilder sb = new StringBuilder();
        Queue<String> tempspace = new LinkedList<String>();
        while(!emptyspace.isEmpty()){
            String entry = emptyspace.poll();
            sb.append(entry);
            tempspace.add(entry);
            logger.d("save position:" + sb.toString());
            if(!emptyspace.isEmpty()) sb.append(spliter);
        }
        emptyspace = tempspace;
        editor.putString(EMPTY_SPACE, sb.toString());
        // commit writes synchronously, so the string is stored before onReceive returns.
        editor.commit();
    }

    public static ArrayList<String> getRemoveOnce()
    {
        return removeOnce;
    }

    public static void clearRemoveOnce()
    {
        removeOnce.clear();
    }

    public void clearDeXScreen(SharedPreferences.Editor editor, DexManager dex){
        logger.i("remove all shortcut in screen");
        clearDexShortcut(dex);
        editor.putString("FirstConnectDeX", "no");
        editor.commit();
    }

    /**
     * A cell goes back to emptyspace only when removeShortcut returns 0 and the package has a
     * recorded position. Unmapped packages are skipped, but the final clear still drops them.
     */
    public void removeShortcutInRemoveOnce(DexManager dex){
        String packageName;
        Iterator<String> it = removeOnce.iterator();
        while(it.hasNext()){
            packageName = it.next();
            ComponentName componentName = packagemap.get(packageName);
            if(componentName == null) continue;
            int res = dex.removeShortcut(componentName);
            logger.d("The result od remove once package:" + res);
            if(res==0){
                if(usedPosition.containsKey(packageName)){
                    emptyspace.add(usedPosition.get(packageName));
                    usedPosition.remove(packageName);
                }
            }
        }
        removeOnce.clear();
    }

    /**
     * Places each mapped package in one of three ways: at its recorded cell, at the head of
     * emptyspace, or at the next new cell tracked by DeXx/DeXy. Only placements recorded in this
     * run reach the saved used-name and used-position strings, and these replace the previous
     * strings.
     */
    public void addShortCutToDeX(Set<String> samsungDeXApps, SharedPreferences mPrefs, SharedPreferences.Editor editor, DexManager dex){
        StringBuilder usedPackageName = new StringBuilder();
        StringBuilder usedPackagePosition = new StringBuilder();
        if (samsungDeXApps != null && samsungDeXApps.size() > 0) {
            logger.d("traverse list");
            // The new-cell cursor starts at (0,0) when nothing is stored yet.
            int x_pos = mPrefs.getInt("DeXx", 0);
            int y_pos = mPrefs.getInt("DeXy", 0);
            String packagename;
            int res;
            Iterator<String> it = samsungDeXApps.iterator();
            while (it.hasNext()) {
                packagename = it.next();
                if(!packagemap.containsKey(packagename)) continue;
                //if packagename is in previous position
                if(usedPosition.containsKey(packagename)){
                    logger.d("the package " + packagename + " is in the samsung DeX");
                    String position[] = usedPosition.get(packagename).split(coordinateSeparator);
                    // The shortcut is recorded at its old cell whatever addShortcut returns.
                    dex.addShortcut(Integer.parseInt(position[0]), Integer.parseInt(position[1]), packagemap.get(packagename));
                    usedPackageName.append(packagename);
                    usedPackageName.append(spliter);
                    usedPackagePosition.append(usedPosition.get(packagename));
                    usedPackagePosition.append(spliter);
                }else if(! emptyspace.isEmpty()){
                    // peek is used rather than poll, so the cell leaves the queue only after
                    // addShortcut returns 0. A failed add keeps the cell for the next package.
                    String first_empty_position = emptyspace.peek();
                    String positions[] = first_empty_position.split(coordinateSeparator);
                    int x = Integer.parseInt(positions[0]);
                    int y = Integer.parseInt(positions[1]);
                    logger.d("The position to add is:" + x + " " + y);
                    res = dex.addShortcut(x, y, packagemap.get(packagename));
                    logger.d("add shortcut in Dex:" + packagename + " the res is:" + res);
                    logger.d("The position to add is:" + x + " " + y);
                    if(res == 0){
                        usedPackageName.append(packagename);
                        usedPackageName.append(spliter);
                        usedPackagePosition.append(first_empty_position);
                        usedPackagePosition.append(spliter);
                        usedPosition.put(packagename, first_empty_position);
                        emptyspace.poll();
                    }
                } else if((res=dex.addShortcut(x_pos, y_pos, packagemap.get(packagename))) == 0) {
                    usedPackageName.append(packagename);
                    usedPackageName.append(spliter);
                    usedPackagePosition.append(x_pos+coordinateSeparator+y_pos);
                    usedPackagePosition.append(spliter);
                    usedPosition.put(packagename, x_pos + coordinateSeparator + y_pos);
                    // Cells fill one column of eight rows (y from 0 to 7) before x advances.
                    // Example: after placing at (2,3) the next cell is (2,4), and after (2,7) it
                    // is (3,0). A failed add leaves the cursor where it was.
                    int y = y_pos + 1;
                    int x = x_pos;
                    if (y_pos >= 7) {
                        x = x + 1;
                        y = 0;
                    }
                    x_pos = x;
                    y_pos = y;
                }
            }
            logger.d("flash the storage");
            editor.putInt("DeXx", x_pos);
            editor.putInt("DeXy", y_pos);
            // The cursor is saved only when the add list is non-empty. apply writes
            // asynchronously.
            editor.apply();
        }

        // Reset even when the list is null or empty, in which case the used strings below are
        // stored empty.
        editor.putBoolean(ADD_SHORTCUT_TO_SAMSUNG_DEX + "flag", false);
        editor.putString(USED_PACKAGE_NAME, usedPackageName.toString());
        logger.d("save used Name:" + usedPackageName.toString());
        editor.putString(USED_PACKAGE_POSOTION, usedPackagePosition.toString());
        logger.d("save used Position:" + usedPackagePosition.toString());
        editor.apply();
    }
}
