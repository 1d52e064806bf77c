/*
 * Holds one clipboard entry: a Parcelable clip, a text clip, and the security group and timestamp
 * of the last accepted write. Callers compare an incoming timestamp or group against this state
 * before they read or replace the clip fields.
 */
package com.pelvaro.work.MAM.clipboard;

import android.os.Parcelable;

public class MAMClipboardData
{
    private Parcelable mClipdata = null;
    private CharSequence mClipText = null;
    /**
     * Starts at 0, so the first write with any positive timestamp passes isOlderThanTimestamp.
     */
    private long mTimestamp = 0;
    private static String SECURITY_GROUP_DEFAULT = "";
    private String mSecurityGroup = SECURITY_GROUP_DEFAULT;

    public void setClipdata(Parcelable parcelable)
    {
        mClipdata = parcelable;
    }

    public Parcelable getClipdata()
    {
        return mClipdata;
    }

    public void setClipText(CharSequence clipText)
    {
        mClipText = clipText;
    }

    public CharSequence getClipText()
    {
        return mClipText;
    }

    /**
     * Sets group and time together, without the null-to-default substitution that setSecurityGroup
     * applies.
     */
    public void setMetaData(String securityGroup, long timestamp){
        mSecurityGroup = securityGroup;
        mTimestamp = timestamp;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp)
    {
        mTimestamp = timestamp;
    }

    /**
     * The comparison is strict: with 100 stored, an incoming 100 gives false and 101 gives true.
     */
    public boolean isOlderThanTimestamp(long timestamp){
        return timestamp > mTimestamp;
    }


    public String getSecurityGroup()
    {
        return mSecurityGroup;
    }

    public void setSecurityGroup(String securityGroup)
    {
        mSecurityGroup = (securityGroup == null) ? SECURITY_GROUP_DEFAULT : securityGroup;
    }

    public boolean isSameSecurityGroup(String securityGroup)
    {
        // The match is case-sensitive, and a null argument gives false.
        if (mSecurityGroup.equals(securityGroup))
            return true;
        return false;
    }
}
