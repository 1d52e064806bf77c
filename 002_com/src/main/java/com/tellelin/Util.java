/*
 * Gathers static helpers that identify the device and read its state: IP address parsing, serial,
 * IMEI/MEID, Wi-Fi and Bluetooth MAC and app version, plus XML escaping, password masking and
 * version comparison. The identifier methods share the private "FileConfig" SharedPreferences
 * file. They cache what they read under keys such as MDM_SERIAL, MDM_UID, IMEI, IMEIMEID, WIFIMAC,
 * BTMAC and ActiveSyncId, so later calls can return or cross-check it, and they record in
 * MDM_SERIAL_TYPE which source produced the id. getUniqueId chains getSerial, getIMEI and getMAC
 * on first use, and on later calls re-derives each source to confirm the saved id. Which path runs
 * depends on isAndroidQDA and on whether isOSUpgrade finds a saved MDM_UID, so the first call on a
 * fresh install shapes every later result. getUniqueId, getSerial, getIMEI, getMAC and getBTMAC
 * are synchronized on the class, so their cache reads and writes do not interleave.
 */
package com.tellelin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.core.content.ContextCompat;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.MAM.PolicyCheck;
import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.common.MAMHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.util.WifiMangerUtils;
import com.tellelin.communication.Pwd;
import com.tellelin.gui.NPNotification;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.IZpHtcMdmExecutor;
import com.tellelin.htcmdm.HtcMdmApiCheck;
import com.tellelin.htcmdm.opresult.OpResult_GetActiveSyncDeviceId;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Device;
import com.tellelin.samsungmdm.ExchangeActiveSync;
import com.tellelin.samsungmdm.Version;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a set of Util functions and constants
 */
public class Util {

    /**
     * SDK flags evaluated once at class load; the ones not declared final can still be reassigned
     * by other code, since they are public and mutable.
     */
    public static boolean ATLEAST_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    public static boolean ATLEAST_LOLLIPOP_MR1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    public static boolean ATLEAST_MARSHMALLOW = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static boolean ATLEAST_NOUGAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static boolean ATLEAST_OREO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static boolean ATLEAST_PIE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    /**
     * Despite its name this is true for any SDK above P, so it also holds on R and later;
     * isAndroidQDA and every Q DA branch below depend on it.
     */
    public static boolean ANDROID_Q = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    public static final boolean ATLEAST_R = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Filled lazily by getPackageName on its first call; afterwards the context passed in is
     * ignored.
     */
    private static String packageName = null;

    public static final String PREVIOUS_VERSION = "previousVersion";

    private static Logger logger = Logger.getLogger(Util.class.getSimpleName());

    /**
     * Computed once by getUniqueSdkId; stays null if hashing failed, so the next call computes it
     * again.
     */
    private static String uniqueSdkId;

    public static String getPackageName(Context context) {
        // The field is copied into a local so the null check and the return see the same value.
        String p = packageName;
        if (p != null)
            return p;

        return packageName = context.getPackageName();
    }

    /**
     * Converts an IPv4 address to its unsigned integer value.
     *
     * @param ip4Addr is the target IP to convert
     * @return value of the IP address, or 0 if the conversion failed
     */
    public static long getIP(InetAddress ip4Addr) {

        // An IPv6 address still produces a value from its first four bytes, and a null address
        // throws inside the try and yields 0.
        try {
            byte[] rawBytes = ip4Addr.getAddress();
            long a = (256L + rawBytes[0]) % 256;
            long b = (256L + rawBytes[1]) % 256;
            long c = (256L + rawBytes[2]) % 256;
            long d = (256L + rawBytes[3]) % 256;
            return (a << 24) + (b << 16) + (c << 8) + (d);

        } catch (Exception e) {

            return 0;
        }
    }

    /**
     * Converts an IP address in quadrant notation to its unsigned integer
     * representation.
     *
     * @param sginedIPString IP address in notation "127.250.250.250"
     * @return integer for the address or 0 if the conversion failed.
     */
    public static long getIP(String sginedIPString) {
        try {

            // Parsing and range checks are delegated to getIPasByteArray; the null and length
            // check below stops malformed input before indexing.
            byte[] rawBytes = getIPasByteArray(sginedIPString);
            if (rawBytes == null || rawBytes.length != 4)
                return 0;

            long a = (256L + rawBytes[0]) % 256;
            long b = (256L + rawBytes[1]) % 256;
            long c = (256L + rawBytes[2]) % 256;
            long d = (256L + rawBytes[3]) % 256;

            return (a << 24) + (b << 16) + (c << 8) + (d);

        } catch (Exception e) {

            return 0;
        }
    }

    /**
     * Converts quadrant notation of an IP address to a byte array
     *
     * @param sginedIPString IP address in notation "127.250.250.250"
     * @return IP address as byte array or null if failed
     */
    public static byte[] getIPasByteArray(String sginedIPString) {
        if (sginedIPString == null)
            return null;
        try {

            // split drops trailing empty strings, so "1.2.3." yields three parts and returns null;
            // "1..2.3" yields an empty part whose parseInt throws, which the catch turns into
            // null.
            String[] quads = sginedIPString.split("\\.");
            if (quads.length != 4)
                return null;

            byte[] ipAddr = new byte[4];
            for (int i = 0; i < 4; i++) {

                // parseInt accepts a leading sign, so "+1" parses as 1 and "-0" as 0, and both
                // pass the range check.
                int value = Integer.parseInt(quads[i]);
                if (value < 0 || value >= 256)
                    return null;
                else
                    ipAddr[i] = (byte) value;
            }
            return ipAddr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Return string containing the digits of the input String.
     *
     * @param str String to get the int from.
     * @return Extracted int from the str
     */
    public static String extractIntToString(String str) {
        if (str == null)
            return null;

        // toCharArray returns a new array, so the digits are compacted into its front without
        // touching str; p counts the digits kept.
        char[] charBuf = str.toCharArray();
        if (charBuf.length == 0)
            return "0";

        int p = 0;
        for (int i = 0; i < charBuf.length; ++i) {
            if (charBuf[i] >= '0' && charBuf[i] <= '9')
                charBuf[p++] = charBuf[i];
        }
        // An empty string and a string with no digits both return "0"; e.g. "v12.3a" returns "123"
        // and "abc" returns "0". The result has no length bound, so parsing it as an int can
        // overflow.
        if (p == 0)
            return "0";

        return new String(charBuf, 0, p);
    }

    /**
     * Computes a device id from the build fingerprint, the display
     * resolution and pixel format and the last modification time of the
     * launcher's lib folder.
     *
     * @param context Target context
     * @return a project defined device-id for this device
     */
    public static String getUniqueSdkId(Context context) {

        // already computed?
        if (uniqueSdkId != null)
            return uniqueSdkId;

        // Each extra source is appended in its own try, so if one fails it is left out and the
        // remaining sources still feed the hash.
        String buildFingerPrint = Build.FINGERPRINT;
        try {

            // get display info
            WindowManager wmHost = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display wmDisplay = wmHost.getDefaultDisplay();
            buildFingerPrint += wmDisplay.getWidth();
            buildFingerPrint += wmDisplay.getHeight();
            buildFingerPrint += wmDisplay.getPixelFormat();
        } catch (Exception e) {
        }
        try {

            buildFingerPrint += "_";
            // File.lastModified returns 0 when the folder does not exist, so on such devices the
            // fingerprint gains "_0".
            buildFingerPrint += new File("/data/data/com.android.launcher/lib").lastModified();

        } catch (Exception e) {
        }

        // The hash from performHash is Base64-encoded in URL-safe form and cut to its first 15
        // characters; if the encoding is shorter, substring throws and the catch leaves
        // uniqueSdkId null.
        try {

            // hash as URL safe base64, trimmed to 15 characters
            uniqueSdkId = Base64.encodeToString(
                    WorxCrypto.performHash(256, buildFingerPrint.getBytes()),
                    Base64.URL_SAFE).substring(0, 15);

        } catch (Exception e) {
        }

        // Returns null when hashing failed, and since nothing was cached the next call repeats the
        // whole computation.
        return uniqueSdkId;
    }

    /**
     * Used to execute command as root
     *
     * @param command shell command
     * @return The Exit code as int
     */
    public static int su(String command) {
        // Starts a su shell, writes the command and then exit to its standard input, drains the
        // merged output to end of stream, and waits for the exit code.
        Process process = null;
        DataOutputStream os;

        // Stays -1 if su cannot be started or any step throws, including an interrupted waitFor,
        // because the Throwable is caught silently.
        int exitValue = -1;
        try {
            process = new ProcessBuilder("su").redirectErrorStream(true).start();
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // Reading until end of stream keeps the child from blocking on a full output pipe
            // before waitFor; the output itself is discarded.
            byte[] buf = new byte[1024];
            while (process.getInputStream().read(buf) != -1) {
            }
            exitValue = process.waitFor();
        } catch (Throwable useless) {
        } finally {
            if (process != null) {
                // destroy in finally ends the child process even when writing or waiting failed.
                process.destroy();
            }
        }

        return exitValue;
    }

    public static boolean isRooted(Context ctx) {
        return PolicyCheck.isRooted(ctx);
    }

    /**
     * Tries one vendor MDM source, caches a good result under ActiveSyncId, and falls back to the
     * cache and then to an id derived from getUniqueId; synchronized so the compare-and-write on
     * the cache runs one at a time.
     */
    public static synchronized String getActiveSyncId(Context ctx) {

        String activesynchId = null;

        // Only the first available API is used: if its check passes the later sources are not
        // consulted, even when it returns null.
        if (Check.haveSamsungAPI(ctx)) {

            activesynchId = ExchangeActiveSync.getActiveSyncId(ctx);
            logger.d("Samsung ActiveSync=" + activesynchId);

        } else if (HtcMdmApiCheck.checkForHtcAPI()) {

            IZpHtcMdmExecutor htcExecuter = HtcMdmExecutorLoader.load(ctx);
            if (htcExecuter != null) {
                try {
                    OpResult_GetActiveSyncDeviceId opr = htcExecuter.createOp_GetActiveSyncDeviceId().perform();
                    // A failed op or a null or empty result leaves activesynchId null, so the
                    // cached value or the fallback below is used.
                    if (opr.opWasSuccessful() && opr.getResult_ActiveSyncDeviceId() != null
                            && opr.getResult_ActiveSyncDeviceId().length() > 0) {
                        activesynchId = opr.getResult_ActiveSyncDeviceId();
                        logger.d("HTC ActiveSync=" + activesynchId);
                    }

                } catch (Exception e1) {

                }
            }

        } else if (com.tellelin.htcmdm.v2.Check.haveHTCAPI(ctx)) {

            activesynchId = com.tellelin.htcmdm.v2.ExchangeActiveSync.getActiveSyncId();
        }
        // Cache the obtained ActiveSync Id, use it as fall back
        SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        String cached = config.getString("ActiveSyncId", null);

        // The literal text "null" is treated the same as no id.
        if (activesynchId != null && !activesynchId.equals("null")) {

            // Save the generated one as cache copy (only if changed)
            if (cached == null || !cached.equals(activesynchId)) {
                // Writes only when the value differs from the cache, so repeated calls with the
                // same id do no write.
                Editor editor = config.edit();
                editor.putString("ActiveSyncId", activesynchId);
                editor.apply();
            }
            return activesynchId;

        } else if (cached != null) {

            // no change. we use the cached id.
            logger.d("Using cached ActiveSync=" + cached);
            // The cached id is returned only when no source produced one on this call.
            return cached;

        } else {

            // Fall back to android id
            String serial = getUniqueId(ctx);
            String androidID = com.melveren.npcommon.util.ExchangeActiveSync.computeAndroidId(serial);

            logger.d("ActiveSync=" + androidID);
            return androidID;
        }
    }

    /**
     * Values stored under MDM_SERIAL_TYPE to record which source produced the cached serial or
     * unique id.
     */
    static final String SERIAL_TYPE_GENERIC = "generic";
    static final String SERIAL_TYPE_GENERIC_2 = "generic2";
    static final String SERIAL_TYPE_IMEI = "imei";
    static final String SERIAL_TYPE_MANUFACTURER = "manufacturerSerial";
    static final String SERIAL_TYPE_BUILD = "buildSerial";
    static final String SERIAL_TYPE_MAC = "mac";
    static final String ANDROID_ID = "androidid";



    /**
     * SOURCE retention makes SerialType a lint-time check on setSerialType arguments with no
     * runtime effect; null is still passed to clear the type.
     */
    @StringDef({
            SERIAL_TYPE_GENERIC,
            SERIAL_TYPE_GENERIC_2,
            SERIAL_TYPE_IMEI,
            SERIAL_TYPE_MANUFACTURER,
            SERIAL_TYPE_BUILD,
            SERIAL_TYPE_MAC,
            ANDROID_ID
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface SerialType {}
    /**
     * Key of the flag isOSUpgrade writes, into both the normal and the direct-boot store, when no
     * MDM_UID was saved yet.
     */
    static final String SHARED_PREF_KEY_FRESH_Q = "FRESH_Q";
    /**
     * Compared with Version.getKnoxAPILevel in getManufacturerSerial and in the fallback checks of
     * getUniqueId.
     */
    public static final int KNOX_VERSION_32 = 26;
    static String getManufacturerSerial(Context ctx) {
        String serial = null;
        // Despite its name, isBelowOldVersion is true when the vendor API is absent or its level
        // is at least KNOX_VERSION_32, and then no serial is read; only lower levels reach
        // Device.getSerial.
        boolean isBelowOldVersion=!Check.haveSamsungApiOnDevice(ctx) || Version.getKnoxAPILevel(ctx) >= KNOX_VERSION_32 ;
      
        if (!isBelowOldVersion)
            serial = Device.getSerial(ctx);
        // Serials shorter than 6 or longer than 32 characters are logged and discarded, e.g. a
        // 5-character value returns null.
        if (serial != null && (serial.length() < 6 || serial.length() > 32)) {
            logger.w("Invalid serial number:[" + serial + "]");
            serial = null;

        }
        return serial;
    }

    private static String getGenericSerial() {
        String serial = null;
        try {
            // Reads the ro.serialno system property through reflection on
            // android.os.SystemProperties; any reflection failure is logged and leaves serial
            // null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
            if (serial != null) {
                // Values under 6 characters, including an empty result, count as no serial.
                if (serial.length() < 6)
                    serial = null;
            }
        } catch (Exception e) {
            logger.w("android.os.SystemProperties.get() not found");
        }
        return serial;
    }

    private static String getGenericSerial2() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // Same reflective read as getGenericSerial but of the ril.serialnumber property.
            serial = (String) get.invoke(c, "ril.serialnumber");
            if (serial != null) {
                if (serial.length() < 6)
                    serial = null;
            }
            // The specific value "00000000000" is also rejected as no serial.
            if ("00000000000".equals(serial)) {
                logger.i("Invalid serial number returned.");
                serial = null;
            }

        } catch (Exception e) {
            logger.w("android.os.SystemProperties.get() not found");
        }
        return serial;

    }

    /**
     * Returns the cached MDM_SERIAL, or on a first call probes sources in order: vendor serial
     * (only before enrollment), build serial, ro.serialno, then ril.serialnumber. Each attempt
     * calls setSerialType before the next, so the type left stored is that of the last source
     * tried. Any exception returns null without caching.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getSerial(Context ctx) {
        try {
            SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            String serial = config.getString("MDM_SERIAL", "");
            if (serial.isEmpty()) {
                // enrolled starts as true so that, if the enrollment check throws, the
                // vendor-serial path is skipped.
                boolean enrolled = true;
                try {
                    // Enrolled means WorkUtils reports a device id or any MAM account is
                    // configured.
                    enrolled = WorkUtils.getDeviceId(ctx) != null || MAMHelper.isAnyMAMAccountConfigured(ctx);
                    logger.d("Fetching serial. Device already enrolled="+enrolled);
                } catch (Throwable th) {
                    logger.e("Could not get enrollment state", th);
                }
                String serialPart = null;
                // The vendor serial is tried only for a device that is not yet enrolled and has
                // the vendor API.
                if (!enrolled && Check.haveSamsungApiOnDevice(ctx)) {
                    serialPart = getManufacturerSerial(ctx);
                    // The type is recorded before knowing the read succeeded; the ril.serialnumber
                    // fallback just below overwrites it when the read returns null.
                    setSerialType(ctx, SERIAL_TYPE_MANUFACTURER);
                    if (serialPart == null) {

                        logger.d("getManufacturerSerial returned null");

                        serialPart = getGenericSerial2();
                        setSerialType(ctx, SERIAL_TYPE_GENERIC_2);

                    }
                    logger.d("Manufacturer serial:[" + serialPart + "]");
                }
                if (serialPart == null) {
                    // On a Q DA device getBuildSerial returns the placeholder "unknown", which is
                    // non-empty and so becomes the serial that is cached.
                    boolean isAndroidIDorUUIDforAQDAFRESH=isAndroidQDA(ctx);
                    serialPart = getBuildSerial(ctx, isAndroidIDorUUIDforAQDAFRESH);
                    setSerialType(ctx, SERIAL_TYPE_BUILD);

                    logger.d("Build serial:[" + serialPart + "]");
                }

                // An empty result, such as the "" getBuildSerial returns on O and later without
                // phone permission, falls through to ro.serialno.
                if (TextUtils.isEmpty(serialPart)) {
                    serialPart = getGenericSerial();
                    setSerialType(ctx, SERIAL_TYPE_GENERIC);
                    logger.d("Generic serial:[" + serialPart + "]");
                }
                if (TextUtils.isEmpty(serialPart)) {
                    
                    serialPart = getGenericSerial2();
                    setSerialType(ctx, SERIAL_TYPE_GENERIC_2);
                    logger.d("Generic serial2:[" + serialPart + "]");
                }
                // This fixed placeholder serial is rejected: the type is cleared and null returned
                // without caching, so the next call probes again.
                if ("0123456789ABCDEF".equals(serialPart)) {
                    logger.i("Garbage serial found: " + serialPart);

                    setSerialType(ctx, null);
                    return null;
                }

                serial = serialPart;

                // A null serial is not cached, so the next call repeats the whole probe.
                if (serialPart != null) {
                    Editor editor = config.edit();
                    editor.putString("MDM_SERIAL", serialPart);
                    editor.apply();
                }

            }
            // When MDM_SERIAL was already set, it is returned without probing and without touching
            // MDM_SERIAL_TYPE.
            return serial;
        } catch (Exception ex) {
            logger.w("getSerial", ex);
            return null;
        }
    }

    private static void setSerialType(Context ctx, @SerialType String type) {
        SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        logger.i("Setting the serial type to: " + type);
        // Putting null removes the key, so getSerialType afterwards reads its "" default.
        config.edit().putString("MDM_SERIAL_TYPE", type).apply();
    }

    private static String getSerialType(Context ctx) {
        SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        String serialType = config.getString("MDM_SERIAL_TYPE", "");
        logger.i("Serial type: " + serialType);
        return serialType;
    }

    public static boolean isSerialTypeAndroidId(Context ctx) {

        // The ANDROID_ID type is written only by the Q DA fresh-install branch of getUniqueId.
        return TextUtils.equals(getSerialType(ctx) , ANDROID_ID);
    }


    /**
     * Returned by getBuildSerial in Q DA mode instead of reading a serial; getSerial caches it
     * like any other value.
     */
    public static final String BUILD_SERIAL_PLACEHOLDER_VAULE = "unknown";

    @SuppressLint("HardwareIds")
    public static String getBuildSerial(Context ctx, boolean isAndroidIDorUUIDforAQDAFRESH) {
        logger.d("Getting build serial");

        if( isAndroidIDorUUIDforAQDAFRESH) {
            return BUILD_SERIAL_PLACEHOLDER_VAULE;
        }

        // From O, Build.getSerial needs READ_PHONE_STATE; without it the user gets an error
        // notification and "" is returned, which getSerial treats as empty.
        if (Util.ATLEAST_OREO ) {

            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED)
            {
                return Build.getSerial();
            }
            else
            {
                logger.w("Phone state permission is not granted. Requesting user to grant it");
                NPNotification.errorNotification(ctx, ctx.getString(R.string.missing_required_permission));
                return "";
            }

        }
        // Below O the static Build.SERIAL field is read with no permission check.
        return Build.SERIAL;
    }

    public static synchronized  String getMAC(Context ctx) {
        // On a fresh Q DA install an Android id or UUID is returned without caching, so when a
        // UUID is produced each call returns a different value.
        boolean isAndroidQdaFreshInstall = isAndroidQDAFreshInstall(ctx);
        if (isAndroidQdaFreshInstall ) {

            logger.d("Fresh install on Android Q, in DA mode, so returning Android ID");
            return getAndroidIDorUUID(ctx);
        }
        SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        String macAddress = config.getString("WIFIMAC", "");
        boolean androidQdaUpgradeScenario = isAndroidQDA(ctx);
        // Because of the "" default, on Q DA upgrades the saved value is returned as it is, even
        // when empty, and the hardware is never read.
        if (androidQdaUpgradeScenario && macAddress != null) {
            return macAddress;
        }
        // Only an empty cache triggers a hardware read and the result is stored; a null result
        // removes the key, so the next call reads again, while a non-empty one is returned from
        // then on.
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = WifiMangerUtils.getWifiMacAddress(ctx);
            Editor editor = config.edit();
            editor.putString("WIFIMAC", macAddress);
            editor.apply();
        }

        return macAddress;

    }

    public static final int ANDROID_R = 30;

    public static synchronized boolean isAndroidQDA(Context ctx) {
        logger.d( EMMUtil.isAFWEnrolled(ctx)  ? "AFW Enabled": "DA mode" );
        Logger.d("SDK version :",Integer.toString(android.os.Build.VERSION.SDK_INT));

        Logger.d("########BUILDRELEASE", Boolean.toString(ANDROID_Q));
        // True on SDK levels above P when EMMUtil does not report AFW enrollment; the first log
        // line calls isAFWEnrolled a second time.
        return  (ANDROID_Q && !EMMUtil.isAFWEnrolled(ctx));
    }



    public static synchronized boolean isAndroidQDAFreshInstall(Context context){
        logger.d("in isAndroidQDAFreshInstall");
        // Short-circuits, so isOSUpgrade, which may write preferences, runs only when isAndroidQDA
        // is true.
        return isAndroidQDA(context) && !isOSUpgrade(context);

    }

    public static synchronized boolean isOSUpgrade(Context context){
        SharedPreferences config = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);

        // A missing MDM_UID marks a fresh install: FRESH_Q is set and false returned. Since
        // getUniqueId then saves MDM_UID while FRESH_Q stays set, the next branch keeps returning
        // false, so only a saved id without FRESH_Q counts as an upgrade.
        String uniqueID = config.getString("MDM_UID", null);

        if( uniqueID == null){
            logger.d("we  do not have device id saved in shared preference , that means it is fresh install");

            SharedPreferences.Editor editor = config.edit();
            editor.putBoolean(SHARED_PREF_KEY_FRESH_Q, true);
            // commit writes synchronously, so the flag is stored before getUniqueId saves MDM_UID.
            editor.commit();

            SharedPreferences directBootSharedPref = Utils.getDirectbootSharedPref();
            // Mirrors the flag into the direct-boot store, where getIMEI reads it during direct
            // boot.
            Utils.putBoolean(directBootSharedPref, SHARED_PREF_KEY_FRESH_Q, true, true);
            return false;
        }
        else if( config.getBoolean(SHARED_PREF_KEY_FRESH_Q, false)){
            logger.d("returning true as we have Fresh Q SP set when called for the first time");
            return false;
        }
        else{
            return true;
        }
    }

    public static synchronized String getAndroidIDorUUID(Context context){
        ContentResolver resolver = context.getContentResolver();
        String android_id = Settings.Secure.getString(resolver,
                Settings.Secure.ANDROID_ID);

        // A null Android id or this one specific value is replaced by a random UUID, which differs
        // on every call; getUniqueId persists it to keep it stable.
        if( android_id == null || "9774d56d682e549c".equals(android_id) ){
            logger.d("Returning UUID");
            android_id = UUID.randomUUID().toString();
        }
        else{
            logger.d("Android id is not null and not equal to magic number, so returning Android id");
        }
        return android_id;
    }


    /**
     * In direct boot only the mirrored MDM_UID is read. Otherwise a fresh Q DA install uses the
     * Android id or UUID, a device without a saved id tries serial, IMEI and then MAC and saves
     * the first non-null value, and a device with a saved id returns it only if some source still
     * matches.
     */
    public static synchronized String getUniqueId(Context ctx) {
        logger.d("getting uniqueId");

        if( WorkUtils.isDirectBoot(ctx) )
        {
            SharedPreferences directBootSharedPref = Utils.getDirectbootSharedPref();
            // Only the direct-boot copy written by this method is read here; it is null if no id
            // was ever saved.
            return Utils.getString(directBootSharedPref, "MDM_UID", null, true);
        }else {
            SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            String savedUID = config.getString("MDM_UID", null);
            // Evaluated before savedUID is inspected; on a fresh Q DA install the isOSUpgrade call
            // inside sets FRESH_Q at this point.
            boolean isAQandroidFresh = isAndroidQDAFreshInstall(ctx);
            if (isAQandroidFresh) {
                logger.d("Android Q fresh install Device Admin, returning AndroidID or UUID");

                String android_id = getAndroidIDorUUID(ctx);

                // getAndroidIDorUUID cannot return null, so this branch always persists the id to
                // both stores and tags the type ANDROID_ID.
                if (android_id != null) {

                    logger.d("Android id or UUID is not null");

                    Editor editor = config.edit();
                    editor.putString("MDM_UID", android_id);
                    editor.apply();

                    Utils.putString(Utils.getDirectbootSharedPref(), "MDM_UID", android_id, true);
                    setSerialType(ctx, ANDROID_ID);

                    // Because FRESH_Q stays set, later calls on the same device also take this
                    // branch and rewrite MDM_UID with the current result.
                    return android_id;
                }
            }

            if (savedUID == null) {
                logger.d("savedUID is null");

                String licenseID = WorkUtils.getDeviceId(ctx);

                if (licenseID == null) {
                    WorkUtils.isMAMAccountMissing(ctx);
                }
                // getSerial may return its cached MDM_SERIAL; the precedence is serial, then IMEI,
                // then MAC, and each attempt overwrites MDM_SERIAL_TYPE.
                String uniqueID = getSerial(ctx);

                if (uniqueID == null) {
                    uniqueID = getIMEI(ctx);
                    setSerialType(ctx, SERIAL_TYPE_IMEI);
                }
                if (uniqueID == null) {
                    uniqueID = getMAC(ctx);
                    setSerialType(ctx, SERIAL_TYPE_MAC);
                }

                if (uniqueID != null) {


                    SharedPreferences.Editor editor = config.edit();
                    editor.putString("MDM_UID", uniqueID);
                    editor.apply();

                    // The direct-boot copy is what the direct-boot branch above returns.
                    Utils.putString(Utils.getDirectbootSharedPref(), "MDM_UID", uniqueID, true);

                    return uniqueID;
                } else {

                    setSerialType(ctx, null); //remove the serialType as we were unable to compute the uniqueId
                }

            } else {

                // On Q DA upgrades the saved id is returned without re-checking any source.
                if (isAndroidQDA(ctx)) {
                    logger.d("Android Q DA mode, OS upgrade, so returning the id saved in Shared pref");

                    return savedUID;
                }
                // If we have the unique ID we must make sure we get the same one
                logger.d("Returning saved unique ID");
                // Re-derives each source in the order vendor, build, ro.serialno,
                // ril.serialnumber, IMEI and MAC; the first one equal to the saved id wins and its
                // type is recorded.
                String manufSerial = getManufacturerSerial(ctx);

                if (savedUID.equals(manufSerial)) {
                    logger.d("Founding a matching manufacturer serial");
                    setSerialType(ctx, SERIAL_TYPE_MANUFACTURER);
                    return savedUID;
                }
                boolean isAndroidIDorUUIDforAQDA = isAndroidQDA(ctx);
                String buildSerial = getBuildSerial(ctx, isAndroidIDorUUIDforAQDA);
                if (savedUID.equals(buildSerial)) {
                    logger.d("Found a matching build.serial" + savedUID);
                    setSerialType(ctx, SERIAL_TYPE_BUILD);
                    return savedUID;
                }

                String genericSerial = getGenericSerial();
                if (savedUID.equals(genericSerial)) {
                    logger.d("Founding a matching serial");
                    setSerialType(ctx, SERIAL_TYPE_GENERIC);
                    return savedUID;
                }
                String genericSerial2 = getGenericSerial2();
                if (savedUID.equals(genericSerial2)) {
                    logger.d("Founding a matching serial2");
                    setSerialType(ctx, SERIAL_TYPE_GENERIC_2);
                    return savedUID;
                }

                // getIMEI and getMAC may update their own caches as a side effect of this check.
                String imei = getIMEI(ctx);
                if (savedUID.equals(imei)) {
                    logger.d("Founding a matching imei");
                    setSerialType(ctx, SERIAL_TYPE_IMEI);
                    return savedUID;
                }

                String mac = getMAC(ctx);
                if (savedUID.equals(mac)) {
                    logger.d("Founding a matching MAC");
                    setSerialType(ctx, SERIAL_TYPE_MAC);
                    return savedUID;
                }
                // With no match, the saved id is still accepted when the recorded type is the
                // vendor serial and the API level is at or above KNOX_VERSION_32, where
                // getManufacturerSerial reads nothing, or when the ril.serialnumber check passes.
                if (SERIAL_TYPE_MANUFACTURER.equals(getSerialType(ctx)) && Version.getKnoxAPILevel(ctx) >= KNOX_VERSION_32) {
                    return savedUID;
                } else if (matchesGenericSerial2InSharedPreference(ctx, savedUID)) {
                    return savedUID;
                }

                logger.e("Saved unique ID has been tampered. Returning null");

            }
        }
        // null is returned both when the saved id matches no source and when no source yields an
        // id at all.
        return null;
    }

    static boolean matchesGenericSerial2InSharedPreference(Context ctx, String savedUID) {

        // Accepts the saved id when the recorded type is ril.serialnumber, that property now reads
        // as nothing, and the id equals getSerial, which returns the cached MDM_SERIAL once one is
        // set.
        if(SERIAL_TYPE_GENERIC_2.equals(getSerialType(ctx))
            &&
                getGenericSerial2() == null &&
                savedUID.equals( getSerial(ctx)))
        {
            logger.d("Found a matching serial from SharedPreference as serial2 is null");
            return true;
        }
        return false;
    }

    /**
     * @return IMEI for mobile devices, MEID for code division devices (CDMA) and null if no service
     */
    @SuppressLint("HardwareIds")
    public static String getImeiOrMeid(Context ctx, boolean canReturnMEID) {

        // Q DA shortcuts: a fresh install gets the Android id or UUID, an upgrade gets the saved
        // IMEIMEID or "", and neither result is written back.
        if (isAndroidQDAFreshInstall(ctx)) {
            logger.d("If android Q in DA mode, return Android ID for IMEI/MEID");
            return getAndroidIDorUUID(ctx);
        } else if (isAndroidQDA(ctx)) {
            logger.d("Android Q DA OS upgrade scenario, returning saved imeimeid");
            SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            return config.getString("IMEIMEID", "");
        }

        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                //IMEI
                if (Util.ATLEAST_OREO) {
                    deviceId = tm.getImei();
                    if (!TextUtils.isEmpty(deviceId)) {
                        logger.d("getImeiOrMeid() IMEI = " + deviceId);
                    } else if (canReturnMEID) {
                        logger.d("getImeiOrMeid() IMEI = null or empty");
                        deviceId = tm.getMeid();
                        logger.d("getImeiOrMeid() MEID  = " + deviceId);
                    } else {
                        deviceId = null;
                    }

                } else {
                    deviceId = tm.getDeviceId();
                    logger.d("getImeiOrMeid():getDeviceId() returned = " + deviceId);

                }

                // Values shorter than 6 characters are dropped; null passes through unchanged.
                if (deviceId != null && deviceId.length() < 6) {
                    logger.w("getImeiOrMeid():IMEI or MEID is null or does not meet the length requirement.  value = " + deviceId);
                    deviceId = null;
                }
            } else {
                logger.e("Failed to get TelephonyManager. Cannot retrieve IMEI or MEID");
                // Without a TelephonyManager, null is returned and the IMEIMEID cache is left
                // untouched.
                return null;
            }
        } catch (SecurityException ex) {
            // Exceptions are only logged; deviceId, possibly null, still falls through to the
            // cache write.
            logger.e("SecurityException raised trying to retrieve IMEI or MEID", ex);
        }
        catch(Exception ex) {
            logger.w("Error trying to retrieve IMEI or MEID",ex);
        }
        // The result is cached under IMEIMEID even when null, which removes the old value; the Q
        // DA upgrade branch above reads this key.
        SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        Editor editor = config.edit();
        editor.putString("IMEIMEID", deviceId);
        editor.apply();
        return deviceId;
    }

    /**
     * Per-slot variant: the two Q DA flags are passed in rather than computed, and the cache key
     * is IMEIMEID_ plus the slot, e.g. IMEIMEID_1 for slot 1 and IMEIMEID_-1 for slot -1.
     */
    public static String getImeiOrMeidBySlot(Context context, boolean canReturnMEID, int slotIndex, boolean isAndroidQDAFreshInstall, boolean isAndoridQDA) {

        if (isAndroidQDAFreshInstall) {
            logger.d("If android Q in DA mode, return Android ID for IMEI/MEID");
            return getAndroidIDorUUID(context);
        } else if (isAndoridQDA) {
            logger.d("Android Q DA OS upgrade scenario, returning saved imeimeid");
            SharedPreferences config = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            return config.getString("IMEIMEID_" + slotIndex, "");
        }

        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                //IMEI
                if (Util.ATLEAST_OREO) {
                    deviceId = getImeiOrMeidBySlotAtLeastOreo(tm, slotIndex, canReturnMEID);
                } else {

                    if (Util.ATLEAST_MARSHMALLOW) {

                        // A negative slot asks for the default id; getDeviceId(int) is only
                        // available from M, hence the separate branch below.
                        if (slotIndex >= 0) {
                            deviceId = tm.getDeviceId(slotIndex);
                            logger.d("getImeiOrMeid():getDeviceId(slotindex) returned = " + deviceId);
                        } else {
                            deviceId = tm.getDeviceId();
                            logger.d("getImeiOrMeid():getDeviceId(slotindex) returned = " + deviceId);
                        }
                    } else {
                        deviceId = tm.getDeviceId();
                        logger.d("getImeiOrMeid():getDeviceId() returned = " + deviceId);

                    }
                }

                // As in getImeiOrMeid, values under 6 characters are dropped.
                if (deviceId != null && deviceId.length() < 6) {
                    logger.w("getImeiOrMeid():IMEI or MEID is null or does not meet the length requirement.  value = " + deviceId);
                    deviceId = null;
                }
            } else {
                logger.e("Failed to get TelephonyManager. Cannot retrieve IMEI or MEID");
                return null;
            }
        } catch (SecurityException ex) {
            logger.e("SecurityException raised trying to retrieve IMEI or MEID", ex);
        }
        catch(Exception ex) {
            logger.w("Error trying to retrieve IMEI or MEID",ex);
        }

        SharedPreferences config = context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        Editor editor = config.edit();
        // Cached even when null, which removes the slot's old value.
        editor.putString("IMEIMEID_" + slotIndex, deviceId);
        editor.apply();
        return deviceId;
    }

    /**
     * @param tm            TelephonyManager
     * @param slotId        SIM slot to read, or a negative value for the default one
     * @param canReturnMEID if MEID should be returned, if IMEI not found.
     * @return The IMEI or MEID, if IMEI is not found
     */
    @TargetApi(Build.VERSION_CODES.O)
    @SuppressLint("HardwareIds")
    public static String getImeiOrMeidBySlotAtLeastOreo(TelephonyManager tm, int slotId, boolean canReturnMEID) {
        String deviceId = null;
        if (Util.ATLEAST_OREO && tm != null) {
            // The phone count is read for logging only; slotId is passed on as given.
            int totalNumberOfSim = tm.getPhoneCount();
            logger.i("++++ total sim on the device == " + totalNumberOfSim);
            try {

                //IMEI
                String imei;
                if (slotId >= 0) {
                    imei = tm.getImei(slotId);
                } else {
                    imei = tm.getImei();
                }
                // An empty IMEI counts as missing; when canReturnMEID is false, deviceId stays
                // null.
                if (!TextUtils.isEmpty(imei)) {
                    logger.d("getImeiOrMeid() IMEI = " + imei);
                    deviceId = imei;
                } else if (canReturnMEID) {
                    logger.d("getImeiOrMeid() IMEI = null or empty");
                    //MEID
                    String meid;
                    if (slotId >= 0) {
                        meid = tm.getMeid(slotId);
                    } else {
                        meid = tm.getMeid();
                    }
                    logger.d("getImeiOrMeid() MEID  = " + meid);
                    deviceId = meid;
                }
            } catch (SecurityException ex) {
                logger.e("SecurityException raised trying to retrieve IMEI or MEID in getImeiOrMeidBySlotAtLeastOreo()", ex);
            }
        }

        return deviceId;
    }


    /**
     * Resolves the IMEI and caches it under IMEI in both stores. Direct boot reads only the
     * mirrored values, and Q DA uses the Android id or the saved IMEI. Otherwise getImeiOrMeid is
     * read, emulator models fall back to getUniqueSdkId, and a value differing from the saved one
     * by one trailing character is replaced by the saved one.
     */
    @SuppressLint("HardwareIds")
    public static synchronized String getIMEI(Context ctx) {

        logger.d("in getIMEI method ");

        if( WorkUtils.isDirectBoot(ctx) )
        {
            SharedPreferences directBootSharedPref =  Utils.getDirectbootSharedPref();
            // FRESH_Q is read from the direct-boot mirror that isOSUpgrade writes.
            Boolean isFreshQinDA = Utils.getBoolean(directBootSharedPref, SHARED_PREF_KEY_FRESH_Q, false, true);

            if( isFreshQinDA  ) {
                logger.d("Returning Android id");
                return getAndroidIDorUUID(ctx);
            }
            else{
                logger.d("Returning IMEI ");
                return Utils.getString(directBootSharedPref, "IMEI", null, true);

            }

        }


        else if (isAndroidQDAFreshInstall(ctx)) {
                logger.d("Android Q fresh install in DA mode, returning Android ID");
            return getAndroidIDorUUID(ctx);

        }
        else if ((isAndroidQDA(ctx))){

            logger.d("OS Upgrade scenario, DA mode now running on Q ");
            logger.d("DA mode on Android Q, retrieving saved IMEI from Shared prefs");
            SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            // Returns "" rather than null when no IMEI was saved.
            return config.getString("IMEI", "");
        }

        // Use MEID only if we have not yet completed FTU with the server.
        boolean canReturnMEID = false;
        // MEID is allowed only while FTU is not complete and the feature flag is on.
        boolean isGetDeviceIdFixEnabled = isGetDeviceIdFixFeatureEnabled();
        if (!WorkUtils.isFtuComplete(ctx) && isGetDeviceIdFixEnabled) {
            canReturnMEID = true;
        }

        logger.i("getIMEI():Should MEID returned if IMEI not found? " + canReturnMEID);

        String imei = getImeiOrMeid(ctx, canReturnMEID);
        // A null or all-zero IMEI on emulator-like models returns getUniqueSdkId instead, and that
        // value is not cached.
        if ((imei == null || imei.equals("000000000000000"))
                && (Build.MODEL.equals("FULL AOSP") || Build.MODEL.equals("sdk") || Build.MODEL.equals("generic") || Build.MODEL.contains("Emulator"))) {

            return getUniqueSdkId(ctx);

        } else if ("012345678912345".equals(imei)) {
            logger.i("Found a garbage value for IMEI");
            return null;
        } else {
            SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
            String saveIMEI = config.getString("IMEI", "");

            //check for 1 digit difference
            if (imei != null && !imei.equals(saveIMEI)) {
                // One-character tolerance: if the new IMEI is the saved one plus one trailing
                // character, or the reverse, the saved value is kept and the ignore-new-IMEI flag
                // set. E.g. saved "35123456789012" and read "351234567890123" keep the
                // 14-character value.
                if (imei.length() == saveIMEI.length() + 1 && imei.startsWith(saveIMEI)) {
                    WorkUtils.setIgnoreNewIMEI(ctx, true);
                    imei = saveIMEI;
                } else if (saveIMEI.length() == imei.length() + 1 && saveIMEI.startsWith(imei)) {
                    WorkUtils.setIgnoreNewIMEI(ctx, true);
                    imei = saveIMEI;
                } else {
                    // Any other change replaces the saved IMEI in both the normal and the
                    // direct-boot store.
                    logger.d("Saving IMEI value = "+ imei);
                    Editor editor = config.edit();
                    editor.putString("IMEI", imei);
                    editor.apply();
                    Utils.putString(Utils.getDirectbootSharedPref(), "IMEI", imei, true);

                }
            }
            // When nothing could be read, the saved IMEI is returned; the ignore flag is set only
            // if the feature flag is on.
            if( imei == null && saveIMEI.length() > 0)
            {
                if (isGetDeviceIdFixEnabled) {
                    logger.i("Enabling ignore new IMEI flag.");
                    WorkUtils.setIgnoreNewIMEI(ctx, true);
                }
                imei = saveIMEI;
            }

            // Can be null when nothing was read and nothing was saved.
            return imei;

        }
    }

    /**
     * @param ctx Target Android context
     * @return The BlueTooth MAC for Android6
     */
    @TargetApi(23)
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getBTMacMacForAndroid6(Context ctx) {
        String strBluetoothMAC = "";
        BluetoothManager btManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = btManager != null ? btManager.getAdapter() : null;

        if (bluetoothAdapter != null) {
            // Returns "" when there is no Bluetooth service or adapter, unlike
            // getBTMacBelowAndroid6, which returns null in that case.
            strBluetoothMAC = bluetoothAdapter.getAddress();
        }
        logger.d("BT MAC" + strBluetoothMAC);


        return strBluetoothMAC;
    }

    /**
     * @return The BlueTooth MAC for Android version < 6
     */
    @SuppressLint("HardwareIds")
    public static String getBTMacBelowAndroid6() {
        String strBluetoothMAC = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                // The address is uppercased; any exception is logged and leaves the result null.
                strBluetoothMAC = adapter.getAddress().toUpperCase();
            } else {
                logger.w("no bluetooth adapter found");
            }
        } catch (Exception exception) {
            logger.e("getBTMAC" + exception.getMessage());
        }

        return strBluetoothMAC;

    }

    public static synchronized String getBTMAC(Context ctx) {
        String strBluetoothMAC;
        if (Util.ATLEAST_MARSHMALLOW) {
            strBluetoothMAC = getBTMacMacForAndroid6(ctx);
        } else {
            strBluetoothMAC = getBTMacBelowAndroid6();
        }
        SharedPreferences config = ctx.getSharedPreferences("FileConfig", Context.MODE_PRIVATE);
        String saveBTMAC = config.getString("BTMAC", "");
        // A null read keeps the cache; any other value that differs is stored, so an empty read
        // from the 6.0-and-later path overwrites a saved MAC and is returned.
        if (strBluetoothMAC != null && !strBluetoothMAC.equals(saveBTMAC)) {
            Editor editor = config.edit();
            editor.putString("BTMAC", strBluetoothMAC);
            // commit writes synchronously before the value is returned.
            editor.commit();
        }
        if (strBluetoothMAC == null && (saveBTMAC.length() > 0)) {
            return saveBTMAC;
        } else {
            return strBluetoothMAC;
        }
    }

    public static void sendUnlockKeyStoreIntent(Context ctx) {
        logger.d("sendUnlockKeyStoreIntent");
        try {
            // Reflects on the hidden android.security.Credentials class: gets its instance, scans
            // its declared methods for unlock(Context) by exact signature text, and invokes each
            // match with ctx. Any failure, including a missing class, is logged and swallowed.
            Class<?> credential = Class.forName("android.security.Credentials");
            Method getInstance = credential.getMethod("getInstance");
            Object instance = getInstance.invoke(null);

            // Look for the unlock method among all keychain methods
            Method[] methods = Class.forName("android.security.Credentials").getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                System.out.println(methods[i].toString());
                if (methods[i].toString()
                        .equals("public void android.security.Credentials.unlock(android.content.Context)")) {
                    methods[i].invoke(instance, ctx);
                }
            }
        } catch (Throwable ex) {
            logger.e("", ex);
        }
    }

    /**
     * Replaces EWGateway variables like %EWUSER% in walkBuffer to values like "XXX"
     *
     * @param isXmlText XML text escape if true
     */
    public static String replaceVariables(Context context, String walkBuffer, boolean isXmlText) {
        String varValue;
        if (walkBuffer == null || walkBuffer.length() == 0)
            return walkBuffer;
        // User and password come from the private "FileConn" preferences; Pwd.get supplies the
        // password, and a null one becomes "".
        SharedPreferences config = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        // Get currently defined values
        String gwUser = config.getString("user", "");
        String gwPwd = Pwd.get(context, config);
        if (gwPwd == null)
            gwPwd = "";
        String gwDomain = "";
        int i = gwUser.indexOf("@");
        if (i < 0) {
            i = gwUser.indexOf("\\");
            if (i >= 0) {
                gwDomain = gwUser.substring(0, i);
                gwUser = gwUser.substring(i + 1);
            }
        } else {
            gwDomain = gwUser.substring(i + 1);
            gwUser = gwUser.substring(0, i);
        }
        // Replace variables
        if (isXmlText) {
            // XML mode escapes each value with appendQuotedXmlString including quotes, e.g. a
            // password a<b becomes a&lt;b; a control character in a value throws
            // IllegalArgumentException out of this method.
            walkBuffer=walkBuffer.replaceAll("%EWUSER%", Matcher.quoteReplacement(appendQuotedXmlString(new StringBuffer(),gwUser,true).toString()));
            walkBuffer=walkBuffer.replaceAll("%EWDOMAIN%", Matcher.quoteReplacement(appendQuotedXmlString(new StringBuffer(),gwDomain,true).toString()));
            varValue=appendQuotedXmlString(new StringBuffer(),gwPwd,true).toString();
            walkBuffer=walkBuffer.replaceAll("%EWPASSWORD%", Matcher.quoteReplacement(varValue));
        } else {
        	// quoteReplacement keeps $ and backslash literal for replaceAll, e.g. a password p$1
        	// is inserted as is rather than read as a group reference.
        	walkBuffer=walkBuffer.replaceAll("%EWUSER%", Matcher.quoteReplacement(gwUser));
            walkBuffer=walkBuffer.replaceAll("%EWDOMAIN%", Matcher.quoteReplacement(gwDomain));
            varValue=gwPwd;
            walkBuffer=walkBuffer.replaceAll("%EWPASSWORD%", Matcher.quoteReplacement(varValue));
        }
        return walkBuffer;
    }

    /**
     Appends a string for use in an XML string. No control characters (character code < 32) are allowed. All other
     characters will get escaped or converted to &#nnn; except quotes (&quot; and &apos;) when quoteEscape is false.
    @param sb StringBuffer to append on. Cannot be null.
    @param str String to append. May be null in which case the method does nothing.
    @param quoteEscape When true &quot; and &apos; will be escaped as well.
    @return The input StringBuffer to allow chaining and for convenience return is returned.
    */
    public static StringBuffer appendQuotedXmlString(final StringBuffer sb, final String str, final boolean quoteEscape) {
    	// Don't do anything if nothing to append
    	if(str==null) return sb;

    	// Determine length
    	final int strlen=str.length(); if(strlen==0) return sb;

    	// Check if we need to escape anything
    	{
	    	// First pass looks for any character that needs work and, if none is found, str is
	    	// appended in one call; the scan stops at the first character at or above 0x80, an XML
	    	// special, or a quote when quoteEscape is set.
	    	boolean noEscape=false;
	    	loop:for (int i=0; ; i++) {
	    		if(i==strlen) { noEscape=true; break loop; }

		    	// See what to do
		    	final char chr=str.charAt(i);
		    	// A control character met during this scan throws before anything is appended to
		    	// sb.
		    	if(chr < 0x20) throw new IllegalArgumentException("No control character is allowed in XML");
		    	if(chr >= 0x80) break loop;
		    	// Only characters up to '>' can be specials, so most ASCII letters skip the
		    	// switch.
		    	if(chr <= '>'){
			    	switch (chr) {
			    		case '<':
			    		case '>':
			    		case '&': break loop;
			    		case '\'':
			    		// With quoteEscape false, a quote falls out of the switch and scanning
			    		// continues.
			    		case '\"': if(quoteEscape) { break loop; }
			    	}
		    	}
	    	}

	    	// Nothing to escape?
	    	if(noEscape) { sb.append(str); return sb; }
    	}

		// Do escaping and unicode conversion. Append to existing string buffer
    	final StringBuffer escaper=sb;
    	// Second pass writes directly into sb, since escaper is the same buffer; a character in
    	// 0x80..0x9F throws midway and leaves sb partly appended.
    	for (int i=0; i<strlen; i++) {
	    	// Get next character
	    	final char chr = str.charAt(i);
	    	switch (chr) {
		    	// Escapes first
		    	case '>': escaper.append("&gt;"); break;
		    	case '<': escaper.append("&lt;"); break;
		    	case '&': escaper.append("&amp;"); break;
		    	// Quotes become &apos; or &quot; only with quoteEscape; otherwise they are
		    	// appended unchanged.
		    	case '\'': if(quoteEscape) { escaper.append("&apos;"); break; } escaper.append(chr); break;
		    	case '\"': if(quoteEscape) { escaper.append("&quot;"); break; } escaper.append(chr); break;

		    	default:
		    		if (chr < 0x80)
		    			escaper.append(chr); // Normal single byte character
		    		else {
		    			if (chr <= 0x9F) // Control characters are not allowed in XML. We cannot escape either.
		    				throw new IllegalArgumentException("No control character is allowed in XML");
		    			// For example, 'é' (0xE9) becomes "&#233;".
		    			escaper.append("&#").append( (int)chr ).append(';'); // We have a single char here that we escape with &#nndd; notation (decimal)
		    		}
		    		break;
	    	}
    	}

    	// Return the appended string
    	return sb;
	}

    public static boolean isInputStringNumber(String inputString) {
        if (inputString == null) {
            return false;
        }
        boolean ok = false;
        // "[0-9]*" also matches the empty string, so "" returns true, while signs, spaces and
        // non-ASCII digits return false.
        Pattern patten = Pattern.compile("[0-9]*");
        Matcher mthc = patten.matcher(inputString);
        ok = mthc.matches();
        return ok;
    }

    public static boolean isInpuValid(final String regEx, final String input) {

        Pattern mPattern;
        Matcher mMatcher;

        // matches requires the whole input to match; a bad regEx throws PatternSyntaxException and
        // a null input throws NullPointerException, and the pattern is compiled on every call.
        mPattern = Pattern.compile(regEx);
        mMatcher = mPattern.matcher(input);

        return mMatcher.matches();
    }

    public static void mustBeBackground() {
        // Compares loopers rather than threads; a background thread without a looper has a null
        // myLooper, which differs from the main looper and passes.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("This must not called from the UI thread.");
        }
    }

    public static String getBasebandVersion() {
        return Build.getRadioVersion();

    }

    public static boolean isSDCardAvailable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static boolean isSDCardRemoved() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_REMOVED counts; other states such as MEDIA_UNMOUNTED return false here, so
        // this and isSDCardAvailable can both be false.
        if (state.equals(Environment.MEDIA_REMOVED)) {
            return true;
        }
        return false;

    }

    /**
     * Reads the values of network type and maps to a GPRS/EDGE/UMTS/3G/3.5G/4G category
     *
     * @param context Target context
     * @return String returns the network type
     */
    public static String getReseau(Context context) {
        TelephonyManager TelephonyProvider = getTelephonyManager(context);
        String networkType = "";
        // Maps the raw network type code to a label; code 0 uses a localized string, and unlisted
        // codes such as 7 give "Unknown value (7)".
        int type = TelephonyProvider.getNetworkType();
        switch (type) {
            case 0:
                networkType = context.getString(R.string.networkTypeUnknown);
                break;
            case 1:
                networkType = "GPRS";
                break;
            case 2:
                networkType = "EDGE";
                break;
            case 3:
                networkType = "UMTS";
                break;
            case 4:
            case 5:
            case 6:
                networkType = "3G";
                break;
            case 8:
                networkType = "3.5G";
                break;
            case 9:
            case 10:
            case 12:
                networkType = "3G";
                break;
            case 13:
                networkType = "4G";
                break;
            case 15:
                networkType = "3.5G";
                break;
            default:
                networkType = "Unknown value (" + type + ")";
                break;
        }
        return networkType;
    }

    @SuppressLint("HardwareIds")
    public static String getNumIMEI(Context mContext) {

        // Without READ_PHONE_STATE, null is returned before getImeiOrMeid runs, so the IMEIMEID
        // cache is not touched.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            logger.w("Phone permission is revoked. Unable to fetch IMEI");
            return null;
        }

        // Unlike getIMEI, MEID is allowed whenever the flag is on, regardless of FTU state.
        boolean canReturnMEID = isGetDeviceIdFixFeatureEnabled();
        logger.i("getNumIMEI():Should MEID returned if IMEI not found? " + canReturnMEID);

        return getImeiOrMeid(mContext, canReturnMEID);
    }

    public static String getOperator(Context mContext) {
        TelephonyManager tm = getTelephonyManager(mContext);
        return tm.getNetworkOperatorName();
    }

    public static WifiManager getManagerWifi(Context mContext) {
        // The application context is used for WIFI_SERVICE, which the platform's lint asks for to
        // avoid holding a shorter-lived context.
        return (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static TelephonyManager getTelephonyManager(Context ctx) {
        return (TelephonyManager) ctx.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    /**
     * "" and -1 mean not loaded; a failed load leaves them so, and the next getter call retries
     * updateAppVersionInfo.
     */
    private static String sAppVersion = "";
    private static int sAppRevision = -1;

    public static String getAppVersion(Context ctx) {
        // A null versionName also counts as empty, so getAppVersion then returns null and reloads
        // on the next call.
        if (!TextUtils.isEmpty(sAppVersion)) {
            return sAppVersion;
        }
        updateAppVersionInfo(ctx);
        return sAppVersion;
    }

    public static String getAppRevision(Context ctx) {
        if (sAppRevision >= 0) {
            return String.valueOf(sAppRevision);
        }
        updateAppVersionInfo(ctx);
        // Returns "-1" when the package info could not be read.
        return String.valueOf(sAppRevision);
    }

    private static void updateAppVersionInfo(Context ctx) {
        try {
            PackageInfo pinfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            sAppRevision = pinfo.versionCode;
            sAppVersion = pinfo.versionName;
        } catch (Exception ex) {
            logger.e("Failed to get package info: ", ex);
        }
    }

    /**
     * Obscures passwords in the string in XML format.
     * IMPORTANT!!! Do not use &gt; or &lt; strings to match the end tags because appendQuotedXmlString() escapes those
     * characters before appending to its StringBuffer input parameter, which means that its output string will have &lt;parm name="psk"&gt; instead of the <> characters.
     *
     * @param staticStr String in which the passwords will be obscured.
     * @return String with passwords obscured.
     */

    public static String maskPasswords(String staticStr) {
        // For each name, only the first parm element with that name is masked: the text between
        // value=" and the next "/> becomes *****, e.g. <parm name="psk" value="abc"/> turns into
        // <parm name="psk" value="*****"/>.
        String[] tagsWithPassword = {"psk", "clientCertPwd", "certContent", "clientCert", "password", "licenseKey", "NetworkKey", "deviceLockPIN","servCertContent","servCertPwd",
            "param_PW","param_EAP_PW","param_L2TPSECRET","param_IPSECSECRET"};
        for (String element : tagsWithPassword)
        {
            try
            {
                String tag = "parm name=\"" + element + "\"";
                int indexStartKey = staticStr.indexOf(tag);
                if (indexStartKey > 0)
                {
                    int indexStartVal = staticStr.indexOf("value=\"", indexStartKey + tag.length());
                    indexStartVal += 7;
                    // If no "/> follows, substring(-1) throws and the catch leaves the string
                    // unchanged for that tag.
                    int indexEndVal = staticStr.indexOf("\"/>", indexStartVal);
                    staticStr = staticStr.substring(0, indexStartVal) + "*****" + staticStr.substring(indexEndVal);
                }
            }
            catch (Exception ex)
            {
                logger.w("maskPasswords", ex);
            }

        }

        // Then masks the first <Password> element: the 10-character opening tag is kept and its
        // content replaced up to </Password>, or, without a closing tag, up to 20 characters past
        // the tag start; e.g. <Password>secret</Password> becomes <Password>*****</Password>.
        if (staticStr.contains("<Password>")) {

            int indexStart = staticStr.indexOf("<Password>");

            int indexEnd = staticStr.indexOf("</Password>");

            int endIndex = indexEnd > 0 ? indexEnd : Math.min(indexStart + 20, staticStr.length() - 1);

            staticStr = staticStr.substring(0, indexStart + 10) + "*****" + staticStr.substring(endIndex);
        }

        return staticStr;
    }

    public static String maskPasswordsForKeys(String staticStr)
    {
        String[] tagsWithPasswordMd5 = {"certpasswordmd5", "passwordmd5", "certmd5"};
        for (String element : tagsWithPasswordMd5)
        {
            try
            {
                // Masks the first single-quoted value of each attribute, e.g. passwordmd5='ab12'
                // becomes passwordmd5='*****'; a missing closing quote makes substring throw,
                // which is logged.
                String tag = element + "='";
                int indexStartKey = staticStr.indexOf(tag);
                if (indexStartKey > 0)
                {
                    int indexStartVal = indexStartKey + tag.length();
                    int indexEndVal = staticStr.indexOf("'", indexStartVal);
                    staticStr = staticStr.substring(0, indexStartVal) + "*****" + staticStr.substring(indexEndVal);
                }
            }
            catch (Exception ex)
            {
                logger.w("maskPasswords", ex);
            }
        }
        return staticStr;
    }

    public static boolean isPackageInstalled(@NonNull Context context, @NonNull final String packageName, @Nullable Integer versionCode) {
        final PackageManager pm = context.getPackageManager();
        boolean status = false;

        // Scans every installed package for an exact name match and stops at the first one; a null
        // versionCode accepts any version.
        final ArrayList<PackageInfo> packageInfoList = (ArrayList<PackageInfo>)pm.getInstalledPackages(0);

        for(PackageInfo packageInfo : packageInfoList) {

            if(packageInfo.packageName.equals(packageName)) {
                logger.d("found package:" + packageName
                        + "version:" + versionCode + ",packageInfo.versionCode:" + packageInfo.versionCode);
                // versionCode == packageInfo.versionCode unboxes the Integer, so the comparison is
                // by value.
                if ((versionCode == null) || (versionCode == packageInfo.versionCode)) {
                    status = true;
                }
                break;
            }
        }

        return status;
    }

    public static Integer getInteger(String val) {

        try {
            // Returns null for null, empty, non-numeric or out-of-int-range input; a leading sign
            // is accepted, e.g. "-3" gives -3.
            return Integer.parseInt(val);
        }
        catch(Exception exp) {
            logger.w("",exp);
        }

      return null;
    }

    /**
     * Compares the versions
     * Returns 0 if both the versions are equal
     * Returns 1 if version1 > version2
     * Returns -1 if version2 > version1
     * Returns null for any errors.
     *
     * Example format of the version numbers
     *
     * 1.2.3
     * 12.9.1
     *
     * Dot is split character and numbers are considered.
     */
    public static Integer versionComparison(@NonNull String version1, @NonNull String version2) {

        String[] vernums1 = version1.split("\\.");
        String[] vernums2 = version2.split("\\.");
        Integer v1;
        Integer v2;

        // Compares numeric parts pairwise, e.g. 1.10 vs 1.9 gives 1 because 10 > 9; when all
        // shared parts tie the longer version is greater, so 1.2.0 vs 1.2 gives 1.
        for (int i = 0; i < vernums1.length && i < vernums2.length; ++i)
        {
            v1 = getInteger(vernums1[i]);
            v2 = getInteger(vernums2[i]);

            // A non-numeric part such as "2b" in "1.2b" returns null, but only when reached before
            // a difference is found; an empty version splits to [""] and returns null.
            if (v1 == null || v2 == null) {
                return null;
            }
            if (v1 > v2) {
                return 1;
            }
            if (v1 < v2) {
                return -1;
            }
        }

        if(vernums1.length > vernums2.length) {
            return 1;
        }
        if(vernums1.length < vernums2.length) {
            return -1;
        }
        return 0;
    }

    /**
     * Fixed MAC strings; ANDROID6_FAKE_MAC is the placeholder address the platform reports to apps
     * from 6.0 on.
     */
    public static final String ANDROID_TEST_MAC = "00:00:00:00:00:00";
    public static final String ANDROID_DUMMY_MAC = "00:90:4C:11:22:33";
    public static final String ANDROID6_FAKE_MAC = "02:00:00:00:00:00";

    public static boolean isGetDeviceIdFixFeatureEnabled() {
        // Only a flag status of exactly 2 counts as enabled; getIMEI uses it to allow MEID and to
        // set the ignore-new-IMEI flag, and getNumIMEI to allow MEID.
        return FeatureFlagController.getFlagStatus("android.imei.meid.fix") == 2;
    }

    public static boolean isAppOnForeground(Context context) {
        logger.d("Checking if the app is in foreground");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Matches only a process named exactly like the package, so a secondary process such
            // as pkg:remote is skipped, and only IMPORTANCE_FOREGROUND counts, so a visible but
            // unfocused app returns false.
            if (appProcess.processName.equals(packageName)) {
                logger.d("Our app found, check if the state is foreground");
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    logger.d("App is in foreground");
                    return true;
                }
                logger.d("App is in background");
                break;
            }
        }
        return false;
    }

    public static boolean isAndroidQfeatureEnabled() {
        return true;
    }


}
