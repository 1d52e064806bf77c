package com.pelvaro.mdx.agent.vpn;

import android.os.Handler;
import android.os.Message;

import com.pelvaro.mdx.agent.Logger;

/**
 * Passes each message for one VPN profile to the VpnServiceMessenger singleton.
 */
public class VPNServiceMessageHandler extends Handler {
	private static final Logger m_logger = Logger.getLogger(VPNServiceMessageHandler.class);
	private int m_profileId = -1;
	
	public VPNServiceMessageHandler(int profileId) {
		  m_profileId = profileId;
	  }

	@Override
	public synchronized void handleMessage(Message msg) {
		// A false return means unhandled: msg.what is logged and the base Handler receives the
		// message.
		if (!VpnServiceMessenger.instance().handleMessage(m_profileId, msg)) {
			// Log message and pass it on
			m_logger.c("Unhandled message from VPNService: " + msg.what);
			super.handleMessage(msg);  // just in case some base-class has something to do
		}
	}
}
