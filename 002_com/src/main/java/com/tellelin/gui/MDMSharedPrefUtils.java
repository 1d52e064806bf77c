/*
 * Static helpers that store, read and wipe values in four SharedPreferences files opened in
 * private mode: a launch-icon file, a local launch-icon file that also holds a policy string, a
 * work file holding work data, browser policy XML, three enroll-mode flags and a password policy
 * status, and a "FileConn" file that is only cleared. The class keeps no state of its own, so
 * callers share data only through these files. Most writes use commit, which writes to disk before
 * returning, while the local int, local policy string and password status use apply. Getters fall
 * back to null, false or -2 when a key is missing.
 */
package com.tellelin.gui;

import android.content.Context;
import android.content.SharedPreferences;

public class MDMSharedPrefUtils {

    /**
     * These file-name fields are not final, and each method reads them when it is called, so
     * assigning a new name would send every later read and write to a different file.
     */
    public static String PREFS_LAUNCHICON = "LaunchIconFile";
    public static String PREFS_LOCAL_LAUNCHICON = "LocalLaunchIconFile";
    /**
     * Key under which setSharedPrefLocalValue stores its int inside the PREFS_LOCAL_LAUNCHICON
     * file.
     */
    public static String LAUNCH_LOCAL_ICON_VALUE = "applaunchiconvalue";
    /**
     * SP_NOBUTTON and L_NOBUTTON both equal 0, so writing either one stores the same value.
     */
    public static final int SP_NOBUTTON = 0;

    public static final int L_NEWPOLICY = 1;

    public static final int L_NOBUTTON = 0;

    public static String PREFS_SHARED_WORK = "sharedPrefWorkFile";


    /**
     * The keys below, from KEY_WORK_DATA through KEY_UNIQUE_KEY_POLICY_REF, are stored in the
     * PREFS_SHARED_WORK file, except KEY_NEWPOLICY_LOCAL.
     */
    public static final String KEY_WORK_DATA = "workData";
    public static final String KEY_WORK_ENROLL_MODE_PIN = "workEnrollModePin";
    public static final String KEY_WORK_ENROLL_MODE_USERNAME = "workEnrollModeUsername";
    /**
     * The getter and setter for the password enroll mode both use this constant, so the stored key
     * text "workEnrollModePassword" must not change, or flags saved earlier would read as false.
     */
    public static final String KEY_WORK_ENROLL_MODE_UNIQUE_KEY = "workEnrollModePassword";
    /**
     * Stored in the PREFS_LOCAL_LAUNCHICON file rather than the work file, so
     * clearSharedPrefLocalValue and setInitialValues erase it as well.
     */
    public static final String KEY_NEWPOLICY_LOCAL = "appConfString";

    public static final String KEY_SECURE_BROWSER_POLICY = "secureBrowserPolicyXML";
    public static final String KEY_UNIQUE_KEY_POLICY_REF = "passwordPolicyRef";

    /**
     * Returned by getPasswordPolicyStatus when no status is stored, for example after
     * clearSharedPrefWork.
     */
    public static final int DEFAULT_STATE_PASSWORD_POLICY = -2;


    /**
     * *****************************************************
     * Sets initial values
     * ******************************************************
     */
    public static void setInitialValues(Context context) {
        // Both launch-icon files are wiped first, with commit, so no old key, including the local
        // policy string, survives into the fresh state.
        clearSharedPrefLocalValue(context);
        clearSharedPrefSPValue(context);
        // Sets the initial values for the SharedPrefLocal value
        MDMSharedPrefUtils.setSharedPrefLocalValue(context, SP_NOBUTTON);
        // Both calls write 0 to the same key, so the second only repeats the first; because apply
        // updates memory at once, a read straight after this method already sees 0.
        MDMSharedPrefUtils.setSharedPrefLocalValue(context, L_NOBUTTON);
    }

    /**
     * Clear the launch icon values from shared preferences
     */
    public static void clearSharedPrefSPValue(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_LAUNCHICON, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // clear drops every key in the PREFS_LAUNCHICON file; nothing else in this class writes to
        // that file.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }

    /**
     * Set value in shared preferences for Secure Browser XML
     */
    public static void setSharedPrefSecureBrowserPolicy(Context context, String secureBrowserPolicyXML) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Passing null as the XML removes the key, so the getter then returns null.
        mPrefsEditor.putString(KEY_SECURE_BROWSER_POLICY, secureBrowserPolicyXML);
        mPrefsEditor.commit();
    }

    /**
     * get value from shared preferences for Secure Browser XML
     */
    public static String getSharedPrefSecureBrowserPolicy(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        // Returns null if nothing was stored or the key was removed.
        return mSharedPref.getString(KEY_SECURE_BROWSER_POLICY, null);
    }

    public static void clearSharedPrefSecureBrowserPolicy(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Removes only the browser policy key and leaves the work data, the enroll flags and the
        // password status untouched.
        mPrefsEditor.remove(KEY_SECURE_BROWSER_POLICY);
        mPrefsEditor.commit();
    }


    /*********************************************************
     * Sets the local launch icon int value in shared preferences
     * ***********************************************************
     */
    public static void setSharedPrefLocalValue(Context context, int isBtnEnabled) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        mPrefsEditor.putInt(LAUNCH_LOCAL_ICON_VALUE, isBtnEnabled);
        // apply updates the in-memory copy immediately and writes to disk in the background, so a
        // crash just after this call can lose the value.
        mPrefsEditor.apply();
    }


    /*********************************************************
     * Clear value for local shared preferences from MDM
     * ***********************************************************
     */
    public static void clearSharedPrefLocalValue(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // This clear also removes the policy string saved by setSharedPrefLocalNewPolicy, because
        // both live in the same file.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }

    /**********************************************************************
     * Sets the local new policy string in shared preferences
     * ***********************************************************************
     */
    public static void setSharedPrefLocalNewPolicy(Context context, String isLocalNewPolicySet) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Uses apply like setSharedPrefLocalValue, so a read in the same process sees the string
        // right away even before it reaches disk.
        mPrefsEditor.putString(KEY_NEWPOLICY_LOCAL, isLocalNewPolicySet);
        mPrefsEditor.apply();
    }

    /*********************************************************
     * Gets the local new policy string from shared preferences
     * ***********************************************************
     */
    public static String getSharedPrefLocalNewPolicy(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_LOCAL_LAUNCHICON, Context.MODE_PRIVATE);
        // Null means that no policy string was set since the last clear of this file.
        return mSharedPref.getString(KEY_NEWPOLICY_LOCAL,null);
    }


    /**********************************************************************
     * Sets the work data in shared preferences
     * ***********************************************************************
     */
    public static void setSharedPrefWorkData(Context context, String workData) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // The work data shares its file with the enroll flags and the password status, so
        // clearSharedPrefWork erases all of them together.
        mPrefsEditor.putString(KEY_WORK_DATA, workData);
        mPrefsEditor.commit();
    }


    public static String getSharedPrefWorkData(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        // Returns null until setSharedPrefWorkData has stored a value, or after the work file is
        // cleared.
        return mSharedPref.getString(KEY_WORK_DATA, null);
    }


    /**********************************************************************
     * Set the Work profile into the password enroll mode
     * ***********************************************************************
     */
    public static void setSharedPrefWorkEnrollModePassword(Context context, boolean isWorkEnrollModePassword) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // The three enroll-mode flags are separate booleans: setting one does not reset the other
        // two, so more than one can be true at once.
        mPrefsEditor.putBoolean(KEY_WORK_ENROLL_MODE_UNIQUE_KEY, isWorkEnrollModePassword);
        mPrefsEditor.commit();
    }


    public static boolean getSharedPrefWorkEnrollModePassword(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        // A missing flag reads as false, so after a clear the password mode appears off.
        return mSharedPref.getBoolean(KEY_WORK_ENROLL_MODE_UNIQUE_KEY, false);
    }


    /**********************************************************************
     * Set the Work profile into the username enroll mode
     * ***********************************************************************
     */
    public static void setSharedPrefWorkEnrollModeUsername(Context context, boolean isWorkEnrollModeUsername) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Written with commit like the other enroll flags, so the flag is on disk before this
        // method returns.
        mPrefsEditor.putBoolean(KEY_WORK_ENROLL_MODE_USERNAME, isWorkEnrollModeUsername);
        mPrefsEditor.commit();
    }


    public static boolean getSharedPrefWorkEnrollModeUsername(Context context) {
        SharedPreferences mSharedPref =  context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        // Defaults to false when the username flag was never written.
        return mSharedPref.getBoolean(KEY_WORK_ENROLL_MODE_USERNAME, false);
    }


    /**********************************************************************
     * Set the Work profile into the PIN enroll mode
     * ***********************************************************************
     */
    public static void setSharedPrefWorkEnrollModePin(Context context, boolean isWorkEnrollModePin) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Independent of the password and username flags; only clearSharedPrefWork resets all
        // three together.
        mPrefsEditor.putBoolean(KEY_WORK_ENROLL_MODE_PIN, isWorkEnrollModePin);
        mPrefsEditor.commit();
    }


    public static boolean getSharedPrefWorkEnrollModePin(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        // Returns false until the PIN flag is set to true.
        return mSharedPref.getBoolean(KEY_WORK_ENROLL_MODE_PIN, false);
    }

    /**********************************************************************
     * Set the Work profile status of password policy received.
     * ***********************************************************************
     */
    public static void setPasswordPolicyStatus(Context context, int isPasswordPolicyRefer) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Unlike the other work-file setters this uses apply, so the disk write happens later even
        // though reads see the new value at once.
        mPrefsEditor.putInt(KEY_UNIQUE_KEY_POLICY_REF, isPasswordPolicyRefer);
        mPrefsEditor.apply();
    }

    public static int getPasswordPolicyStatus(Context context) {
        SharedPreferences mSharedPref =  context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        // With no stored status this returns DEFAULT_STATE_PASSWORD_POLICY, -2, which callers can
        // treat as "no status yet".
        return mSharedPref.getInt(KEY_UNIQUE_KEY_POLICY_REF, MDMSharedPrefUtils.DEFAULT_STATE_PASSWORD_POLICY);
    }

    /**********************************************************************
     * Clear work profile values from shared preferences
     * ***********************************************************************
     */

    public static void clearSharedPrefWork(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(PREFS_SHARED_WORK, Context.MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit();
        // Wipes every key in the work file, so afterwards the getters return null, false or -2.
        mPrefsEditor.clear();
        mPrefsEditor.commit();
    }

    /**********************************************************************
     * Clear profile related information
     * ***********************************************************************
     */
    public static void clearSharedPrefMDMEnroll(Context context) {
        // The file name is a literal instead of a field, and this is the only method here that
        // touches that file.
        SharedPreferences mSharedPref = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        // clear returns the same editor, so the chained call still commits the clear.
        SharedPreferences.Editor mPrefsEditor = mSharedPref.edit().clear();
        mPrefsEditor.commit();
    }


}
