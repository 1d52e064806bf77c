/*
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, which a device's Android installs at
 * boot and the host (Robolectric) lacks. The test host installs it (install()); the app only asks
 * for it by name. What the app's callers use:
 *   KeyStore "AndroidKeyStore": load(null), entries kept in memory for the process (secret keys,
 *     private keys with their certificate chain, trusted certificates), read, listed and deleted;
 *     no stream or password (store() is refused, as on a device).
 *   KeyPairGenerator "RSA" and KeyGenerator "AES", initialised with a
 *     android.security.keystore.KeyGenParameterSpec: the key is made by the JDK's own providers and
 *     kept under the spec's alias; a key pair gets a self-signed certificate with the spec's subject,
 *     serial number and validity, as the platform makes one.
 * The keys are plain software keys, usable by the JDK's ciphers; the purposes, block modes, paddings
 * and user-authentication rules named in the spec are not enforced.
 */
package standin.host;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Registers the key store and both generators under the one provider name, and all three share the
 * static alias maps, so a key made by either generator can be read through any KeyStore instance
 * the moment generation returns. Unlike the device's key store, these entries last only as long as
 * the class stays loaded, so nothing survives a restart of the process or a new class loader.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The entries of the process's key store, by alias. */
    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Date> CREATED = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for the platform's Android key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Installs the provider for the process, as the platform does at boot; a provider of this name
     * from another class loader (an earlier sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static void keep(String alias, KeyStore.Entry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, entry);
            CREATED.put(alias, new Date());
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("InputStream not supported");
            }
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) {
                throw new IllegalArgumentException("LoadStoreParameter not supported");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
            }
            if (entry instanceof KeyStore.TrustedCertificateEntry) {
                return ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate();
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return CREATED.get(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // The password argument is ignored here; the platform's key store refuses a non-empty
            // password, because its entries cannot be protected with one.
            if (key instanceof PrivateKey) {
                if (chain == null || chain.length == 0) {
                    throw new KeyStoreException("Must supply at least one Certificate with PrivateKey");
                }
                keep(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            } else if (key instanceof SecretKey) {
                keep(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            } else {
                throw new KeyStoreException("Only PrivateKey and SecretKey are supported");
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            if (ENTRIES.get(alias) instanceof KeyStore.PrivateKeyEntry) {
                throw new KeyStoreException("Entry exists and is not a trusted certificate");
            }
            keep(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter param)
                throws KeyStoreException {
            // the platform takes its own protection parameter (or none) here, never a password
            if (entry instanceof KeyStore.PrivateKeyEntry || entry instanceof KeyStore.SecretKeyEntry
                    || entry instanceof KeyStore.TrustedCertificateEntry) {
                // The protection parameter is never read, so an imported key is stored with no
                // purposes or other authorizations, whereas the platform applies those given by a
                // KeyProtection to the key it imports.
                keep(alias, entry);
            } else {
                throw new KeyStoreException("Entry must be a PrivateKeyEntry, SecretKeyEntry or TrustedCertificateEntry");
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter param) {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (ENTRIES) {
                ENTRIES.remove(alias);
                CREATED.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new java.util.ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry || entry instanceof KeyStore.SecretKeyEntry;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, KeyStore.Entry> e : ENTRIES.entrySet()) {
                    if (cert.equals(engineGetCertificate(e.getKey()))) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported params class: "
                    + (params == null ? null : params.getClass().getName()) + ". Supported: KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) params;
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("KeyGenParameterSpec required to initialize this KeyPairGenerator");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = spec(params);
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                int size = spec.getKeySize() == -1 ? 2048 : spec.getKeySize();
                java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
                AlgorithmParameterSpec rsa = spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec
                        ? spec.getAlgorithmParameterSpec() : new RSAKeyGenParameterSpec(size, RSAKeyGenParameterSpec.F4);
                generator.initialize(rsa, random == null ? new SecureRandom() : random);
                KeyPair pair = generator.generateKeyPair();
                X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
                X500Principal subject = spec.getCertificateSubject();
                cert.setSerialNumber(spec.getCertificateSerialNumber());
                cert.setIssuerDN(subject);
                cert.setSubjectDN(subject);
                cert.setNotBefore(spec.getCertificateNotBefore());
                cert.setNotAfter(spec.getCertificateNotAfter());
                cert.setPublicKey(pair.getPublic());
                cert.setSignatureAlgorithm("SHA256withRSA");
                keep(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(),
                        new Certificate[] {cert.generate(pair.getPrivate())}));
                return pair;
            } catch (Exception e) {
                throw new java.security.ProviderException("Failed to generate key pair", e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            this.spec = spec(params);
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            try {
                javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() == -1 ? 128 : spec.getKeySize(),
                        random == null ? new SecureRandom() : random);
                SecretKey key = generator.generateKey();
                keep(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception e) {
                throw new java.security.ProviderException("Failed to generate key", e);
            }
        }
    }
}
