/*
 * Carries a JniHashMap's name/value mappings across Binder as a count followed by each name and
 * value string. On reading, the count is checked against the bytes left in the parcel before the
 * array is allocated.
 */
package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.jni.JniHashMap;

public class JniHashMapParcel extends JniHashMap implements Parcelable
{
	public static final Parcelable.Creator<JniHashMapParcel> CREATOR = new Parcelable.Creator<JniHashMapParcel>() {
        @Override
        public JniHashMapParcel createFromParcel(Parcel in) {
            return new JniHashMapParcel(in);
        }

        @Override
        public JniHashMapParcel[] newArray(int size) {
            return new JniHashMapParcel[size];
        }
    };
    
    private JniHashMapParcel(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Grab the array length as we wrote it.
        int len = in.readInt();
        
        // each mapping holds two strings of at least one int each.
        if (len < 0 || len > in.dataAvail() / 8)
        {
            // For example, with 80 bytes left any count above 10 is refused, so a corrupt count
            // cannot force a huge allocation.
            throw new IllegalArgumentException("JniHashMapParcel invalid mapping count: " + len);
        }
        
        // allocate a new mapping array.
        this.map = new Mapping[len];
        
        // Names and values are read in the order writeToParcel wrote them, and a null string stays
        // null in the Mapping.
        for (int i = 0; i < len; i++)
        {
        	String n = in.readString();
        	String v = in.readString();
        	
        	this.map[i] = new Mapping(n, v); 
        }
    }
    
    public JniHashMapParcel()
    {
    	
    }
    
    public JniHashMapParcel(JniHashMap h) throws IllegalArgumentException
    {
    	if (null == h)
    	{
    		throw new IllegalArgumentException("JniHashMapParcel copy constructor called with null object");
    	}
    	
    	this.map = new Mapping[h.map.length];
    	
    	// Copies only the array of references, so both maps share the same Mapping objects.
    	System.arraycopy(h.map, 0, this.map, 0, h.map.length);
    }
	
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int mask) {
        // Write out the array length so we know how much to allocate.
    	if (null == this.map)
    	{
    		// A null map is written as count 0, so the receiver gets an empty array rather than
    		// null.
    		dest.writeInt(0);
    		return;
    	}
    	
    	dest.writeInt(this.map.length);
        
        for (Mapping m : this.map)
        {
        	dest.writeString(m.name);
        	dest.writeString(m.value);
        }
    }
}
