/*
 * Base socket factory whose subclasses call protect to hand each socket to the running VPN
 * service's protect call and log the result.
 */
package com.pelvaro.vpn.http;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;

import java.net.Socket;

import javax.net.SocketFactory;

public abstract class CtxSocketFactory extends SocketFactory {
    private static final VpnLogger m_logger = VpnLogger.getLogger("HTTP");

	protected boolean protect(Socket socket) {
		CitrixVpnService instance = CitrixVpnService.getInstance();
		if (instance != null) {
			if(instance.protect(socket)){
				m_logger.d("Protect success " + socket.getInetAddress() + ":" + socket.getPort() );
			}
			else{
				m_logger.d("Protect failure " + socket.getInetAddress() + ":" + socket.getPort() );
				return false;
			}
		}
		// With no service instance the socket is left as is and counted as success; only a refusal
		// from the service returns false.
		return true;
    }
}
