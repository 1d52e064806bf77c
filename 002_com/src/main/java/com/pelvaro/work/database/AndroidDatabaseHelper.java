/*
 * Manages one shared SQLite database holding sites, site services, applications, gateways, device
 * records and offline keys on Android. It creates the database at the current schema on first open
 * and migrates it from any older stored version. A static reference-counted singleton hands the
 * helper out: getHelper and acquireReference each raise the count, close lowers it, and only the
 * close that brings it to zero closes the connection and clears the instance. onUpgrade creates
 * any missing table, copies rows from Accounts and AccountServices into Sites and SiteServices,
 * adds columns newer than the stored version, rebuilds Accounts, drops old tables and seeds the
 * server-certificate check settings.
 */
package com.pelvaro.work.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelvaro.work.database.Dao.Account;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.xmhl.WorkspaceUtility;
import com.tellelin.autodiscovery.DiscoveryManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Extends SQLiteOpenHelper, so Android calls onCreate when the file does not exist and onUpgrade
 * when the stored version is below DATABASE_CURRENT_VERSION, both on the first getWritableDatabase
 * call.
 */
public class AndroidDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Public because deleteDatabase and other callers pass this file name to
	 * Context.deleteDatabase.
	 */
	public static final String DATABASE_NAME = "ProfileDatabase.db";
	/**
	 * One constant per released schema, numbered 1 to 18 in order; the upgrade branches compare
	 * oldVersion and newVersion against these values.
	 */
	private static final int DATABASE_VERSION_NIKE = 1;
	private static final int DATABASE_VERSION_KRATOS = 2;
	private static final int DATABASE_VERSION_KRATOS_MR1 = 3;
	private static final int DATABASE_VERSION_ARTEMIS = 4;
	private static final int DATABASE_VERSION_CASABLANCA = 5;
    private static final int DATABASE_VERSION_DIE_HARD= 6;
    private static final int DATABASE_VERSION_HIGHLANDER= 7;
    private static final int DATABASE_VERSION_L= 8;
    private static final int DATABASE_VERSION_M= 9;
    private static final int DATABASE_VERSION_N= 10;
    private static final int DATABASE_VERSION_10_8_15=11;
    private static final int DATABASE_VERSION_10_8_55=12;
    private static final int DATABASE_VERSION_18_12_5=13;
    private static final int DATABASE_VERSION_19_4_5=14;
    private static final int DATABASE_VERSION_19_5_0=15;
    private static final int DATABASE_VERSION_19_10_0=16;
    private static final int DATABASE_VERSION_20_6_0=17;
    private static final int DATABASE_VERSION_21_1_0=18;
    /**
     * The version handed to SQLiteOpenHelper. Raising it makes onUpgrade run on existing installs,
     * so a new schema step needs a new constant here, a branch in the upgrade code, and the same
     * columns in onCreate.
     */
    private static final int DATABASE_CURRENT_VERSION = DATABASE_VERSION_21_1_0;

    /**
     * Kept for upgrade-time work that needs a Context: the server-certificate settings and the
     * device admin status update.
     */
    private Context mContext = null;
    /**
     * Guards creation and clearing of m_instance together with the counter changes, so a close
     * reaching zero cannot race a getHelper handing out the same instance.
     */
    private static final Object m_lock = new Object();
    /**
     * Number of handed-out references not yet matched by close. For example, two getHelper calls
     * leave it at 2, the first close lowers it to 1 and keeps the connection open, and the second
     * close reaches 0 and closes it.
     */
    private static final AtomicInteger m_usageCounter = new AtomicInteger(
            0);

    /**
     * The shared helper, or null before the first getHelper and after the last close or a reset.
     */
    private static AndroidDatabaseHelper m_instance = null;
    private static final Logger m_logger = Logger.getLogger(AndroidDatabaseHelper.class.getSimpleName());

    /**
     * Private so every instance comes from getHelper and only one exists at a time.
     */
    private AndroidDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_CURRENT_VERSION);
        mContext = context;
    
    }

    /**
     * Builds the helper on the first call only; later calls ignore their context and return the
     * existing instance. Each call counts as one reference, so the caller must call close exactly
     * once when done.
     */
    public static AndroidDatabaseHelper getHelper(Context context) {
            synchronized (m_lock) {
            if (m_instance == null) {
            		m_instance = new AndroidDatabaseHelper(context);
            }
   			// Incremented inside the lock, so a concurrent close cannot see zero between creation
   			// and this increment and clear the instance just returned.
   			m_usageCounter.incrementAndGet();
            return m_instance;
        }
    }
   
    /**
     * Clears the shared reference without taking the lock, closing the connection or touching the
     * counter; the next getHelper builds a new helper while the counter keeps its current value.
     */
    public static void forcenullHelper() {
    	m_instance = null;
    }

    /**
     * True when no shared helper is held at this moment.
     */
    public static boolean isHelperNull() {
    	return (m_instance == null) ? true : false;
    }
    
    /**
     * Clears the shared reference under the lock and then removes the database file, returning
     * whether Context.deleteDatabase reported a deletion. It neither closes the current helper nor
     * resets the counter.
     */
    public static boolean deleteDatabase(Context ctx) {
        synchronized (m_lock) {
        	m_instance = null;
        	return ctx.deleteDatabase(DATABASE_NAME);
        }
    }

    /**
     * Releases one reference. Only when the count reaches zero does it close the underlying
     * connection and clear m_instance, so the next getHelper opens a fresh helper. Each close must
     * pair with one getHelper or acquireReference.
     */
    @Override
    public void close() {
        synchronized (m_lock) {
            if (m_usageCounter.decrementAndGet() == 0) {
                super.close();
                m_instance = null;
            }
        }
    }

    /**
     * Adds a reference for a caller that already holds the helper, and returns the static instance
     * rather than this. The return happens outside the lock, so it reads whatever m_instance holds
     * at that moment.
     */
    public AndroidDatabaseHelper acquireReference() {
    	synchronized (m_lock) {
    		m_usageCounter.incrementAndGet();
    	}
    	return m_instance;
    }
    
    /**
     * Called by Android when the stored database version is older than the current one.
     */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs in four stages after the baseline tables: new tables filled from old ones, new
        // columns, the rebuilt Accounts, then dropped tables. Each stage checks oldVersion itself,
        // so a jump across several versions runs every step that applies.
        m_logger.i("DB upgrade starting. Old version = " + oldVersion + ". New version = " + newVersion);

        // Each create uses "if not exists", so a table already present keeps its old shape, and
        // one missing from an older schema is created in its final shape. For versions 5 and older
        // this creates Sites and SiteServices empty, ready for addNewTables to fill.
        db.execSQL( "create table if not exists Accounts(_id integer primary key,primarySiteId integer not null, primaryServicesId integer not null, mdmId integer); ");
        
        db.execSQL( "create table if not exists Sites(_id integer primary key, primarySiteId integer, siteName text not null unique, siteType integer, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, encryptionSalt blob, passwordAllowSave integer, passwordActuallySaved integer DEFAULT 0, DefaultGatewayId integer, serviceRecordId text, offlinePassword text, offlinePasswordCreationTime integer, offlinePasswordExpired integer, offlinePasswordHistory text, offlinePasswordFailedAttempts integer, inactivityTimer integer, isLocked integer DEFAULT 0, enableBeaconTest integer DEFAULT 0,offlinePasswordRequired integer DEFAULT 0, UserEmail text, fipsModeEnabled integer DEFAULT 0, UserEntropyEnabled integer, containerSelfDestructPeriod integer DEFAULT 0, blockDnsFromUnmanagedAppInFullVpn integer DEFAULT 0, mobileAppAggregation integer DEFAULT 0, sfaasStoreURL text, athenaAuthDomain text, athenaTokenDuration text );");
        db.execSQL( "create table if not exists SiteServices(_id integer primary key, primarySiteId integer, ResourceAddress text,MAMDeviceManagementEndpointAddress text, MDMDeviceManagementEndpointAddress text, PolicyServiceAddress text, STATicketServiceAddress text, KeyManagementServiceAddress text, SharefileTokenServiceAddress text,ClientCertificateServiceAddress text,GTATicketServiceAddress text,GTAChatServiceAddress text,SupportPhone text,SupportEmail text,DeviceLogUploadService text,WebUI text,WebUIAuthentication text,StocktakeService text,WebLaunchStore text,TokenValidationService text,TokenService text,clientProperties blob,ShareFileConnectorServiceAddress text,AADDCClientDetailsAddress text,AADDCTokenValidationAddress text);");

        db.execSQL( "create table if not exists Applications( _id integer primary key, profileId integer, inName text, fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, unikey integer, icon blob, screenshot blob, sequence integer,isInstalled integer,isInstalling integer,isIconDownloaded integer,updateAvailable integer,isContent integer,contentAddress text,isDsApp integer,dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,dsSubscriptionStatus text,dsSubscriptionId text,dsSubscriptionIndex text,dsResourceDetailsURL text, resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, mampolicies text, mdxCertificateHash integer,mdxApplicationType text) ");
        db.execSQL( "create table if not exists Beacons(_id integer primary key, profileId integer, BeaconType integer, ProvisioingSource integer, BeaconAddress text);");
        db.execSQL( "create table if not exists BrandingResource(_id integer primary key, profileId integer, hasBgColor integer, bgColor integer, hasTextColor integer, textColor integer, imageData blob);");
        db.execSQL( "create table if not exists DeviceManagementTable(_id integer primary key,profileId integer, DeviceToken text, DeviceId text, DeviceName text, DeviceType text, DeviceModel text, DeviceOSVersion text, DeviceMobileIdentity text, DeviceState integer, DeviceLastCheckTime integer, SHVersionName text, SHVersionCode integer,DeviceRooted integer,DevicePasscodeLocked integer,DeviceLocalEncryption integer)");
        db.execSQL( "create table if not exists GatewaysTable(_id integer primary key, profileId integer, ProvisioningSource integer, GatewayName text, GatewayAuth integer, GatewayEdition integer, GatewayRewriteMode integer, GatewayAddress text, GatewayType integer);");

        db.execSQL( "create table if not exists MobileOfflineKeys(profileID integer, vaultName text, Secret1 blob, Secret2 blob, GeneralSecret blob);");
        db.execSQL( "create table if not exists OfflinePasswordTable(_id integer primary key,ProfileId integer, Key text, Value text) ");

    	// Order matters: the copies out of Accounts and AccountServices must happen before
    	// dropObsoleteColumnsFromExistingTables rebuilds Accounts and dropObsoleteTables drops
    	// AccountServices, or their rows would be lost.
    	addNewTables(db, oldVersion, newVersion);
    	addNewColumnsToExistingTables(db, oldVersion, newVersion);
    	dropObsoleteColumnsFromExistingTables(db, oldVersion, newVersion);
    	dropObsoleteTables(db, oldVersion, newVersion);

		// Schema work is done at this point; this only seeds the server-certificate check settings
		// for installs that never stored them.
		handleServerCertCheckOnUpgrade(mContext);
        m_logger.i("DB upgrade done");
    }

	private void migrateMovedAccountDataToVaultOnUpgrade(Context mContext, Cursor oldAccountsTable) {
		SiteHelper.migrateMovedAccountDataToVaultOnUpgrade(mContext, oldAccountsTable);
	}

	
	/**
	 * Does nothing when ctx is null. It writes false only for an entry that is absent, so settings
	 * a user or server already stored are kept. A missing plain check entry also forces the AG
	 * entry to false, even when that entry was present.
	 */
	private void handleServerCertCheckOnUpgrade(Context ctx) {
		if (ctx != null) {
			if (DiscoveryManager.isAGCheckServerCertEntryPresent(ctx) == false) {
				DiscoveryManager.setAGCheckServerCert(ctx, false);
			}
			if (DiscoveryManager.isCheckServerCertEntryPresent(ctx) == false) {
				DiscoveryManager.setCheckServerCert(ctx, false);
				DiscoveryManager.setAGCheckServerCert(ctx, false);
			}
		}
	}
	

	
    //
    // Adds the columns introduced by each database version newer than the old one.
    //
	private void addNewColumnsToExistingTables(SQLiteDatabase db, int oldVersion, int newVersion) {

		// These two run on every upgrade regardless of version; a repeat run adds nothing, because
		// addNewColumnToTable skips columns the table already has.
		addNewColumnsToAccountTable(db, oldVersion, newVersion);
		addNewColumnsToApplicationsTable(db, oldVersion, newVersion);

    	// A strict comparison: only stored versions 1 to 4 get this column, since version 5
    	// already had it.
    	if (oldVersion < DATABASE_VERSION_CASABLANCA) {
	    	m_logger.i("Adding new column to AccountServices");
    		addNewColumnsToAccountServicesTable(db, oldVersion, newVersion);
    	}
    	
    	// Runs for stored versions 1 to 5.
    	if (oldVersion < DATABASE_VERSION_DIE_HARD) {
            m_logger.i("Adding new column to BrandingResource");
            addNewColumnsToBrandingResourceTable(db, oldVersion, newVersion);
        }


    	// The cursor is opened only to read the table's column names. It is taken before any
    	// ALTER, so it reflects the table as it was before this block, which is why each new
    	// column name appears in one call only.
    	if (oldVersion < DATABASE_VERSION_L && newVersion >= DATABASE_VERSION_L) {
            Cursor cursor = db.query("DeviceManagementTable", null, null, null, null, null, null);
            addNewColumnToTable(db, cursor, "DeviceManagementTable", "SHVersionName", "text");
            addNewColumnToTable(db, cursor, "DeviceManagementTable", "SHVersionCode", "INTEGER");
            cursor.close();
    	}

        // The form oldVersion <= X && newVersion >= X+1 means that step X+1 is crossed. For
        // example, an upgrade from 8 to 18 passes this check (8 <= 8, 18 >= 9) and the next one (8
        // <= 9, 18 >= 10).
        if ((oldVersion <= DATABASE_VERSION_L) && newVersion >= DATABASE_VERSION_M) {
            Cursor cursor = db.query("SiteServices", null, null, null, null, null, null);
            addNewColumnToTable(db, cursor, "SiteServices", "ShareFileConnectorServiceAddress", "text");
            addNewColumnToTable(db, cursor, "SiteServices", "SharefileTokenServiceAddress", "text");
            cursor.close();
        }

    	if ((oldVersion <= DATABASE_VERSION_M) && newVersion >= DATABASE_VERSION_N ) {
            Cursor cursor = db.query("SiteServices", null, null, null, null, null, null);
            addNewColumnToTable(db, cursor, "SiteServices", "clientProperties", "blob");
            cursor.close();
    	}

        // Upgrading from 10 to 18 gives 10 <= 12 and 18 >= 13, so GatewayType is added; a stored
        // version of 13 or more skips it.
        if ((oldVersion <= DATABASE_VERSION_10_8_55) && newVersion >= DATABASE_VERSION_18_12_5) {
            m_logger.i("Adding new column to Gateway");
            addNewColumnsToGatewayTable(db, oldVersion,newVersion);
        }

        //Updating device admin status for existing users
        if ((oldVersion <= DATABASE_VERSION_18_12_5) && newVersion >= DATABASE_VERSION_19_4_5) {
            m_logger.d("Updating the device admin status during a SecureHub app update.");
            // Not a schema change: it updates app state through mContext while the upgrade
            // transaction is still open.
            WorkspaceUtility workspaceUtility = new WorkspaceUtility();
            workspaceUtility.updateDeviceAdminStatus(mContext);
        }

        if ((oldVersion <= DATABASE_VERSION_19_4_5) && newVersion >= DATABASE_VERSION_19_5_0) {
            m_logger.d("Adding device compliance tables.");
            addNewColumnsToDeviceManagementTable(db);
        }

        // Example: a stored version of 16 upgraded to 18 fails this check (16 <= 15 is false) but
        // passes the next two, so it gets the encryption column and the two SiteServices columns.
        if ((oldVersion <= DATABASE_VERSION_19_5_0) && newVersion >= DATABASE_VERSION_19_10_0) {
            m_logger.d("Adding updateAvailable column to Application tables.");
            addNewColumnsToApplicationTable(db);
        }

        if ((oldVersion <= DATABASE_VERSION_19_10_0) && newVersion >= DATABASE_VERSION_20_6_0) {
            m_logger.d("Adding device local encryption tables.");
            addNewColumnsToDeviceEncryptionTable(db);
        }

        if ((oldVersion <= DATABASE_VERSION_20_6_0) && newVersion >= DATABASE_VERSION_21_1_0) {
            m_logger.d("Adding AAD columns to table");
            addNewColumnsToApplicationTable_AAD(db);
        }
    }

    /**
     * Called for stored versions 15 and older; it adds updateAvailable to Applications.
     */
    private void addNewColumnsToApplicationTable(SQLiteDatabase db) {

        Cursor cursor = db.query("Applications", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "Applications", "updateAvailable", "INTEGER");
        cursor.close();
    }

    /**
     * Despite the method name, it adds its two text columns to SiteServices, for stored versions
     * 17 and older.
     */
    private void addNewColumnsToApplicationTable_AAD(SQLiteDatabase db)
    {
        Cursor cursor = db.query("SiteServices", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "SiteServices", "AADDCClientDetailsAddress", "text");
        addNewColumnToTable(db, cursor, "SiteServices", "AADDCTokenValidationAddress", "text");
        cursor.close();

    }

    /**
     * Adds the color fields to BrandingResource as nullable integers; rows already present get
     * NULL in each.
     */
    private void addNewColumnsToBrandingResourceTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor = db.query("BrandingResource", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "BrandingResource", "hasBgColor", "INTEGER");
        addNewColumnToTable(db, cursor, "BrandingResource", "bgColor", "INTEGER");
        addNewColumnToTable(db, cursor, "BrandingResource", "hasTextColor", "INTEGER");
        addNewColumnToTable(db, cursor, "BrandingResource", "textColor", "INTEGER");
        cursor.close();
    }

    /**
     * Despite the method name, it targets SiteServices, which addNewTables has already created in
     * full, so the column is usually present and nothing is added.
     */
    private void addNewColumnsToAccountServicesTable(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		Cursor cursor = db.query("SiteServices", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "SiteServices", "DeviceLogUploadService", "text");
        cursor.close();
	}

    /**
     * Adds each Sites column that is missing. Sites created by this class already has all of them,
     * so on such tables this only runs the UPDATE statements, which then change no rows because
     * those columns have DEFAULT 0.
     */
    private void addNewColumnsToAccountTable(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		Cursor cursor = db.query("Sites", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "Sites", "UserEmail", "text");
        addNewColumnToTable(db, cursor, "Sites", "inactivityTimer", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "isLocked", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "enableBeaconTest", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "offlinePasswordCreationTime", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "offlinePasswordRequired", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "UserEntropyEnabled", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "passwordActuallySaved", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "offlinePasswordFailedAttempts", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "fipsModeEnabled", "INTEGER");
        addNewColumnToTable(db, cursor, "Sites", "containerSelfDestructPeriod", "INTEGER");
        // ALTER TABLE ADD without a DEFAULT leaves existing rows NULL, so they are set to 0 here.
        db.execSQL("UPDATE Sites SET containerSelfDestructPeriod = 0 WHERE containerSelfDestructPeriod IS NULL;");
        addNewColumnToTable(db, cursor, "Sites", "blockDnsFromUnmanagedAppInFullVpn", "INTEGER");
        db.execSQL("UPDATE Sites SET blockDnsFromUnmanagedAppInFullVpn = 0 WHERE blockDnsFromUnmanagedAppInFullVpn IS NULL;");
        addNewColumnToTable(db, cursor, "Sites", "mobileAppAggregation", "INTEGER");
        db.execSQL("UPDATE Sites SET mobileAppAggregation = 0 WHERE mobileAppAggregation IS NULL;");
        addNewColumnToTable(db, cursor, "Sites", "sfaasStoreURL", "text");
        addNewColumnToTable(db, cursor, "Sites", "athenaAuthDomain", "text");
        addNewColumnToTable(db, cursor, "Sites", "athenaTokenDuration", "text");
        cursor.close();
	}

    /**
     * Adds two nullable integer columns to DeviceManagementTable for stored versions 14 and older.
     */
    private void addNewColumnsToDeviceManagementTable(SQLiteDatabase db) {

        Cursor cursor = db.query("DeviceManagementTable", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "DeviceManagementTable", "DeviceRooted", "INTEGER");
        addNewColumnToTable(db, cursor, "DeviceManagementTable", "DevicePasscodeLocked", "INTEGER");
        cursor.close();
    }

    /**
     * Adds one nullable integer column to DeviceManagementTable for stored versions 16 and older.
     */
    private void addNewColumnsToDeviceEncryptionTable(SQLiteDatabase db) {
        Cursor cursor = db.query("DeviceManagementTable", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "DeviceManagementTable", "DeviceLocalEncryption", "INTEGER");
        cursor.close();
    }

    /**
     * Called only for stored versions 12 and older.
     */
    private void addNewColumnsToGatewayTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor cursor = db.query("GatewaysTable", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "GatewaysTable", "GatewayType", "INTEGER");
        // Sets GatewayType to 0 on every row, not just the rows the new column left NULL.
        db.execSQL("UPDATE GatewaysTable SET GatewayType = 0;");
        cursor.close();
    }

    private void addNewColumnsToApplicationsTable(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		Cursor cursor = db.query("Applications", null, null, null, null, null, null);
        addNewColumnToTable(db, cursor, "Applications", "isInstalling", "INTEGER");
        addNewColumnToTable(db, cursor, "Applications", "isIconDownloaded", "INTEGER");
        cursor.close();
	}
    
    // Adds the column only if the cursor's result set does not already contain it.
    private void addNewColumnToTable(SQLiteDatabase db, Cursor cursor, String tableName, String columnName, String type) {
    	// getColumnIndex returns -1 when the cursor's result set has no column with this name,
    	// which is the only case that issues the ALTER. The type string is pasted into the SQL
    	// unchanged.
    	int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex == -1) {
			db.execSQL("ALTER TABLE " + tableName + " ADD " + columnName + " " + type);
		}
	}

	/**
	 * Stored versions 5 and older get their Sites rows copied from Accounts. Version 5 and older
	 * versions copy AccountServices into SiteServices with different column lists, and a stored
	 * version of 6 or more skips both copies.
	 */
	private void addNewTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= DATABASE_VERSION_CASABLANCA) {
			addNewTable(db, "Accounts", "Sites", "create table if not exists Sites(_id integer primary key, primarySiteId integer, siteName text not null unique, siteType integer, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, encryptionSalt blob, passwordAllowSave integer, passwordActuallySaved integer DEFAULT 0, DefaultGatewayId integer, serviceRecordId text, offlinePassword text, offlinePasswordCreationTime integer, offlinePasswordExpired integer, offlinePasswordHistory text, offlinePasswordFailedAttempts integer, inactivityTimer integer, isLocked integer DEFAULT 0, enableBeaconTest integer DEFAULT 0,offlinePasswordRequired integer DEFAULT 0, UserEmail text, fipsModeEnabled integer DEFAULT 0, UserEntropyEnabled integer, containerSelfDestructPeriod integer DEFAULT 0, blockDnsFromUnmanagedAppInFullVpn integer DEFAULT 0, mobileAppAggregation integer DEFAULT 0, sfaasStoreURL text, athenaAuthDomain text, athenaTokenDuration text );", Account.columnsRequiredForUpgrade, Site.columnsRequiredForUpgrade);	
		}
		
		if (oldVersion == DATABASE_VERSION_CASABLANCA) {
			addNewTable(db, "AccountServices", "SiteServices", "create table if not exists SiteServices(_id integer primary key, primarySiteId integer, ResourceAddress text,MAMDeviceManagementEndpointAddress text, MDMDeviceManagementEndpointAddress text, PolicyServiceAddress text, STATicketServiceAddress text, KeyManagementServiceAddress text, SharefileTokenServiceAddress text,ClientCertificateServiceAddress text,GTATicketServiceAddress text,GTAChatServiceAddress text,SupportPhone text,SupportEmail text,DeviceLogUploadService text,WebUI text,WebUIAuthentication text,StocktakeService text,WebLaunchStore text,TokenValidationService text,TokenService text,clientProperties blob,ShareFileConnectorServiceAddress text,AADDCClientDetailsAddress text,AADDCTokenValidationAddress text);", SiteServices.columnsRequiredForUpgrade, SiteServices.columnsRequiredForUpgrade);	
		}
		else if (oldVersion < DATABASE_VERSION_CASABLANCA) {
			addNewTable(db, "AccountServices", "SiteServices", "create table if not exists SiteServices(_id integer primary key, primarySiteId integer, ResourceAddress text,MAMDeviceManagementEndpointAddress text, MDMDeviceManagementEndpointAddress text, PolicyServiceAddress text, STATicketServiceAddress text, KeyManagementServiceAddress text, SharefileTokenServiceAddress text,ClientCertificateServiceAddress text,GTATicketServiceAddress text,GTAChatServiceAddress text,SupportPhone text,SupportEmail text,DeviceLogUploadService text,WebUI text,WebUIAuthentication text,StocktakeService text,WebLaunchStore text,TokenValidationService text,TokenService text,clientProperties blob,ShareFileConnectorServiceAddress text,AADDCClientDetailsAddress text,AADDCTokenValidationAddress text);", SiteServices.columnsRequiredForUpgradeFromBeetleJuice, SiteServices.columnsRequiredForUpgradeFromBeetleJuice);	
		}
	}

	/**
	 * Pairs columns by position, so both arrays must have the same length. For example, old {a,b}
	 * and new {x,y} build "INSERT INTO Sites(x,y) SELECT a,b FROM Accounts;". The create statement
	 * does nothing when onUpgrade has already made the table, and afterwards every row in the new
	 * table gets primarySiteId 0.
	 */
	private void addNewTable(SQLiteDatabase db, String oldName, String newName, String createStatement, String[] oldColumns, String[] newColumns) {
		String oldColumnsString = TextUtils.join(",", oldColumns);
		String newColumnsString = TextUtils.join(",", newColumns);

		db.execSQL(createStatement);
		db.execSQL("INSERT INTO " + newName + "(" + newColumnsString + ") SELECT " + oldColumnsString + " FROM " + oldName + ";");
		db.execSQL("UPDATE " + newName + " SET primarySiteId = 0;");
	}
   
	private void dropObsoleteColumnsFromExistingTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Used as the SELECT list, so each target column named in Account.columnsThatCanBeMigrated
		// receives the old row's _id. SQLite requires that list to name exactly three columns.
		String[] accountsColumnsRequiredAfterUpgrade = {"_id", "_id", "_id"};
		// Only versions 5 and older keep the site columns in Accounts, so only they rebuild it; a
		// later version's Accounts keeps its rows as they are.
		if (oldVersion <= DATABASE_VERSION_CASABLANCA) {
			dropObsoleteColumnsFromTable(db, "Accounts", "create table if not exists Accounts(_id integer primary key,primarySiteId integer not null, primaryServicesId integer not null, mdmId integer); ", accountsColumnsRequiredAfterUpgrade, Account.columnsThatCanBeMigrated);
		}
	}
	
	/**
	 * Plain DROP TABLE fails if the table is absent, so Settings and DSTokens must exist in any
	 * database stored at version 3 or older, and AccountServices must exist at version 5 or older.
	 * Running after addNewTables keeps AccountServices available as a copy source.
	 */
	private void dropObsoleteTables(SQLiteDatabase db, int oldVersion, int newVersion) {
		 if (oldVersion < DATABASE_VERSION_ARTEMIS) {
	          db.execSQL("DROP TABLE Settings");
	          db.execSQL("DROP TABLE DSTokens") ;
	      }

		if (oldVersion <= DATABASE_VERSION_CASABLANCA) {
			db.execSQL("DROP TABLE AccountServices");
		}
	}

	/**
	 * Rebuilds a table with a new column set through rename, create, copy, then drop. The rename
	 * comes first so that the "if not exists" create really builds the new table instead of
	 * finding the old one. The create statement must define mdmId, which is then set to 0 on every
	 * copied row.
	 */
	private void dropObsoleteColumnsFromTable(SQLiteDatabase db, String tableName, String createStatement, String[] oldColumns, String[] newColumns) {
		String oldColumnsString = TextUtils.join(",", oldColumns);
		String newColumnsString = TextUtils.join(",", newColumns);
		
		db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
		db.execSQL(createStatement);
		db.execSQL("INSERT INTO " + tableName + "(" + newColumnsString + ") SELECT " + oldColumnsString + " FROM " + tableName + "_old;");		
		db.execSQL("UPDATE " + tableName + " SET mdmId = 0;");
		db.execSQL("DROP TABLE " + tableName + "_old;");
	}

	/**
	 * Runs only for a new database file, and in that case onUpgrade does not run. These statements
	 * must stay in step with the final shape onUpgrade produces, or fresh and upgraded installs
	 * would differ.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
        // We need to create all the database tables here.

		
        db.execSQL( "create table if not exists Accounts(_id integer primary key,primarySiteId integer not null, primaryServicesId integer not null, mdmId integer); ");
        
		db.execSQL( "create table if not exists Sites(_id integer primary key, primarySiteId integer, siteName text not null unique, siteType integer, domain text, hostName text, shortcutCookie integer, safeReadApplist integer, cipherpassword blob, encryptionSalt blob, passwordAllowSave integer, passwordActuallySaved integer DEFAULT 0, DefaultGatewayId integer, serviceRecordId text, offlinePassword text, offlinePasswordCreationTime integer, offlinePasswordExpired integer, offlinePasswordHistory text, offlinePasswordFailedAttempts integer, inactivityTimer integer, isLocked integer DEFAULT 0, enableBeaconTest integer DEFAULT 0,offlinePasswordRequired integer DEFAULT 0, UserEmail text, fipsModeEnabled integer DEFAULT 0, UserEntropyEnabled integer, containerSelfDestructPeriod integer DEFAULT 0, blockDnsFromUnmanagedAppInFullVpn integer DEFAULT 0, mobileAppAggregation integer DEFAULT 0, sfaasStoreURL text, athenaAuthDomain text, athenaTokenDuration text );");

        db.execSQL( "create table if not exists SiteServices(_id integer primary key, primarySiteId integer, ResourceAddress text,MAMDeviceManagementEndpointAddress text, MDMDeviceManagementEndpointAddress text, PolicyServiceAddress text, STATicketServiceAddress text, KeyManagementServiceAddress text, SharefileTokenServiceAddress text,ClientCertificateServiceAddress text,GTATicketServiceAddress text,GTAChatServiceAddress text,SupportPhone text,SupportEmail text,DeviceLogUploadService text,WebUI text,WebUIAuthentication text,StocktakeService text,WebLaunchStore text,TokenValidationService text,TokenService text,clientProperties blob,ShareFileConnectorServiceAddress text,AADDCClientDetailsAddress text,AADDCTokenValidationAddress text);");

		db.execSQL("create table if not exists Applications( _id integer primary key, profileId integer, inName text, fName text, description text, folderPath text, favorite integer, featured integer, mobile integer, unikey integer, icon blob, screenshot blob, sequence integer,isInstalled integer,isInstalling integer,isIconDownloaded integer,updateAvailable integer,isContent integer,contentAddress text,isDsApp integer,dsResourceId text,dsImageUrl text,dsLaunchUrl text,dsSubscriptionUrl text,dsSubscriptionStatus text,dsSubscriptionId text,dsSubscriptionIndex text,dsResourceDetailsURL text, resourcetype text, dsMachinePowerOffUrl text, dsClientTypes text, dsKeywords text, dsIsEnabled integer, dsIsWorkFlowEnabled integer, dsIsWorkFlowWithoutClientInteraction integer, dsSubscriptionQuestionUrl text, dsSubscriptionReason text, dsSubscriptionResponseReason text, isSSOEnabled integer,preLaunchServiceURL text,isVPNRequired integer,appIsDesktop integer,isMAMApp integer,appDownloadUrl text,publicStoreUrl text,mampkgId text,mamPackage text, mampolicies text, mdxCertificateHash integer,mdxApplicationType text) ");
		db.execSQL( "create table if not exists Beacons(_id integer primary key, profileId integer, BeaconType integer, ProvisioingSource integer, BeaconAddress text);");
		db.execSQL( "create table if not exists BrandingResource(_id integer primary key, profileId integer, hasBgColor integer, bgColor integer, hasTextColor integer, textColor integer, imageData blob);");
		db.execSQL( "create table if not exists DeviceManagementTable(_id integer primary key,profileId integer, DeviceToken text, DeviceId text, DeviceName text, DeviceType text, DeviceModel text, DeviceOSVersion text, DeviceMobileIdentity text, DeviceState integer, DeviceLastCheckTime integer, SHVersionName text, SHVersionCode integer,DeviceRooted integer,DevicePasscodeLocked integer,DeviceLocalEncryption integer)");
        db.execSQL( "create table if not exists GatewaysTable(_id integer primary key, profileId integer, ProvisioningSource integer, GatewayName text, GatewayAuth integer, GatewayEdition integer, GatewayRewriteMode integer, GatewayAddress text, GatewayType integer);");

        db.execSQL( "create table if not exists MobileOfflineKeys(profileID integer, vaultName text, Secret1 blob, Secret2 blob, GeneralSecret blob);");
        db.execSQL( "create table if not exists OfflinePasswordTable(_id integer primary key,ProfileId integer, Key text, Value text) ");
        
    }

    /**
     * Uses the shared instance rather than this, so it needs m_instance to be set, that is after
     * getHelper and before the last close. The first call opens the file, running onCreate or
     * onUpgrade if needed.
     */
    public SQLiteDatabase getDatabase() {
        return m_instance.getWritableDatabase();
    }
    
    /**
     * The header is always written, but rows are dumped only when the cursor has at least one row.
     * The cursor is closed here in every case, so the caller must not use it afterwards.
     */
    public void dumpTable(String TABLE_NAME, Cursor c, StringBuilder sb) {
		sb.append("Table : " + TABLE_NAME + "\n");
	    if (c.moveToFirst()) {
		    DatabaseUtils.dumpCursor(c, sb);
	    }
	    c.close();
	}

    /**
     * Sites is read through Site.loggable_columns only, while GatewaysTable is read in full. Both
     * queries go through the shared instance, so the helper must be open.
     */
    public String dumpDatabase() {
    	StringBuilder sb = new StringBuilder();
    	Cursor c;
    	
    	c = m_instance.getDatabase().query("Sites", Site.loggable_columns, null, null, null, null, null);		
    	dumpTable("Sites", c, sb);
    	    	
    	c = m_instance.getDatabase().rawQuery("SELECT * FROM GatewaysTable", null);			
	    dumpTable("GatewaysTable", c, sb);
	    
	    return sb.toString();
    }

}
