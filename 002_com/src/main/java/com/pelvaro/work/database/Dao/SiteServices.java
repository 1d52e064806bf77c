/*
 * Maps one row of the SiteServices SQLite table to public fields that hold a site's service
 * addresses, support contacts and a client-properties blob, and moves those values between the
 * fields and the database. The fields are the shared state: getContentValues() packs them for
 * create() and update(), and refresh() fills them back from a query keyed on m_siteId. m_siteId
 * must hold the row id before update(), delete() or refresh() run; create() sets it from the
 * insert result. getAccountServices() loads a stored row in one call, and the is...Configured()
 * checks read the loaded fields without touching the database.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

/**
 * Each instance stands for at most one row, chosen by m_siteId, and reaches the database through
 * m_db, inherited from BaseDao.
 */
public class SiteServices extends BaseDao
{
    /**
     * The string values, not the constant names, are the stored column names, so several differ
     * from their constants: COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS names the column
     * "SharefileTokenServiceAddress" and COLUMN_UNIQUE_ID_SERVICE names "TokenService". Changing a
     * value renames the column this class reads and writes, and then rows in databases built with
     * the old name can no longer be reached.
     */
    public static final String COLUMN_RESOURCE_ADDRESS = "ResourceAddress";
    public static final String COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS = "MAMDeviceManagementEndpointAddress";
    public static final String COLUMN_POLICY_SERVICE_ADDRESS = "PolicyServiceAddress";
    public static final String COLUMN_STA_TICKET_SERVICE_ADDRESS = "STATicketServiceAddress";
    public static final String COLUMN_SHAREFILE_CONNECTOR_SERVICE_ADDRESS = "ShareFileConnectorServiceAddress";
    public static final String COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS = "KeyManagementServiceAddress";
    public static final String COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS = "SharefileTokenServiceAddress";
    public static final String COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS = "MDMDeviceManagementEndpointAddress";
    public static final String COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS = "ClientCertificateServiceAddress";
    public static final String COLUMN_GTA_CHAT_SERVICE_ADDRESS = "GTAChatServiceAddress";
    public static final String COLUMN_GTA_TICKET_SERVICE_ADDRESS = "GTATicketServiceAddress";
    public static final String COLUMN_SUPPORT_PHONE = "SupportPhone";
    public static final String COLUMN_SUPPORT_EMAIL = "SupportEmail";
    public static final String COLUMN_SUPPORT_DEVICE_LOG_UPLOAD_SERVICE_ADDRESS = "DeviceLogUploadService";
    public static final String COLUMN_WEBUI = "WebUI";
    public static final String COLUMN_WEBUI_AUTHENTICATION ="WebUIAuthentication";
    public static final String COLUMN_STOCKTAKE_SERVICE = "StocktakeService";
    public static final String COLUMN_WEBLAUNCH_STORE = "WebLaunchStore";
    public static final String COLUMN_UNIQUE_ID_VALIDATION_SERVICE = "TokenValidationService";
    public static final String COLUMN_UNIQUE_ID_SERVICE = "TokenService";
    /**
     * Declared below as "integer primary key", so SQLite uses this column as the row id and picks
     * a value when an insert leaves it out.
     */
    public static final String COLUMN_SITE_ID = "_id";
    public static final String COLUMN_PRIMARY_SITE_ID = "primarySiteId";
    public static final String COLUMN_CLIENT_PROPERTIES = "clientProperties";
    /**
     * Filled from m_aADDeviceComplianceValidateToken, while the next column is filled from
     * m_aADDeviceComplianceGetClientDetails.
     */
    public static final String COLUMN_AAD_DEVICE_COMPLIANCE_VALIDATION_ADDRESS = "AADDCTokenValidationAddress";
    public static final String COLUMN_AAD_DEVICE_COMPLIANCE_CLIENT_DETAILS_ADDRESS = "AADDCClientDetailsAddress";

    public static final String TABLE_NAME = "SiteServices";
    /**
     * Only the name is held here; no method in this class queries a table under it.
     */
    public static final String OLD_TABLE_NAME = "AccountServices";
    /**
     * Because of "if not exists", running this on a database that already has the table changes
     * nothing, so a column added to this statement does not reach existing tables through it.
     * Every column is text except the two integer id columns and the blob for client properties.
     */
    public static final String CREATE_SITE_SERVICES_TABLE =
            "create table if not exists " + TABLE_NAME +
                    "(" + COLUMN_SITE_ID + " integer primary key, " +
                    COLUMN_PRIMARY_SITE_ID + " integer, " +
                    COLUMN_RESOURCE_ADDRESS + " text," +
                    COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, " +
                    COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS + " text, " +
                    COLUMN_POLICY_SERVICE_ADDRESS + " text, " +
                    COLUMN_STA_TICKET_SERVICE_ADDRESS + " text, " +
                    COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS + " text, " +
                    COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS + " text," +
                    COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS + " text," +
                    COLUMN_GTA_TICKET_SERVICE_ADDRESS + " text," +
                    COLUMN_GTA_CHAT_SERVICE_ADDRESS + " text," +
                    COLUMN_SUPPORT_PHONE + " text," +
                    COLUMN_SUPPORT_EMAIL + " text," +
                    COLUMN_SUPPORT_DEVICE_LOG_UPLOAD_SERVICE_ADDRESS + " text," +
                    COLUMN_WEBUI + " text," +
                    COLUMN_WEBUI_AUTHENTICATION + " text," +
                    COLUMN_STOCKTAKE_SERVICE + " text," +
                    COLUMN_WEBLAUNCH_STORE + " text," +
                    COLUMN_UNIQUE_ID_VALIDATION_SERVICE + " text," +
                    COLUMN_UNIQUE_ID_SERVICE + " text," +
                    COLUMN_CLIENT_PROPERTIES + " blob," +
                    COLUMN_SHAREFILE_CONNECTOR_SERVICE_ADDRESS + " text," +
                    COLUMN_AAD_DEVICE_COMPLIANCE_CLIENT_DETAILS_ADDRESS + " text," +
                    COLUMN_AAD_DEVICE_COMPLIANCE_VALIDATION_ADDRESS + " text);";

    /**
     * -1 marks an object not yet tied to a row. getContentValues() then leaves the id out.
     */
    public int m_siteId = -1;
    /**
     * Stays 0 when never set or when refresh() finds no row, and getContentValues() always writes
     * it.
     */
    public int m_primarySiteId;
    public String m_resourceAddress;
    public String m_mamDeviceManagementEndpointAddress;
    public String m_mdmDeviceManagementServiceAddress;
    public String m_clientCertificateServiceAddress;
    public String m_policyServiceAddress;
    public String m_STATicketServiceAddress;
    public String m_ShareFileConnectorServiceAddress;
    public String m_keyManagementServiceAddress;
    public String m_sharefileTokenServiceAddress;
    /**
     * Stored in COLUMN_GTA_TICKET_SERVICE_ADDRESS.
     */
    public String m_GTATicketServiceEmailAddress;
    /**
     * Stored in COLUMN_GTA_CHAT_SERVICE_ADDRESS, the same column refresh() reads back into it.
     */
    public String m_GTAChatToken;
    public String m_supportPhone;
    public String m_supportEmail;
    public String m_supportDeviceLogUpoloadServiceAddress;
    public String m_webUI;
    public String m_webUIAuthentication;
    public String m_stocktakeService;
    public String m_webLaunchStore;
    public String m_tokenValidationService;
    public String m_tokenService;
    /**
     * Written and read as a blob; refresh() sets it to the column's bytes, or null when the column
     * is null.
     */
    public byte[] m_clientProperties;
    public String m_aADDeviceComplianceValidateToken;
    public String m_aADDeviceComplianceGetClientDetails;

    /**
     * Projection for refresh(); it omits _id because the row is already looked up by that id.
     * Every name refresh() reads must be listed here, since getColumnIndex() returns -1 for a
     * column missing from the projection. Order does not matter because values are read by name,
     * not position.
     */
    @SuppressWarnings("PMD.UnmodifiableFieldArray")
    static String[] columns = {
            COLUMN_PRIMARY_SITE_ID,
            COLUMN_RESOURCE_ADDRESS,
            COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
            COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
            COLUMN_POLICY_SERVICE_ADDRESS,
            COLUMN_STA_TICKET_SERVICE_ADDRESS,
            COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS,
            COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS,
            COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS,
            COLUMN_GTA_TICKET_SERVICE_ADDRESS,
            COLUMN_GTA_CHAT_SERVICE_ADDRESS,
            COLUMN_SUPPORT_PHONE,
            COLUMN_SUPPORT_EMAIL,
            COLUMN_SUPPORT_DEVICE_LOG_UPLOAD_SERVICE_ADDRESS,
            COLUMN_WEBUI ,
            COLUMN_WEBUI_AUTHENTICATION,
            COLUMN_STOCKTAKE_SERVICE,
            COLUMN_WEBLAUNCH_STORE,
            COLUMN_UNIQUE_ID_VALIDATION_SERVICE,
            COLUMN_UNIQUE_ID_SERVICE,
            COLUMN_SHAREFILE_CONNECTOR_SERVICE_ADDRESS,
            COLUMN_CLIENT_PROPERTIES,
            COLUMN_AAD_DEVICE_COMPLIANCE_CLIENT_DETAILS_ADDRESS,
            COLUMN_AAD_DEVICE_COMPLIANCE_VALIDATION_ADDRESS

    };
    /**
     * Subset of column names exposed to other code; unlike columnsRequiredForUpgrade it includes
     * the ShareFile connector and client-properties columns and leaves out the device log upload
     * column.
     */
    public static String[] columnsRequiredForUpgradeFromBeetleJuice = {
        COLUMN_RESOURCE_ADDRESS,
        COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
        COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
        COLUMN_POLICY_SERVICE_ADDRESS,
        COLUMN_STA_TICKET_SERVICE_ADDRESS,
        COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS,
        COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS,
        COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS,
        COLUMN_GTA_TICKET_SERVICE_ADDRESS,
        COLUMN_GTA_CHAT_SERVICE_ADDRESS,
        COLUMN_SUPPORT_PHONE,
        COLUMN_SUPPORT_EMAIL,
        COLUMN_SHAREFILE_CONNECTOR_SERVICE_ADDRESS,
        COLUMN_CLIENT_PROPERTIES
    };
    /**
     * Shares its first twelve names with the array above but ends with the device log upload
     * column instead of the ShareFile connector and client-properties columns.
     */
    public static String[] columnsRequiredForUpgrade = {
            COLUMN_RESOURCE_ADDRESS,
            COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
            COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS,
            COLUMN_POLICY_SERVICE_ADDRESS,
            COLUMN_STA_TICKET_SERVICE_ADDRESS,
            COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS,
            COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS,
            COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS,
            COLUMN_GTA_TICKET_SERVICE_ADDRESS,
            COLUMN_GTA_CHAT_SERVICE_ADDRESS,
            COLUMN_SUPPORT_PHONE,
            COLUMN_SUPPORT_EMAIL,
            COLUMN_SUPPORT_DEVICE_LOG_UPLOAD_SERVICE_ADDRESS
    };

    /**
     * Builds an object with m_siteId at -1 and all other fields at defaults; nothing is read until
     * refresh() runs.
     */
    public SiteServices(AndroidDatabaseHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Puts every column except _id into the values, null fields included, so update() overwrites a
     * stored value with null for any field left unset instead of keeping it.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // The row id is written from m_siteId when it is set, so set m_siteId before create() to
        // pick the id. An unset object leaves the id for the database to choose.
        if (m_siteId != -1) {
            values.put(COLUMN_SITE_ID, m_siteId);
        }
        values.put(COLUMN_PRIMARY_SITE_ID, m_primarySiteId);
        values.put(COLUMN_RESOURCE_ADDRESS, m_resourceAddress);
        values.put(COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS, m_mamDeviceManagementEndpointAddress);
        values.put(COLUMN_POLICY_SERVICE_ADDRESS, m_policyServiceAddress);
        values.put(COLUMN_STA_TICKET_SERVICE_ADDRESS, m_STATicketServiceAddress);
        values.put(COLUMN_SHAREFILE_CONNECTOR_SERVICE_ADDRESS, m_ShareFileConnectorServiceAddress);
        values.put(COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS, m_keyManagementServiceAddress);
        values.put(COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS, m_sharefileTokenServiceAddress);
        values.put(COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS, m_mdmDeviceManagementServiceAddress);
        values.put(COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS, m_clientCertificateServiceAddress);
        values.put(COLUMN_GTA_CHAT_SERVICE_ADDRESS, m_GTAChatToken);
        values.put(COLUMN_GTA_TICKET_SERVICE_ADDRESS, m_GTATicketServiceEmailAddress);
        values.put(COLUMN_SUPPORT_PHONE, m_supportPhone);
        values.put(COLUMN_SUPPORT_EMAIL, m_supportEmail);
        values.put(COLUMN_SUPPORT_DEVICE_LOG_UPLOAD_SERVICE_ADDRESS, m_supportDeviceLogUpoloadServiceAddress);
        values.put(COLUMN_WEBUI, m_webUI);
        values.put(COLUMN_WEBUI_AUTHENTICATION, m_webUIAuthentication);
        values.put(COLUMN_STOCKTAKE_SERVICE, m_stocktakeService);
        values.put(COLUMN_WEBLAUNCH_STORE, m_webLaunchStore);
        values.put(COLUMN_UNIQUE_ID_VALIDATION_SERVICE, m_tokenValidationService);
        values.put(COLUMN_UNIQUE_ID_SERVICE, m_tokenService);
        values.put(COLUMN_CLIENT_PROPERTIES, m_clientProperties);
        values.put(COLUMN_AAD_DEVICE_COMPLIANCE_CLIENT_DETAILS_ADDRESS, m_aADDeviceComplianceGetClientDetails);
        values.put(COLUMN_AAD_DEVICE_COMPLIANCE_VALIDATION_ADDRESS, m_aADDeviceComplianceValidateToken);

        return values;
    }

    /**
     * Inserts a new row from the fields and stores the new row id in m_siteId.
     * SQLiteDatabase.insert() returns -1 on failure, which puts m_siteId back at the unset marker;
     * for example, if m_siteId is already 5 and row 5 exists, the primary key clash makes the
     * insert fail and m_siteId becomes -1.
     */
    public long create() {
        ContentValues initialValues = getContentValues();
        m_siteId = (int)m_db.insert(TABLE_NAME, null, initialValues);
        return m_siteId;
    }

    /**
     * Rewrites the row whose _id equals m_siteId and returns the number of rows changed, 0 when no
     * such row exists. Because getContentValues() also puts _id when it is set, the id is
     * rewritten with its own value. With m_siteId still -1 the where argument is "-1", so only a
     * row stored under that id would change.
     */
    public int update() {
        ContentValues updateValues = getContentValues();
        StringBuilder whereClause = new StringBuilder(COLUMN_SITE_ID).append(" = ?");
        return m_db.update(TABLE_NAME, updateValues, whereClause.toString(), new String[]{Integer.toString(m_siteId)});
    }

    /**
     * Removes the row with id m_siteId and returns how many rows went, 0 or 1 since _id is the
     * primary key. The fields and m_siteId keep their values afterwards, so a later create()
     * inserts the row again under the same id.
     */
    public int delete() {
        StringBuilder whereClause = new StringBuilder(COLUMN_SITE_ID).append(" = ?");
        return m_db.delete(TABLE_NAME, whereClause.toString(), new String[]{Integer.toString(m_siteId)});
    }

    @Override
    public void refresh() {
        // The id is bound as a text argument; the primary key allows at most one matching row.
        StringBuilder whereClause = new StringBuilder(COLUMN_SITE_ID).append(" = ?");
        Cursor cursor = m_db.query(TABLE_NAME,
                    columns,
                    whereClause.toString(),
                    new String[]{Integer.toString(m_siteId)},
                    null, null, null);

        // With no matching row the cursor is empty, moveToFirst() returns false and every field
        // keeps the value it had before the call.
        if(cursor.moveToFirst() ) {
            // getInt() gives 0 when the column is null.
            m_primarySiteId = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIMARY_SITE_ID));
            m_resourceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCE_ADDRESS));
            m_mamDeviceManagementEndpointAddress = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS));
            m_policyServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_POLICY_SERVICE_ADDRESS));
            m_STATicketServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_STA_TICKET_SERVICE_ADDRESS));
            m_ShareFileConnectorServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_SHAREFILE_CONNECTOR_SERVICE_ADDRESS));
            m_keyManagementServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_KEY_MANAGEMENT_SERVICE_ADDRESS));
            m_sharefileTokenServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_SHAREFILE_UNIQUE_ID_SERVICE_ADDRESS));
            m_mdmDeviceManagementServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_MDM_DEVICE_MANAGEMENT_ENDPOINT_ADDRESS));
            m_clientCertificateServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_CERTIFICATE_SERVICE_ADDRESS));
            m_GTAChatToken = cursor.getString(cursor.getColumnIndex(COLUMN_GTA_CHAT_SERVICE_ADDRESS));
            m_GTATicketServiceEmailAddress = cursor.getString(cursor.getColumnIndex(COLUMN_GTA_TICKET_SERVICE_ADDRESS));
            m_supportPhone = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_PHONE));
            m_supportEmail = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_EMAIL));
            m_supportDeviceLogUpoloadServiceAddress = cursor.getString(cursor.getColumnIndex(COLUMN_SUPPORT_DEVICE_LOG_UPLOAD_SERVICE_ADDRESS));
            m_webUI = cursor.getString(cursor.getColumnIndex(COLUMN_WEBUI));
            m_webUIAuthentication = cursor.getString(cursor.getColumnIndex(COLUMN_WEBUI_AUTHENTICATION));
            m_stocktakeService = cursor.getString(cursor.getColumnIndex(COLUMN_STOCKTAKE_SERVICE));
            m_webLaunchStore = cursor.getString(cursor.getColumnIndex(COLUMN_WEBLAUNCH_STORE));
            m_tokenValidationService = cursor.getString(cursor.getColumnIndex(COLUMN_UNIQUE_ID_VALIDATION_SERVICE));
            m_tokenService = cursor.getString(cursor.getColumnIndex(COLUMN_UNIQUE_ID_SERVICE));
            m_clientProperties = cursor.getBlob(cursor.getColumnIndex(COLUMN_CLIENT_PROPERTIES));
            m_aADDeviceComplianceGetClientDetails = cursor.getString(cursor.getColumnIndex(COLUMN_AAD_DEVICE_COMPLIANCE_CLIENT_DETAILS_ADDRESS));
            m_aADDeviceComplianceValidateToken = cursor.getString(cursor.getColumnIndex(COLUMN_AAD_DEVICE_COMPLIANCE_VALIDATION_ADDRESS));
        }

        // Reached on both paths, so the cursor is released whether or not a row was found.
        cursor.close();
    }

    /**
     * Loads the row for siteId into a new object. If no row has that id, the object still carries
     * siteId but its other fields stay at their defaults: null strings, null client properties and
     * 0 for the primary site id, so every is...Configured() check returns false.
     */
    public static SiteServices getAccountServices(AndroidDatabaseHelper dbHelper, int siteId) {
        SiteServices siteServices = new SiteServices(dbHelper);
        siteServices.m_siteId = siteId;
        siteServices.refresh();

        return siteServices;
    }

    /**
     * TextUtils.isEmpty() is true for null or a zero-length string, so both count as not
     * configured; an address of " " counts as configured because whitespace is not trimmed.
     */
    public boolean isPolicyServiceConfigured() {
        return !TextUtils.isEmpty(m_policyServiceAddress);
    }

    /**
     * Same null-or-empty rule as the policy check, applied to the STA ticket service address
     * loaded by refresh().
     */
    public boolean isSTATicketServiceConfigured() {
        return !TextUtils.isEmpty(m_STATicketServiceAddress);
    }

    /**
     * Same rule again; this field is only filled by refresh() or set directly, never fetched here.
     */
    public boolean isShareFileConnectorServiceConfigured() {
        return !TextUtils.isEmpty(m_ShareFileConnectorServiceAddress);
    }
}
