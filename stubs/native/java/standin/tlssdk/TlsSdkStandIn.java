/*
 * Stand-in for the work of the TLS SDK's native library (libfullsslsdk.so), which no registry serves.
 * stubs/native/fullsslsdk.c forwards each native method of the SDK's socket factory, socket, its two
 * streams and its policy (SslsdkConfig) here; the TLS itself is done by the platform's SSLEngine and
 * the chain check by the platform's PKIX trust manager over the CAs given at set-up and those a
 * policy adds, or by the app's trust managers where it gave the factory some. Written from the callers' contract: the handle of a context is written to the
 * socket's "context" field; nativeHandshake takes the peer's bytes from ibuffer/ibufferlen and leaves
 * its own in obuffer/obufferlen, answering -1 for more input, -4 for "call again" (more output than
 * obuffer holds), 0 when done, 61 when the chain is not trusted; decryptInto takes the raw bytes
 * from ioBuffer between ioBufferProcessed and ioBufferLength and answers the plain bytes, -1 for more
 * input, -2 for a new handshake, -4 at the end of the stream; encryptData answers the record bytes it
 * wrote and leaves the plain bytes it took in bytesProcessed.
 */
package standin.tlssdk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public final class TlsSdkStandIn {
    private static final int NEED_INPUT = -1;
    private static final int CALL_AGAIN = -4;
    private static final int END_OF_STREAM = -4;
    private static final int RENEGOTIATE = -2;
    private static final int DECRYPT_FAILED = -3;
    private static final int FAILED = 1;
    private static final int NOT_TRUSTED = 61;
    private static final int NAME_MISMATCH = 62;
    private static final int DEFAULT_OVERHEAD = 325;
    private static final String[] PROTOCOL_NAMES = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2" };

    private static final AtomicLong handles = new AtomicLong(0x5100);
    private static final Map<Long, Context> contexts = new ConcurrentHashMap<Long, Context>();
    private static final Map<Object, Policy> policies = Collections.synchronizedMap(new WeakHashMap<Object, Policy>());
    private static volatile List<X509Certificate> trusted = null;

    /** One SslsdkConfig's policy: the peer name, extra CAs and protocol bits. */
    private static final class Policy {
        String commonName;
        final List<X509Certificate> cas = new ArrayList<X509Certificate>();
    }

    /** One socket's native context. */
    private static final class Context {
        Object socket;
        Object factory;
        boolean trustAll;
        Policy policy;
        int protocols;
        byte[] address;
        int port;
        SSLEngine engine;
        ByteBuffer netIn = ByteBuffer.allocate(32768);
        ByteBuffer appIn = ByteBuffer.allocate(0);
        final ByteArrayOutputStream pendingOut = new ByteArrayOutputStream();
        byte[][] peerCerts;
        byte[] sessionId;
        int failure;
        X509Certificate identityCert;
        PrivateKey identityKey;
    }

    private TlsSdkStandIn() {
    }

    // ---- socket factory (static natives) ----

    public static void enableDebug(boolean enable) {
    }

    public static void featureCtrl(int id, int enable) {
    }

    /** No validated module stands behind this engine, so FIPS mode can only be turned off. */
    public static boolean setFipsMode(int enable) {
        return enable == 0;
    }

    public static int getFipsMode() {
        return 0;
    }

    public static int initNative(long table, Object[] cas, int complianceProfile) {
        if (cas == null) {
            return FAILED;
        }
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (Object ca : cas) {
            X509Certificate cert = (ca instanceof byte[]) ? parse((byte[]) ca) : null;
            if (cert != null) {
                certs.add(cert);
            }
        }
        trusted = certs;
        return 0;
    }

    public static boolean keystoreSetRoot(String path) {
        return path != null;
    }

    public static byte[] getSessionId(long ctx) {
        Context c = contexts.get(ctx);
        return (c == null || c.sessionId == null) ? new byte[0] : c.sessionId.clone();
    }

    public static byte[][] getPeerCerts(long ctx) {
        Context c = contexts.get(ctx);
        return (c == null) ? null : c.peerCerts;
    }

    public static int terminate() {
        trusted = null;
        return 0;
    }

    public static int setIdentity(long ctx, byte[] cert, byte[] key) {
        Context c = contexts.get(ctx);
        X509Certificate parsed = parse(cert);
        if (c == null || parsed == null || key == null) {
            return FAILED;
        }
        try {
            String algorithm = parsed.getPublicKey().getAlgorithm();
            c.identityKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(key));
            c.identityCert = parsed;
            return 0;
        } catch (Exception e) {
            return FAILED;
        }
    }

    // ---- socket ----

    public static int contextInitialise(Object socket) {
        if (trusted == null) {
            return FAILED;
        }
        Context c = new Context();
        c.socket = socket;
        long handle = handles.incrementAndGet();
        contexts.put(handle, c);
        setField(socket, "context", handle);
        return 0;
    }

    public static int contextSetParams(Object socket, long ctx, boolean trustAll, Object factory) {
        Context c = contexts.get(ctx);
        if (c == null) {
            return FAILED;
        }
        c.trustAll = trustAll;
        c.factory = factory;
        return 0;
    }

    public static int contextDestroy(Object socket) {
        long ctx = (Long) getField(socket, "context");
        Context c = contexts.remove(ctx);
        setField(socket, "context", 0L);
        if (c == null) {
            return 0;
        }
        if (c.engine != null) {
            c.engine.closeOutbound();
        }
        return 1;
    }

    /** The SDK's selector interface carries no method, so there is nothing to enumerate. */
    public static int doCertEnumeration(Object socket, long ctx) {
        return 0;
    }

    public static String getActiveCipher(Object socket) {
        Context c = contexts.get((Long) getField(socket, "context"));
        return (c == null || c.engine == null) ? null : c.engine.getSession().getCipherSuite();
    }

    public static String getActiveProtocol(Object socket) {
        Context c = contexts.get((Long) getField(socket, "context"));
        return (c == null || c.engine == null) ? null : c.engine.getSession().getProtocol();
    }

    public static String getCipherByPriority(Object socket, int prio) {
        Context c = contexts.get((Long) getField(socket, "context"));
        if (c == null) {
            return null;
        }
        try {
            String[] suites = (c.engine != null) ? c.engine.getEnabledCipherSuites()
                    : SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
            return (prio >= 0 && prio < suites.length) ? suites[prio] : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static int getSessionByteOverhead(long ctx) {
        Context c = contexts.get(ctx);
        if (c == null || c.engine == null) {
            return DEFAULT_OVERHEAD;
        }
        int overhead = c.engine.getSession().getPacketBufferSize() - c.engine.getSession().getApplicationBufferSize();
        return (overhead > 0 && overhead < 2048) ? overhead : DEFAULT_OVERHEAD;
    }

    public static int handshake(Object socket, long ctx) {
        Context c = contexts.get(ctx);
        if (c == null) {
            return FAILED;
        }
        int inLength = (Integer) getField(socket, "ibufferlen");
        if (inLength > 0) {
            append(c, (byte[]) getField(socket, "ibuffer"), 0, inLength);
            setField(socket, "ibufferlen", 0);
        }
        int status;
        if (c.failure != 0) {
            status = c.failure;
        } else {
            try {
                if (c.engine == null) {
                    c.engine = newEngine(c);
                    c.engine.beginHandshake();
                }
                status = drive(c);
            } catch (Exception e) {
                if (c.failure == 0) {
                    c.failure = FAILED;
                }
                status = c.failure;
                flushAlert(c);
            }
        }
        byte[] obuffer = (byte[]) getField(socket, "obuffer");
        byte[] pending = c.pendingOut.toByteArray();
        int n = Math.min(pending.length, obuffer.length);
        System.arraycopy(pending, 0, obuffer, 0, n);
        setField(socket, "obufferlen", n);
        c.pendingOut.reset();
        c.pendingOut.write(pending, n, pending.length - n);
        if (status < 0 && pending.length > n) {
            return CALL_AGAIN;
        }
        if (status == 0) {
            if (pending.length > n) {
                return CALL_AGAIN;
            }
            c.sessionId = c.engine.getSession().getId();
            if (c.sessionId == null || c.sessionId.length == 0) {
                c.sessionId = new byte[32];
                new SecureRandom().nextBytes(c.sessionId);
            }
        }
        return status;
    }

    /** Runs the engine's handshake as far as the bytes at hand allow: 0 done, -1 more input. */
    private static int drive(Context c) throws SSLException {
        SSLEngine engine = c.engine;
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        while (true) {
            SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                out.clear();
                SSLEngineResult r = engine.wrap(ByteBuffer.allocate(0), out);
                c.pendingOut.write(out.array(), 0, out.position());
                if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return FAILED;
                }
            } else if (hs == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
                    || hs.name().equals("NEED_UNWRAP_AGAIN")) {
                SSLEngineResult r = unwrap(c);
                if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return FAILED;
                }
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                        || (r.bytesConsumed() == 0 && r.bytesProduced() == 0
                            && r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)) {
                    return NEED_INPUT;
                }
            } else {
                return 0;
            }
        }
    }

    /** Unwraps the buffered peer bytes; plain bytes that come out are kept for decryptInto. */
    private static SSLEngineResult unwrap(Context c) throws SSLException {
        ByteBuffer app = ByteBuffer.allocate(c.engine.getSession().getApplicationBufferSize() + 2048);
        c.netIn.flip();
        SSLEngineResult r;
        try {
            r = c.engine.unwrap(c.netIn, app);
        } finally {
            c.netIn.compact();
        }
        if (app.position() > 0) {
            app.flip();
            ByteBuffer joined = ByteBuffer.allocate(c.appIn.remaining() + app.remaining());
            joined.put(c.appIn).put(app).flip();
            c.appIn = joined;
        }
        return r;
    }

    private static void flushAlert(Context c) {
        try {
            ByteBuffer out = ByteBuffer.allocate(c.engine.getSession().getPacketBufferSize());
            c.engine.closeOutbound();
            c.engine.wrap(ByteBuffer.allocate(0), out);
            c.pendingOut.write(out.array(), 0, out.position());
        } catch (Exception ignored) {
            // the peer learns of the failure when the socket closes
        }
    }

    private static SSLEngine newEngine(final Context c) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] { new IdentityKeyManager(c) }, new TrustManager[] { new PolicyTrustManager(c) },
                new SecureRandom());
        String host = (c.policy != null) ? c.policy.commonName : null;
        SSLEngine engine = (host != null) ? tls.createSSLEngine(host, c.port) : tls.createSSLEngine();
        engine.setUseClientMode(true);
        List<String> wanted = new ArrayList<String>();
        for (int i = 0; i < PROTOCOL_NAMES.length; i++) {
            if ((c.protocols & (1 << i)) != 0) {
                wanted.add(PROTOCOL_NAMES[i]);
            }
        }
        wanted.retainAll(Arrays.asList(engine.getSupportedProtocols()));
        if (wanted.isEmpty()) {
            throw new SSLException("no protocol of the policy is supported");
        }
        engine.setEnabledProtocols(wanted.toArray(new String[0]));
        return engine;
    }

    /**
     * The chain check of the SDK: the set-up's CAs and the policy's (when the app gave the factory no
     * trust managers), then the peer name, then the app's trust managers.
     */
    private static final class PolicyTrustManager extends X509ExtendedTrustManager {
        private final Context c;

        PolicyTrustManager(Context c) {
            this.c = c;
        }

        private void check(X509Certificate[] chain, String authType) throws CertificateException {
            byte[][] der = new byte[chain.length][];
            for (int i = 0; i < chain.length; i++) {
                der[i] = chain[i].getEncoded();
            }
            c.peerCerts = der;
            if (c.trustAll) {
                return;
            }
            // trust managers the app gave the factory decide on the chain's CA themselves, as in any
            // JSSE context; only a factory without them trusts the set-up's and the policy's CAs
            boolean appDecides = c.factory != null && !((List<?>) getField(c.factory, "savedTMs")).isEmpty();
            try {
                if (!appDecides) {
                    platformTrust(c).checkServerTrusted(chain, authType);
                }
            } catch (CertificateException e) {
                c.failure = NOT_TRUSTED;
                throw e;
            }
            String name = (c.policy != null) ? c.policy.commonName : null;
            if (name != null) {
                try {
                    new BrowserCompatHostnameVerifier().verify(name, chain[0]);
                } catch (SSLException e) {
                    c.failure = NAME_MISMATCH;
                    throw new CertificateException(e.getMessage());
                }
            }
            if (c.factory != null) {
                Object verdict = invoke(c.factory, "checkChainAgainstTrustManagers",
                        new Class<?>[] { Object[].class, Object.class }, (Object) der, c.socket);
                if (!(verdict instanceof Integer) || (Integer) verdict == 0) {
                    c.failure = NOT_TRUSTED;
                    throw new CertificateException("chain rejected by the app's trust managers");
                }
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client side only");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            throw new CertificateException("client side only");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("client side only");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static X509TrustManager platformTrust(Context c) throws CertificateException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            List<X509Certificate> all = new ArrayList<X509Certificate>();
            List<X509Certificate> global = trusted;
            if (global != null) {
                all.addAll(global);
            }
            if (c.policy != null) {
                synchronized (c.policy) {
                    all.addAll(c.policy.cas);
                }
            }
            for (int i = 0; i < all.size(); i++) {
                store.setCertificateEntry("ca" + i, all.get(i));
            }
            TrustManagerFactory tmf;
            try {
                tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            } catch (Exception e) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            }
            tmf.init(store);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("no trust manager");
    }

    /**
     * The client identity. The engine asks for it in the middle of the handshake, where the SDK
     * would answer -2; the same step follows: the factory's key managers set it (setIdentity).
     */
    private static final class IdentityKeyManager extends X509ExtendedKeyManager {
        private static final String ALIAS = "identity";
        private final Context c;

        IdentityKeyManager(Context c) {
            this.c = c;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            if (c.identityCert == null && c.factory != null) {
                long handle = (Long) getField(c.socket, "context");
                invoke(c.factory, "setClientCertFromKMs", new Class<?>[] { c.socket.getClass(), long.class },
                        c.socket, handle);
            }
            if (c.identityCert == null) {
                return null;
            }
            String algorithm = c.identityCert.getPublicKey().getAlgorithm();
            return (keyType == null || Arrays.asList(keyType).contains(algorithm)) ? ALIAS : null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return chooseEngineClientAlias(keyType, issuers, null);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return (c.identityCert != null) ? new X509Certificate[] { c.identityCert } : null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return c.identityKey;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return (c.identityCert != null) ? new String[] { ALIAS } : null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }

    // ---- streams ----

    public static int decryptInto(Object stream, long ctx, byte[] buffer, int offset, int length) {
        Context c = contexts.get(ctx);
        if (c == null || c.engine == null) {
            return END_OF_STREAM;
        }
        int raw = (Integer) getField(stream, "ioBufferLength");
        int done = (Integer) getField(stream, "ioBufferProcessed");
        if (raw > done) {
            append(c, (byte[]) getField(stream, "ioBuffer"), done, raw - done);
            setField(stream, "ioBufferProcessed", raw);
        }
        try {
            while (!c.appIn.hasRemaining()) {
                SSLEngineResult r = unwrap(c);
                SSLEngineResult.HandshakeStatus hs = c.engine.getHandshakeStatus();
                if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    while ((task = c.engine.getDelegatedTask()) != null) {
                        task.run();
                    }
                    hs = c.engine.getHandshakeStatus();
                }
                if (c.appIn.hasRemaining()) {
                    break;
                }
                if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    return RENEGOTIATE;
                }
                if (r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    return END_OF_STREAM;
                }
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                        || (r.bytesConsumed() == 0 && r.bytesProduced() == 0)) {
                    return NEED_INPUT;
                }
            }
        } catch (SSLException e) {
            return DECRYPT_FAILED;
        }
        int n = Math.min(length, c.appIn.remaining());
        c.appIn.get(buffer, offset, n);
        return n;
    }

    public static int encryptData(Object stream, long ctx, byte[] buffer, int offset, int length, byte[] output) {
        Context c = contexts.get(ctx);
        if (c == null || c.engine == null) {
            setField(stream, "bytesProcessed", -1);
            return 0;
        }
        ByteBuffer src = ByteBuffer.wrap(buffer, offset, length);
        ByteBuffer out = ByteBuffer.allocate(c.engine.getSession().getPacketBufferSize());
        int written = 0;
        try {
            while (src.hasRemaining()) {
                out.clear();
                SSLEngineResult r = c.engine.wrap(src, out);
                if (r.getStatus() != SSLEngineResult.Status.OK || out.position() > output.length - written) {
                    setField(stream, "bytesProcessed", -1);
                    return 0;
                }
                System.arraycopy(out.array(), 0, output, written, out.position());
                written += out.position();
            }
        } catch (SSLException e) {
            setField(stream, "bytesProcessed", -1);
            return 0;
        }
        setField(stream, "bytesProcessed", length);
        return written;
    }

    public static int generateClose(Object stream, long ctx, byte[] output) {
        Context c = contexts.get(ctx);
        if (c == null || c.engine == null) {
            return 0;
        }
        try {
            ByteBuffer out = ByteBuffer.allocate(c.engine.getSession().getPacketBufferSize());
            c.engine.closeOutbound();
            c.engine.wrap(ByteBuffer.allocate(0), out);
            int n = Math.min(out.position(), output.length);
            System.arraycopy(out.array(), 0, output, 0, n);
            return n;
        } catch (SSLException e) {
            return 0;
        }
    }

    // ---- policy (SslsdkConfig) ----

    public static int policyCreate(Object config, int complianceMode) {
        policies.put(config, new Policy());
        setField(config, "policy", handles.incrementAndGet());
        return 0;
    }

    public static void policyAddCA(Object config, byte[] ca) {
        Policy p = policies.get(config);
        X509Certificate cert = parse(ca);
        if (p != null && cert != null) {
            synchronized (p) {
                p.cas.add(cert);
            }
        }
    }

    public static int policySet2ForContext(Object config, long ctx, int protocols, byte[] address, int port) {
        Context c = contexts.get(ctx);
        Policy p = policies.get(config);
        if (c == null || p == null) {
            return FAILED;
        }
        c.policy = p;
        c.protocols = protocols;
        c.address = address;
        c.port = port;
        return 0;
    }

    public static int policySetClientCertificateSelector(Object config, Object selector) {
        return 0;
    }

    public static int policySetCommonName(Object config, String commonName) {
        Policy p = policies.get(config);
        if (p == null) {
            return FAILED;
        }
        p.commonName = commonName;
        return 0;
    }

    public static void allowLegacyHelloMessages(Object config, boolean allow) {
    }

    public static void setCipherSuites(Object config, int suites) {
    }

    public static void setRevocation(Object config, int mode) {
    }

    public static void setChainBuildingPolicy(Object config, int policy) {
    }

    public static int getProtocolMaxByteOverhead(int protocol) {
        return DEFAULT_OVERHEAD;
    }

    // ---- helpers ----

    private static void append(Context c, byte[] data, int offset, int length) {
        if (c.netIn.remaining() < length) {
            ByteBuffer bigger = ByteBuffer.allocate(c.netIn.position() + length + 16384);
            c.netIn.flip();
            bigger.put(c.netIn);
            c.netIn = bigger;
        }
        c.netIn.put(data, offset, length);
    }

    private static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object getField(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new IllegalStateException("native cannot find field " + name, e);
        }
    }

    private static void setField(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException("native cannot find field " + name, e);
        }
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == types.length) {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
