/*
 * Serves each plain-HTTP request reaching the local proxy by forwarding it upstream and copying
 * back the reply. handle works out the target host and port, reuses or opens the Connection kept
 * in the HttpContext, builds the outgoing request and sends it through processRequest, resending
 * with an Authorization header while the reply carries a CTX_PKOP answer. It then adds an ACNODEID
 * cookie taken from a SID in the Location header, copies status, headers and body into the client
 * response, and records keep-alive. A KerberosAuthException moves the worker's connection to AG
 * mode and reruns handle.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.csreq.HttpUtils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HttpHandler extends BaseHandler implements
		HttpRequestHandler {
	private final HttpParams params;
	private final ConnectionReuseStrategy connStrategy;
	private final static String TAG = "MDX-MITM-HttpHandler";
	private static MITMLogger logger = MITMLogger.getLogger();
	private Context mContext = null;
	private ConnectionFactory mConnFact = null;
	private String mMode = null;
    
	public HttpHandler(ConnectionReuseStrategy connStrategy, Context context, ConnectionFactory connFact, String mode) {
		this.params = new BasicHttpParams();
		this.params
				.setIntParameter(CoreConnectionPNames.SO_TIMEOUT,
						HttpConstants.HTTP_SO_TIMEOUT)
				.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
						HttpConstants.HTTP_SOCKET_BUFFER_SIZE)
				.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK,
						false).setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
				.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "Citrix/1.1");
		this.connStrategy = connStrategy;
		mContext = context;
		mConnFact = connFact;
		mMode = mode;
	}

	@Override
	public void handle(final HttpRequest httpRequest, final HttpResponse httpResponse,
			final HttpContext context) throws HttpException, IOException {
	    Helper.removeProxyIdFromHttpRequest(httpRequest);
	    try{
		String host = null;
		String remoteHost = (String) context.getAttribute(HttpConstants.HTTP_REMOTEHOST);
		// A context without a remote port falls back to HTTP_PORT; host and port here only form
		// the base URL passed with the request-line URI.
		Integer l_iRemotePort = (Integer) context.getAttribute(HttpConstants.HTTP_REMOTEPORT);
		if(l_iRemotePort == null)
		{
		    l_iRemotePort =  HttpConstants.HTTP_PORT;
		}
		int remotePort = l_iRemotePort;
		String origUrl = Utils.getBaseUrl(HttpConstants.HTTP, remoteHost, remotePort+"");
		URI uri = null;
		uri = Utils.stringToUri(httpRequest.getRequestLine().getUri(), origUrl);
	        logger.i(TAG," uri post sanity : " + (uri == null?  " null " : uri));
		if (uri != null) {
			remotePort = uri.getPort();
			remotePort = (remotePort == -1) ? 80 : uri.getPort();
			host = uri.getHost();
			if (host == null) {
				// When the URI has no host, the Host header decides: "intranet:8081" gives host
				// intranet and port 8081, while "intranet" keeps the port chosen above.
				String hostPort[] = httpRequest.getFirstHeader("HOST").getValue().split(":");
				host = hostPort[0];
				remotePort = (hostPort.length > 1) ? Integer.parseInt(hostPort[1]) : remotePort;
			} 
		}
		else
		{
		    // With no usable URI the host stays null, so the request ends at the error log below
		    // with nothing written to the response.
		    remotePort = 80;
		}
		if (host != null) 
		{
			Connection con = createConnection(context, host, remotePort);
			HttpRequest sendRequest = null;
			sendRequest = con.getRequest(httpRequest, HttpConstants.HTTP,
					host, remotePort + "", ConnectionParameters.getInstance(), context, mContext);
			if(sendRequest==null)
			{
				logger.e(TAG, "SendRequest is null, unable to proceed.");
				return;
			}
			HttpResponse loResponse = null;
			// Each pass sends the same request object. A CTX_PKOP header, as
			// CtxKerberosInterceptor adds, is copied into Authorization after the PKOP_AUTH_HEADER
			// scheme, and the body is drained so the connection can carry the resend. The loop
			// ends when the header is missing or empty.
			do
			{
			    loResponse = processRequest(sendRequest, httpResponse, context,host, remotePort);
			    if(loResponse == null)
			    {
			       // A null reply, as processRequest gives after an unknown host with 502 and
			       // keep-alive false already set, ends handling here, so the keep-alive line
			       // below does not overwrite that false.
			       return;
			    }
			    Header header = loResponse.getFirstHeader(HttpConstants.CTX_PKOP);
			    if (header != null && !TextUtils.isEmpty(header.getValue())) {
			    	
			        sendRequest.setHeader("Authorization", HttpConstants.PKOP_AUTH_HEADER + " " + header.getValue());
			        HttpEntity entity = loResponse.getEntity();
			        if (entity != null)
			        	entity.consumeContent();
			    } else {
			        break;
			    }
			    
			} while (true);
			if (loResponse != null) {
			    // Add an ACNODEID cookie built from the SID in the Location header
			    Header[] locationHeaders = loResponse.getHeaders("Location");
			    if(locationHeaders != null) {
			        for(Header h: locationHeaders) {
			            // Only the first Location holding "&SID=" is used. The id runs from after
			            // those five characters to the next '&' or the end, so
			            // .../x?a=1&SID=abc&b=2 yields ACNODEID=abc. A SID placed first after '?'
			            // is not matched.
			            int index = h.getValue().indexOf("&SID=");
			            if (index >= 0) {
			                int end = h.getValue().indexOf('&', index + 5);
			                String nodeId = (end >= 0) ? h.getValue().substring(index + 5, end) : h.getValue().substring(index + 5);
			                String cookieStrFormat = "ACNODEID=%s; Path=/; HttpOnly; Secure";
			                String cookieStr = String.format(cookieStrFormat, nodeId);
			                logger.d(TAG, "Inserting Set-Cookie for ACNODEID: " + nodeId);
			                loResponse.addHeader("Set-Cookie", cookieStr);
			                break;
			            }
			        }
			    }
			    HttpUtils.printHeaders(loResponse);
			    
			    // The upstream entity is handed over as it is, so its body streams to the client
			    // from the upstream response.
			    httpResponse.setStatusLine(loResponse.getStatusLine());
			    httpResponse.setHeaders(loResponse.getAllHeaders());
			    httpResponse.setEntity(loResponse.getEntity());
			} else {
				logger.e(TAG, "targetResponse is null");
			}
			// Keep-alive is decided from the final client response after the copy.
			context.setAttribute(HttpConstants.HTTP_CONN_KEEPALIVE,
			        connStrategy.keepAlive(httpResponse, context));
			    
		} else {
			logger.e(TAG, "Host is null, unable to proceed.");
		}
	    }
	    catch(KerberosAuthException e)
	    {
	        logger.d(TAG, "KerberosAuthException caught.Resend the request using SB");
	        // The retry targets the configured gateway host; a port of -1 becomes HTTPS_PORT.
	        MITMHttpServer.Worker worker = (MITMHttpServer.Worker) context.getAttribute(HttpConstants.HTTP_WORKER);
	        String host = ConnectionParameters.getInstance().getHost().getHostName();
	        Integer portInt = ConnectionParameters.getInstance().getHost().getPort();
	        int port = 0;
	        if(portInt == -1)
	        {
	            port = HttpConstants.HTTPS_PORT;
	        }
	        else
	        {
	            port = portInt.intValue();
	        }
	        // When updateConnection fails, nothing is written to the client response.
	        if(worker.updateConnection(context, host, port, HttpConstants.CONNMODE_AG))
	        {
	            // Reruns the whole handler, so host resolution and the resend loop start again
	            // over the updated connection.
	            handle(httpRequest,httpResponse,context);
	        }
	        
	    }
	}

	/**
	 * Returns the open Connection already stored in the context, whatever host and port are asked
	 * for. Only a missing or closed one is replaced by a new one from the factory in this
	 * handler's mode, and it is stored back for processRequest and later requests on the same
	 * context. Creation failures are logged and rethrown.
	 */
	public Connection createConnection(final HttpContext context, String host,
			int remotePort) throws HttpException, IOException {

		Connection con = (Connection) context
				.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);

		if (con == null || !con.isOpen()) {
			try {
				con = mConnFact.createConnection(mMode, host, remotePort, context);
			} catch (SSLException e) {
				logger.d(TAG, host + " throws SSLException:"
						+ e.getLocalizedMessage());
				throw e;
			}
			catch(UnknownHostException ue)
			{
				logger.e(TAG, "UnknownHostException", ue);
				throw ue;
			}
			catch (IOException e)
			{
				logger.e(TAG, e.getLocalizedMessage());
				throw e;
			}
			context.setAttribute(HttpConstants.HTTP_WRAPPEDSOCKET, con);
			logger.d(TAG, "Outgoing connection to "
					+ con.getSocket().getInetAddress());
			Socket socket = (Socket) context
					.getAttribute(HttpConstants.HTTP_CONN_MITMSOCKET);
			logger.d(TAG, "httpOpen " + socket.toString());
		}
		return con;
	}

    /**
     * Sends one request with a fresh processor and context on each call. The mode-switching flag
     * and connection are copied in so response interceptors can read them. Only
     * UnknownHostException is absorbed, turning into 502, keep-alive false and a null return;
     * other IOExceptions propagate out of handle.
     */
    private HttpResponse processRequest(HttpRequest loReq, HttpResponse response,
            HttpContext context, final String host, final int desiredPort) throws HttpException, IOException {
        
        HttpResponse loResponse = null;
        Connection con = (Connection) context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);
        try {
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            final HttpContext coreContext = new BasicHttpContext();
            Boolean  modeSwitching = (Boolean) context.getAttribute(HttpConstants.HTTP_MODESWITCHING);
            coreContext.setAttribute(HttpConstants.HTTP_MODESWITCHING, modeSwitching);
            Connection wrappedSocket = (Connection) context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET);
            coreContext.setAttribute(HttpConstants.HTTP_WRAPPEDSOCKET, wrappedSocket);                
            setResponseInterceptor(context, wrappedSocket, modeSwitching, httpproc, mContext);
            loResponse = con.sendRequest(loReq, httpproc, coreContext);
        } catch (UnknownHostException e) {
            logger.e(TAG, e.getLocalizedMessage(), e);
            response.setStatusCode(HttpStatus.SC_BAD_GATEWAY);
            context.setAttribute(HttpConstants.HTTP_CONN_KEEPALIVE, false);
        } 
        return loResponse;
    }    


}
