/*
 * Constants that describe the policy content provider and the SQLite table behind it: the
 * authority and content URI, the MIME types, the database name and version, the table's create
 * statement, and two views of its thirteen columns. Code elsewhere reads these values; this class
 * holds no per-instance state, and the map is filled once when the class loads.
 */
package com.tellelin.container.agent.provider.policy;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

//metadata of the policy content provider
public class PolicyMetaData implements BaseColumns {

    public static final String AUTHORITY = "com.pelvaro.container.agent.provider.policy.PolicyProvider";
    public static final String TABLE_POLICY = "POLICY";
    public static final String COLUMN_POLICY_RID = "RID";
    public static final String COLUMN_POLICY_LAST_MODIFIED = "LAST_MODIFIED";
    public static final String COLUMN_POLICY_NAME = "NAME";
    public static final String COLUMN_APP_NAME = "APP_NAME";
    public static final String COLUMN_POLICY_DESCRIPTION = "DESCRIPTION";
    public static final String COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK = "WIPE_ON_JAILBREAK";
    public static final String COLUMN_POLICY_PRIV_COPY_PASTE = "COPY_PASTE";
    public static final String COLUMN_POLICY_PRIV_EMAIL_LINK = "EMAIL_LINK";
    public static final String COLUMN_POLICY_PRIV_EMAIL_DOC = "EMAIL_DOC";
    public static final String COLUMN_POLICY_PRIV_PRINT = "PRINT";
    public static final String COLUMN_POLICY_PRIV_UPLOAD_TO_SP = "UPLOAD_TO_SP";
    public static final String COLUMN_POLICY_PRIV_OPEN_IN = "OPEN_IN";
    /**
     * CONTENT_URI is parsed from this string once, during class initialisation, so assigning a new
     * value to uristring afterwards leaves CONTENT_URI unchanged.
     */
    public static String uristring = "content://" + AUTHORITY + "/policy";
    public static final Uri CONTENT_URI = Uri.parse(uristring);
    /**
     * These follow the Android cursor MIME convention: the dir type names a set of rows, and the
     * item type below names a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.android.app";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.android.app";
    /**
     * Each privilege column stores 0 for off and 1 for on, and 0 matches the column default in the
     * create statement, so a row inserted without privilege values starts with all seven off.
     */
    public static final int POLICY_PRIV_OFF_VALUE = 0;
    public static final int POLICY_PRIV_ON_VALUE = POLICY_PRIV_OFF_VALUE + 1;
    public static final String DATABASE_NAME = "zenjournal.db";
    public static int DATABASE_VERSION = 2;
    /**
     * _ID comes from BaseColumns and is the autoincrement key, while RID is a plain integer with
     * no unique constraint, so this schema accepts two rows with the same RID.
     */
    public static final String DATABASE_CREATE_POLICY = "create table " + TABLE_POLICY
            + "(" + PolicyMetaData._ID + " integer primary key autoincrement, "
            + COLUMN_POLICY_RID + " integer, "
            + COLUMN_POLICY_LAST_MODIFIED + " text, "
            + COLUMN_POLICY_NAME + " text, "
            + COLUMN_APP_NAME + " text, "
            + COLUMN_POLICY_DESCRIPTION + " text, "
            + COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK + " integer default 0, "
            + COLUMN_POLICY_PRIV_COPY_PASTE + " integer default 0, "
            + COLUMN_POLICY_PRIV_EMAIL_LINK + " integer default 0, "
            + COLUMN_POLICY_PRIV_EMAIL_DOC + " integer default 0, "
            + COLUMN_POLICY_PRIV_PRINT + " integer default 0, "
            + COLUMN_POLICY_PRIV_UPLOAD_TO_SP + " integer default 0, "
            + COLUMN_POLICY_PRIV_OPEN_IN + " integer default 0"
            + ");";

    /**
     * Each column name maps to itself, so a lookup gives back the same name for any of the
     * thirteen listed columns and finds no entry for any other name. A column added to the create
     * statement also needs an entry here.
     */
    public static HashMap<String, String> PROJECTION_MAP;
    static {
        PROJECTION_MAP = new HashMap<String, String>();
        PROJECTION_MAP.put(PolicyMetaData._ID, PolicyMetaData._ID);
        PROJECTION_MAP.put(COLUMN_POLICY_RID, COLUMN_POLICY_RID);
        PROJECTION_MAP.put(COLUMN_POLICY_LAST_MODIFIED, COLUMN_POLICY_LAST_MODIFIED);
        PROJECTION_MAP.put(COLUMN_POLICY_NAME, COLUMN_POLICY_NAME);
        PROJECTION_MAP.put(COLUMN_APP_NAME, COLUMN_APP_NAME);
        PROJECTION_MAP.put(COLUMN_POLICY_DESCRIPTION, COLUMN_POLICY_DESCRIPTION);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK, COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_COPY_PASTE, COLUMN_POLICY_PRIV_COPY_PASTE);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_EMAIL_LINK, COLUMN_POLICY_PRIV_EMAIL_LINK);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_EMAIL_DOC, COLUMN_POLICY_PRIV_EMAIL_DOC);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_PRINT, COLUMN_POLICY_PRIV_PRINT);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_UPLOAD_TO_SP, COLUMN_POLICY_PRIV_UPLOAD_TO_SP);
        PROJECTION_MAP.put(COLUMN_POLICY_PRIV_OPEN_IN, COLUMN_POLICY_PRIV_OPEN_IN);
    }

   /**
    * Lists the same thirteen columns in the same order as the create statement, so position i in
    * this array names the table's i-th column.
    */
   public static final String[] all_apps_columns = {
        PolicyMetaData._ID,
        COLUMN_POLICY_RID,
        COLUMN_POLICY_LAST_MODIFIED,
        COLUMN_POLICY_NAME,
        COLUMN_APP_NAME, COLUMN_POLICY_DESCRIPTION,
        COLUMN_POLICY_PRIV_WIPE_ON_JAILBREAK,
        COLUMN_POLICY_PRIV_COPY_PASTE,
        COLUMN_POLICY_PRIV_EMAIL_LINK,
        COLUMN_POLICY_PRIV_EMAIL_DOC,
        COLUMN_POLICY_PRIV_PRINT,
        COLUMN_POLICY_PRIV_UPLOAD_TO_SP,
        COLUMN_POLICY_PRIV_OPEN_IN};
}
