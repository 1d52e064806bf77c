/*
 * Stand-in for the work of the absent native crypto library (libworxcrypto.so) behind
 * com.pelvaro.work.MAM.encryption.WorxCrypto; stubs/native/worxcrypto.c forwards each native
 * method here. Everything is done with the JDK's own providers (SUN, SunJCE), never with a
 * provider the app installs:
 * - hashes by the callers' shatype (1, 256, 384, 512: SHA-1, SHA-256, SHA-384, SHA-512);
 * - random bytes from the JDK's DRBG;
 * - AES/CBC/PKCS5Padding with the caller's key (16 or 32 bytes) and 16-byte IV, as the app's
 *   platform path for the older secrets does; a failure gives null;
 * - password-based encryption in this stand-in's own format: a 16-byte random IV, then
 *   AES-256/CBC/PKCS5Padding under PBKDF2WithHmacSHA256(password, caller's salt, caller's count);
 *   decrypting with a wrong password gives null (or, rarely, bytes that do not match);
 * - vaults: one file "<name>.vault" in the directory that the callers pass first (they pass the
 *   files directory, then the vault's name), holding named byte[] items: a 16-byte salt, a 12-byte
 *   nonce and the AES-256/GCM encryption of the items under PBKDF2WithHmacSHA256(password, salt).
 *   create throws VaultAlreadyExistsException when the file exists; open throws
 *   VaultDoesNotExistException when it is missing and InvalidEntropyException when the password
 *   is wrong; update re-encrypts under the new password (InvalidEntropyException when the old one
 *   is wrong, false when the vault is missing); wipe deletes the file. Handles are non-zero
 *   numbers; every handle open on one file shares that file's items, each change is written at
 *   once, and a handle of a wiped vault reads nothing and writes nothing.
 */
package standin.worxcrypto;

import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps all vault state in static maps shared by the whole process: handles maps each handle to
 * its Vault, and openFiles maps a file path to the Vault already loaded for it, so open and update
 * reuse that Vault's items instead of the copy they just read to check the password. Each Vault
 * counts its handles in users, and close drops the path entry once the last handle is gone. Every
 * public method that touches this state is synchronized on the class. setValue and deleteItem
 * change the items in memory first, then write re-encrypts the whole item map under a fresh nonce
 * into a ".new" file and renames it onto the vault file. When that write fails, store puts the
 * previous value back (or removes the new name), so the items match the file again.
 */
public final class WorxCryptoStandIn {
    private static final int VAULT_ITERATIONS = 10000;
    private static final byte[] MAGIC = {'W', 'C', 'V', '1'};

    private static SecureRandom random;
    private static long nextHandle = 1;
    private static final Map<Long, Vault> handles = new HashMap<>();
    private static final Map<String, Vault> openFiles = new HashMap<>();

    private WorxCryptoStandIn() {
    }

    /** The items of one vault file, shared by every handle open on it. */
    private static final class Vault {
        final File file;
        byte[] salt;
        byte[] key;
        final Map<String, byte[]> items = new LinkedHashMap<>();
        int users;
        boolean wiped;

        Vault(File file) {
            this.file = file;
        }
    }

    public static int setFipsMode(int fipsState) {
        return 1;
    }

    public static byte[] performHash(int shatype, byte[] input) {
        String algorithm;
        switch (shatype) {
            case 1: algorithm = "SHA-1"; break;
            case 256: algorithm = "SHA-256"; break;
            case 384: algorithm = "SHA-384"; break;
            case 512: algorithm = "SHA-512"; break;
            default: return null;
        }
        try {
            return MessageDigest.getInstance(algorithm, "SUN").digest(input);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public static synchronized boolean fillWithRandom(byte[] buffer) {
        try {
            if (random == null) {
                random = SecureRandom.getInstance("DRBG", "SUN");
            }
            random.nextBytes(buffer);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static byte[] encryptOrDecrypt(byte[] data, boolean doEncrypt, byte[] key, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(doEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] pbEncrypt(byte[] data, byte[] salt, int iterationCount, char[] password) {
        try {
            byte[] iv = new byte[16];
            if (!fillWithRandom(iv)) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(deriveKey(password, salt, iterationCount), "AES"),
                    new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return out;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static byte[] pbDecrypt(byte[] data, byte[] salt, int iterationCount, char[] password) {
        try {
            if (data == null || data.length < 32) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(password, salt, iterationCount), "AES"),
                    new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    public static synchronized long create(String location, String name, char[] password)
            throws VaultAlreadyExistsException {
        File file = vaultFile(location, name);
        if (file == null || password == null) {
            return 0;
        }
        if (file.exists()) {
            throw new VaultAlreadyExistsException(name);
        }
        Vault vault = new Vault(file);
        try {
            rekey(vault, password);
            write(vault);
        } catch (GeneralSecurityException | IOException e) {
            return 0;
        }
        return addHandle(vault);
    }

    public static synchronized long open(String location, String name, char[] password)
            throws VaultDoesNotExistException, InvalidEntropyException {
        File file = vaultFile(location, name);
        if (file == null || !file.isFile()) {
            throw new VaultDoesNotExistException(name);
        }
        if (password == null) {
            throw new InvalidEntropyException(name);
        }
        Vault read = new Vault(file);
        if (!read(read, password)) {
            throw new InvalidEntropyException(name);
        }
        Vault vault = openFiles.get(file.getPath());
        return addHandle(vault != null ? vault : read);
    }

    public static synchronized boolean close(long handle) {
        Vault vault = handles.remove(handle);
        if (vault == null) {
            return false;
        }
        if (--vault.users == 0 && openFiles.get(vault.file.getPath()) == vault) {
            openFiles.remove(vault.file.getPath());
        }
        return true;
    }

    public static synchronized boolean wipe(String location, String name) {
        File file = vaultFile(location, name);
        if (file == null || !file.isFile()) {
            return false;
        }
        Vault vault = openFiles.remove(file.getPath());
        if (vault != null) {
            vault.wiped = true;
            vault.items.clear();
        }
        return file.delete();
    }

    public static synchronized boolean update(String location, String name, char[] oldPassword, char[] newPassword)
            throws InvalidEntropyException {
        File file = vaultFile(location, name);
        if (file == null || !file.isFile() || newPassword == null) {
            return false;
        }
        Vault vault = new Vault(file);
        if (oldPassword == null || !read(vault, oldPassword)) {
            throw new InvalidEntropyException(name);
        }
        Vault shared = openFiles.get(file.getPath());
        if (shared != null) {
            vault = shared;
        }
        try {
            rekey(vault, newPassword);
            write(vault);
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    public static synchronized byte[] getValue(long handle, String name) {
        Vault vault = handles.get(handle);
        if (vault == null || vault.wiped) {
            return null;
        }
        byte[] value = vault.items.get(name);
        return value == null ? null : value.clone();
    }

    public static synchronized boolean setValue(long handle, String name, byte[] data) {
        Vault vault = handles.get(handle);
        if (vault == null || vault.wiped || name == null || data == null) {
            return false;
        }
        byte[] old = vault.items.put(name, data.clone());
        return store(vault, name, old);
    }

    public static synchronized boolean deleteItem(long handle, String name) {
        Vault vault = handles.get(handle);
        if (vault == null || vault.wiped || !vault.items.containsKey(name)) {
            return false;
        }
        byte[] old = vault.items.remove(name);
        return store(vault, name, old);
    }

    private static boolean store(Vault vault, String name, byte[] old) {
        try {
            write(vault);
            return true;
        } catch (GeneralSecurityException | IOException e) {
            if (old == null) {
                vault.items.remove(name);
            } else {
                vault.items.put(name, old);
            }
            return false;
        }
    }

    private static long addHandle(Vault vault) {
        openFiles.put(vault.file.getPath(), vault);
        vault.users++;
        long handle = nextHandle++;
        handles.put(handle, vault);
        return handle;
    }

    private static File vaultFile(String location, String name) {
        if (location == null || name == null || name.isEmpty() || name.contains("/")) {
            return null;
        }
        return new File(location, name + ".vault");
    }

    private static byte[] deriveKey(char[] password, byte[] salt, int iterationCount) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterationCount, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static void rekey(Vault vault, char[] password) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        if (!fillWithRandom(salt)) {
            throw new GeneralSecurityException("no random bytes");
        }
        vault.key = deriveKey(password, salt, VAULT_ITERATIONS);
        vault.salt = salt;
    }

    /** Reads the file's items with the password; false when the password does not open it. */
    private static boolean read(Vault vault, char[] password) {
        try {
            byte[] all = Files.readAllBytes(vault.file.toPath());
            if (all.length < MAGIC.length + 28 || !Arrays.equals(Arrays.copyOf(all, MAGIC.length), MAGIC)) {
                return false;
            }
            byte[] salt = Arrays.copyOfRange(all, MAGIC.length, MAGIC.length + 16);
            byte[] key = deriveKey(password, salt, VAULT_ITERATIONS);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, all, MAGIC.length + 16, 12));
            cipher.updateAAD(MAGIC);
            byte[] plain = cipher.doFinal(all, MAGIC.length + 28, all.length - MAGIC.length - 28);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            for (int count = in.readInt(); count > 0; count--) {
                String name = in.readUTF();
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                vault.items.put(name, value);
            }
            vault.salt = salt;
            vault.key = key;
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    private static void write(Vault vault) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(plain);
        out.writeInt(vault.items.size());
        for (Map.Entry<String, byte[]> item : vault.items.entrySet()) {
            out.writeUTF(item.getKey());
            out.writeInt(item.getValue().length);
            out.write(item.getValue());
        }
        byte[] nonce = new byte[12];
        if (!fillWithRandom(nonce)) {
            throw new GeneralSecurityException("no random bytes");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(vault.key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(MAGIC);
        byte[] body = cipher.doFinal(plain.toByteArray());
        File parent = vault.file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File temp = new File(vault.file.getPath() + ".new");
        try (FileOutputStream file = new FileOutputStream(temp)) {
            file.write(MAGIC);
            file.write(vault.salt);
            file.write(nonce);
            file.write(body);
        }
        if (!temp.renameTo(vault.file)) {
            temp.delete();
            throw new IOException("could not replace " + vault.file);
        }
    }
}
