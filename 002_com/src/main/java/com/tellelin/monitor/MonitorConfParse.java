package com.tellelin.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelvaro.work.log.Logger;
import com.tellelin.gui.MDMSharedPrefUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Moves the app-control policy between three places: the config XML file in the files directory,
 * the Monitor singleton and the AppMonPrefsFile shared preferences. readFromPrefs and the XML
 * parse both fill Monitor.getHandle(), whatever Monitor is passed in.
 */
public class MonitorConfParse {

    ActivityManager am = null;

    private static Logger logger = new Logger("MonitorConfParse");

    private static boolean DEBUG = true;

    // Shared Preference file name
    public static final String PREFS_APPMON_NAME = "AppMonPrefsFile";

    private static final String TAG = "MonitorConfParse";

    public static final String APP_CONTROL_CONFIG = "appControlPolicyConfiguration";

    private static final String APP_CONTROL_POLICY_lOGO = "appcontrolpolicylogo";

    /**
     * Sample policy using the tag names that MonitorConfigXML recognises. The root, appcatalog and
     * name tags are not matched by the handler, so their text goes to whichever list flag is open.
     */
    public static final String XML_APPMON_CONF =
            "<appcontrol>"
                    + "<appcatalog>"
                    + "<whitelist> "
                    + "<name>org.mozilla.firefox</name>"
                    + "<name>com.google.android.youtube</name>"
                    + "<name>com.android.browser</name>"
                    + "</whitelist>"
                    + "<blacklist>"
                    + "<name>com.android.contacts</name>"
                    + "<name>com.android.mms</name>"
                    + "</blacklist>"
                    + "</appcatalog>"
                    + "<enforceblacklist>true</enforceblacklist> "
                    + "<enforcewhitelist>false</enforcewhitelist>"
                    + "<password>a</password> " + "<dorestart>true</dorestart>"
                    + "<prevent_uninstall>false</prevent_uninstall>"
                    + "</appcontrol>";

    /**
     * The preference keys below match the XML tag names, except BLOCK_MSG, whose XML tag is
     * appblockmessage.
     */
    private static final String DO_RESTART = "dorestart";

    private static final String PREVENT_UNISTALL = "prevent_uninstall";

    private static final String UNIQUE_KEY = "password";

    private static final String USER_UNIQUE_KEY = "userpassword";

    private static final String ENFORCE_WHITE_LIST = "enforcewhitelist";

    private static final String ENFORCE_BLACK_LIST = "enforceblacklist";

    /**
     * readFromPrefs finds list entries by substring, so any key containing "whitelist" or
     * "blacklist" is read as a list element. The two enforce keys are the only exceptions. New
     * keys must not contain either word.
     */
    private static final String WHITE_LIST_TAG = "whitelist";

    private static final String BLACK_LIST_TAG = "blacklist";

    private static final String BLOCK_MSG = "blockmsg";

    private static final String THRESHOLD = "thresholdStartupTimer";

    private static final String POLICY_WORXWEB_WIPED_ACTION = "com.pelvaro.intent.action.SECURE_BROWSER_POLICY_WIPED";

    /** 
     * Clear the Shared Preference file and the Secure Browser policy,
     * then broadcast that the policy was wiped.
     * @param ctx, Application Context
     * @return void
     */
    public static void clearAppMonPrefData(Context ctx) {
        // Only this preference file is cleared here. The Secure Browser policy is cleared
        // separately in the next step.
        SharedPreferences Setting =
                ctx.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = Setting.edit();
        // Clear all the data from shared prefs file
        editor.clear();
        editor.commit();
        MDMSharedPrefUtils.clearSharedPrefSecureBrowserPolicy(ctx);

        // The broadcast is sent after both clears have been committed, so receivers see the wiped
        // state.
        Intent intent = new Intent(POLICY_WORXWEB_WIPED_ACTION);
        ctx.sendBroadcast(intent);
        Logger.d(TAG, "Sent broadcast intent of Secure Browser policy selectively wiped: "
                + POLICY_WORXWEB_WIPED_ACTION);
    }

    /** 
     * Store the monitor settings in the Shared Preferences file 
     * 
     * @param monitor, Handle to the Monitor 
     * @param ctx, Application Context
     * @return void
     */
    public static void storeInPrefs(Monitor monitor, Context ctx) {
        // List entries are stored under indexed keys, for example whitelist0, whitelist1 and
        // blacklist0. Both lists share this counter but restart it at 0.
        int i = 0;
        SharedPreferences Setting =
                ctx.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = Setting.edit();

        // Clear all the data from shared prefs file

        editor.clear();
        // The clear is committed on its own before the new values are written. If 5 whitelist
        // entries were stored before and only 3 now, whitelist3 and whitelist4 would otherwise
        // survive and be read back. Between the two commits the file is empty.
        editor.commit();
        editor = Setting.edit();

        // Store all the lists and Password
        if (!monitor.isWhiteListEmpty()) {
            Iterator<String> wName = monitor.getWhiteListIterator();
            while (wName.hasNext()) {
                String name = wName.next().toString();
                String strI = "whitelist" + Integer.toString(i);
                editor.putString(strI, name);
                i++;
                if (DEBUG)
                    logger.d("Storing in WhiteList " + name);
            }
        }

        // Black list indices restart at 0. The key prefix keeps them apart from white list keys.
        i = 0;
        if (!monitor.isBlackListEmpty()) {
            Iterator<String> bName = monitor.getBlackListIterator();
            while (bName.hasNext()) {
                String name = bName.next().toString();
                String strI = "blacklist" + Integer.toString(i);
                editor.putString(strI, name);
                i++;
                if (DEBUG)
                    logger.d("Storing in BlackList " + name);
            }
        }

        // Set the enforce White list or black list or default
        editor.putString(ENFORCE_BLACK_LIST, monitor.getEnforceBlackList());
        editor.putString(ENFORCE_WHITE_LIST, monitor.getEnforceWhiteList());

        // Save the passwords
        if (monitor.getPasswd() != null) {
            editor.putString(UNIQUE_KEY, monitor.getPasswd());
            // If the user has set the key, store...
            if (monitor.getUserPasswd() != null) {
                editor.putString(USER_UNIQUE_KEY, monitor.getUserPasswd());
            }
        } else {
            editor.remove(UNIQUE_KEY);
            editor.remove(USER_UNIQUE_KEY);
        }

        if (monitor.getThreshold() != null) {
            editor.putString(THRESHOLD, monitor.getThreshold());
        } else {
            editor.remove(THRESHOLD);
        }

        // The logo and uninstall flags are written only when set. Because the file was just
        // cleared, a null value leaves the key absent.
        if (monitor.getHasAppControlPolicyLogo() != null) {
            editor.putString(APP_CONTROL_POLICY_lOGO, monitor.getHasAppControlPolicyLogo());
        }

        // Store the dorestart
        editor.putString(DO_RESTART, monitor.getDorestart());

        // Store the block Msg
        editor.putString(BLOCK_MSG, monitor.getBlockMsg());

        if (monitor.getmUninstallPrevention() != null) {
            editor.putString(PREVENT_UNISTALL, monitor.getmUninstallPrevention());
        }

        // Finally commit everything
        editor.commit();
    }

    /** 
     * 
     * @param ctx App Context to get to Shared Prefs
     * @param userPasswd user password to store
     * @return void
     */
    public static void storeUserPassword(Context ctx, String userPasswd) {
        // Updates only the user key. Every other stored value is kept.
        SharedPreferences Setting =
                ctx.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = Setting.edit();

        editor.putString(USER_UNIQUE_KEY, userPasswd);
        editor.commit();

    }

    /**
     * fileExists 
     * 
     * @param ctx Context to get to Shared Prefs
     * @param name Nmaing convention for Shared Prefs
     * @return true if a matching file was found
     */
    public static boolean fileExists(Context ctx, String name) {
        // Two different match rules apply. In the files directory any name containing the given
        // text counts. In the shared_prefs directory the name must be equal.
        logger.d("getDirFile = " + ctx.getFilesDir());
        logger.v("getDirFile = " + ctx.getFilesDir());

        // Try to see if the file name is in Apps Context
        String[] s = ctx.getFilesDir().list();
        for (int i = 0; i < s.length; i++) {
            logger.d("Names of Files in apps Context package = " + s[i]);
            if (s[i].contains(name)) {
                return true;
            }
        }

        // Try to see if the file name is not in Apps Context but in Shared Pref Files
        File prefsDir = new File(ctx.getFilesDir().getParentFile(), "shared_prefs");
        logger.d("getFile = " + prefsDir);
        // list() returns null when this directory does not exist.
        String[] sharedPrefs = prefsDir.list();
        if (sharedPrefs == null) {
            return false;
        }
        for (int i = 0; i < sharedPrefs.length; i++) {
            logger.d("Names of Files in Shared Context package = " + sharedPrefs[i]);
            if (name.equals(sharedPrefs[i]) || (name + ".xml").equals(sharedPrefs[i])) {
                return true;
            }
        }

        return false;
    }

    /** 
     * Name of the config file in the apps files directory.
     * 
     *  @param ctx Context to get to files
     *  @return File Name, or null if none was found
     */
    private static String nameOfConfigFile(Context ctx) {
        // Returns the first entry whose name contains APP_CONTROL_CONFIG. File listing order is
        // not defined, so with several matches it is not fixed which one is returned.
        logger.d("getDirFile = " + ctx.getFilesDir());

        // Try to see if the file name is in Apps Context 
        String[] s = ctx.getFilesDir().list();
        for (int i = 0; i < s.length; i++) {
            logger.d("Names of Files in apps Context package = " + s[i]);
            if (s[i].contains(APP_CONTROL_CONFIG)) {
                return s[i];
            }
        }
        return null;
    }

    /** 
     * configFileExists
     *  Try to see if the config file exists in 
     * the given Context
     * 
     * @param ctx Context to get to files
     * @return Boolean
     */
    public static boolean configFileExists(Context ctx) {
        // Because fileExists checks substrings in the files directory, any file whose name
        // contains the config name counts.
        if (fileExists(ctx, APP_CONTROL_CONFIG)) {
            if (DEBUG) {
                logger.d("File exists with name" + APP_CONTROL_CONFIG);
            }
            return true;
        }
        return false;
    }

    /** 
     * readFromPrefs
     * Retrieve the shared Pref and 
     * Gets all the attributes in the shared pref 
     * file
     * 
     * @param monitor - Handle to Monitor
     * @param ctx Context to get to files
     * @return void
     */
    public static void readFromPrefs(Monitor monitor, Context ctx) {
        logger.v("readFromPrefs");
        SharedPreferences Setting =
                ctx.getSharedPreferences(PREFS_APPMON_NAME, Context.MODE_PRIVATE);
        if (Setting == null) {
            logger.e("Shared Prefs SETTING is NULL");
            return;
        }

        // TODO: verify on how many keys we have in Shared Prefs
        Map<String, ?> prefMap = Setting.getAll();

        logger.d("$$$$#### prefMap.size() =" + prefMap.size());
        Set<String> prefKeys = prefMap.keySet();
        Iterator<String> keyIter = prefKeys.iterator();

        // The stored values are loaded into the singleton, not into the monitor argument. reset()
        // runs first so stored lists replace the current ones instead of being appended.
        Monitor mHandle = Monitor.getHandle();
        mHandle.reset();
        // getAll() gives no order. List elements are added in map order, not index order, so
        // whitelist2 may be added before whitelist0.
        while (keyIter.hasNext()) {
            String key = (String) keyIter.next().toString();
            logger.v("Got the key = " + key);
            // A key with a null value is skipped and leaves its field as reset() left it.
            if (prefMap.get(key) == null)
                continue;

            // The enforce key also contains the tag word. Without this exclusion, its "true" or
            // "false" value would be added as a list element.
            if (key.contains(WHITE_LIST_TAG) && !key.equals(ENFORCE_WHITE_LIST)) {
                mHandle.addWhiteListElement(prefMap.get(key).toString());
                if (DEBUG) {
                    logger.d("White List element from Prefs" + prefMap.get(key));
                    logger.v("White List element from Prefs" + prefMap.get(key).toString());
                }
            }

            if (key.contains(BLACK_LIST_TAG) && !key.equals(ENFORCE_BLACK_LIST)) {
                mHandle.addBlackListElement(prefMap.get(key).toString());
                if (DEBUG) {
                    logger.d("Black List element from Prefs" + prefMap.get(key));
                    logger.v("Black List element from Prefs" + prefMap.get(key).toString());
                }
            }

            if (key.equals(ENFORCE_BLACK_LIST)) {
                mHandle.setEnforceBlackList(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("Enforce element from Prefs" + prefMap.get(key).toString());
            }

            if (key.equals(ENFORCE_WHITE_LIST)) {
                mHandle.setEnforceWhiteList(prefMap.get(key).toString());
                if (DEBUG) {
                    logger.d("Enforce White List element from Prefs" + prefMap.get(key).toString());
                    logger.v("Enforce White List element from Prefs"
                            + prefMap.get(key).toString());
                }
            }

            if (key.equals(UNIQUE_KEY) && prefMap.get(key) != null) {
                mHandle.setPasswd(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("Password from Prefs");
            }

            if (key.equals(USER_UNIQUE_KEY)) {
                mHandle.setUserPasswd(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("!!!!UserPassword from Prefs");
            }

            if (key.equals(DO_RESTART)) {
                mHandle.setDorestart(prefMap.get(key).toString());
                if (DEBUG) {
                    logger.d("DO Restart from Prefs" + prefMap.get(key));
                    logger.v("Black List element from Prefs" + prefMap.get(key).toString());
                }
            }

            if (key.equals(BLOCK_MSG)) {
                mHandle.setBlockMsg(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("Block Msg from Prefs" + prefMap.get(key));
            }

            if (key.equals(THRESHOLD)) {
                mHandle.setThreshold(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("Threashold from Prefs" + prefMap.get(key));
            }

            if (key.equals(PREVENT_UNISTALL)) {
                mHandle.setmUninstallPrevention(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("Uninstall from Prefs" + prefMap.get(key));
            }

            if (key.equals(APP_CONTROL_POLICY_lOGO)) {
                mHandle.setHasAppControlPolicyLogo(prefMap.get(key).toString());
                if (DEBUG)
                    logger.d("App Control Policy Logo Present : " + prefMap.get(key));
            }
        }

        if (DEBUG) {
            if (prefMap != null) {
                Iterator it = prefMap.keySet().iterator();
                Iterator vt = prefMap.values().iterator();

                while (it.hasNext()) {
                    String key = (String) it.next().toString();

                }
            }
        }

    }

    /** 
     * readConfigFromFileAndDel
     * Retrieve the file name, file OBJECT using the 
     * Context, parse the XMl and build the attributes.
     * Also, delete the file after parsing
     * 
     * @param monitor - Handle to Monitor
     * @param appContext Context to get to files
     * @return void
     */
    public static void readConfigFromFileandDel(Monitor monitor, Context appContext) {

        if (DEBUG)
            logger.d("Reading Config from File = " + APP_CONTROL_CONFIG);
        // No matching file leaves the Monitor unchanged. The debug print below still runs.
        String name = nameOfConfigFile(appContext);
        if (name != null) {
            // Got the file name
            File file = new File(appContext.getFilesDir(), name);
            // parse, then delete
            SAXParseXML(file);
            // SAXParseXML only logs its errors. The file is therefore deleted even when parsing
            // failed, and the policy in it is not read again.
            if (file.delete()) {
                if (DEBUG) {
                    logger.d("Config File Deleted");
                }
            }
        }
        monitor.debugPrintLists();
    }

    /** 
     * SAXParseXML 
     * 
     * Parse the XMl of the given file
     * and build the attributes.
     * 
     * @param file - Handle to File
     * @return void
     */
    private static void SAXParseXML(File file) {

        // The parser writes straight into the Monitor singleton and does not reset it. Parsed
        // entries are added to whatever lists it already holds.
        SAXParserFactory fac = SAXParserFactory.newInstance();
        SAXParser saxParser = null;
        // Check the SAXParserFactory.setFeature API for more info
        try {
            // With external general and parameter entities turned off, the parser does not load
            // entity content from outside the file.
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParser = fac.newSAXParser();
        } catch (ParserConfigurationException e) {
            logger.e("", e);
        } catch (SAXException e) {
            logger.e("", e);
        }

        XMLReader xmlr = null;
        try {
            xmlr = saxParser.getXMLReader();
        } catch (SAXException e) {
            logger.e("", e);
        }

        // Parse from the config file
        xmlr.setContentHandler(new MonitorConfigXML());

        FileInputStream inputstream = null;
        try {
            inputstream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            logger.e("", e);
        }
        try {

            xmlr.parse(new InputSource(inputstream));
        } catch (IOException e) {
            logger.e("", e);
        } catch (SAXException e) {
            logger.e("", e);
        } finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (IOException e) {
                    logger.e("", e);
                }
            }
        }
    }

    public static boolean prefFileExists(Context appContext) {
        // The files-directory check matches by substring, so any file whose name contains the
        // preference name also counts.
        return fileExists(appContext, PREFS_APPMON_NAME);
    }
}
