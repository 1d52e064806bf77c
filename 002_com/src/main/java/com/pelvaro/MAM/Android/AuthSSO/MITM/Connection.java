package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.csreq.HttpUtils;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Class encapsulates Connect request thru tunnelled mode
 *
 */
public class Connection {

	private CtxClientSocket mWrappedSocket;
	private Socket mSocket;
	private RequestFactory mRequestFactory;
	private String mMode;
	private DefaultHttpClientConnection mHttpConn;
	private static MITMLogger logger = MITMLogger.getLogger();

	/**
	 * A bind failure is logged and rethrown, so the caller receives no Connection.
	 */
	public Connection(Socket socket, RequestFactory factory, String mode) throws IOException {
		super();
		mSocket = socket;
		mWrappedSocket = new CtxClientSocket(mSocket);
		mRequestFactory = factory;
		mMode = mode;
		mHttpConn = new DefaultHttpClientConnection();
		try {
			mHttpConn.bind(mWrappedSocket, newDefaultParams());
		} catch (IOException e) {
			logger.e("MDX-MITM_Conn","Bind socket failed",e);
			mSocket.close();
			throw e;
		}
		
	}
	
	/**
	 * 30000 ms read timeout and 8192-byte buffers. Stale checking is off, so a dead pooled socket
	 * shows up only on use. TCP_NODELAY is on. A negative linger leaves the platform default.
	 */
	protected HttpParams newDefaultParams() {
		HttpParams params = new BasicHttpParams();

        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.

        int soTimeout = 30000;
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        int socketBufferSize = 8192;

		HttpConnectionParams.setSocketBufferSize(params,socketBufferSize);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setTcpNoDelay(params, true);

		HttpConnectionParams.setLinger(params, -1);
		return params;

	}
	
	/**
	 * returns a request with modified headers
	 */
	public HttpRequest getRequest(HttpRequest request, String scheme, String target, String port, ConnectionParameters cp, HttpContext ctx, Context inctx) {
		return mRequestFactory.getRequest(request, scheme, target, port,ConnectionParameters.getInstance(),ctx,inctx);
	}

	/**
	 * @return  wrapped ctx socket
	 */
	public Socket getSocket() {
		return mWrappedSocket;
	}

	/**
	 * shutdown ctx local host
	 */
	public void shutDownClientSide(){
		mWrappedSocket.shutDownClientSide();

	}

	public void startReading(Socket s){
		mWrappedSocket.startReading(s);
	}

	/**
	 * The wrapped socket is shut before the HTTP connection, and close keeps the same order.
	 */
	public void shutdown() throws IOException {
		mWrappedSocket.shutDown();
		mHttpConn.shutdown();
	}

	public void close() throws IOException {
		mWrappedSocket.close();
		mHttpConn.close();
	}

	public boolean isOpen() {
		return mHttpConn.isOpen();
	}
	
	/**
	 * Mode names compare case-insensitively, so "ag" matches "AG".
	 */
	public boolean isMode(String mode) {
		return mode.equalsIgnoreCase(mMode);
	}

	/**
	 * sends request over established connection to gateway
	 * @param originalRequest - request to be sent
	 * @param oCustomHTTPProcessor - processor applied before and after execution
	 * @param ctx
     *            - httpcontext
	 * @return - message over wire
	 * @throws HttpException
	 * @throws IOException
     */
	public HttpResponse sendRequest(HttpRequest originalRequest, BasicHttpProcessor oCustomHTTPProcessor, HttpContext ctx)
			throws HttpException, IOException {
		// Request interceptors run in preProcess before sending. Response interceptors run in
		// postProcess, so a ClientCertException surfaces after the response has been read.
		HttpUtils.printHeaders(originalRequest);
		HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
		//use our modified processor
		httpexecutor.preProcess(originalRequest, oCustomHTTPProcessor, ctx);
		HttpResponse response = httpexecutor.execute(originalRequest,
				mHttpConn, ctx);
		httpexecutor.postProcess(response, oCustomHTTPProcessor, ctx);
		return response;
	}







}
