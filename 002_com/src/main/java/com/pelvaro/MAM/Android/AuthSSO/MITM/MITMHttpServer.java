/*
 * Serves proxied HTTP traffic with an Apache HttpCore server, where one catch-all HttpHandler
 * answers every request. bindHttpServer binds a DefaultHttpServerConnection to each incoming
 * socket and gives it a fresh HttpContext. It then submits a Worker to a static executor that all
 * instances share. The Worker handles requests in a loop on that connection. After each request it
 * restarts reading on the "wrappedSocket" Connection held in the context, and its updateConnection
 * swaps that Connection for one in another mode. An unhandled client-certificate SSLException sets
 * the static HttpProxy.sNetworkBlock flag when the server was started in "AG" mode.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;

public class MITMHttpServer
{
	static final String TAG = "MDX-MITM-HttpServer";
    final HttpService               httpService;
    private final HttpParams        serverParams;
    private final HttpRequestHandlerRegistry handlerRegistry;
    private final ConnectionReuseStrategy reuseStrategy;
    private final BasicHttpProcessor httpProcessor;
    private final String startMode;
    private static MITMLogger logger = MITMLogger.getLogger();

	/**
	 * The field is static, so every MITMHttpServer submits its Workers to this one pool of 40.
	 */
	private static ExecutorService executorService = CancellingExecutor.newFixedThreadPool(40);
	private Context mContext;
    private ConnectionFactory mConnFact;

    /**
     * Each connection's context gets this value under "modeSwitching" in bindHttpServer.
     */
    private boolean mModeSwitching;
	
    // HttpServer implementation.
    // --------------------------

    public MITMHttpServer (final Context ctxt, String mode, boolean isModeSwitching, ConnectionFactory fact)
    {
        mModeSwitching = isModeSwitching;
        serverParams = newDefaultParams();
        handlerRegistry = new HttpRequestHandlerRegistry();        
        reuseStrategy = newConnectionReuseStrategy();
        // The "*" pattern sends every request URI to this one handler, which gets the same reuse
        // strategy, Android context, factory and start mode as the server.
        handlerRegistry.register("*", new HttpHandler(reuseStrategy, ctxt, fact, mode));
        httpProcessor = newProcessor();
        // Setup the service.        
        mContext = ctxt;
        // Params and the handler resolver are set here in the constructor, so they are in place
        // before bindHttpServer can hand a connection to a Worker.
        this.httpService 	= new HttpService(httpProcessor, reuseStrategy,
                                  new DefaultHttpResponseFactory());
        this.httpService.setParams(this.serverParams);
        this.httpService.setHandlerResolver(this.handlerRegistry);
        this.mConnFact = fact;
        this.startMode = mode;
    }

    protected HttpParams newDefaultParams() {
        // SO_TIMEOUT is in milliseconds, so a read that waits 30 s fails with an IOException and
        // ends the Worker. The buffer is 8 KiB, the stale check is off, TCP_NODELAY turns off
        // Nagle batching, and a linger of -1 leaves SO_LINGER off.
        HttpParams params = new BasicHttpParams()
            .setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 30000)
            .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
            .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
            .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
            .setIntParameter(CoreConnectionPNames.SO_LINGER, -1);
        return params;
        }    
    /**
     * This processor has no interceptors, so requests and responses pass through unchanged apart
     * from what the handler does.
     */
    protected BasicHttpProcessor newProcessor() {
        return new BasicHttpProcessor();        
    }
    protected ConnectionReuseStrategy newConnectionReuseStrategy() {
        return new DefaultConnectionReuseStrategy();
    }

	/**
	 * Each accepted socket gets its own Worker, which serves that connection's requests one after
	 * another on a pool thread.
	 */
	public class Worker extends SocketUsingTask<Object> {

	    private final Socket MITMSocket;
        private final HttpService httpservice;
        private final HttpServerConnection conn;
        private final HttpContext context;
        private final static String HTTP_CONN_KEEPALIVE = "keepalive";
	    public Worker(final HttpService httpservice,
	            final HttpContext context,
	            final HttpServerConnection conn, 
	            final Socket s)
	        {
	            super();
	            this.httpservice = httpservice;
	            this.conn = conn;
	            this.MITMSocket = s;
	            this.context = context;
            
	        }
	    
	    public void run() {
	        // Any code that holds this connection's context can reach the Worker through this
	        // attribute.
	        context.setAttribute("worker", this);
            try {
                while (!Thread.interrupted()) {
                    // This is read again on each pass because updateConnection may put a new
                    // Connection in the context while handleRequest runs.
                    Connection wrappedConnection = (Connection) context.getAttribute("wrappedSocket");
                    this.httpservice.handleRequest(this.conn, this.context);
                    // after receiving response, we start reading again
                    if (wrappedConnection != null) {
                        wrappedConnection.startReading(MITMSocket);
                    }
                    
                    // Determine whether the connection is to be kept alive
                    Boolean keepAlive = (Boolean) context.getAttribute(HTTP_CONN_KEEPALIVE);
                    // A missing attribute counts the same as FALSE, so if "keepalive" is never set
                    // the connection closes after its first request.
                    if (!Boolean.TRUE.equals(keepAlive)) {
                        if (wrappedConnection != null) {
                            wrappedConnection.close();
                        }
                        conn.close();
                        break;
                    }
                    logger.d(TAG, "Connection kept alive...");
                }
            } catch (CookieExpiredException cookieExpEx) {
                // An expired cookie ends the loop, and the cookie is passed on for validation with
                // the Android context.
                ConnectionParameters.getInstance().validateCookieAndSendMessage(cookieExpEx.getCookie(), mContext);
            } catch (SSLException e) {
                Connection wrappedConnection = (Connection) context.getAttribute("wrappedSocket");
                // The live connection's mode wins when one exists, and the start mode is used only
                // as a fallback. The block below, though, checks only startMode.
                boolean isAG = (wrappedConnection != null) ? wrappedConnection.isMode("AG") : "AG".equals(startMode);
                if (!com.pelvaro.MAM.Android.AuthSSO.csreq.Utils.handleClientCertException(mContext, isAG, e)) {
                    // Client certificate exception not handled: block the network when started in AG mode
                    if ("AG".equals(startMode)) {
                        logger.d(TAG, "Network will be blocked");
                        // The flag is static, so it affects every proxy connection, not just this
                        // one.
                        HttpProxy.sNetworkBlock = true;
                    }
                }
            } catch (IOException ex) {
                logger.e(TAG, "Unexpected: "+ex.getLocalizedMessage(), ex);
            } catch (HttpException ex) {
                logger.e(TAG, "Unexpected: "+ex.getLocalizedMessage(), ex);
            } catch (Exception ex) {
                logger.e(TAG, "Unexpected: "+ex.getLocalizedMessage(), ex);
            } finally {
                // This runs on every exit, including the keep-alive break. The attribute is read
                // again below because updateConnection may have replaced the Connection.
                logger.d(TAG, "httpClose "+MITMSocket.toString());
                try {
                    this.conn.shutdown();
                } catch (IOException ignore) {
                	logger.e(TAG, ignore.getLocalizedMessage(), ignore);
                }
                
                Connection wrappedConnection = (Connection) context.getAttribute("wrappedSocket");
                if (wrappedConnection != null) {
                    try {
                        wrappedConnection.shutdown();
                    } catch (IOException ignore) {
                    	logger.e(TAG, ignore.getLocalizedMessage(), ignore);
                    }
                }
            }
        }

        /**
         * Lets the Worker run as a Callable. There is no result, so it returns null.
         */
        @Override
        public Object call() throws Exception {
            run();
            return null;
        }
        
        /**
         * Returns false right away when the current Connection already has the requested mode.
         * Returns true only if a new Connection was created, stored and started reading.
         */
        public boolean updateConnection(HttpContext context, String hostName, int port, String mode) {

            boolean updated = false;
            Connection wrappedConnection = (Connection) context.getAttribute("wrappedSocket");            
            if (wrappedConnection.isMode(mode)) {
                return false;
            }
            Connection currentConnection = (Connection) context.getAttribute("wrappedSocket");            
            
            // before removing the connection, shutdown the client socket reading side. 
            currentConnection.shutDownClientSide();
            
            // A failed close is ignored so the switch to the new connection still goes ahead.
            try {
                currentConnection.close();
            } catch (IOException e) {                
            }
            
            try {                
                Connection newConnection;
                try {
                    // The host name is logged here, then the exception is rethrown to the outer
                    // handler.
                    newConnection = mConnFact.createConnection(mode, hostName, port, context);
                } catch (SSLException e) {
                    logger.e(TAG, hostName + " throws SSLException:" + e.getLocalizedMessage());
                    throw e;
                }
                // The new Connection is stored before it starts reading, so the run loop and its
                // finally block pick it up.
                context.setAttribute("wrappedSocket", newConnection);
                newConnection.startReading((Socket) context.getAttribute("mitmsocket"));
                updated = true;
             } catch (SSLException e) {
                // Here the AG decision comes from the requested mode, not from the connection
                // being replaced.
                if (!com.pelvaro.MAM.Android.AuthSSO.csreq.Utils.handleClientCertException(mContext, "AG".equals(mode), e)) {
                    // Client certificate exception not handled: block the network when started in AG mode
                    if ("AG".equals(startMode)) {
                        logger.d(TAG, "network will be blocked");
                        HttpProxy.sNetworkBlock = true;
                    }
                }
            } catch (UnknownHostException e) {
             logger.e(TAG, e.getLocalizedMessage(), e);
            } catch (IOException e) {
                logger.e(TAG, e.getLocalizedMessage(), e);
            }
            // If anything fails after the old Connection is closed, this returns false and
            // "wrappedSocket" keeps referring to the closed Connection.
            return updated;
        }
	}
	
    // Binds an HTTP server connection to the socket and hands it to a worker.
    public void bindHttpServer (final byte[] buf, final int bytes, final Socket s)
        throws IOException
    {
        // A non-null buf wraps s in CtxSocket together with buf and bytes. Otherwise s is used as
        // is. Either way, this socket is the one bound, stored and handed to the Worker.
        final Socket clientSocket = (buf != null) ? new CtxSocket (s, buf, bytes) : s;
        final DefaultHttpServerConnection conn = new DefaultHttpServerConnection();        
        conn.bind (clientSocket, this.serverParams);
  
        // The context has no parent, so attributes such as "wrappedSocket" stay specific to this
        // one connection.
        final HttpContext context = new BasicHttpContext(null);
        context.setAttribute("mitmsocket", clientSocket);
        context.setAttribute("modeSwitching", mModeSwitching);
        
        // submit only queues the Worker, so this method returns before any request is read.
        executorService.submit(new Worker(this.httpService, context, conn, clientSocket));
    }

}
