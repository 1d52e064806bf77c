/*
 * Defines the known VPN settings, each with a lookup key, a value type, a remote flag and a
 * default held as a string. Callers resolve a setting from a key with get, case-insensitively, and
 * check a candidate string with validateStringValue before using it.
 */
package com.cisco.anyconnect.vpn.android.service;

import com.cisco.anyconnect.vpn.android.ui.helpers.RemoteControlMode;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public enum VpnSetting {
    Fips(false, "Fips", ValueType.Boolean, "false"),

    BlockUntrustedServers(false, "BlockUntrustedServers", ValueType.Boolean, "true"),

    RemoteControl(false, "RemoteControl", ValueType.String, "Disabled"),

    AutomaticVpn(false, "AutomaticVpn", ValueType.Boolean, "true"),

    BootLaunch(true, "BootLaunch", ValueType.Boolean, "true"),
    HideIcon(true, "HideIcon", ValueType.Boolean, "true"),

    HideVpn(false, "HideVpn", ValueType.Boolean, "false"),
    HideMdm(false, "HideMdm", ValueType.Boolean, "false"),
    BlockLocation(false, "BlockLocation", ValueType.Boolean, "false"),

    ;


    public static final String ENTITY_NAME = "VpnSetting";

    /**
     * Only BootLaunch and HideIcon are constructed with this set to true.
     */
    private final boolean mIsRemote;
    private final String mKey;
    private final ValueType mValueType;
    private final String mDefaultValue;

    enum ValueType {
        Boolean, String
    }


    VpnSetting(boolean isRemote, String key, ValueType valueType, String defaultValue) {
        mIsRemote = isRemote;
        mKey = key;
        mValueType = valueType;
        mDefaultValue = defaultValue;
    }

    boolean isRemote() {
        return mIsRemote;
    }

    public String getKey() {
        return mKey;
    }

    ValueType getValueType() {
        return mValueType;
    }

    /**
     * Returns false for null. RemoteControl accepts any of RemoteControlMode's string values,
     * ignoring case; Boolean settings accept only "true" or "false" in any case, so "TRUE" passes
     * and "yes" fails.
     */
    boolean validateStringValue(String newValue) {
        if (newValue == null) {
            return false;
        }

        if (VpnSetting.RemoteControl == this) {
            String[] supportedValues = RemoteControlMode.getStringValues();
            for (String supportedValue : supportedValues) {
                if (supportedValue.equalsIgnoreCase(newValue)) {
                    return true;
                }
            }
            return false;
        }
        else if (ValueType.Boolean == mValueType) {
            return (newValue.equalsIgnoreCase("true") || newValue.equalsIgnoreCase("false"));
        }
        // Reached only by String-typed settings other than RemoteControl, which are accepted
        // unchecked after logging.
        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Not validating setting: key=" + mKey);
        return true;
    }

    /**
     * Scans every constant, comparing keys ignoring case; a null or unmatched key yields null.
     */
    static VpnSetting get(String key) {
        for (VpnSetting setting : VpnSetting.values()) {
            if (setting.getKey().equalsIgnoreCase(key)) {
                return setting;
            }
        }
        return null;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }
}
