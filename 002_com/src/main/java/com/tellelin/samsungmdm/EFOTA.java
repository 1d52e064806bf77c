/*
 * Holds one set of EFOTA settings that Gson can read from or write to JSON. The constructor fills
 * all six fields and getters expose five of them. equals and hashCode compare five fields and
 * leave out the version.
 */
package com.tellelin.samsungmdm;

import com.google.gson.annotations.SerializedName;

public class EFOTA {

    /**
     * Gson reads and writes each field under the JSON key in its annotation, not under the field
     * name.
     */
    @SerializedName("efotaMdmId")
    String mdmId;

    @SerializedName("efotaGroupId")
    String groupId;

    @SerializedName("efotaCustomerId")
    String customerId;

    @SerializedName("efotaLicense")
    String license;

    @SerializedName("efotaVersion")
    String fotaVersion;

    /**
     * Boxed, so it stays null when parsed JSON lacks the key; unboxing a null result of
     * isEnabled() throws NullPointerException.
     */
    @SerializedName("enableEfota")
    Boolean isEnabled;

    /**
     * Stores each argument as given, nulls included.
     */
    public EFOTA(String mdmId, String groupId, String customerId, String license, String fotaVersion, Boolean isEnabled) {
        this.mdmId = mdmId;
        this.groupId = groupId;
        this.customerId = customerId;
        this.license = license;
        this.fotaVersion = fotaVersion;
        this.isEnabled = isEnabled;
    }

    public String getMdmId() {
        return mdmId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getFotaVersion() {
        return fotaVersion;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EFOTA efota = (EFOTA) o;

        // fotaVersion is not compared, so objects differing only in version are equal; hashCode
        // skips it too, keeping both consistent.
        if (mdmId != null ? !mdmId.equals(efota.mdmId) : efota.mdmId != null) return false;
        if (groupId != null ? !groupId.equals(efota.groupId) : efota.groupId != null) return false;
        if (customerId != null ? !customerId.equals(efota.customerId) : efota.customerId != null)
            return false;
        if (license != null ? !license.equals(efota.license) : efota.license != null) return false;
        return isEnabled != null ? isEnabled.equals(efota.isEnabled) : efota.isEnabled == null;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, and each step multiplies by 31 first, so field order changes the
        // result.
        int result = mdmId != null ? mdmId.hashCode() : 0;
        result = 31 * result + (groupId != null ? groupId.hashCode() : 0);
        result = 31 * result + (customerId != null ? customerId.hashCode() : 0);
        result = 31 * result + (license != null ? license.hashCode() : 0);
        result = 31 * result + (isEnabled != null ? isEnabled.hashCode() : 0);
        return result;
    }
}
