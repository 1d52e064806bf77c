package com.cisco.anyconnect.vpn.android.ui.helpers;

/**
 * Who may drive the VPN client from outside (the RemoteControl setting): nobody, or the apps that the
 * user allows.
 */
public enum RemoteControlMode
{
    Disabled,
    Prompt,
    Enabled;

    private static final String[] mValues = new String[values().length];
    static
    {
        int i = 0;
        for (RemoteControlMode m : values())
        {
            mValues[i++] = m.name();
        }
    }

    public static String[] getStringValues()
    {
        return mValues;
    }
}
