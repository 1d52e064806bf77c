/*
 * Maps one row of the Sites table to a Site object and back. The public m_ fields hold the row;
 * getContentValues turns them into column values for create and update, and refresh reads them
 * back from a cursor over columns. m_siteId links the object to its row: create sets it from the
 * inserted row id, while update, delete and refresh() all match on it, so it must hold the right
 * id before those calls. Reading a row also reloads the default Gateway from the stored id. The
 * remaining helpers turn integer flags into booleans, and they read a user name and an attempt
 * limit from GenericSecretVault rather than from the table.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.monitor.Monitor;

public class Site extends BaseDao 
{

	/**
	 * The Java constant names do not always match the SQL names: COLUMN_ADDRESS is stored as
	 * hostName, COLUMN_UNIQUE_KEY as cipherpassword and COLUMN_INACTIVITY_TIMER as
	 * inactivityTimer. Changing a string value renames the column in newly created tables, and
	 * queries against existing tables would then name a column they lack.
	 */
	public final static String TABLE_NAME = "Sites";
	public final static String COLUMN_SITE_ID = "_id";
	public final static String COLUMN_PRIMARY_SITE_ID = "primarySiteId";
	public final static String COLUMN_SITENAME = "siteName";
	public final static String COLUMN_SITETYPE = "siteType";
	public final static String COLUMN_DOMAIN = "domain";
	public final static String COLUMN_ADDRESS = "hostName";
	public final static String COLUMN_SHORTCUT_COOKIE = "shortcutCookie";
	public final static String COLUMN_SAFE_READ_APPLIST = "safeReadApplist";
	public final static String COLUMN_UNIQUE_KEY = "cipherpassword";
	public final static String COLUMN_ENCRYPTION_SALT = "encryptionSalt";
	public final static String COLUMN_ATHENA_AUTH_DOMAIN = "athenaAuthDomain";
	public final static String COLUMN_ATHENA_UNIQUE_ID_DURATION = "athenaTokenDuration";
	public final static String COLUMN_UNIQUE_KEY_ALLOWSAVE = "passwordAllowSave";
	public final static String COLUMN_UNIQUE_KEY_ACTUALLY_SAVED = "passwordActuallySaved";
	public final static String COLUMN_DEFAULT_GATEWAY = "DefaultGatewayId";
	public final static String COLUMN_SERVICE_RECORD_ID = "serviceRecordId";
	public final static String COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED = "offlinePasswordRequired";
	public final static String COLUMN_OFFLINE_UNIQUE_KEY = "offlinePassword";
	public final static String COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME = "offlinePasswordCreationTime";
	public final static String COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED = "offlinePasswordExpired";
	public final static String COLUMN_OFFLINE_UNIQUE_KEY_HISTORY = "offlinePasswordHistory";
	public final static String COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS = "offlinePasswordFailedAttempts";
	public final static String COLUMN_INACTIVITY_TIMER = "inactivityTimer";
	public final static String COLUMN_ENABLE_BEACON_TEST = "enableBeaconTest";
	public final static String COLUMN_IS_LOCKED = "isLocked";
	public final static String COLUMN_USER_EMAIL = "UserEmail";
	public final static String COLUMN_FIPS_MODE_ENABLED = "fipsModeEnabled";
	public final static String COLUMN_USER_ENTROPY_ENABLED = "UserEntropyEnabled";
	public final static String COLUMN_CONTAINER_SELF_DESTRUCT_PERIOD= "containerSelfDestructPeriod";
    public final static String COLUMN_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN = "blockDnsFromUnmanagedAppInFullVpn";
    public final static String COLUMN_MOBILE_APP_AGGREGATION = "mobileAppAggregation";
    public final static String COLUMN_SFAAS_STORE_URL = "sfaasStoreURL";

    /**
     * _id is an integer primary key, so the database assigns it when an insert leaves it out.
     * siteName is not null and unique, which means a second site with the same name, or one
     * without a name, is rejected. The DEFAULT 0 clauses only fill columns that an insert omits.
     */
    public final static String CREATE_SITES_TABLE =
        "create table if not exists " + TABLE_NAME + "(" +
            COLUMN_SITE_ID + " integer primary key, " +
            COLUMN_PRIMARY_SITE_ID + " integer, " +
            COLUMN_SITENAME + " text not null unique, " +
            COLUMN_SITETYPE + " integer, " +
            COLUMN_DOMAIN + " text, " +
            COLUMN_ADDRESS + " text, " +
            COLUMN_SHORTCUT_COOKIE + " integer, " +
            COLUMN_SAFE_READ_APPLIST + " integer, " +
            COLUMN_UNIQUE_KEY + " blob, " +
            COLUMN_ENCRYPTION_SALT + " blob, " +
            COLUMN_UNIQUE_KEY_ALLOWSAVE + " integer, " +
            COLUMN_UNIQUE_KEY_ACTUALLY_SAVED + " integer" + " DEFAULT 0" + ", " +
            COLUMN_DEFAULT_GATEWAY + " integer" + ", " +
            COLUMN_SERVICE_RECORD_ID + " text" + ", " +
            COLUMN_OFFLINE_UNIQUE_KEY + " text" + ", " +
            COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME + " integer" + ", " +
            COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED + " integer" + ", " +
            COLUMN_OFFLINE_UNIQUE_KEY_HISTORY + " text" + ", " +
            COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS + " integer" + ", " +
            COLUMN_INACTIVITY_TIMER + " integer" + ", " +
            COLUMN_IS_LOCKED + " integer" + " DEFAULT 0" + ", " +
            COLUMN_ENABLE_BEACON_TEST + " integer" +" DEFAULT 0" + "," + // Beacon check is disable by default
            COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED + " integer" + " DEFAULT 0" + ", " +
            COLUMN_USER_EMAIL + " text" + ", " +
            COLUMN_FIPS_MODE_ENABLED + " integer" + " DEFAULT 0" + ", " + // FIPS mode is disable by default
            COLUMN_USER_ENTROPY_ENABLED + " integer" + ", " +
            COLUMN_CONTAINER_SELF_DESTRUCT_PERIOD + " integer" + " DEFAULT 0" +", " +
            COLUMN_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN + " integer" + " DEFAULT 0" +", " +
            COLUMN_MOBILE_APP_AGGREGATION + " integer" + " DEFAULT 0" +", " +
            COLUMN_SFAAS_STORE_URL + " text" + ", " + COLUMN_ATHENA_AUTH_DOMAIN + " text" + ", " +
            COLUMN_ATHENA_UNIQUE_ID_DURATION +" text" +
            " " + ");";
	
    /**
     * This projection is used by refresh() and leaves out _id, so m_siteId is never overwritten
     * from the cursor. Any cursor given to refresh(Cursor) must contain every name read there,
     * because getColumnIndex returns -1 for a missing column.
     */
    public static String[] columns = {
        COLUMN_PRIMARY_SITE_ID, COLUMN_SITENAME, COLUMN_SITETYPE, COLUMN_ADDRESS, COLUMN_DOMAIN,
        COLUMN_SHORTCUT_COOKIE, COLUMN_SAFE_READ_APPLIST, COLUMN_UNIQUE_KEY, COLUMN_ENCRYPTION_SALT,
        COLUMN_UNIQUE_KEY_ALLOWSAVE, COLUMN_UNIQUE_KEY_ACTUALLY_SAVED, COLUMN_DEFAULT_GATEWAY,
        COLUMN_SERVICE_RECORD_ID, COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED, 
        COLUMN_OFFLINE_UNIQUE_KEY, COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME, COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED, COLUMN_OFFLINE_UNIQUE_KEY_HISTORY, COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS,
        COLUMN_INACTIVITY_TIMER,
        COLUMN_IS_LOCKED,
        COLUMN_ENABLE_BEACON_TEST,
        COLUMN_USER_EMAIL,
        COLUMN_FIPS_MODE_ENABLED,
        COLUMN_USER_ENTROPY_ENABLED,
        COLUMN_CONTAINER_SELF_DESTRUCT_PERIOD,
           COLUMN_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN ,
           COLUMN_MOBILE_APP_AGGREGATION ,
           COLUMN_SFAAS_STORE_URL,
           COLUMN_ATHENA_AUTH_DOMAIN,
           COLUMN_ATHENA_UNIQUE_ID_DURATION
    };

    /**
     * Holds twenty-four names: the projection without primarySiteId, containerSelfDestructPeriod,
     * blockDnsFromUnmanagedAppInFullVpn, mobileAppAggregation, sfaasStoreURL and the two athena
     * columns. The trailing comma is legal in a Java array initializer.
     */
    public static String[] columnsRequiredForUpgrade = {
        COLUMN_SITENAME, COLUMN_SITETYPE, COLUMN_ADDRESS, COLUMN_DOMAIN,
        COLUMN_SHORTCUT_COOKIE, COLUMN_SAFE_READ_APPLIST, COLUMN_UNIQUE_KEY, COLUMN_ENCRYPTION_SALT,
        COLUMN_UNIQUE_KEY_ALLOWSAVE, COLUMN_UNIQUE_KEY_ACTUALLY_SAVED, COLUMN_DEFAULT_GATEWAY,
        COLUMN_SERVICE_RECORD_ID, COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED,
        COLUMN_OFFLINE_UNIQUE_KEY, COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME, COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED, COLUMN_OFFLINE_UNIQUE_KEY_HISTORY, COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS,
        COLUMN_INACTIVITY_TIMER,
        COLUMN_IS_LOCKED,
        COLUMN_ENABLE_BEACON_TEST,
        COLUMN_USER_EMAIL,
        COLUMN_FIPS_MODE_ENABLED,
        COLUMN_USER_ENTROPY_ENABLED,
    };

    /**
     * Lists the same thirty-one names, in the same order, as columns.
     */
    public static String[] loggable_columns = {
        COLUMN_PRIMARY_SITE_ID, COLUMN_SITENAME, COLUMN_SITETYPE, COLUMN_ADDRESS,
        COLUMN_DOMAIN, COLUMN_SHORTCUT_COOKIE, COLUMN_SAFE_READ_APPLIST, COLUMN_UNIQUE_KEY,
        COLUMN_ENCRYPTION_SALT, COLUMN_UNIQUE_KEY_ALLOWSAVE, COLUMN_UNIQUE_KEY_ACTUALLY_SAVED,
        COLUMN_DEFAULT_GATEWAY, COLUMN_SERVICE_RECORD_ID, COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED,
        COLUMN_OFFLINE_UNIQUE_KEY, COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME, COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED, COLUMN_OFFLINE_UNIQUE_KEY_HISTORY,
        COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS, COLUMN_INACTIVITY_TIMER, COLUMN_IS_LOCKED,
        COLUMN_ENABLE_BEACON_TEST, COLUMN_USER_EMAIL, COLUMN_FIPS_MODE_ENABLED,
        COLUMN_USER_ENTROPY_ENABLED, COLUMN_CONTAINER_SELF_DESTRUCT_PERIOD,
        COLUMN_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN, COLUMN_MOBILE_APP_AGGREGATION,
        COLUMN_SFAAS_STORE_URL, COLUMN_ATHENA_AUTH_DOMAIN, COLUMN_ATHENA_UNIQUE_ID_DURATION
    };

    //Cipher of the offline password
    public byte[] m_OfflinePasswordCipher;
    /**
     * getContentValues writes this as-is, and refresh reads it back with getBlob.
     * deleteAllPasswordCiphers clears it in the table but not in this field.
     */
    public byte[] m_OfflinePasswordHistory;
    //Set to 1 if the offline password has expired
    public int m_isOfflinePasswordExpired;
    /**
     * Persisted in the inactivityTimer column.
     */
    public int m_OfflineTimer;
    public long m_offlinePasswordCreationTime;
    /**
     * Persisted in the cipherpassword column under COLUMN_UNIQUE_KEY.
     */
    public byte[] m_passwordCipher;
    public byte[] m_encryptionSalt;
    /**
     * This and the integer flags that follow are stored as plain numbers; the is...Enabled helpers
     * treat only the exact value 1 as on.
     */
    public int m_OfflinePasswordRequired;
    public int m_passwordAllowedSave;
    public int m_passwordActuallySaved;
    public int m_beaconTestEnabled;
    public String m_serviceRecordId;

    public int m_primarySiteId;
    /**
     * Stays -1 until create, getSite or a caller assigns it. update, delete and refresh() select
     * their row by this value.
     */
    public int m_siteId = -1;
    public String m_siteName;
    public int m_siteType;
    public String m_domain;
    /**
     * Persisted under COLUMN_ADDRESS, whose SQL name is hostName.
     */
    public String m_hostName;
    public int m_shortcutCookie;
    public int m_safeReadApplist;

    //Number of failed offline password attempts
    public int m_OfflinePasswordFailedAttempts;

    /**
     * Created in the constructor, so it is non-null for the life of the Site. Its m_id is what
     * gets written as DefaultGatewayId.
     */
    public Gateway m_defaultGateway;
    public String m_userEmail;
    public int m_fipsModeEnabled;
    public int m_userEntropyEnabled;
    public int m_containerSelfDestructPeriod;
    /**
     * Kept in an integer column; refresh maps any nonzero value to true.
     */
    public boolean m_blockDnsFromUnmanagedAppInFullVpn;
    public int m_mobileAppAggregation;
    public String m_sfaasStoreURL;
    public String m_athenaAuthDomain;
    public String m_athenaTokenDuration;

    public Site(AndroidDatabaseHelper a_DB)
    {
        super(a_DB);
        // Built up front so that getContentValues can read m_defaultGateway.m_id and refresh can
        // reload it without null checks.
        m_defaultGateway = new Gateway(a_DB);
    }
    

    /**
     * Function to get a set of content values to write into the database
     *
     * @return ContentValues instance containing the field values of this Site object
     *
     */
    private ContentValues getContentValues() {
        // Every column except _id is put. As a result, the database picks _id on insert and update
        // never changes it. Null String or byte[] fields go in as SQL NULL instead of falling back
        // to a column DEFAULT.
        ContentValues values = new ContentValues();

        values.put(COLUMN_PRIMARY_SITE_ID, m_primarySiteId);
        values.put(COLUMN_SITENAME, m_siteName);
        values.put(COLUMN_SITETYPE, m_siteType);
        values.put(COLUMN_DOMAIN, m_domain);
        values.put(COLUMN_ADDRESS, m_hostName);
        values.put(COLUMN_SHORTCUT_COOKIE, m_shortcutCookie);
        values.put(COLUMN_SAFE_READ_APPLIST, m_safeReadApplist);
        values.put(COLUMN_UNIQUE_KEY, m_passwordCipher);
        values.put(COLUMN_ENCRYPTION_SALT, m_encryptionSalt);
        values.put(COLUMN_UNIQUE_KEY_ALLOWSAVE, m_passwordAllowedSave);
        values.put(COLUMN_UNIQUE_KEY_ACTUALLY_SAVED, m_passwordActuallySaved);
        values.put(COLUMN_SERVICE_RECORD_ID, m_serviceRecordId);
        // Writes the gateway's current m_id, so the gateway must already have its id assigned.
        // refresh treats a stored -1 as no default gateway.
        values.put(COLUMN_DEFAULT_GATEWAY, m_defaultGateway.m_id);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED, m_OfflinePasswordRequired);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY, m_OfflinePasswordCipher);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME, m_offlinePasswordCreationTime);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED, m_isOfflinePasswordExpired);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_HISTORY, m_OfflinePasswordHistory);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS, m_OfflinePasswordFailedAttempts);
        values.put(COLUMN_INACTIVITY_TIMER, m_OfflineTimer);
        values.put(COLUMN_ENABLE_BEACON_TEST, m_beaconTestEnabled);
        values.put(COLUMN_USER_EMAIL, m_userEmail);
        values.put(COLUMN_FIPS_MODE_ENABLED, m_fipsModeEnabled);
        values.put(COLUMN_USER_ENTROPY_ENABLED, m_userEntropyEnabled);
        values.put(COLUMN_CONTAINER_SELF_DESTRUCT_PERIOD, m_containerSelfDestructPeriod);
        // Stored from a boolean; refresh turns it back into one by comparing getInt with 0.
        values.put(COLUMN_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN, m_blockDnsFromUnmanagedAppInFullVpn);
        values.put(COLUMN_MOBILE_APP_AGGREGATION, m_mobileAppAggregation);
        values.put(COLUMN_SFAAS_STORE_URL, m_sfaasStoreURL);
        values.put(COLUMN_ATHENA_AUTH_DOMAIN, m_athenaAuthDomain);
        values.put(COLUMN_ATHENA_UNIQUE_ID_DURATION, m_athenaTokenDuration);
        return values;
    }

    @Override
    public long create() 
    {
        long id = -1;
        ContentValues contentValues = getContentValues();
        // m_siteId takes whatever m_db.insert returns, narrowed from long to int. A failed insert,
        // for example one rejected by the not null unique rule on siteName, therefore also sets
        // the site id to the failure result.
        id = m_db.insert(TABLE_NAME, null, contentValues);
        m_siteId = (int) id;
        return m_siteId;
    }


    @Override
    public int update() 
    {
        int result = -1;
        ContentValues contentValues = getContentValues();
        // Rewrites every column except _id in the row whose _id equals m_siteId, and returns the
        // value from m_db.update unchanged.
        result = m_db.update(TABLE_NAME, contentValues, COLUMN_SITE_ID + " = ?", new String[] {
                                 Integer.toString( m_siteId) });

        return result;
    }


    @Override
    public void refresh() {
        String queryClause = COLUMN_SITE_ID  + " = ?";
        // Queries one row by m_siteId and hands the cursor on. refresh(Cursor) is responsible for
        // closing it.
        Cursor c = m_db.query(TABLE_NAME, columns,  queryClause, new String[] { Integer.toString( m_siteId) }, null, null, null);
        refresh(c);
    }
    
    /**
     * Takes ownership of c: it reads only the first row, then closes the cursor, so the caller
     * must not use c afterwards. An empty cursor leaves every field as it was, which is what
     * getSite returns when no row has the id.
     */
    public void refresh(Cursor c)
    {
        // refresh the contents for the first row
        if (c.moveToFirst())
        {
            m_primarySiteId = c.getInt(c.getColumnIndex(COLUMN_PRIMARY_SITE_ID));
            m_siteName = c.getString(c.getColumnIndex(COLUMN_SITENAME));
            m_siteType =  c.getInt(c.getColumnIndex(COLUMN_SITETYPE));
            m_domain = c.getString(c.getColumnIndex(COLUMN_DOMAIN));
            m_hostName = c.getString(c.getColumnIndex(COLUMN_ADDRESS));
            m_shortcutCookie = c.getInt(c.getColumnIndex(COLUMN_SHORTCUT_COOKIE));
            m_safeReadApplist = c.getInt(c.getColumnIndex(COLUMN_SAFE_READ_APPLIST));
            m_passwordCipher = c.getBlob(c.getColumnIndex(COLUMN_UNIQUE_KEY));
            m_encryptionSalt = c.getBlob(c.getColumnIndex(COLUMN_ENCRYPTION_SALT));
            m_passwordAllowedSave = c.getInt(c.getColumnIndex(COLUMN_UNIQUE_KEY_ALLOWSAVE));
            m_passwordActuallySaved = c.getInt(c.getColumnIndex(COLUMN_UNIQUE_KEY_ACTUALLY_SAVED));
            m_serviceRecordId = c.getString(c.getColumnIndex(COLUMN_SERVICE_RECORD_ID));
            m_OfflinePasswordRequired = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED));
            m_OfflinePasswordCipher = c.getBlob(c.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY));
            m_offlinePasswordCreationTime = c.getLong(c.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME));
            m_isOfflinePasswordExpired = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED));
            m_OfflinePasswordHistory = c.getBlob(c.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_HISTORY));
            m_OfflinePasswordFailedAttempts = c.getInt(c.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS));
            m_OfflineTimer = c.getInt(c.getColumnIndex(COLUMN_INACTIVITY_TIMER));
            m_beaconTestEnabled = c.getInt(c.getColumnIndex(COLUMN_ENABLE_BEACON_TEST));
            m_fipsModeEnabled = c.getInt(c.getColumnIndex(COLUMN_FIPS_MODE_ENABLED));
            m_userEntropyEnabled = c.getInt(c.getColumnIndex(COLUMN_USER_ENTROPY_ENABLED));
            m_containerSelfDestructPeriod = c.getInt(c.getColumnIndex(COLUMN_CONTAINER_SELF_DESTRUCT_PERIOD));
            // Any nonzero stored value becomes true; for example, 1 gives true and 0 gives false.
            m_blockDnsFromUnmanagedAppInFullVpn = (0 != c.getInt(c.getColumnIndex(COLUMN_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN)));
            m_mobileAppAggregation = c.getInt(c.getColumnIndex(COLUMN_MOBILE_APP_AGGREGATION));
            m_sfaasStoreURL = c.getString(c.getColumnIndex(COLUMN_SFAAS_STORE_URL));
            m_athenaAuthDomain = c.getString(c.getColumnIndex(COLUMN_ATHENA_AUTH_DOMAIN));
            m_athenaTokenDuration = c.getString(c.getColumnIndex(COLUMN_ATHENA_UNIQUE_ID_DURATION));

            // A value of -1 means no default gateway, and in that case m_defaultGateway keeps its
            // earlier id and data. Any other id, including 0, is copied into the gateway and
            // loaded through Gateway.refresh.
            int defaultGatewayId = c.getInt(c.getColumnIndex(COLUMN_DEFAULT_GATEWAY));
            if(-1 != defaultGatewayId)
            {
                m_defaultGateway.m_id = defaultGatewayId;
                m_defaultGateway.refresh();
            }
            m_userEmail = c.getString(c.getColumnIndex(COLUMN_USER_EMAIL));
        }
        c.close();
    }

    @Override
    public int delete() 
    {
        // Removes only the row matching m_siteId. The fields of this object, m_siteId included,
        // keep their values.
        return  m_db.delete(TABLE_NAME, COLUMN_SITE_ID + " = ?", new String[]{Integer.toString(m_siteId)});
    }

    public void deleteAllPasswordCiphers()
    {
        // Each of the four cipher and salt columns is set to SQL NULL, and the other columns are
        // left unchanged.
        ContentValues cv = new ContentValues();
        cv.putNull(COLUMN_OFFLINE_UNIQUE_KEY);
        cv.putNull(COLUMN_UNIQUE_KEY);
        cv.putNull(COLUMN_OFFLINE_UNIQUE_KEY_HISTORY);
        cv.putNull(COLUMN_ENCRYPTION_SALT);
        
        // With a null where clause, the update touches every row of Sites, not just this site. The
        // in-memory cipher fields of this and other Site objects are not cleared.
        m_db.update(TABLE_NAME, cv, null, null);
    }

    


    // This function returns an instance of a Site populated from the database
    public static Site getSite(AndroidDatabaseHelper a_DB, int siteId)
    {
        // When no row has siteId, the result still carries m_siteId but its other fields keep
        // their defaults, such as a null m_siteName and zero flags.
        Site site = new Site(a_DB);
        site.m_siteId = siteId;
        site.refresh();
        return site;
    }

    public boolean isPasswordCachingFlagEnabled()
    {
        // Only the exact value 1 returns true; 0, 2 and -1 all return false.
        if(m_passwordAllowedSave == 1)
            return true;
        else
            return false;
    }

    public boolean isOfflinePasswordFlagEnabled()
    {
        // Follows the same rule: 1 means the offline password is required, and any other value
        // means it is not.
        if(m_OfflinePasswordRequired ==1)
            return true;
        else
            return false;
    }

    public boolean isBeaconCheckEnabled()
    {
        // The column defaults to 0, so a row inserted without this column reads as disabled here.
        if(m_beaconTestEnabled == 1)
            return true;
        else
            return false;
    }

    public boolean isOfflinePasswordExpired()
    {
        // Reads the cached flag loaded by refresh and does not check the creation time itself.
        if(m_isOfflinePasswordExpired == 1)
            return true;
        else
            return false;
    }

    public int offlinePasswordFailedAttempts()
    {
        // Returns the count loaded by the last refresh, not a fresh database read.
        return m_OfflinePasswordFailedAttempts;
    }

    /**
     * Returns whether FIPS mode is enabled for the site or not, from the flag persisted in the database.
     *
     * @return true if FIPS mode enabled, false otherwise
     */
    public boolean isFipsModeEnabled()
    {
        // As with the other flags, only 1 counts, and the column's DEFAULT 0 means off.
        return m_fipsModeEnabled == 1;
    }


    public boolean isUserEntropyFlagEnabled()
    {
        return m_userEntropyEnabled == 1;
    }

    public String getUserName()
    {
        // The value comes from GenericSecretVault under the key "username", using the application
        // context from Monitor. It uses no field of this Site, so every site returns the same
        // name.
        byte[] value = GenericSecretVault.getValue(
                                Monitor.getAppContext(),
                                "username");
        String userName=  Utils.convertBytesToString(value);
        return  userName;
    }

    public int getMaxAttemptsAllowed() {
        // Ends up as the stored value only when it parses to a positive integer. For example, "12"
        // gives 12, while "0" or "-3" are replaced by 15.
        int maxAttemptsAllowed = 15; // default value is 15
        try {
            String maxAttemptsStr = GenericSecretVault.getStringValue(Monitor.getAppContext(), "PASSCODE_MAX_ATTEMPTS");
            // A non-numeric string throws NumberFormatException here, and so does a null string,
            // which Integer.parseInt also rejects that way.
            maxAttemptsAllowed = Integer.parseInt (maxAttemptsStr);
            if(maxAttemptsAllowed <= 0)
                maxAttemptsAllowed = 15;
        }
        catch (NumberFormatException numberFormatException)
        {
            // The exception is thrown before any assignment, so this still returns the default 15;
            // for example, "abc" yields 15.
            return maxAttemptsAllowed ;
        }
        return maxAttemptsAllowed;
    }
}
