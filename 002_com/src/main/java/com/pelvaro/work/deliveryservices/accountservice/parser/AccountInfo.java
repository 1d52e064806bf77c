/*
 * Wraps one parsed account record and turns its metadata into typed endpoints and policy settings.
 * The constructor stores the record fields and then snapshots the properties of the service whose
 * srid matches the first store's srid. Most getters copy that snapshot, look up one key and fall
 * back to a default when the key is absent or does not parse. getDeliveryServicesEndpoints instead
 * reads the raw metadata of the first account and its first service. getPasswordRules normalises
 * every password rule and then keeps either the strength/type pair or the complexity rule. The
 * no-argument constructor leaves the snapshot null until setMetaDataProperties is called, and the
 * getters that copy it throw NullPointerException before then.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import com.pelvaro.work.Utils;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.endpointservice.DSServiceEndpoints;
import com.pelvaro.work.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordComplexity;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordStrength;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordType;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.offlinepassword.PasswordRules.Rules;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AccountInfo
{
    /**
     * Written to only by isResetPasswordEnabled and getDevicePollPeriod, which log the value they
     * chose.
     */
    private static final Logger logger = new Logger(AccountInfo.class.getSimpleName());
    /**
     * Returned by getOfflinePasswordTimer when INACTIVITY_TIMER is absent or is not an integer.
     */
    public static final int DEFAULT_INACTIVITY_TIMER = 30;
    /**
     * Kept by getMaxLogonAttempts unless PASSCODE_MAX_ATTEMPTS parses to a positive integer.
     */
    public static final int DEFAULT_MAX_ATTEMPTS = 15;
    public static final boolean DEFAULT_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN = false;
    /**
     * getOfflinePasswordTimer returns this in place of any timer that is zero or negative.
     */
    private static final int OFFLINE_HISTORY_MIN_LENGTH = 0;
    /**
     * getContainerSelfDestructPeriod returns this when its property is absent or not an integer.
     */
    public static final int DEFAULT_CONTAINER_SELF_DESTRUCT_PERIOD = 0;
    static final String ENABLE_PASSCODE_AUTH_PROPERTY = "ENABLE_PASSCODE_AUTH";
    static final String ENABLE_UNIQUE_KEY_CACHING_PROPERTY = "ENABLE_PASSWORD_CACHING";
    public static final String INACTIVITY_TIMER_PROPERTY = "INACTIVITY_TIMER";
    private static final String GTA_CHAT_PROPERTY_KEY = "GTA_CHAT";
    private static final String GTA_TICKET_PROPERTY_KEY = "GTA_TICKET";
    private static final String KEY_ADS_REFRESH_INTERVAL = "refreshInterval";
    /**
     * Lower and upper clamps for PASSCODE_MIN_LENGTH in getPasswordRules, so a value of 2 becomes
     * 4 and a value of 15 becomes 10.
     */
    private static final int OFFLINE_PASSWORD_MIN_LENGTH = 4;
    private static final int OFFLINE_PASSWORD_MAX_LENGTH = 10;
    /**
     * Both this key and the older one below set the same key-management endpoint, so when both
     * appear, the one later in the property list wins.
     */
    private static final String KEY_MANAGEMENT_SERVICE_PROPERTY_KEY = "KeyManagementServiceV1";
    private static final String OLD_KEY_MANAGEMENT_SERVICE_PROPERTY_KEY = "KeyManagementV1";
    private static final String SHAREFILE_UNIQUE_ID_SERVICE_PROPERTY_KEY = "ShareFileTokenServiceV1";
    private static final String SHAREFILE_CONNECTOR_SERVICE_PROPERTY_KEY = "ShareFileConnectorServiceV1";
    private static final String STA_TICKET_SERVICE_PROPERTY_KEY = "STATicketServiceV1";
    private static final String MDM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY = "MdmServiceV1";
    private static final String MAM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY = "DeviceRegistrationServiceV1";
    private static final String POLICY_SERVICE_PROPERTY_KEY = "PolicyServiceV1";
    private static final String ENABLE_BEACON_CHECK_PROPERTY = "ENABLE_BEACON_CHECK";
    private static final String SUPPORT_EMAIL_PROPERTY_KEY = "SUPPORT_EMAIL";
    private static final String SUPPORT_PHONE_PROPERTY_KEY = "SUPPORT_PHONE";
    private static final String MDM_DEVICE_ENROLLMENT_REQUIRED_PROPERTY_KEY = "StoreProperty_MDM_enrollment_required";
    private static final String SEND_LDAP_ATTRIBUTES = "SEND_LDAP_ATTRIBUTES";
    private static final String ENABLE_TOUCH_ID_AUTH = "ENABLE_TOUCH_ID_AUTH";
    /**
     * One hour in milliseconds. It converts the refresh interval, which is given in hours, into
     * milliseconds.
     */
    private static final long HOUR = 3600000L;
    /**
     * Upper bound in hours for the refresh interval. Larger values are cut to 168 hours, which is
     * 604,800,000 ms.
     */
    public static final long SEVEN_DAYS_IN_HOURS = 168;
    /**
     * 3 * 24 * 3,600,000 = 259,200,000 ms, used when refreshInterval is absent, not a number, or
     * not positive.
     */
    public static final long DEFAULT_ADS_REFRESH_INTERVAL = 3 * 24 * HOUR;
    /**
     * getDevicePollPeriod returns 0 unless the property parses to a positive number.
     */
    private static final long DEFAULT_POLL_PERIOD = 0;
    private static final String DEVICE_POLL_PERIOD= "DEVICE_POLL_PERIOD";
    /**
     * Floor applied to positive poll periods, so a configured 5 becomes 15 while 30 stays 30.
     */
    private static final long MINIMUM_POLL_PERIOD = 15;
    private static final String ENABLE_CREDENTIAL_STORE = "ENABLE_CREDENTIAL_STORE";
    private static final String ENABLE_FIPS_MODE = "ENABLE_FIPS_MODE";
    public static final String DEFAULT_TOUCH_ID_AUTH_STATE = "false";
    private static final String SFAAS_STORE_URL = "sfaas.store.url";
    private static final String ATHENA_UNIQUE_ID_DURATION = "CIP_TOKEN_DURATION";

    /**
     * Keys that start with this exact, case-sensitive prefix are returned by getServerFeatureFlags
     * with the prefix removed.
     */
    private static final String SERVER_FEATURE_FLAG_PREFIX = "serverFeatureFlag:";
    private static final int SERVER_FEATURE_FLAG_PREFIX_LENGTH = SERVER_FEATURE_FLAG_PREFIX.length();

    static final String ENCRYPT_HIDDEN_KEY_USING_PASSCODE="ENCRYPT_SECRETS_USING_PASSCODE";
    static final String PASSCODE_MAX_ATTEMPTS = "PASSCODE_MAX_ATTEMPTS";
    private static final String ALLOW_RESET_UNIQUE_KEY="ALLOW_RESET_PASSWORD";
    /**
     * Same key text as ENABLE_TOUCH_ID_AUTH. isTouchIdEnabled and getTouchIdAuthEnabled therefore
     * read the same property, one as a boolean and one as the raw string.
     */
    private static final String CONTAINER_TOUCH_ID_AUTH_ENABLED = "ENABLE_TOUCH_ID_AUTH";
    private static final String ATHENA_AUTH_DOMAIN = "athena.auth.domain";
    private static final String BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN = "BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN";
    private static final String CONTAINER_SELF_DESTRUCT_PERIOD = "CONTAINER_SELF_DESTRUCT_PERIOD";

    public String id;

    public String name;

    public String description;

    public boolean published;

    public String contentHash;

    public ArrayList<AccountDetails> details;

    /**
     * Name-to-value snapshot of the first store's service metadata. Most getters read a copy of
     * it; getServerFeatureFlags reads it directly.
     */
    private HashMap<String, String> metaDataProperties;

    /**
     * Leaves every field null. metaDataProperties must be set through setMetaDataProperties before
     * any getter that copies it is called.
     */
    public AccountInfo()
    {
    }

    /**
     * details must hold at least one account whose first service has a service record.
     * getMetaDataProperties goes through getFirstStore, which indexes position 0 of both lists.
     */
    public AccountInfo(String id, String name, String description, boolean published, String contentHash, ArrayList<AccountDetails> details)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.published = published;
        this.contentHash = contentHash;
        this.details = details;

        // Always read meta data properties from the first store
        metaDataProperties = getMetaDataProperties();
    }

    /**
     * Looks only at details.get(0). Account-level metadata is applied first and the first
     * service's metadata second, so a DeviceRegistrationServiceV1 entry at service level
     * overwrites the account-level one. Empty details returns an endpoints object with nothing
     * set.
     */
    public DSServiceEndpoints getDeliveryServicesEndpoints() throws MalformedURLException {
        DSServiceEndpoints endpoints = new DSServiceEndpoints();
        if(details.isEmpty() == false) {
            AccountDetails accountDetails = details.get(0);
            //getting endpoints from account level metadata properties
            addDeliveryServicesEndpointsFromAccountMetadata(endpoints, accountDetails.metadata.properties);
            if (accountDetails.services.isEmpty() == false) {
                addDeliveryServicesEndpointsFromServiceMetadata(endpoints, accountDetails.services.get(0).metadata.properties);
            }
        }
        return endpoints;
    }

    /**
     * Recognises just two keys, compared case-insensitively without trimming; a null name matches
     * neither. Boolean.valueOf yields true only for "true" in any case. A malformed URL is printed
     * and the loop moves on to the next property.
     */
    private static void addDeliveryServicesEndpointsFromAccountMetadata(DSServiceEndpoints endpoints, ArrayList<AccountRecordProperty> metadataProperties) {
        for (AccountRecordProperty property: metadataProperties) {
            try {
                if (MAM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(property.name)){
                    endpoints.setMAMDeviceManagementServiceEndpoint(new Endpoint(property.value));
                } else if (MDM_DEVICE_ENROLLMENT_REQUIRED_PROPERTY_KEY.equalsIgnoreCase(property.name)) {
                    endpoints.setMDMEnrollmentRequired(Boolean.valueOf(property.value));
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Skips properties with a null name. Name and value are trimmed before the case-insensitive
     * match, and names outside the chain are ignored. Each property has its own try block, so one
     * malformed URL does not stop the rest from being read.
     */
    private static void addDeliveryServicesEndpointsFromServiceMetadata(DSServiceEndpoints endpoints, ArrayList<AccountRecordProperty> metadataProperties) {
        for (AccountRecordProperty property: metadataProperties) {
            if (property.name != null)
            {
                String key = property.name.trim();
                String value = property.value.trim();
                try { //Using try catch so that parsing error should not affect other properties
                    if (POLICY_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //PolicyServiceV1
                        endpoints.setPolicyServiceEndpoint(new Endpoint(value));
                    } else if (KEY_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) {      //KeyManagementServiceV1
                        endpoints.setKeyManagementServiceEndpoint(new Endpoint(value));
                    } else if (OLD_KEY_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //KeyManagementV1
                        endpoints.setKeyManagementServiceEndpoint(new Endpoint(value));
                    } else if (SHAREFILE_CONNECTOR_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //ShareFileConnectorServiceV1
                        endpoints.setShareFileConnectorServiceEndpoint(new Endpoint(value));
                    } else if (SHAREFILE_UNIQUE_ID_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //ShareFileTokenServiceV1
                        endpoints.setShareFileTokenServiceEndpoint(new Endpoint(value));
                    } else if (STA_TICKET_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //STATicketServiceV1
                        endpoints.setSTATicketServiceEndpoint(new Endpoint(value));
                    } else if (MDM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //MdmServiceV1
                        endpoints.setMDMDeviceManagementServiceEndpoint(new Endpoint(value));
                    } else if (MAM_DEVICE_MANAGEMENT_SERVICE_PROPERTY_KEY.equalsIgnoreCase(key)) { //DeviceRegistrationServiceV1
                        endpoints.setMAMDeviceManagementServiceEndpoint(new Endpoint(value));
                    } else if (SUPPORT_EMAIL_PROPERTY_KEY.equalsIgnoreCase(key)) { //SUPPORT_EMAIL
                        endpoints.setSupportEmail(value);
                    } else if (SUPPORT_PHONE_PROPERTY_KEY.equalsIgnoreCase(key)) { // SUPPORT_PHONE
                        endpoints.setSupportPhone(value);
                    } else if (GTA_CHAT_PROPERTY_KEY.equalsIgnoreCase(key)) { // GTA_CHAT
                        endpoints.setGTAChatToken(value);
                    } else if (GTA_TICKET_PROPERTY_KEY.equalsIgnoreCase(key)) {// GTA_TICKET
                        endpoints.setGTATicketServiceEmail(value);
                    }
                } catch( MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when details is empty or the first account has no services.
     */
    public StoreInfo getFirstStore() {
        //return the first store
        return details.get(0).services.get(0).serviceRecord;
    }

    /**
     * Takes the first store's srid and searches every account's services for a case-insensitive
     * srid match. The break leaves only the inner loop, so within one account the first match is
     * taken, and a match in a later account replaces an earlier one. Duplicate property names keep
     * the last value put.
     */
    public HashMap<String, String> getMetaDataProperties()
    {
        String firstStoreId = getFirstStore().srid; //srid of first store
        ServiceMetadata storeMetaData = null;
        HashMap<String, String> properties = new HashMap<String, String>();

        if(!details.isEmpty()) {
            for (AccountDetails accountDetail : details) {
                for (ServiceInfo servicesInfo : accountDetail.services) {
                    if (firstStoreId.equalsIgnoreCase(servicesInfo.serviceRecord.srid)) {
                        storeMetaData = servicesInfo.metadata;
                        break;
                    }
                }
            }

            if (storeMetaData != null) {
                for (AccountRecordProperty property : storeMetaData.properties) {
                    // Duplicate names overwrite earlier values, so the last occurrence in the
                    // metadata list is kept.
                    properties.put(property.name, property.value);
                }
            }
        }
        return properties;
    }

    /**
     * Replaces the snapshot used by the policy getters. It does not touch details, so
     * getDeliveryServicesEndpoints and the gateway checks are unaffected.
     */
    public void setMetaDataProperties(HashMap<String, String> properties)
    {
        metaDataProperties = properties;
    }

    /**
     * Matches the key case-insensitively by upper-casing it with the English locale. "1" gives
     * true, and any other integer gives false. Text that is not an integer falls back to
     * Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false. If two keys differ only in
     * case, HashMap iteration order decides which one is read.
     */
    public boolean isBeaconTestEnabled() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);

        for (Map.Entry<String, String> entry: metaDataProperties.entrySet())
        {
            if (entry.getKey().toUpperCase(Locale.ENGLISH).equals(ENABLE_BEACON_CHECK_PROPERTY)) {
                try {
                    return Integer.parseInt(entry.getValue()) == 1;
                }catch(NumberFormatException exception){
                    return Boolean.parseBoolean(entry.getValue());
                }
            }
        }

        return false;
    }

    /**
     * Exact-key lookup. "45" gives 45, "abc" or a missing key gives 30, and "-5" or "0" gives 0
     * through the final check.
     */
    public int getOfflinePasswordTimer()
    {
        int timer = DEFAULT_INACTIVITY_TIMER;
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);

        if (metaDataProperties.containsKey(INACTIVITY_TIMER_PROPERTY)) {
            try {
                timer = Integer.parseInt(metaDataProperties.get(INACTIVITY_TIMER_PROPERTY));
            } catch (NumberFormatException ex) {
                //The property value wasn't a number so use the default
            }
        }

        return timer > 0 ? timer : OFFLINE_HISTORY_MIN_LENGTH;
    }

    /**
     * Boolean.parseBoolean means only "true", in any case, turns FIPS mode on. A missing key gives
     * false.
     */
    public boolean iSFipsModeEnabled() {
        boolean isFipsModeEnabled= false;
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        if(metaDataProperties.containsKey(ENABLE_FIPS_MODE)) {
            isFipsModeEnabled=Boolean.parseBoolean(metaDataProperties.get(ENABLE_FIPS_MODE));
        }

        return isFipsModeEnabled;
    }

    /**
     * "5" gives 5, while "0", "-3", "abc" or a missing key give the default of 15.
     */
    public int getMaxLogonAttempts() {
        int maxAttempts = DEFAULT_MAX_ATTEMPTS;
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        if(metaDataProperties.get(PASSCODE_MAX_ATTEMPTS)!=null) {
            try {
                int parseAttempts=Integer.parseInt(metaDataProperties.get(PASSCODE_MAX_ATTEMPTS));
                if (parseAttempts > 0){
                    maxAttempts=parseAttempts;
                }
            } catch (NumberFormatException ex) {
                //The property value wasn't a number so use the default
            }
        }

        return maxAttempts;
    }

    /**
     * Caching is considered only when the first store has no default gateway or that gateway's
     * auth is 1, 3 or 5. In that case authMode must be 0 and ENABLE_PASSWORD_CACHING must parse as
     * true; every other path returns false.
     */
    public boolean isPasswordSaveAllowed(int authMode)
    {
        GatewayInfo gatewayInfo = WorkUtils.getDefaultGateway(getFirstStore());

        //check if gateway is present @ first store
        if(gatewayInfo ==null || isADPasswordRequiredForAGAuth(gatewayInfo)) {
            HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
            if (metaDataProperties.containsKey(ENABLE_UNIQUE_KEY_CACHING_PROPERTY)) {
                return authMode == 0 && Boolean.parseBoolean(metaDataProperties.get(ENABLE_UNIQUE_KEY_CACHING_PROPERTY));
            }
        }
        return false;
    }

    /**
     * Takes the first gateway of the first store with bDefault set. It returns true only when that
     * gateway's auth is 2, 4 or 6; when no gateway is flagged default, it returns false.
     */
    public boolean isPinMandatoryForAGAuth()
    {
        GatewayInfo mandatoryAuthGatewayInfo = null;

        for (GatewayInfo gatewayInfo: getFirstStore().getGateways())
        {
            if (gatewayInfo.bDefault) {
                mandatoryAuthGatewayInfo = gatewayInfo;
                break;
            }
        }

        return mandatoryAuthGatewayInfo != null &&
                (mandatoryAuthGatewayInfo.auth == 4 ||
                        mandatoryAuthGatewayInfo.auth == 2 ||
                        mandatoryAuthGatewayInfo.auth == 6);
    }

    /**
     * A null gateway gives false. Otherwise true only for auth values 1, 3 and 5, which do not
     * overlap the values checked by isPinMandatoryForAGAuth.
     */
    public boolean isADPasswordRequiredForAGAuth(GatewayInfo gatewayInfo)
    {

        return(gatewayInfo!=null &&
                (gatewayInfo.auth == 1 ||
                        gatewayInfo.auth == 3 ||
                        gatewayInfo.auth == 5));
    }

    /**
     * Non-zero authMode always gives false. For authMode 0, the gateway check comes first, so a
     * default gateway with auth 2, 4 or 6 requires a PIN whatever ENABLE_PASSCODE_AUTH says.
     */
    public boolean isPinRequired(int authMode)
    {
        if (authMode == 0)
        {
            if(isPinMandatoryForAGAuth())
            {
                return true;
            }

            HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
            boolean pinAuthMode = false;
            if(metaDataProperties.containsKey(ENABLE_PASSCODE_AUTH_PROPERTY)) {
                pinAuthMode= Boolean.parseBoolean(metaDataProperties.get(ENABLE_PASSCODE_AUTH_PROPERTY));
            }

            return pinAuthMode;
        }

        return false;
    }

    /**
     * True only when authMode is 0 and ENCRYPT_SECRETS_USING_PASSCODE parses as true. A missing
     * key gives false.
     */
    public boolean isUserEntropyEnabled(int authMode)
    {
        if (authMode == 0)
        {
            boolean usePasscodeEntropy = false;
            HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
            if(metaDataProperties.containsKey(ENCRYPT_HIDDEN_KEY_USING_PASSCODE)) {
                usePasscodeEntropy= Boolean.parseBoolean(metaDataProperties.get(ENCRYPT_HIDDEN_KEY_USING_PASSCODE));
            }
            return usePasscodeEntropy;
        }
        return false;
    }

    /**
     * @return True if enrollment requires only a numeric PIN, otherwise false
     */
    public boolean isOfflinePasswordNumeric()
    {
        // Each call rebuilds the full rule map from the current snapshot before handing it to the
        // helper.
        return OfflinePasswordHelper.isOfflinePasswordNumeric(getPasswordRules());
    }

    public boolean isOfflinePasswordComplex()
    {
        // Also rebuilds the rule map on every call. The helper decides from the map, which after
        // reconciliation holds complexity only when neither strength nor type is present.
        return OfflinePasswordHelper.isOfflinePasswordComplex(getPasswordRules());
    }

    public int getOfflinePasswordMinLength()
    {
        // The length handed to the helper has already been clamped to between 4 and 10, or
        // replaced by the rule default.
        return OfflinePasswordHelper.getOfflinePasswordMinLength(getPasswordRules());
    }

    /**
     * Tries to parse each trimmed, US-upper-cased map key as a Rules constant and returns true on
     * the first key equal to the requested rule. For example, " passcode_type " matches
     * PASSCODE_TYPE. Keys that name no constant throw IllegalArgumentException and are skipped.
     */
    private static boolean containsKey(HashMap<String, String> map, Rules key) {
        boolean containsKey = false;
        for (Map.Entry<String, String> entry: map.entrySet())
        {
            try{
                Rules keyInMap = PasswordRules.Rules.valueOf(entry.getKey().trim().toUpperCase(Locale.US));
                if(keyInMap==key) {
                    containsKey = true;
                    break;
                }
            }
            catch (IllegalArgumentException e){
                continue;
            }
        }
        return containsKey;
    }

    /**
     * Tries the rule's toString() form as an exact key first. It then scans for a key whose
     * trimmed, upper-cased form equals name() and returns the first one met in HashMap iteration
     * order. It returns null when nothing matches.
     */
    private static String getValue(HashMap<String, String> map, Rules key) {
        if (map.containsKey(key.toString())) {
            return map.get(key.toString());
        }
        for (Map.Entry<String, String> entry: map.entrySet())
        {
            if (entry.getKey().trim().toUpperCase(Locale.US).equals(key.name())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns one entry per rule that ends up with a non-null value. Strength, type and complexity
     * are then reconciled so that the result holds either the strength/type pair or complexity,
     * never all three.
     */
    public EnumMap<Rules, String> getPasswordRules() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        EnumMap<Rules , String> finalRules = new EnumMap<Rules, String>(Rules.class);
        String value;
        // Every rule is visited once. The value is read by the key matching the rule name after
        // trimming and ignoring case, and it stays null when the rule is not among the properties.
        for (Rules rule:Rules.values()){
            // Reset for each rule, so a value read for one rule cannot carry over into the next.
            value=null;
            if(containsKey(metaDataProperties, rule))
            {
                value = getValue(metaDataProperties, rule);
            }
            switch(rule)
            {
                // An absent value, or one Utils.isPositiveNumber rejects, is replaced by the
                // rule's default.
                case PASSCODE_EXPIRY: {
                    if(value == null || !Utils.isPositiveNumber(value))
                    {
                        value=rule.getDefaultValue();
                    }
                    break;
                }
                // Positive values are clamped into the range 4 to 10. For example "2" becomes "4",
                // "12" becomes "10" and "6" stays "6". Absent or rejected values take the rule
                // default.
                case PASSCODE_MIN_LENGTH: {
                    if(null != value && Utils.isPositiveNumber(value)) {
                        if(Integer.parseInt(value) < OFFLINE_PASSWORD_MIN_LENGTH){
                            value=String.valueOf(OFFLINE_PASSWORD_MIN_LENGTH);
                        } else if (Integer.parseInt(value) > OFFLINE_PASSWORD_MAX_LENGTH) {
                            value=String.valueOf(OFFLINE_PASSWORD_MAX_LENGTH);
                        }
                    }
                    else //default
                    {
                        value = rule.getDefaultValue();
                    }
                    break;
                }
                // A value is kept, in its original casing, only when it equals a PasswordStrength
                // name ignoring case; otherwise the rule default replaces it. An absent value
                // stays null here and may be filled during reconciliation.
                case PASSCODE_STRENGTH: {
                    if(null != value) {
                        boolean isDefault=true;
                        for (PasswordStrength strengthEnums : PasswordStrength.values()) {
                            if (value.equalsIgnoreCase(strengthEnums.name()))
                            {
                                isDefault = false;
                                break;
                            }
                        }
                        if(isDefault)
                        {
                            value = rule.getDefaultValue();
                        }
                    }
                    break;
                }
                // Same check as strength, against the PasswordType names.
                case PASSCODE_TYPE: {
                    if(null != value) {
                        boolean isDefault=true;
                        for (PasswordType typeEnums : PasswordType.values()) {
                            if (value.equalsIgnoreCase(typeEnums.name()))
                            {
                                isDefault=false;
                                break;
                            }
                        }
                        if(isDefault)
                        {
                            value = rule.getDefaultValue();
                        }
                    }
                    break;
                }
                // Same check against the PasswordComplexity names. Even a valid complexity is
                // dropped later if strength or type ends up present.
                case PASSCODE_COMPLEXITY: {
                    if(null != value) {
                        boolean isDefault=true;
                        for (PasswordComplexity typeEnums : PasswordComplexity.values()) {
                            if (value.equalsIgnoreCase(typeEnums.name()))
                            {
                                isDefault=false;
                                break;
                            }
                        }
                        if(isDefault)
                        {
                            value = rule.getDefaultValue();
                        }
                    }
                    break;
                }
                // Any integer of zero or more is kept, so "0" survives. "-1", "abc" or an absent
                // value take the rule default.
                case PASSCODE_HISTORY: {
                    if(value == null ||
                            !(Utils.isInteger(value) && Integer.parseInt(value) >= 0))
                    {
                        value=rule.getDefaultValue();
                    }
                    break;
                }

            }
            // Rules without a case keep their raw value. A null value, whether the rule was absent
            // or its default is null, leaves the rule out of the map.
            if(null!=value) {
                finalRules.put(rule, value);
            }
        }
        // Case with neither strength nor type present: with no complexity either, both pair
        // defaults are added; with complexity present, it is kept alone, and the two removes have
        // nothing to remove.
        if(!finalRules.containsKey(Rules.PASSCODE_STRENGTH) &&
                !finalRules.containsKey(Rules.PASSCODE_TYPE))
        {
            if(!finalRules.containsKey(Rules.PASSCODE_COMPLEXITY)){
                finalRules.put(Rules.PASSCODE_STRENGTH,Rules.PASSCODE_STRENGTH.getDefaultValue());
                finalRules.put(Rules.PASSCODE_TYPE,Rules.PASSCODE_TYPE.getDefaultValue());
            }
            else{
                finalRules.remove(Rules.PASSCODE_STRENGTH);
                finalRules.remove(Rules.PASSCODE_TYPE);
            }
        }
        else
        {
            // Case with strength or type present: complexity is dropped and the missing half of
            // the pair is defaulted. For example, type plus complexity becomes type plus the
            // default strength.
            finalRules.remove(Rules.PASSCODE_COMPLEXITY);
            if(!finalRules.containsKey(Rules.PASSCODE_TYPE))
            {
                finalRules.put(Rules.PASSCODE_TYPE,Rules.PASSCODE_TYPE.getDefaultValue());
            }
            if(!finalRules.containsKey(Rules.PASSCODE_STRENGTH))
            {
                finalRules.put(Rules.PASSCODE_STRENGTH,Rules.PASSCODE_STRENGTH.getDefaultValue());
            }

        }
        return finalRules;
    }

    /**
     * Returns "GATEWAY_AUTH_TYPE_DOMAIN" when the first store lists any gateway, and the empty
     * string when the list is null or empty.
     */
    public String getDefaultAuthMode() {
        StoreInfo storeInfo = getFirstStore();

        String defaultAuthMode = "";

        if (storeInfo.getGateways() != null && !storeInfo.getGateways().isEmpty())
        {
            defaultAuthMode = "GATEWAY_AUTH_TYPE_DOMAIN";
        }

        return defaultAuthMode;
    }

    /* AnalyticSettings */
    public boolean isCrashReportingEnabled(){
        // Defaults to true when ENABLE_CRASH_REPORTING is absent; otherwise only "true", in any
        // case, enables it.
        String value=new HashMap<String, String>(this.metaDataProperties).get("ENABLE_CRASH_REPORTING");
        return null!=value ? Boolean.parseBoolean(value):true;
    }

    public boolean isLoggingDisabled(){

        // Defaults to false when DISABLE_LOGGING is absent.
        String value=new HashMap<String, String>(this.metaDataProperties).get("DISABLE_LOGGING");
        return value!=null? Boolean.parseBoolean(value):false;
    }

    public boolean isSecureDeviceLogEnabled(){

        // Defaults to false when DEVICE_LOGS_TO_IT_HELP_DESK is absent.
        String value=new HashMap<String, String>(this.metaDataProperties).get("DEVICE_LOGS_TO_IT_HELP_DESK");
        return value!=null? Boolean.parseBoolean(value):false;
    }

    public boolean isEmailAllowedForLogs(){

        // Defaults to true when ON_FAILURE_USE_EMAIL is absent.
        String value=new HashMap<String, String>(this.metaDataProperties).get("ON_FAILURE_USE_EMAIL");
        return null!=value ? Boolean.parseBoolean(value): true;
    }

    public boolean isAnlyticsEnabled(){

        // Defaults to true when ENABLE_WORXHOME_GA is absent.
        String value=new HashMap<String, String>(this.metaDataProperties).get("ENABLE_WORXHOME_GA");
        return null!=value? Boolean.parseBoolean(value):true;
    }

    /**
     * The value is read in hours and returned in milliseconds. For example "24" gives 86,400,000,
     * "200" is capped at 168 hours (604,800,000), and "0", "-1" or "abc" keep 259,200,000.
     * Surrounding whitespace is trimmed before parsing.
     */
    public long getAdsRefreshInterval() {
        long interval = AccountInfo.DEFAULT_ADS_REFRESH_INTERVAL;
        String value = new HashMap<String, String>(this.metaDataProperties).get(KEY_ADS_REFRESH_INTERVAL);

        if (value != null) {
            try {
                long valObj = Long.parseLong(value.trim());
                if (valObj > AccountInfo.SEVEN_DAYS_IN_HOURS) {
                    interval = AccountInfo.SEVEN_DAYS_IN_HOURS * AccountInfo.HOUR; //Set it to a week
                } else if (valObj > 0) {
                    interval = valObj * AccountInfo.HOUR; //Given in hours, converted to milliseconds
                }
            } catch (NumberFormatException ex) {
            }
        }
        return interval;
    }

    /**
     * Accepts any parseable integer, negatives included. A missing key or text that is not a
     * number gives 0.
     */
    public int getContainerSelfDestructPeriod(){

        HashMap<String, String> metaData = new HashMap<String, String>(this.metaDataProperties);
        int selfDestructPeriod = AccountInfo.DEFAULT_CONTAINER_SELF_DESTRUCT_PERIOD;

        try {
            if (metaData.containsKey(CONTAINER_SELF_DESTRUCT_PERIOD)) {
                selfDestructPeriod = Integer.parseInt(metaData.get(CONTAINER_SELF_DESTRUCT_PERIOD));
            }
        } catch (NumberFormatException nfe) {}
        return selfDestructPeriod;
    }

    /**
     * Only "true", in any case, turns blocking on. A missing key keeps the false default.
     */
    public boolean getBlockDNSFromUnmanagedAppInFullVPN() {

        HashMap<String, String> metaData = new HashMap<String, String>(this.metaDataProperties);
        boolean turnOffDNS = AccountInfo.DEFAULT_BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN;

        if (metaData.containsKey(BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN)) {
            turnOffDNS = Boolean.parseBoolean(metaData.get(BLOCK_DNS_FROM_UNMANAGED_APP_IN_FULL_VPN));
        }

        return turnOffDNS;
    }

    /**
     * Returns the raw property string unparsed, or null when the key is absent.
     */
    public String getLdapAttributes() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        String ldapAttrString = null;
        if (metaDataProperties.containsKey(AccountInfo.SEND_LDAP_ATTRIBUTES)) {
            ldapAttrString = metaDataProperties.get(AccountInfo.SEND_LDAP_ATTRIBUTES);
        }
        return ldapAttrString;
    }

    /**
     * Missing key gives false; otherwise Boolean.parseBoolean decides.
     */
    public boolean isTouchIdEnabled() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        return (metaDataProperties.containsKey(ENABLE_TOUCH_ID_AUTH) ? Boolean.parseBoolean(metaDataProperties.get(ENABLE_TOUCH_ID_AUTH)) : false);
    }

    /**
     * Only "true", in any case, allows the reset. The chosen result is logged on every call.
     */
    public boolean isResetPasswordEnabled() {
        boolean isResetPasswordEnabled= false;
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        if(metaDataProperties.containsKey(ALLOW_RESET_UNIQUE_KEY)) {
            isResetPasswordEnabled=Boolean.parseBoolean(metaDataProperties.get(ALLOW_RESET_UNIQUE_KEY));
        }

        logger.i("This server allows the device PIN to be reset ? " + isResetPasswordEnabled);

        return isResetPasswordEnabled;
    }

    /**
     * "5" gives 15, "30" gives 30, and zero, negatives or text that is not a number give 0. The
     * chosen value is logged each time.
     */
    public long getDevicePollPeriod() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        long checkInTimer = AccountInfo.DEFAULT_POLL_PERIOD;
        try {
            if (metaDataProperties.containsKey(DEVICE_POLL_PERIOD)) {
                long checkinTimeInMins = Long.parseLong(metaDataProperties.get(DEVICE_POLL_PERIOD));

                if (checkinTimeInMins > 0) {
                    if (checkinTimeInMins < MINIMUM_POLL_PERIOD) {
                        checkInTimer = MINIMUM_POLL_PERIOD;
                    } else {
                        checkInTimer = checkinTimeInMins;
                    }
                }
            }
        } catch (NumberFormatException nfe) {
        }
        logger.i("Device checkin time = " + checkInTimer);
        return(checkInTimer);
    }

    /**
     * Missing key gives false; otherwise Boolean.parseBoolean decides.
     */
    public boolean isCredentialStoreEnabled() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        return (metaDataProperties.containsKey(ENABLE_CREDENTIAL_STORE) ? Boolean.parseBoolean(metaDataProperties.get(ENABLE_CREDENTIAL_STORE)) : false);
    }

    /**
     * Returns the raw string stored under ENABLE_TOUCH_ID_AUTH, unparsed, or "false" when the key
     * is absent.
     */
    public String getTouchIdAuthEnabled() {
        HashMap<String, String> metaDataProperties = new HashMap<String, String>(this.metaDataProperties);
        String touchIdAuthEnabled = AccountInfo.DEFAULT_TOUCH_ID_AUTH_STATE;

        try {
            if (metaDataProperties.containsKey(CONTAINER_TOUCH_ID_AUTH_ENABLED)) {
                touchIdAuthEnabled = metaDataProperties.get(CONTAINER_TOUCH_ID_AUTH_ENABLED);
            }
        } catch (NumberFormatException nfe) {}

        return touchIdAuthEnabled;
    }

    /**
     * Raw value of sfaas.store.url, or null when the key is absent.
     */
    public String getSFaaSStoreURL() {
        String value = null;
        HashMap<String, String> metaData = new HashMap<String, String>(this.metaDataProperties);
        if (metaData.containsKey(AccountInfo.SFAAS_STORE_URL)) {
            value = metaData.get(AccountInfo.SFAAS_STORE_URL);
        }
        return value;
    }

    /**
     * Raw value of athena.auth.domain, or null when the key is absent.
     */
    public String getAthenaAuthDomain() {
        HashMap<String, String> metaData = new HashMap<String, String>(this.metaDataProperties);
        String athenaAuthDomain = null;
        if (metaData.containsKey(AccountInfo.ATHENA_AUTH_DOMAIN)) {
            athenaAuthDomain = metaData.get(AccountInfo.ATHENA_AUTH_DOMAIN);
        }
        return athenaAuthDomain;
    }

    /**
     * Raw value stored under CIP_TOKEN_DURATION, not parsed as a number, or null when the key is
     * absent.
     */
    public String getAthenaTokenDuration() {
        String athenaTokenDuration = null;
        HashMap<String, String> metaData = new HashMap<String, String>(this.metaDataProperties);
        if (metaData.containsKey(AccountInfo.ATHENA_UNIQUE_ID_DURATION)) {
            athenaTokenDuration = metaData.get(AccountInfo.ATHENA_UNIQUE_ID_DURATION);
        }
        return athenaTokenDuration;
    }

    /**
     * Reads the snapshot directly without copying it. For example "serverFeatureFlag:darkMode" is
     * returned as "darkMode", and a key equal to the bare prefix gives an empty-string key. Keys
     * that differ from the prefix in case are skipped.
     */
    public Map<String,String> getServerFeatureFlags() {
        Map<String, String> serverFeatureFlagMap = new HashMap<String, String>();
        String key, shortenKey;
        for (Map.Entry<String, String> entry : metaDataProperties.entrySet()) {
            key = entry.getKey();
            if (key.indexOf(SERVER_FEATURE_FLAG_PREFIX) == 0) {
                shortenKey = key.substring(SERVER_FEATURE_FLAG_PREFIX_LENGTH);
                serverFeatureFlagMap.put(shortenKey, entry.getValue());
            }

        }
        return serverFeatureFlagMap;
    }
}
