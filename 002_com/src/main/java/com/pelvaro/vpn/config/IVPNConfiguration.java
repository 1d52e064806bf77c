package com.pelvaro.vpn.config;

import android.os.Bundle;

import java.util.List;

/**
 * Returned by CitrixVpnServiceWrapper.getConfig, which casts the object built inside the loaded
 * dex to this type.
 */
public interface IVPNConfiguration {


    public List<String> getRoutesList();

    public List<String> getSuffixList();

    public boolean isSplitTunnelReverse();

    @Override
    public String toString();

    public long getGatewayIP();

    public int getSplitDns();

    public boolean isInternalURL(String URL);

    public Bundle addSplitTunnelSettingsToBundle(Bundle bundle);

}
