/*
 * Holds a notice text, its MessageType and a creation timestamp stored as a formatted string. It
 * moves them across Binder as text, enum ordinal and text, in that order. getDate parses the
 * stored string back with the same pattern the constructor used to create it.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.MessageType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class holding a notification message along with its message type and a
 * timestamp indicating when the message was generated
 *
 */
public class NoticeInfo implements Parcelable, Serializable {
	
	private static final String ENTITY_NAME = "NoticeInfo";
    
	private String mNotice;
	private MessageType mMessageType;
	private String mTime;	
	
    public static final Parcelable.Creator<NoticeInfo> CREATOR = new Parcelable.Creator<NoticeInfo>()
    {
        @Override
        public NoticeInfo createFromParcel(Parcel in)
        {
            return new NoticeInfo(in);
        }
        
        @Override
        public NoticeInfo[] newArray(int size)
        {
            return new NoticeInfo[size];
        }
    };

	private NoticeInfo() {
	}
	
    private NoticeInfo(Parcel in) {
        readFromParcel(in);
    }
    
    private void readFromParcel(Parcel in)
    {
        this.mNotice = in.readString();
        // The type travels as its ordinal, so both sides of the parcel need the same MessageType
        // constant order.
        this.mMessageType = MessageType.values()[in.readInt()];
        this.mTime = in.readString();
    }
    
    public NoticeInfo(String notice, MessageType type) {
    	this.mNotice = notice;
        this.mMessageType = type;
        
        // Stores local time with a numeric zone offset, and getDate depends on this exact pattern
        // to parse it back.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    	this.mTime = format.format(new Date());
    }

    public String getNotice() {
        return mNotice;
    }

    public void setNotice(String notice) {
        this.mNotice = notice;
    }
    
    public MessageType getMessageType() {
        return mMessageType;
    }
    
    public String getTime() {
    	return this.mTime;
    }
    
    /**
     * Builds a fresh formatter on each call, since the stored value is only a string.
     */
    public Date getDate() {
    	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    	Date date = null;
    	try {
			date = format.parse(this.mTime);
		} catch (ParseException e) {
			// It would be a big surprise if we couldn't parse here.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Error: unable to parse date", e);
		}
    	// Null when the stored time string does not match the pattern. The failure is logged, not
    	// thrown.
    	return date;    	
    }
    
    @Override
    public String toString()
    {
    	// Output puts the timestamp first, then the type's constant name, a colon and the notice
    	// text.
    	return this.mTime + " " + this.mMessageType.name() + ": " + mNotice;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeString(mNotice);
        // Written after the notice and before the time, matching the read order in readFromParcel.
        out.writeInt(mMessageType.ordinal());
        out.writeString(mTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
