/*
 * Provides a client-side TLS socket that runs a native handshake engine over a plain Socket and
 * passes every socket option and address query through to that lower socket. The constructor
 * creates a native context and configures it with the peer address and trust settings, either at
 * once if the lower socket is already connected or later in connect(). The handshake starts
 * lazily, on first use of the streams or the session. doBufferedHandshake loops over native steps,
 * moving bytes through the fixed in and out buffers and the lower streams; afterwards the lower
 * streams are wrapped and a session is built. Destroying the context while a handshake is running
 * is postponed until the handshake ends.
 */
package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class CitrixSSLSocket extends SSLSocket
{
    /**
     * Sets the size of both byte buffers, so a single read from the peer during the handshake
     * takes at most 8192 bytes.
     */
    static final int        MAX_IOBUF_SIZE = 8192;
    private X509Certificate savedClientCerts[];
    /**
     * Handle of the native context; zero means none exists. No Java code in this class assigns it,
     * so a nonzero value can only come from the native methods, and every handshake path refuses
     * to run while it is zero.
     */
    private long            context = 0;
    /**
     * Input and output buffers with their fill counts, used by doBufferedHandshake. The Java code
     * here only fills ibuffer and ibufferlen; obufferlen is read after each native step but never
     * assigned here.
     */
    private byte[] ibuffer = new byte[MAX_IOBUF_SIZE];
    private int    ibufferlen = 0;
    private byte[] obuffer = new byte[MAX_IOBUF_SIZE];
    private int    obufferlen = 0;
    private ArrayList<HandshakeCompletedListener> hkListeners = null;
    /**
     * When true, a handshake or renegotiation is in progress, and destroyContext sets doitLater
     * instead of freeing the context.
     */
    private boolean iamShaking = false;
    private boolean doitLater = false;

    CertificateException thrownInHandshake = null;    // CertificateException raised by the trust managers during the handshake

    private Socket                    lowerSocket;
    private InputStream  lowerIn;
    private OutputStream lowerOut;
    private CitrixSSLInputStream      upperIn;
    private CitrixSSLOutputStream     upperOut;

    private SslsdkConfig              config;
    private CitrixSSLSession          session;
    private boolean                   trustAllServers;
    private CitrixSSLSocketFactory    saveFactory;

    /**
     * Fetches the lower streams early only if the lower socket is already connected; otherwise
     * they stay null until postConnect obtains them. A nonzero status from native context creation
     * is thrown by checkStatus before any configuration happens.
     */
    CitrixSSLSocket (Socket lower, SslsdkConfig config, boolean myTrustAllServers, CitrixSSLSocketFactory myFactory) throws IOException
    {   super();

        if (Debug.isON)
            Debug.logd ("CitrixSSLSocket() enter");

        this.lowerSocket = lower;
        if (this.lowerSocket.isConnected()) {
            this.lowerIn  = this.lowerSocket.getInputStream();
            this.lowerOut = this.lowerSocket.getOutputStream();
        }

        upperIn  = null;
        upperOut = null;
        this.config = config;
        this.session = null;
        this.trustAllServers = myTrustAllServers;
        this.saveFactory = myFactory;

        if (Debug.isON) {
            Debug.logd("----- *** creating SDK context *** -----");
        }

        int status = nativeContextInitialise ();
        CitrixSSLException.checkStatus(status);

        if (Debug.isON) {
            Debug.logd("creating socket based on lower Socket@%s", System.identityHashCode(this.lowerSocket));
            Debug.logd("context      0x%08X", this.context);
            Debug.logd("common name  %s",     config.getPeerCommonName());
            Debug.logd("cert handle  %s",     config.getClientCertificateHandle());
            Debug.logd("trust all    %s",     this.trustAllServers ? "yes" : "no");
            Debug.logd("factory      %s",     this.saveFactory);
            Debug.logd("config       com.pelvaro.sdk.ssl.androidnative.SslsdkConfig@%s", System.identityHashCode(config));
            Debug.logd("lower        %s (%s)", this.lowerSocket, this.lowerSocket.isConnected() ? "connected" : "NOT connected");
        }

        // For an already connected lower socket, the remote address bytes and port are bound to
        // the context now, because connect() will not be called to do it.
        if (this.lowerSocket.isConnected()) {
            this.lowerIn = this.lowerSocket.getInputStream();
            this.lowerOut = this.lowerSocket.getOutputStream();

            InetAddress clientAddr = lowerSocket.getInetAddress();
            this.config.setPolicyAndRemotePeerForContext(this.context, clientAddr.getAddress(), this.lowerSocket.getPort());
            if (Debug.isON)
                Debug.logd("calling contextSetParam(0x%08X, %b, %s)", context, this.trustAllServers, this.saveFactory);
            status = nativeContextSetParams(this.context, this.trustAllServers, this.saveFactory);
            if (Debug.isON)
                Debug.logd("result is %d", status);
            // A nonzero status destroys the fresh context before the exception leaves the
            // constructor.
            assertCryptoKitResult (status);
        } else {
            this.lowerIn  = null;
            this.lowerOut = null;
        }

        if (Debug.isON) {
            Debug.logd("new native context is 0x%08X", this.context);
        }
    }

    synchronized long getContext() {
        return context;
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException
    {
        lowerSocket.bind(bindpoint);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException
    {
        // Only this timeout variant rejects a null address up front, with
        // IllegalArgumentException.
        if (remoteAddr == null) {
            throw new IllegalArgumentException ("Invalid remote address provided");
        }

        if (Debug.isON) {
            InetSocketAddress in = (InetSocketAddress) remoteAddr;
            Debug.logd("CitrixSSLSocket.connect1() lower %s connected", this.lowerSocket.isConnected() ? "already" : "NOT");
            Debug.logd("connecting to [%s:%d]...", in.getHostString(), in.getPort());
        }

        // The address must be an InetSocketAddress, because the cast is unchecked; the peer is
        // registered with the context before the TCP connect and the native parameters are set
        // after it.
        InetSocketAddress lowerRemoteAddr = (InetSocketAddress) remoteAddr;
        preConnect(lowerRemoteAddr);
        lowerSocket.connect(remoteAddr, timeout);
        postConnect(lowerRemoteAddr);
    }

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException
    {
        if (Debug.isON) {
            InetSocketAddress in = (InetSocketAddress) remoteAddr;
            Debug.logd("CitrixSSLSocket.connect2() lower %s connected", this.lowerSocket.isConnected() ? "already" : "NOT");
            Debug.logd("connecting to [%s:%d]...", in.getHostString(), in.getPort());
        }

        InetSocketAddress lowerRemoteAddr = (InetSocketAddress) remoteAddr;
        preConnect(lowerRemoteAddr);
        lowerSocket.connect(remoteAddr);
        postConnect(lowerRemoteAddr);
    }

    private void preConnect(InetSocketAddress remoteAddr) throws IOException
    {
        if (Debug.isON) {
            Debug.logd("CitrixSSLSocket.preConnect() lower is %s", lowerSocket);
            Debug.logd("common name is [%s]", config.getPeerCommonName());
        }

        // Passes the raw address bytes (4 for IPv4, 16 for IPv6) and the port, so the context
        // knows its peer before the handshake.
        config.setPolicyAndRemotePeerForContext(this.context, remoteAddr.getAddress().getAddress(), remoteAddr.getPort());
    }

    private void postConnect(InetSocketAddress remoteAddr) throws IOException
    {
        if (Debug.isON) {
            Debug.logd("CitrixSSLSocket.postConnect() lower is %s", lowerSocket);
        }
        // Streams are fetched only if the constructor left them null, which happens when the lower
        // socket was not yet connected at construction.
        if (lowerIn == null) {
            lowerIn = lowerSocket.getInputStream();
        }
        if (lowerOut == null) {
            lowerOut = lowerSocket.getOutputStream();
        }

        // The parameters go to native only after the lower socket is connected, so a failure here
        // destroys the context through assertCryptoKitResult.
        int status = nativeContextSetParams(this.context, this.trustAllServers, this.saveFactory);
        if (Debug.isON) {
            Debug.logd(String.format("CitrixSSLSocket.postConnect (result is %d)", status));
            Debug.logd(String.format("Socket is %sconnected", (lowerIn != null && lowerOut != null) ? "" : "NOT "));
        }
        assertCryptoKitResult (status);
    }

    public String getCommonName()
    {
        return config.getPeerCommonName();
    }

    public String getPeerCommonName()
    {
        return config.getPeerCommonName();
    }

    public void setCommonName(String serverName) throws CitrixSSLException
    {
        config.setCommonName(serverName);
    }

    public void setPeerCommonName(String serverName) throws CitrixSSLException
    {
        // Both setters store the name through config.setCommonName, so the plain and peer getters
        // return the same value.
        config.setCommonName(serverName);
    }

    @Override
    public boolean isBound()
    {
        return this.lowerSocket.isBound();
    }

    @Override
    public boolean isConnected()
    {
        // Returns true only once a handshake has produced a session and the context is still
        // alive; a TCP-connected socket that has not yet completed a handshake reports false.
        return lowerSocket.isConnected() && (context != 0) && (session != null);
    }

    @Override
    public boolean isClosed()
    {
        return lowerSocket.isClosed();
    }

    @Override
    public void close() throws IOException
    {
        if (Debug.isON)
            Debug.logd("CitrixSSLSocket.close() closing socket and invalidating session");
        // Teardown order: invalidate the session, close the wrapping streams, close the lower
        // socket, then free the native context. If a handshake is still running, destroyContext
        // only marks the context for later destruction.
        if (session != null && session.isValid()) session.invalidate();
        if (upperIn != null) upperIn.close();
        if (upperOut != null) upperOut.close();
        lowerSocket.close();
        if (Debug.isON) {
            Debug.logd("----- *** destroying SDK context *** -----");
        }
        destroyContext();
    }

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        /* Handshake completed listeners could register an interest in this instance
         * using multiple threads, hence sync on the instance */
        synchronized (this) {
            if (listener != null) {
                if (hkListeners == null) {
                    // The list is created lazily with capacity 1; a null listener is silently
                    // ignored.
                    hkListeners = new ArrayList<HandshakeCompletedListener>(1);
                }
                hkListeners.add(listener);
            }
        }
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        /* Handshake completed listeners could attempt to deregister an interest in this instance
         * using multiple threads, hence sync on the instance */
        synchronized (this) {
            if (hkListeners != null && listener != null) {
                hkListeners.remove(listener);
            }
        }
    }

    private void runListeners()
    {
        final ArrayList<HandshakeCompletedListener> listeners;
        synchronized (this) {
            // Listeners are called on a snapshot copied under the lock, so a listener may add or
            // remove listeners during the callback without changing the loop, and the monitor is
            // not held while user code runs.
            listeners = (null != hkListeners) ? new ArrayList<HandshakeCompletedListener>(hkListeners) : null;
        }
        if (null != listeners) {
            // Every listener receives the same event object, carrying the session that was just
            // stored.
            final HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
            for (HandshakeCompletedListener listener : listeners) {
                listener.handshakeCompleted(event);
            }
        }
    }

    @Override
    public SSLSession getSession()
    {
        // A failed handshake is logged and, as with any SSLSocket, answered with a session that has
        // no peer certificates (getPeerCertificates throws SSLPeerUnverifiedException) and the
        // cipher suite SSL_NULL_WITH_NULL_NULL.
        try {
            // The first call to getSession triggers the lazy handshake, so it can block on network
            // I/O.
            startHandshakeIfNeeded();
            // In theory we should now have a valid session
        }
        catch (IOException e)
        {
            Debug.loge("citrixsslsocket: getSession: handshake failed due to: " + e);
            // The fallback session is built from an empty byte array and is never stored, so a
            // later call tries the handshake again.
            return new CitrixSSLSession(new byte[0], null, config, this);
        }
        return session;
    }

    /**
     * Converts a native status into an exception. Zero passes; any other value first destroys the
     * context, then throws. For example, 61 or 62 raise SSLPeerUnverifiedException, and a status
     * such as 5 raises the SDK exception carrying 5.
     */
    void assertCryptoKitResult(int result) throws IOException
    {
        if (result != 0) {
            destroyContext();

            // certificate chain verification failures
            if (result == 61 || result == 62) {
                throw new SSLPeerUnverifiedException("Check that all CAs are compliant and are installed properly");
            }

            throw new CitrixSSLException ("Status check failed (status " + result + ")", null, result);
        }
    }

    private synchronized void setIamShaking(boolean b) {
        iamShaking = b; // assignment only
    }

    //  This is called at the end of renegotiation/handshake
    //  to see if we have to destroy the context
    synchronized void checkPostponed() {
        if (doitLater) {
            destroyContext();
        }
    }

    /**
     * Synchronized with the native handshake step, so the context cannot be freed in the middle of
     * a nativeHandshake call. Calling it twice is harmless, because a zero context returns at
     * once.
     */
    private synchronized void destroyContext() {
        if (context == 0){
            if (Debug.isON)
                Debug.logd("CitrixSSLSocket.destroyContext(): context is already destroyed. Do nothing");
            return;
        }

        if( !iamShaking){
            if (Debug.isON)
                Debug.logd("CitrixSSLSocket.destroyContext() destroying context...");
            // The session is invalidated only when native destruction returns a positive value and
            // a session exists.
            if (nativeContextDestroy() > 0 && session != null) {
                session.invalidate();
            }
        } else {
            if (Debug.isON)
                Debug.logd("CitrixSSLSocket.destroyContext() postponing destruction of context");
            doitLater = true;
        }
    }

    /**
     * Repeats native steps while the status is negative. After each step any output is written to
     * the peer, and the status chooses the next action: -1 reads more input, -2 supplies a client
     * certificate, and -3 aborts. A zero or positive status ends the loop and is returned for the
     * caller to check.
     */
    private int doBufferedHandshake(long context, InputStream in, OutputStream out) throws IOException
    {
        int nativeStatus;
        do {
            synchronized(this) {
                // Only the native call holds the lock; writes and blocking reads happen outside
                // it, so close() and the listener methods are not blocked while waiting for the
                // peer.
                nativeStatus = nativeHandshake(context);
            }

            if (Debug.isON)
                Debug.logd("nativeHandshake returned code %d and output %d bytes", nativeStatus, obufferlen);

            // write the output if there is any
            if (obufferlen > 0) {
                if (Debug.isON)
                    Debug.logd("[writing out %d bytes]", obufferlen);
                out.write(obuffer, 0, obufferlen);
            }

            if (nativeStatus == -1){
                // we need to read from peer
                if (Debug.isON)
                    Debug.logd("[Reading from lower]");
                // Reads up to 8192 bytes; end of stream (-1) ends the handshake with an exception
                // instead of looping forever.
                ibufferlen = in.read(ibuffer, 0, ibuffer.length);
                if (ibufferlen < 0)
                    throw new CitrixSSLException("Reading from peer failed");
            } else if (nativeStatus == -2) {
                // we were asked for a certificate during the handshake and there was no
                // certificate registered earlier. It might be registered now
                if (Debug.isON)
                    Debug.logd("Native reported a cert is wanted");
                // Asks the factory's key managers for a certificate first; only when they return
                // false is native enumeration tried, and a nonzero result from it destroys the
                // context and throws.
                if (!this.saveFactory.setClientCertFromKMs(this, context)) {

                    // Key managers offered no certificate; fall back to native enumeration
                    if (Debug.isON)
                        Debug.logd("Key managers didn't offer any, give enumeration a chance");
                    assertCryptoKitResult (nativeDoCertEnumeration(context));
                }
                // Resets the input count, so the next native step does not see the length from the
                // previous read again.
                ibufferlen = 0;
            } else if (nativeStatus == -3) {
                throw new CitrixSSLException("[internal] native cannot find fields");
            }
        }while (nativeStatus < 0);
        return nativeStatus;
    }

    void doRenegotiation() throws IOException
    {
        int nativeStatus;

        // The shaking flag is raised before the context check, so it must be lowered again on the
        // early throw; otherwise every later destroyContext would only postpone.
        setIamShaking(true);

        if (0 == this.context) {
            setIamShaking(false);
            Debug.loge ("CitrixSSLSocket.doRenegotiation() attempt to renegotiate on closed socket!");
            throw new SocketException ("attempt to renegotiate on closed socket");
        }

        try {
            // Cleared before each run, so a certificate exception left from an earlier handshake
            // cannot fail this one.
            thrownInHandshake = null;
            nativeStatus = doBufferedHandshake(this.context, lowerIn , lowerOut);
            if (null != thrownInHandshake) {
                if (Debug.isON)
                    Debug.logd("CitrixSSLSocket.doRenegotiation() a CertificateException was thrown by trust managers. Rethrowing...");
                throw thrownInHandshake;
            }
        }
        catch (Exception x)
        {
            destroyContext();
            Debug.loge ("CitrixSSLSocket.doRenegotiation() Exception thrown during renego. Rethrowing inside IOException (if necessary): " + x);
            // The exception is mapped as in startHandshake: IOException passes through,
            // CertificateException becomes the cause of an SSLHandshakeException, and anything
            // else is wrapped in an IOException.
            throw (x instanceof IOException) ? (IOException) x : (x instanceof CertificateException)
                    ? (IOException) new SSLHandshakeException(x.getMessage()).initCause(x) : new IOException(x);
        }
        finally
        {
            setIamShaking(false);
            checkPostponed();
        }

        assertCryptoKitResult(nativeStatus);

        // Unlike startHandshake, renegotiation keeps the existing wrapped streams and the peer
        // policy, and only replaces the session and notifies listeners.
        session = CitrixSSLSocketFactory.createOrReuseSession(this.config, this);
        runListeners();
    }

    @Override
    public void startHandshake() throws IOException
    {
        int nativeStatus;

        if (Debug.isON)
            Debug.logd("CitrixSSLSocket.startHandshake() initiating TLS handshake...");

        setIamShaking(true);

        if (0 == this.context) {
            setIamShaking(false);
            Debug.loge("attempt to handshake on invalid context!");
            throw new SSLHandshakeException("attempt to handshake on invalid context");
        }

        boolean reuseable = this.saveFactory.isSessionReuseEnabled();
        byte[] ip = reuseable ? lowerSocket.getInetAddress().getAddress() : null;
        int port = reuseable ? lowerSocket.getPort() : 0;
        this.config.setPolicyAndRemotePeerForContext(this.context, ip, port);

        // The status returned here is not checked; native failures surface during the handshake
        // loop.
        nativeContextSetParams (this.context, this.trustAllServers, this.saveFactory);

        try {
            thrownInHandshake = null;
            nativeStatus = doBufferedHandshake(this.context, lowerIn , lowerOut);

            // a CertificateException raised by the trust managers during the
            // handshake is passed on to the caller
            if (null != thrownInHandshake) {
                if (Debug.isON)
                    Debug.logd("a CertificateException was thrown by trust managers. Rethrowing...");
                throw thrownInHandshake;
            }
        }
        catch (Exception x)
        {
            // Any failure destroys the context and reaches the caller as an IOException: the
            // trust managers' CertificateException as the cause of an SSLHandshakeException, as
            // any SSLSocket reports a refused chain; anything else not already an IOException is
            // wrapped in one.
            destroyContext();
            Debug.loge("Exception thrown during handshake. Rethrowing inside IOException (if necessary): " + x);
            throw (x instanceof IOException) ? (IOException) x : (x instanceof CertificateException)
                    ? (IOException) new SSLHandshakeException(x.getMessage()).initCause(x) : new IOException(x);
        }
        finally
        {
            setIamShaking(false);
            checkPostponed();
        }
        // A nonzero final handshake status destroys the context and throws before any stream or
        // session is created, so session stays null and a later lazy call tries again on a dead
        // context and fails.
        assertCryptoKitResult (nativeStatus);

        // The wrapping streams are created only after a successful handshake, which is why
        // getInputStream and getOutputStream report not connected when they are still null.
        upperIn =  new CitrixSSLInputStream(this, lowerIn);
        upperOut = new CitrixSSLOutputStream(this, lowerOut);

        session = CitrixSSLSocketFactory.createOrReuseSession(this.config, this);
        runListeners();
    }

    /**
     * Synchronized, so when two threads first touch the streams at the same time, only one runs
     * the handshake; the other sees the session once the lock is released.
     */
    synchronized void startHandshakeIfNeeded() throws IOException {
        /*
         * NOTE:
         * The handshake is started lazily, on first access to the
         * streams or the session
         */
        if(session == null) {
            startHandshake();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        startHandshakeIfNeeded();
        if (upperIn == null) {
            throw new IOException("CitrixSSLSocket not connected");
        }
        return upperIn;
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        startHandshakeIfNeeded();
        if (upperOut == null) {
            throw new IOException("CitrixSSLSocket not connected");
        }
        return upperOut;
    }

    @Override
    public boolean getKeepAlive() throws SocketException
    {
        return lowerSocket.getKeepAlive();
    }

    @Override
    public InetAddress getLocalAddress()
    {
        return lowerSocket.getLocalAddress();
    }

    @Override
    public int getLocalPort()
    {
        return lowerSocket.getLocalPort();
    }

    @Override
    public int getPort()
    {
        return lowerSocket.getPort();
    }

    @Override
    public int getSoLinger() throws SocketException
    {
        return lowerSocket.getSoLinger();
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException
    {
        return lowerSocket.getReceiveBufferSize();
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException
    {
        return lowerSocket.getSendBufferSize();
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException
    {
        return lowerSocket.getSoTimeout();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
        return lowerSocket.getTcpNoDelay();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException
    {
        lowerSocket.setKeepAlive(on);
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException
    {
        lowerSocket.setSendBufferSize(size);
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException
    {
        lowerSocket.setReceiveBufferSize(size);
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException
    {
        lowerSocket.setSoLinger(on, linger);
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException
    {
        lowerSocket.setSoTimeout(timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        lowerSocket.setTcpNoDelay(on);
    }

    @Override public SocketAddress getLocalSocketAddress()
    {
        return lowerSocket.getLocalSocketAddress();
    }

    @Override public SocketAddress getRemoteSocketAddress()
    {
        return lowerSocket.getRemoteSocketAddress();
    }

    @Override public boolean isInputShutdown()
    {
        return lowerSocket.isInputShutdown();
    }

    @Override public boolean isOutputShutdown()
    {
        return lowerSocket.isOutputShutdown();
    }

    @Override public void setReuseAddress(boolean reuse)
        throws SocketException
    {
        lowerSocket.setReuseAddress(reuse);
    }

    @Override public boolean getReuseAddress() throws SocketException
    {
        return lowerSocket.getReuseAddress();
    }

    @Override public void setOOBInline(boolean on) throws SocketException
    {
        lowerSocket.setOOBInline(on);
    }

    @Override public boolean getOOBInline() throws SocketException
    {
        return lowerSocket.getOOBInline();
    }

    @Override public void setTrafficClass(int value) throws SocketException
    {
        lowerSocket.setTrafficClass(value);
    }

    @Override public int getTrafficClass() throws SocketException
    {
        return lowerSocket.getTrafficClass();
    }

    @Override public void sendUrgentData(int data) throws IOException
    {
        // Urgent data cannot go through the TLS layer, so this always throws instead of
        // delegating.
        throw new IOException ("sendUrgentData not supported");
    }

    @Override public SocketChannel getChannel()
    {
        return lowerSocket.getChannel();
    }

    @Override public void setPerformancePreferences(
            int connectionTime,
            int latency,
            int bandwidth)
    {
        lowerSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override public InetAddress getInetAddress()
    {
        return lowerSocket.getInetAddress();
    }

    /*
     * NATIVE METHODS
     */
    private native int nativeContextInitialise ();
    private native int nativeContextSetParams  (long context, boolean trustAllServers, CitrixSSLSocketFactory factory);
    private native int nativeHandshake         (long context);
    private native int nativeContextDestroy    ();
    private native int nativeDoCertEnumeration (long context);

    native String nativeGetActiveCipher();
    native String nativeGetActiveProtocol();
    private native String nativeGetCipherByPriority(int prio);
    /**
     * Static native method that receives the context explicitly, unlike the instance natives that
     * take no context argument.
     */
    private static native int nativeGetSessionByteOverhead (long context);

    @Override public String[] getEnabledCipherSuites( )
    {
        // With no context, an empty array is returned and an error is logged, rather than calling
        // native code.
        if (context == 0) {
            Debug.loge ("CitrixSSLSocket.getEnabledCipherSuites() attempt to get ciphersuites on invalid context!");
            return new String[0];
        }

        String sn = null;
        ArrayList<String> ciphers = new ArrayList<String>();
        int i = 0;
        // Asks native for suite names by priority 0, 1, 2 and so on until it returns null. For
        // example, names at 0 and 1 and null at 2 give a two-element array.
        while( (sn = nativeGetCipherByPriority(i++)) != null ) {
            ciphers.add(sn);
        }
        return ciphers.toArray(new String[0]);
    }

    @Override public String[] getEnabledProtocols( )
    {
        return config.getEnabledProtos();
    }

    @Override public String[] getSupportedCipherSuites( )
    {
        // Supported and enabled suites are the same list, both taken from the native context.
        return getEnabledCipherSuites();
    }

    @Override public String[] getSupportedProtocols( )
    {
        return SslsdkConfig.CTX_SUPPORTED_PROTOS;
    }

    @Override public boolean getEnableSessionCreation( )
    {
        return true;
    }

    @Override public boolean getNeedClientAuth( )
    {
        return false;
    }

    /**
     * The socket is always in client mode and never requests client authentication; the matching
     * setters below do nothing.
     */
    @Override public boolean getUseClientMode( )
    {
        return true;
    }

    @Override public boolean getWantClientAuth( )
    {
        return false;
    }

    @Override public void setEnableSessionCreation(
        boolean flag )
    {
        return;
    }

    @Override
    public void setEnabledCipherSuites( String suites[] )
    {
        if (Debug.isON)
            Debug.logd("CitrixSSLSocket.setEnabledCipherSuites() enter");

        if (null != suites) {
            for (String suite : suites) {
                // Requested suites are only logged; the suites in use stay whatever the native
                // context reports.
                Debug.loge("client trying to enable cipher suite [%s]", suite);
            }
        }

        Debug.loge("doing nothing");
    }

    @Override public void setEnabledProtocols( String protocols[] )
    {
        if (Debug.isON)
            Debug.logd("CitrixSSLSocket.setEnabledProtocols() enter");

        if (null != protocols) {
            for (String proto : protocols) {
                // Requested protocols are only logged; getEnabledProtocols keeps returning the
                // value from config.
                Debug.loge("client trying to enable protocol [%s]", proto);
            }
        }

        Debug.loge("doing nothing");
    }

    @Override public void setNeedClientAuth( boolean need )
    {
    }

    @Override public void setUseClientMode( boolean mode )
    {
    }

    @Override public void setWantClientAuth( boolean want )
    {
    }

    void saveClientCerts (X509Certificate certs[]) {
        // Stores the caller's array reference as it is, with no copy, so later changes to that
        // array are visible through getSavedClientCerts.
        savedClientCerts = certs;
    }

    X509Certificate[] getSavedClientCerts() {
        return savedClientCerts;
    }

    public int getProtocolOverhead( )
    {
        // The overhead is reported by native code for the current context, including when that
        // context is zero.
        return nativeGetSessionByteOverhead(context);
    }

}
