package com.pelvaro.MAM.Android.AuthSSO.MITM;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;

/**
 * Intercepts response for request doing client cert handshake to notify client
 * for further authentication in case server requests for client certificates
 */
public class CtxClientCertInterceptor implements HttpResponseInterceptor {
	private static final String TAG = "MDX-MITM-ClientCertInt";
    /**
     * The gateway signals a client-certificate problem with 504 as well as 403.
     */
    private final int agClientCertCode = 504;
    private static final String CERT_ERROR = "NS-Error";
    private static final Object CERT_ERROR_VALUE = "X-Citrix-SSL-Error";

	private static MITMLogger logger = MITMLogger.getLogger();

	@Override
	public void process(HttpResponse response, HttpContext context)
			throws HttpException, IOException {
		StatusLine l = response.getStatusLine();
		switch (l.getStatusCode()) {
		case HttpStatus.SC_FORBIDDEN:
		case agClientCertCode:
			// 403 or 504 processed
			processResponse(response, context);
			break;
		default:
			logger.d(TAG, "AG returned "+l.getStatusCode());
		}

	}

	private void processResponse(HttpResponse response, HttpContext context)
			throws ClientCertException {
		Header certAuth = response.getFirstHeader(CERT_ERROR);
		// Acts only when the NS-Error header equals "X-Citrix-SSL-Error". Other 403 or 504
		// responses pass through.
		if (certAuth != null && CERT_ERROR_VALUE.equals(certAuth.getValue())) {
			// Both attributes come from ConnectionFactory. modeSwitching may be unset and counts
			// as false below.
			Boolean modeChanged = (Boolean) context.getAttribute("modeSwitching");
			Connection host = (Connection) context.getAttribute("wrappedSocket");

			// Throws only for AG connections with modeSwitching true. The exception propagates out
			// of sendRequest.
			if (host.isMode("AG")&& Boolean.TRUE.equals(modeChanged)) {

				throw new ClientCertException();
			}
		}

	}

}
