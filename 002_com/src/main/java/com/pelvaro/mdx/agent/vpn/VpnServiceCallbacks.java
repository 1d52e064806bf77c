/*
 * Lets a listener receive VPN state changes, errors, timeouts and restart requests, each tagged
 * with its profile id.
 */
package com.pelvaro.mdx.agent.vpn;

public interface VpnServiceCallbacks {

	public void OnVPNEstablished(int profileId);
	public void OnVPNDisconnected(int profileId);
	public void OnVPNError(int profileId, int errorCode);
	public void onVPNSessionTimeout(int profileId);
	public void onVPNRestartDemanded(int profileId);
	public void onVPNInvalidCookie(int profileId);

}
