package com.cisco.anyconnect.vpn.android.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * The VPN service's settings (VpnSetting keys and the keys derived from them), kept in the app's
 * private preferences. A value of a known setting is checked before it is kept; every change is
 * reported to the callback until Destroy.
 */
public class VpnSettingManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String ENTITY_NAME = "VpnSettingManager";
    static final String PREFS_NAME = "vpn_settings";

    public interface IVpnSettingManagerCB
    {
        void onSettingChanged(String key, String value);
    }

    private final SharedPreferences mPrefs;
    private IVpnSettingManagerCB mCallback;

    public VpnSettingManager(Context context, IVpnSettingManagerCB callback)
    {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mCallback = callback;
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    public String getSetting(String key, String defaultValue)
    {
        return mPrefs.getString(key, defaultValue);
    }

    /**
     * Keeps the value; false when a known setting refuses it or the write fails.
     */
    public boolean setSetting(String key, String value)
    {
        VpnSetting setting = VpnSetting.get(key);
        if (setting != null && !setting.validateStringValue(value))
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "invalid value for " + key + ": " + value);
            return false;
        }
        return mPrefs.edit().putString(key, value).commit();
    }

    /**
     * Puts a known setting back to its default; false for an unknown key.
     */
    public boolean setDefaultSetting(String key)
    {
        VpnSetting setting = VpnSetting.get(key);
        if (setting == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unknown setting " + key);
            return false;
        }
        return setSetting(setting.getKey(), setting.getDefaultValue());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        IVpnSettingManagerCB callback = mCallback;
        if (callback != null)
        {
            callback.onSettingChanged(key, prefs.getString(key, null));
        }
    }

    public void Destroy()
    {
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        mCallback = null;
    }
}
