/*
 * Holds an enrollment mode bit set, together with a string map and a Bundle of configuration, and
 * can be passed between Android components as a Parcelable. The builder collects the parts, and
 * the private constructor stores its own copies, which the getters hand out again as new copies.
 * The Parcel methods must write and read the fields in the same order: map size, key/value pairs,
 * mode, bundle.
 */
package com.pelvaro.work.common.discover.multimode.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects managed configuration info for provisioning.
 */
public class ProvisionInfo implements Parcelable {
    private static final String TAG = "ProvisionInfo";
    /**
     * Each mode is a single bit (1, 2, 4, 8, 16, 32, 64, 128), so several can be combined with OR
     * and tested with AND.
     */
    static final int NONE                        = 0;

    public static final int LEGACY                    = 8;
    static final int WORK_PROFILE                = 1;
    static final int CORPORATE_OWN_PROFILE       = 2;
    static final int CORPORATE_OWN_DEDICATED     = 4;
    static final int FULLY_MANAGED = 64;

    // Generic details for management
    public static final int DEVICE_MANAGEMENT                = 32;
    static final int CITRIX_MAM                      = 16;
    static final int DEVICE_MANAGEMENT_OBLIGATORY    = 128;
    /**
     * Equals 1|2|4|64 = 71. LEGACY, MAM and the management bits are excluded.
     */
    private static final int ENTERPRISE_FLAGS = WORK_PROFILE | CORPORATE_OWN_PROFILE | CORPORATE_OWN_DEDICATED |FULLY_MANAGED ;

    private final int mode;
    private final Map<String, String> enrollmentMap;
    private final Bundle configBundle;

    public static final Creator<ProvisionInfo> CREATOR = new Creator<ProvisionInfo>() {

        @Override
        public ProvisionInfo createFromParcel(Parcel parcel) {
            return new ProvisionInfo(parcel);
        }

        @Override
        public ProvisionInfo[] newArray(int size) {
            return new ProvisionInfo[size];
        }
    };

    @Retention(RetentionPolicy.SOURCE)
    public @interface ManagementMode {
    }

    /**
     * Stores a new HashMap and a new Bundle built from the arguments, so later changes to the
     * caller's map do not affect this object. A null map or bundle stays null.
     */
    private ProvisionInfo(Map<String, String> map, int mode, Bundle bundle){
        if (map != null) {
            this.enrollmentMap = new HashMap<String, String>(map);
        }else {
            this.enrollmentMap = null;
        }

        if (bundle != null) {
            this.configBundle = new Bundle(bundle);
        } else {
            this.configBundle = null;
        }
        this.mode = mode;
    }

    public boolean isAndroidEnterprise() {
        // True when any enterprise bit is present. For example, 162 & 71 = 2, which is greater
        // than 0.
        return (mode & ENTERPRISE_FLAGS) > NONE;
    }
    public boolean isDeviceAdmin() {
        // Needs both LEGACY and DEVICE_MANAGEMENT, so mode 40 or 56 qualifies but 8 alone does
        // not.
        return (mode & (LEGACY | DEVICE_MANAGEMENT)) == (LEGACY | DEVICE_MANAGEMENT);
    }

    public @ManagementMode int getMode(){
        return mode;
    }

    public Map<String, String> getEnrollmentMap(){
        if (enrollmentMap != null) {
            return new HashMap<String, String>(enrollmentMap);
        }
        return null;
    }

    public Bundle getConfigBundle() {
        if (configBundle != null) {
            return new Bundle(configBundle);
        }
        return null;
    }

    /**
     * Holds plain references until build(), where the copies are made. An unset mode stays 0
     * (NONE).
     */
    public static final class Builder {
        private Map<String, String> enrollmentMap;
        private int mode;
        private Bundle configBundle;

        public Builder(){}

        public Builder withEnrollmentMap(Map<String, String> map){
            enrollmentMap = map;
            return this;
        }

        public Builder withMode(@ManagementMode int mode) {
            this.mode = mode;
            return this;
        }

        public Builder withConfigBundle(Bundle bundle) {
            this.configBundle = bundle;
            return this;
        }

        public ProvisionInfo build() {
            return new ProvisionInfo(enrollmentMap, mode, configBundle);
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Because a null map is written as size 0, a round trip turns a null map into an empty one.
     */
    public void writeToParcel(Parcel out, int flags) {
        // A missing map is written as an empty one
        if (enrollmentMap == null) {
            out.writeInt(0);
        } else {
            out.writeInt(enrollmentMap.size());
            for (Map.Entry<String, String> entry : enrollmentMap.entrySet()) {
                out.writeString(entry.getKey());
                out.writeString(entry.getValue());
            }
        }
        out.writeInt(mode);
        out.writeBundle(configBundle);
    }

    // Constructor Called by CREATOR
    protected ProvisionInfo(Parcel in) {
        int nMapSize = in.readInt();
        this.enrollmentMap = new HashMap<String, String>(nMapSize);

        for (int i = 0; i < nMapSize; i++) {
            String sKey = in.readString();
            String sValue = in.readString();
            // Pairs with a null key or value are dropped with a warning, so the rebuilt map can be
            // smaller than the written size.
            if(sKey != null && sValue != null) {
                enrollmentMap.put(sKey, sValue);
            } else {
                Log.w(TAG, "ProvisionInfo: parcelable nulls found.");
            }
        }
        mode = in.readInt();
        // Uses this class's loader so that Bundle values of app-defined types can be read back.
        configBundle = in.readBundle(getClass().getClassLoader());
    }
}
