/*
 * Maps one SQLite row of the Applications table to a mutable object and back, and also holds the
 * table's schema and column names. Instance methods build ContentValues from the public fields for
 * insert and update, and reload the fields by _id through refreshFromCursor. The policies string
 * is not stored in the table: create, update and delete keep it in GenericSecretVault under a key
 * built from the row id. Static helpers get and set those vault entries by id, move any policies
 * still held in the table into the vault, and change the enabled and update-available columns in
 * bulk by resource id.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.monitor.Monitor;

import java.util.Collections;
import java.util.List;

/***
 * 
 * Class representing the Application table. This is the contract class to talk
 * to the database.
 */
public class Application extends BaseDao implements BaseColumns {

    /**
     * The MIME type of {@link #CONTENT_URI}
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.citrix.work.applications";

    /**
     * The URI for a application data.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.pelvaro.work.v2.AppsProvider/applications");

    /**
     * Name shared by the create statement, every query, insert, update and delete here, and the
     * static bulk helpers.
     */
    public static final String TABLE_NAME = "Applications";

    /**
     * Same name as BaseColumns._ID. SQLite assigns it on insert, and it is both the match key for
     * update, refresh and delete and the numeric suffix of the vault key for policies.
     */
    public static final String COLUMN_APPLIST_ID= "_id";

    public static final String COLUMN_APPLIST_PROFILE_ID = "profileId";

    public static final String COLUMN_APPLIST_INNAME = "inName";

    public static final String COLUMN_APPLIST_FNAME = "fName";

    public static final String COLUMN_APPLIST_DESCRIPTION = "description";

    public static final String COLUMN_APPLIST_FOLDERPATH = "folderPath";

    public static final String COLUMN_APPLIST_FAVORITE = "favorite";

    public static final String COLUMN_APPLIST_FEATURED = "featured";

    public static final String COLUMN_APPLIST_MOBILE = "mobile";

    public static final String COLUMN_APPLIST_UNIKEY = "unikey";

    public static final String COLUMN_APPLIST_ICON = "icon";

    public static final String COLUMN_APPLIST_SCREENSHOT = "screenshot";

    public static final String COLUMN_APPLIST_SEQ = "sequence";        

    /**
     * These four flag columns are integers. getContentValues writes the boolean fields as 1 or 0,
     * and refreshFromCursor treats any nonzero value as true.
     */
    public static final String COLUMN_APPLIST_IS_INSTALLED="isInstalled";

    public static final String COLUMN_APPLIST_IS_INSTALLING="isInstalling";

    public static final String COLUMN_APPLIST_ICON_DOWNLOADED="isIconDownloaded";

    public static final String COLUMN_APPLIST_APP_UPDATE_AVAIALBLE="updateAvailable";

    public static final String COLUMN_APPLIST_ISCONTENT = "isContent";

    public static final String COLUMN_APPLIST_CONTENTADDRESS = "contentAddress";

    public static final String COLUMN_APPLIST_APPISDESKTOP = "appIsDesktop";

    public static final String COLUMN_APPLIST_DS_ISDSAPP = "isDsApp";

    public static final String COLUMN_APPLIST_DS_RESOURCEID = "dsResourceId";

    public static final String COLUMN_APPLIST_DS_IMAGEURL = "dsImageUrl";    

    public static final String COLUMN_APPLIST_DS_LAUNCHURL = "dsLaunchUrl";

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTIONURL = "dsSubscriptionUrl";

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS = "dsSubscriptionStatus";    

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_ID = "dsSubscriptionId";

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION = "dsSubscriptionIndex";

    public static final String COLUMN_APPLIST_DS_RESOURCEDETAILSURL = "dsResourceDetailsURL";
    
    public static final String COLUMN_APPLIST_DS_RESOURCETYPE = "resourcetype";
    
    public static final String COLUMN_APPLIST_DS_MACHINEPOWEROFFURL = "dsMachinePowerOffUrl";
    
    public static final String COLUMN_APPLIST_DS_CLIENTTYPES = "dsClientTypes";    
    
    public static final String COLUMN_APPLIST_DS_KEYWORDS = "dsKeywords";

    public static final String COLUMN_APPLIST_DS_ISENABLED = "dsIsEnabled";

    public static final String COLUMN_APPLIST_DS_ISWORKFLOWENABLED = "dsIsWorkFlowEnabled"; 
    
    public static final String COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION = "dsIsWorkFlowWithoutClientInteraction";                       

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL = "dsSubscriptionQuestionUrl";

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_REASON = "dsSubscriptionReason";

    public static final String COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON = "dsSubscriptionResponseReason";

    public static final String COLUMN_APPLIST_SSO = "isSSOEnabled";

    public static final String COLUMN_APPLIST_PRELAUNCH_SERVICEURL = "preLaunchServiceURL";

    public static final String COLUMN_APPLIST_VPN = "isVPNRequired";

    public static final String COLUMN_APPLIST_MAM_ISMAMAPP = "isMAMApp";

    public static final String COLUMN_APPLIST_MAM_DOWNLOAD_URL = "appDownloadUrl";

    public static final String COLUMN_APPLIST_MAM_PUBLIC_STORE_URL = "publicStoreUrl";

    public static final String COLUMN_APPLIST_MAM_PKGID = "mampkgId";

    public static final String COLUMN_APPLIST_MAM_PACKAGE = "mamPackage";

    /**
     * getContentValues never writes this column, and migrateApplicationToAvatar sets it to null in
     * every row, so reads take policies from the vault through getAppPolicies.
     */
    public static final String COLUMN_APPLIST_MAM_POLICIES = "mampolicies";
    
    public static final String COLUMN_APPLIST_MDX_CERTIFICATE_HASH ="mdxCertificateHash";
    
    public static final String COLUMN_APPLIST_MDX_APPLICATION_TYPE ="mdxApplicationType";    


    /***
     * The create statement for the database.
     */
    public static final String CREATE_APP_LIST_TABLE = "create table if not exists "
            + TABLE_NAME + "( "
            + COLUMN_APPLIST_ID + " integer primary key, "
            + COLUMN_APPLIST_PROFILE_ID + " integer, "
            + COLUMN_APPLIST_INNAME + " text, "
            + COLUMN_APPLIST_FNAME + " text, "
            + COLUMN_APPLIST_DESCRIPTION + " text, "
            + COLUMN_APPLIST_FOLDERPATH + " text, "
            + COLUMN_APPLIST_FAVORITE + " integer, "
            + COLUMN_APPLIST_FEATURED + " integer, "
            + COLUMN_APPLIST_MOBILE + " integer, "
            + COLUMN_APPLIST_UNIKEY + " integer, "
            + COLUMN_APPLIST_ICON + " blob, "
            + COLUMN_APPLIST_SCREENSHOT + " blob, "
            + COLUMN_APPLIST_SEQ + " integer,"
            + COLUMN_APPLIST_IS_INSTALLED + " integer," 
            + COLUMN_APPLIST_IS_INSTALLING + " integer,"
            + COLUMN_APPLIST_ICON_DOWNLOADED + " integer," 
            + COLUMN_APPLIST_APP_UPDATE_AVAIALBLE + " integer," 
            + COLUMN_APPLIST_ISCONTENT + " integer," 
            + COLUMN_APPLIST_CONTENTADDRESS + " text,"            
            + COLUMN_APPLIST_DS_ISDSAPP + " integer,"
            + COLUMN_APPLIST_DS_RESOURCEID + " text,"
            + COLUMN_APPLIST_DS_IMAGEURL + " text,"
            + COLUMN_APPLIST_DS_LAUNCHURL + " text,"
            + COLUMN_APPLIST_DS_SUBSCRIPTIONURL + " text,"
            + COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS + " text,"
            + COLUMN_APPLIST_DS_SUBSCRIPTION_ID + " text,"
            + COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION + " text,"
            + COLUMN_APPLIST_DS_RESOURCEDETAILSURL +" text, "
            + COLUMN_APPLIST_DS_RESOURCETYPE +" text, "
            + COLUMN_APPLIST_DS_MACHINEPOWEROFFURL +" text, "
            + COLUMN_APPLIST_DS_CLIENTTYPES +" text, "
            + COLUMN_APPLIST_DS_KEYWORDS +" text, "
            + COLUMN_APPLIST_DS_ISENABLED +" integer, "
            + COLUMN_APPLIST_DS_ISWORKFLOWENABLED +" integer, "           
            + COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION +" integer, "
            + COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL + " text, "
            + COLUMN_APPLIST_DS_SUBSCRIPTION_REASON + " text, "
            + COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON + " text, "
            + COLUMN_APPLIST_SSO +" integer,"
            + COLUMN_APPLIST_PRELAUNCH_SERVICEURL+" text,"
            + COLUMN_APPLIST_VPN +" integer,"
            + COLUMN_APPLIST_APPISDESKTOP +" integer,"
            + COLUMN_APPLIST_MAM_ISMAMAPP +" integer,"
            + COLUMN_APPLIST_MAM_DOWNLOAD_URL +" text,"
            + COLUMN_APPLIST_MAM_PUBLIC_STORE_URL +" text,"
            + COLUMN_APPLIST_MAM_PKGID +" text,"
            + COLUMN_APPLIST_MAM_PACKAGE + " text, "              
            + COLUMN_APPLIST_MAM_POLICIES + " text, "  
            + COLUMN_APPLIST_MDX_CERTIFICATE_HASH+" integer,"
            + COLUMN_APPLIST_MDX_APPLICATION_TYPE+" text"
            + ") ";

    /**
     * Projection used by refresh. Its order differs from the create statement, which does no harm
     * because refreshFromCursor looks up each column by name. Any cursor given to createFromCursor
     * needs these names too.
     */
    public static String[] columns = {
        COLUMN_APPLIST_ID,
        COLUMN_APPLIST_PROFILE_ID,
        COLUMN_APPLIST_INNAME,
        COLUMN_APPLIST_FNAME,        
        COLUMN_APPLIST_DESCRIPTION,
        COLUMN_APPLIST_FOLDERPATH,
        COLUMN_APPLIST_FAVORITE,
        COLUMN_APPLIST_FEATURED,
        COLUMN_APPLIST_MOBILE,
        COLUMN_APPLIST_UNIKEY,
        COLUMN_APPLIST_ICON,
        COLUMN_APPLIST_ISCONTENT,
        COLUMN_APPLIST_CONTENTADDRESS,
        COLUMN_APPLIST_APPISDESKTOP,
        COLUMN_APPLIST_DS_ISDSAPP,
        COLUMN_APPLIST_DS_RESOURCEID,
        COLUMN_APPLIST_DS_IMAGEURL,
        COLUMN_APPLIST_DS_LAUNCHURL,
        COLUMN_APPLIST_DS_SUBSCRIPTIONURL,
        COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS,
        COLUMN_APPLIST_DS_SUBSCRIPTION_ID,
        COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION,
        COLUMN_APPLIST_DS_RESOURCEDETAILSURL,
        COLUMN_APPLIST_DS_RESOURCETYPE,
        COLUMN_APPLIST_DS_MACHINEPOWEROFFURL,
        COLUMN_APPLIST_DS_CLIENTTYPES,
        COLUMN_APPLIST_DS_KEYWORDS,
        COLUMN_APPLIST_DS_ISENABLED,
        COLUMN_APPLIST_DS_ISWORKFLOWENABLED,
        COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION,
        COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL,
        COLUMN_APPLIST_DS_SUBSCRIPTION_REASON, 
        COLUMN_APPLIST_SSO,
        COLUMN_APPLIST_PRELAUNCH_SERVICEURL,
        COLUMN_APPLIST_VPN,
        COLUMN_APPLIST_MAM_ISMAMAPP,
        COLUMN_APPLIST_MAM_DOWNLOAD_URL,
        COLUMN_APPLIST_MAM_PUBLIC_STORE_URL,
        COLUMN_APPLIST_MAM_PKGID,
        COLUMN_APPLIST_MAM_PACKAGE,        
        COLUMN_APPLIST_MAM_POLICIES,
        COLUMN_APPLIST_SCREENSHOT,        
        COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON,        
        COLUMN_APPLIST_SEQ,
        COLUMN_APPLIST_IS_INSTALLED,
        COLUMN_APPLIST_IS_INSTALLING,        
        COLUMN_APPLIST_ICON_DOWNLOADED,
        COLUMN_APPLIST_APP_UPDATE_AVAIALBLE,
        COLUMN_APPLIST_MDX_CERTIFICATE_HASH,
        COLUMN_APPLIST_MDX_APPLICATION_TYPE                 
    };

    /**
     * -1 means the object has no stored row. refresh sets it back to -1 when the row is missing,
     * and the vault helpers do nothing for this id.
     */
    public int m_id = -1;

    /**
     * Written on insert and update, so it stays -1 in the row unless the caller sets it or uses
     * create(int).
     */
    public int m_profileId = -1;

    public String m_inName;

    public String m_fName;

    public String m_description;

    public String m_folderPath;

    public int m_favourite;

    public int m_featured;

    public int m_mobile;

    public int m_unikey;

    /**
     * Raw image bytes as stored in the icon blob column; getIcon decodes them, and null here means
     * there is no icon.
     */
    public byte[] m_icon = null;

    public byte[] m_screenshot;

    public int m_sequenceNum;

    public int m_isContent;

    public String m_contentAddress;

    public int m_appIsDesktop;

    public int m_isDsApp;

    public String m_dsResourceId;

    public String m_dsImageUrl;

    public String m_dsLaunchUrl;

    public String m_dsSubscriptionUrl;

    public String m_dSSubscriptionStatus;

    public String m_dsSubscriptionId;

    public String m_dsSubscriptionIndex;

    public  String m_dsResourceDetailsURL;
    
    public String m_resourcetype;
    
    public String m_dsMachinePowerOffUrl;
    
    public String m_dsClientTypes;

    public String m_dsKeywords;    
    
    public int m_dsIsEnabled;
    
    public int m_dsIsWorkFlowEnabled;
    
    public int m_dsIsWorkFlowWithoutClientInteraction;

    public String m_dsSubscriptionQuestionUrl;

    public String m_dsSubscriptionReason;

    public String m_dsSubscriptionResponseReason;

    public int m_isSSOEnabled;

    public String m_preLaunchServiceURL;

    public int m_isVPNRequired;

    public int m_isMAMApp;

    public String m_MAMAppDownloadUrl;

    public String m_publicStoreUrl;

    public String m_mampkgId;

    public String m_mamPackage;    

    /**
     * Loaded from the vault, not from the cursor. A null value at update or create time deletes
     * the vault entry for this id.
     */
    public String m_mampolicies;
     
    public int m_mdxcertificatehash;
    
    public String m_mdxapplicationtype;    

    /**
     * Kept as booleans here but stored as 0/1 integers in the columns listed in the schema.
     */
    public boolean m_isInstalled = false;

    public boolean m_isInstalling = false;

    public boolean m_iconDownloaded = false;

    public boolean m_updateAvailable = false;

    /**
     * m_db, used by the instance methods, is inherited from BaseDao, which receives this helper.
     */
    public Application (AndroidDatabaseHelper helper) {
        super(helper);
    }

    @Override
    public String toString() {
        // Leaves out the icon and screenshot blobs and the update-available flag, so the text
        // stays short and holds no binary data.
        return "Application{" +
                "m_id=" + m_id +
                ", m_profileId=" + m_profileId +
                ", m_inName='" + m_inName + '\'' +
                ", m_fName='" + m_fName + '\'' +
                ", m_description='" + m_description + '\'' +
                ", m_folderPath='" + m_folderPath + '\'' +
                ", m_favourite=" + m_favourite +
                ", m_featured=" + m_featured +
                ", m_mobile=" + m_mobile +
                ", m_unikey=" + m_unikey +
                ", m_sequenceNum=" + m_sequenceNum +
                ", m_isContent=" + m_isContent +
                ", m_contentAddress='" + m_contentAddress + '\'' +
                ", m_appIsDesktop=" + m_appIsDesktop +
                ", m_isDsApp=" + m_isDsApp +
                ", m_dsResourceId='" + m_dsResourceId + '\'' +
                ", m_dsImageUrl='" + m_dsImageUrl + '\'' +
                ", m_dsLaunchUrl='" + m_dsLaunchUrl + '\'' +
                ", m_dsSubscriptionUrl='" + m_dsSubscriptionUrl + '\'' +
                ", m_dSSubscriptionStatus='" + m_dSSubscriptionStatus + '\'' +
                ", m_dsSubscriptionId='" + m_dsSubscriptionId + '\'' +
                ", m_dsSubscriptionIndex='" + m_dsSubscriptionIndex + '\'' +
                ", m_dsResourceDetailsURL='" + m_dsResourceDetailsURL + '\'' +
                ", m_resourcetype='" + m_resourcetype + '\'' +
                ", m_dsMachinePowerOffUrl='" + m_dsMachinePowerOffUrl + '\'' +
                ", m_dsClientTypes='" + m_dsClientTypes + '\'' +
                ", m_dsKeywords='" + m_dsKeywords + '\'' +
                ", m_dsIsEnabled=" + m_dsIsEnabled +
                ", m_dsIsWorkFlowEnabled=" + m_dsIsWorkFlowEnabled +
                ", m_dsIsWorkFlowWithoutClientInteraction=" + m_dsIsWorkFlowWithoutClientInteraction +
                ", m_dsSubscriptionQuestionUrl='" + m_dsSubscriptionQuestionUrl + '\'' +
                ", m_dsSubscriptionReason='" + m_dsSubscriptionReason + '\'' +
                ", m_dsSubscriptionResponseReason='" + m_dsSubscriptionResponseReason + '\'' +
                ", m_isSSOEnabled=" + m_isSSOEnabled +
                ", m_preLaunchServiceURL='" + m_preLaunchServiceURL + '\'' +
                ", m_isVPNRequired=" + m_isVPNRequired +
                ", m_isMAMApp=" + m_isMAMApp +
                ", m_MAMAppDownloadUrl='" + m_MAMAppDownloadUrl + '\'' +
                ", m_publicStoreUrl='" + m_publicStoreUrl + '\'' +
                ", m_mampkgId='" + m_mampkgId + '\'' +
                ", m_mamPackage='" + m_mamPackage + '\'' +
                ", m_mampolicies='" + m_mampolicies + '\'' +
                ", m_mdxcertificatehash=" + m_mdxcertificatehash +
                ", m_mdxapplicationtype='" + m_mdxapplicationtype + '\'' +
                ", m_isInstalled=" + m_isInstalled +
                ", m_isInstalling=" + m_isInstalling +
                ", m_iconDownloaded=" + m_iconDownloaded +
                '}';
    }

    /**
     * return the contentValues for this object.
     * @return contentvalues representation.
     */
    private ContentValues getContentValues(){
        // _id is not put, so an insert gets a new id from SQLite and an update never changes the
        // id. The policies column is also left out, because policies go to the vault after the row
        // write succeeds.
        ContentValues values = new ContentValues();
        values.put(COLUMN_APPLIST_PROFILE_ID, m_profileId);
        values.put(COLUMN_APPLIST_INNAME, m_inName);
        values.put(COLUMN_APPLIST_FNAME, m_fName);
        values.put(COLUMN_APPLIST_DESCRIPTION, m_description);
        values.put(COLUMN_APPLIST_FOLDERPATH, m_folderPath);
        values.put(COLUMN_APPLIST_FAVORITE, m_favourite);
        values.put(COLUMN_APPLIST_FEATURED, m_featured);
        values.put(COLUMN_APPLIST_MOBILE, m_mobile);
        values.put(COLUMN_APPLIST_UNIKEY, m_unikey);
        values.put(COLUMN_APPLIST_ICON, m_icon);
        values.put(COLUMN_APPLIST_SCREENSHOT, m_screenshot);
        values.put(COLUMN_APPLIST_SEQ,m_sequenceNum);
        values.put(COLUMN_APPLIST_ISCONTENT,m_isContent);
        values.put(Application.COLUMN_APPLIST_CONTENTADDRESS,m_contentAddress);
        values.put(COLUMN_APPLIST_APPISDESKTOP,m_appIsDesktop);
        values.put(COLUMN_APPLIST_DS_ISDSAPP,m_isDsApp);
        values.put(COLUMN_APPLIST_DS_RESOURCEID,m_dsResourceId);
        values.put(COLUMN_APPLIST_DS_IMAGEURL,m_dsImageUrl);
        values.put(COLUMN_APPLIST_DS_LAUNCHURL,m_dsLaunchUrl);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTIONURL,m_dsSubscriptionUrl);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS,m_dSSubscriptionStatus);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_ID,m_dsSubscriptionId);
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION,m_dsSubscriptionIndex);
        values.put(COLUMN_APPLIST_DS_RESOURCEDETAILSURL, m_dsResourceDetailsURL);
        values.put(COLUMN_APPLIST_DS_RESOURCETYPE, m_resourcetype);
        values.put(COLUMN_APPLIST_DS_MACHINEPOWEROFFURL,m_dsMachinePowerOffUrl);
        values.put(COLUMN_APPLIST_DS_CLIENTTYPES,m_dsClientTypes);        
        values.put(COLUMN_APPLIST_DS_KEYWORDS,m_dsKeywords);
        values.put(COLUMN_APPLIST_DS_ISENABLED,m_dsIsEnabled);
        values.put(COLUMN_APPLIST_DS_ISWORKFLOWENABLED,m_dsIsWorkFlowEnabled);        
        values.put(COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION,m_dsIsWorkFlowWithoutClientInteraction);        
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL,m_dsSubscriptionQuestionUrl);        
        values.put(COLUMN_APPLIST_DS_SUBSCRIPTION_REASON,m_dsSubscriptionReason);
        values.put(COLUMN_APPLIST_SSO,m_isSSOEnabled);
        values.put(COLUMN_APPLIST_PRELAUNCH_SERVICEURL,m_preLaunchServiceURL);
        values.put(COLUMN_APPLIST_VPN,m_isVPNRequired);
        values.put(COLUMN_APPLIST_MAM_ISMAMAPP,m_isMAMApp);
        values.put(COLUMN_APPLIST_MAM_DOWNLOAD_URL,m_MAMAppDownloadUrl);
        values.put(COLUMN_APPLIST_MAM_PUBLIC_STORE_URL,m_publicStoreUrl);        
        values.put(COLUMN_APPLIST_MAM_PKGID,m_mampkgId);
        values.put(COLUMN_APPLIST_MAM_PACKAGE,m_mamPackage);        
        values.put(COLUMN_APPLIST_MDX_CERTIFICATE_HASH,m_mdxcertificatehash);
        values.put(COLUMN_APPLIST_MDX_APPLICATION_TYPE,m_mdxapplicationtype);               
        // Booleans are mapped to 1 and 0 to match the integer columns and the nonzero test in
        // refreshFromCursor.
        values.put(COLUMN_APPLIST_IS_INSTALLED, m_isInstalled ? 1: 0);
        values.put(COLUMN_APPLIST_IS_INSTALLING, m_isInstalling ? 1: 0);        
        values.put(COLUMN_APPLIST_ICON_DOWNLOADED, m_iconDownloaded? 1: 0);
        values.put(COLUMN_APPLIST_APP_UPDATE_AVAIALBLE, m_updateAvailable? 1: 0);

        return values;
    }

    /**
     * Inserts the current field values as a new row, even if m_id already names an existing row.
     */
    @Override
    public long create(){
        ContentValues values = getContentValues();

        // insert returns -1 on failure, so policies are written to the vault only after a row was
        // actually added. The returned row id is kept in m_id and used as the vault key.
        long id = m_db.insert(TABLE_NAME, null, values);
        if (id >= 0) {
            // The long row id is narrowed to int; this value then decides which vault key holds
            // the policies.
            m_id = (int) id;
            setAppPolicies(m_id, m_mampolicies);
        }
        return id;
    }

    /**
     * The profile is set before the values are built, so both the new row and this object carry
     * it.
     */
    public long create(int profileId) {
        m_profileId = profileId;
        ContentValues values = getContentValues();

        long id = m_db.insert(TABLE_NAME, null, values);
        if (id >= 0) {
            m_id = (int) id;
            setAppPolicies(m_id, m_mampolicies);
        }
        return id;
    }

    @Override
    public int update() {
        ContentValues values = getContentValues();
        // Matches only the row whose _id equals m_id. With m_id at -1 nothing matches, rc is 0 and
        // the vault is left untouched.
        int rc = m_db.update(TABLE_NAME,values,"_id = ?", new String[]{Integer.toString(m_id)});
        if (rc > 0) {
            // Runs only after at least one row changed. If m_mampolicies is null, setAppPolicies
            // deletes the stored entry instead of writing one.
            setAppPolicies(m_id, m_mampolicies);
        }
        return rc;
    }

    public int updateWithContentProvider() {
        ContentValues values = getContentValues();
        // Same values and row match as update, but the write goes through the application
        // ContentResolver at CONTENT_URI instead of m_db. The vault write depends on the count
        // returned from that provider.
        int rc = Monitor.getAppContext().getContentResolver().update(CONTENT_URI, values,"_id = ?", new String[]{Integer.toString(m_id)});
        if (rc > 0) {
            setAppPolicies(m_id, m_mampolicies);
        }
        return rc;
    }

    @Override
    public int delete() {
        String where = "_id = ?";
        String whereargs[] = {Integer.toString(m_id)};
        String[] cols = new String[]{COLUMN_APPLIST_MAM_PACKAGE};
        Cursor cursor =  m_db.query(TABLE_NAME, cols, where, whereargs, null, null, null);
        // If no row has this id, the vault is not touched, and the delete below then removes zero
        // rows.
        if (cursor.moveToFirst()) {
            String packageName = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_MAM_PACKAGE));
            // The vault entry is removed only when the row has a non-empty package. Rows with a
            // null or empty package keep their vault entry after the delete.
            if (!TextUtils.isEmpty(packageName)) {
                // The key here is built from the row id, as in setAppPolicies and
                // getAppPolicies.
                String key = "Application-policies-" + m_id;
                GenericSecretVault.deleteItem(Monitor.getAppContext(), key);
            }
        }
        cursor.close();
        // Returns the number of rows removed, 0 or 1 since _id is the primary key.
        return m_db.delete(TABLE_NAME,where, whereargs);
    }

    @Override
    public void refresh() {
        // Reloads every field from the row with id m_id. It queries with the columns projection,
        // so refreshFromCursor finds every name it reads.
        Cursor cursor =  m_db.query(TABLE_NAME, columns,"_id = ?", new String[]{Integer.toString(m_id)},null, null, null);
        if (cursor.moveToFirst()) {
            refreshFromCursor(cursor);
        }else{
            // A missing row leaves the other fields as they were but marks the object as unsaved.
            // Later vault calls then see -1 and do nothing.
            m_id = -1;
        }
        cursor.close();
    }

    private void refreshFromCursor(Cursor cursor) {
        // Reads the cursor's current row by column name. The cursor must already be on a row and
        // must carry every column read below, or the index lookups will not find them.
        m_id = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_ID));
        m_profileId = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_PROFILE_ID));
        m_inName = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_INNAME));
        m_fName = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_FNAME));
        m_description = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DESCRIPTION));
        m_folderPath = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_FOLDERPATH));
        m_favourite = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_FAVORITE));
        m_featured = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_FEATURED));
        m_mobile = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_MOBILE));
        m_unikey = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_UNIKEY));
        m_icon = cursor.getBlob(cursor.getColumnIndex(Application.COLUMN_APPLIST_ICON));
        m_screenshot = cursor.getBlob(cursor.getColumnIndex(Application.COLUMN_APPLIST_SCREENSHOT));
        m_sequenceNum = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_SEQ));
        m_isContent = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_ISCONTENT));
        m_contentAddress = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_CONTENTADDRESS));
        m_appIsDesktop = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_APPISDESKTOP));
        m_isDsApp = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_ISDSAPP));
        m_dsResourceId = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_RESOURCEID));
        m_dsImageUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_IMAGEURL));
        m_dsLaunchUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_LAUNCHURL));
        m_dsSubscriptionUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTIONURL));
        m_dSSubscriptionStatus = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTION_STATUS));
        m_dsSubscriptionId = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTION_ID));
        m_dsSubscriptionIndex = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTION_POSITION));
        m_dsResourceDetailsURL = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_RESOURCEDETAILSURL));
        m_resourcetype = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_RESOURCETYPE));
        m_dsMachinePowerOffUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_MACHINEPOWEROFFURL));
        m_dsClientTypes = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_CLIENTTYPES));        
        m_dsKeywords = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_KEYWORDS));
        m_dsIsEnabled = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_ISENABLED));
        m_dsIsWorkFlowEnabled = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_ISWORKFLOWENABLED));
        m_dsIsWorkFlowWithoutClientInteraction = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_ISWORKFLOWWITHOUTCLIENTINTERACTION));
        m_dsSubscriptionQuestionUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTION_QUESTIONURL));
        m_dsSubscriptionReason = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTION_REASON));
        m_dsSubscriptionResponseReason = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_DS_SUBSCRIPTION_RESPONSE_REASON));
        m_isSSOEnabled = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_SSO));
        m_preLaunchServiceURL = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_PRELAUNCH_SERVICEURL));
        m_isVPNRequired = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_VPN));
        m_isMAMApp = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_MAM_ISMAMAPP));
        m_MAMAppDownloadUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_MAM_DOWNLOAD_URL));
        m_publicStoreUrl = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_MAM_PUBLIC_STORE_URL));
        m_mampkgId = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_MAM_PKGID));
        m_mamPackage = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_MAM_PACKAGE));        
        // This call depends on m_id having been set from the cursor above. Reading policies by the
        // old id would load another row's vault entry.
        m_mampolicies = getAppPolicies(m_id);
        m_mdxcertificatehash = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_MDX_CERTIFICATE_HASH));
        m_mdxapplicationtype = cursor.getString(cursor.getColumnIndex(Application.COLUMN_APPLIST_MDX_APPLICATION_TYPE));        
        // Any nonzero stored value counts as true, so 1 and 2 both give true and only 0 gives
        // false.
        m_isInstalled = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_IS_INSTALLED)) != 0;
        m_isInstalling = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_IS_INSTALLING)) != 0;
        m_iconDownloaded = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_ICON_DOWNLOADED)) != 0;
        m_updateAvailable = cursor.getInt(cursor.getColumnIndex(Application.COLUMN_APPLIST_APP_UPDATE_AVAIALBLE)) != 0;
    }

    public boolean getIsWorkFlowEnabled() {
        return m_dsIsWorkFlowEnabled != 0;
    }
    
    /**
     * Example: workflow 1 and without-interaction 0 make isWorkflowEnabledWithClientInteraction
     * true; with 1 and 1 it is false, and with workflow 0 it is always false.
     */
    public boolean getIsWorkflowEnabledWithoutClientInteraction() {
        return m_dsIsWorkFlowWithoutClientInteraction != 0;
    }
    public boolean isWorkflowEnabledWithClientInteraction() {
        return getIsWorkFlowEnabled() && !getIsWorkflowEnabledWithoutClientInteraction();
    }
    public boolean isMAMApp() {
        return m_isMAMApp != 0;
    }
    public boolean isPublishedContent() {
        return m_isContent != 0;
    }
    public String getResourceId() {
        return m_dsResourceId;
    }
    public String getResourceDetailUrl() {
        return m_dsResourceDetailsURL;
    }
    public String getPreLaunchServiceURL() {
        return  m_preLaunchServiceURL;
    }
    public String  getICAFileLaunchURL() {
        return  m_dsLaunchUrl;
    }
    public String  getMAMPkgName() {
        return m_mamPackage;
    } 
    /**
     * True only for a MAM app whose public store URL is neither null nor empty.
     */
    public boolean isPublicStoreApp() {
        return isMAMApp() && !TextUtils.isEmpty(getMAMPublicStoreURL());
    }
    /**
     * Example: a store URL ending in ".APK" is lower-cased first, so it returns true. A null URL
     * returns false, and so does any URL with a query string after the file name.
     */
    public boolean hasRemoteAppDownloadUrl() {
        String url = getMAMPublicStoreURL();
        if (url == null) {
            return false;
        } else {
            return url.toLowerCase().endsWith(".apk");
        }
    }
    /**
     * Depends on m_mampolicies as loaded from the vault. A MAM app with no stored policies counts
     * as a mobile APK app.
     */
    public boolean isMobileApkApp() {
        return isMAMApp() && TextUtils.isEmpty(m_mampolicies);
    }    
    public String getMAMPublicStoreURL() {
        return m_publicStoreUrl;
    }
    public boolean isVPNRequired() {
        return (m_isVPNRequired != 0);
    }

    /**
     * Decodes the stored bytes on each call. It returns null when there is no icon, and
     * BitmapFactory also returns null when the bytes cannot be decoded.
     */
    public Bitmap getIcon() {
        return (m_icon != null) ? BitmapFactory.decodeByteArray (m_icon, 0, m_icon.length):null;
    }

    /**
     * Returns null for a null or closed cursor. Otherwise it builds an object from the row the
     * cursor is on now; the caller must position the cursor first, and refreshFromCursor also
     * loads policies from the vault for that row.
     */
    public static Application createFromCursor(AndroidDatabaseHelper helper, Cursor cursor) {
        Application application = null;
        if (cursor != null && !cursor.isClosed()) {
            application = new Application(helper);
            application.refreshFromCursor(cursor);
        }
        return application;
    }

    /**
     * An empty or null keyword string gives false. Otherwise the string is split with ',' as the
     * separator and each part is compared without regard to case.
     */
    public boolean hasKeyword(String keyWord) {
        if (!TextUtils.isEmpty(m_dsKeywords)) {
            List<String> list = ApplicationHelper.convertStringToArrayList(m_dsKeywords, ',');
            for (String keyword : list) {
                if (keyword.equalsIgnoreCase(keyWord)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Example: keywords stored as "Featured,required" give true through the case-insensitive match
     * in hasKeyword.
     */
    public boolean isRequired() {
        return hasKeyword("REQUIRED");
    }

    /**
     * Moves the policies stored in the table into the secret vault and clears the column.
     */
    public static void migrateApplicationToAvatar(Context context) {
        // Reads id and policies from every row. Non-empty policies are copied into the vault under
        // each id, and the column is then cleared in all rows.
        AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(context);
        SQLiteDatabase database = databaseHelper.getDatabase();
        Cursor cursor = database.query(TABLE_NAME, new String[]{COLUMN_APPLIST_ID, COLUMN_APPLIST_MAM_POLICIES},
                null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int appId = cursor.getInt(cursor.getColumnIndex(COLUMN_APPLIST_ID));
                String appPolicy = cursor.getString(cursor.getColumnIndex(COLUMN_APPLIST_MAM_POLICIES));
                // Rows with id -1 or with no policies are skipped, since setAppPolicies would
                // refuse -1 and there is nothing to copy.
                if (appId != -1 && !TextUtils.isEmpty(appPolicy)) {
                    setAppPolicies(context, appId, appPolicy);
                }
                // The loop moves forward first and then stops once the cursor is past the last
                // row, so each row is visited once.
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        cursor.close();
        ContentValues initialvalues = new ContentValues(1);
        initialvalues.putNull(Application.COLUMN_APPLIST_MAM_POLICIES);
        // The null update has no where clause and runs after the loop. It clears the column in
        // every row, whatever each vault write returned, so afterwards the vault is the only place
        // the policies remain.
        database.update(TABLE_NAME, initialvalues, null, null);

    }

    /**
     * Uses Monitor.getAppContext() for callers that have no Context; the instance methods here
     * call this form.
     */
    public static String getAppPolicies(final int appId) {
        return getAppPolicies(Monitor.getAppContext(), appId);
    }

    public static String getAppPolicies(final Context context, final int appId) {
        // -1 means no stored row, so there is no key to read and null is returned.
        if (appId == -1) {
            return null;
        }
        // Key format shared with setAppPolicies and delete. For id 7 it is
        // "Application-policies-7"; changing it in one place alone would orphan existing entries.
        String key = "Application-policies-" + appId;
        return GenericSecretVault.getStringValue(context, key);
    }

    public static boolean setAppPolicies(final int appId, final String policies) {
        return setAppPolicies(Monitor.getAppContext(), appId, policies);
    }

    /**
     * Returns false for id -1. A null policies value deletes the entry, and any other value,
     * including an empty string, is stored; the result is what the vault call returns.
     */
    public static boolean setAppPolicies(final Context context, final int appId, final String policies) {
        if (appId == -1) {
            return false;
        }
        String key = "Application-policies-" + appId;
        if (policies == null) {
            return GenericSecretVault.deleteItem(context, key);
        } else {
            return GenericSecretVault.setStringValue(context, key, policies);
        }
    }

    /**
     * Sets the enabled column in every row whose resource id equals the argument and returns the
     * number of rows changed. If no row matches, the result is 0.
     */
    public static int setAppEnable(Context context, String resourceId, int enable)
    {
        int rc = 0;
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        ContentValues values = new ContentValues();
        values.put(Application.COLUMN_APPLIST_DS_ISENABLED, enable);
        String where = COLUMN_APPLIST_DS_RESOURCEID + " = ?";        
        String whereargs[] = {resourceId};
        rc = helper.getDatabase().update(TABLE_NAME, values, where , whereargs);
        return rc;
    }  

    /**
     * Rows whose resource id is in noUpdates get avaialble in the update-available column, and all
     * other rows get 0. The return value is the total of rows changed by both writes.
     */
    public static int setAppUpdatesAvailable(Context context, String[] noUpdates, int avaialble)
    {
        int rc = 0;
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        ContentValues values = new ContentValues();
        values.put(Application.COLUMN_APPLIST_APP_UPDATE_AVAIALBLE, 0);
        String where;
        String whereargs[];
        // With a null or empty list every row is reset to 0 in one statement, and avaialble is not
        // used.
        if (noUpdates == null || noUpdates.length == 0) {
            rc = helper.getDatabase().update(TABLE_NAME, values, null , null);
            return rc;
        }
        // One bound placeholder per entry, so resource ids are never pasted into the SQL. Example:
        // {"a","b"} gives "?,?".
        String placeholders = TextUtils.join(",", Collections.nCopies(noUpdates.length, "?"));
        where = COLUMN_APPLIST_DS_RESOURCEID + " NOT IN (" + placeholders + ")";
        whereargs = noUpdates;
        rc += helper.getDatabase().update(TABLE_NAME, values, where , whereargs);
        // A fresh ContentValues keeps the 0 used by the first update from carrying over into the
        // second.
        values = new ContentValues();
        values.put(Application.COLUMN_APPLIST_APP_UPDATE_AVAIALBLE, avaialble);
        where = COLUMN_APPLIST_DS_RESOURCEID + " IN (" + placeholders + ")";
        whereargs = noUpdates;
        // Each row with a non-null resource id is changed by exactly one of the two updates, so
        // the total is never more than the number of such rows.
        rc += helper.getDatabase().update(TABLE_NAME, values, where , whereargs);
        return rc;
    }

}
