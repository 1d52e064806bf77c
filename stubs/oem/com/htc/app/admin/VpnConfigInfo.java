/*
 * Stand-in for com.htc.app.admin.VpnConfigInfo (the HTC device-management SDK, which no package registry
 * serves): a PPTP VPN configuration as the app fills it in and reads it back from the result broadcast.
 */
package com.htc.app.admin;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnConfigInfo implements Parcelable {
    private String configId;
    private String vpnName;
    private String serverAddress;
    private boolean pppEncryption;
    private String username;
    private String password;
    private int vpnType;

    public VpnConfigInfo() {
    }

    protected VpnConfigInfo(Parcel in) {
        configId = in.readString();
        vpnName = in.readString();
        serverAddress = in.readString();
        pppEncryption = in.readInt() != 0;
        username = in.readString();
        password = in.readString();
        vpnType = in.readInt();
    }

    public static final Creator<VpnConfigInfo> CREATOR = new Creator<VpnConfigInfo>() {
        @Override
        public VpnConfigInfo createFromParcel(Parcel in) {
            return new VpnConfigInfo(in);
        }

        @Override
        public VpnConfigInfo[] newArray(int size) {
            return new VpnConfigInfo[size];
        }
    };

    public String getConfigId() {
        return configId;
    }

    public boolean getPPPencryption() {
        return pppEncryption;
    }

    public String getPassword() {
        return password;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getVpnName() {
        return vpnName;
    }

    public int getVpnType() {
        return vpnType;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public void setPPTP_VPN(String vpnName, String serverAddress, boolean pppEncryption) {
        this.vpnName = vpnName;
        this.serverAddress = serverAddress;
        this.pppEncryption = pppEncryption;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setVpnType(int vpnType) {
        this.vpnType = vpnType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(configId);
        out.writeString(vpnName);
        out.writeString(serverAddress);
        out.writeInt(pppEncryption ? 1 : 0);
        out.writeString(username);
        out.writeString(password);
        out.writeInt(vpnType);
    }
}
