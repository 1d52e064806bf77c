package com.tellelin.configuration;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.security.GenericSecretVault;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.melveren.npcommon.services.InventoryCommand;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.tellelin.Util;
import com.tellelin.certificate.Cert;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.SHTP;
import com.tellelin.htcmdm.HtcMdmExecutorLoader;
import com.tellelin.htcmdm.HtcMdmApiCheck;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Container;
import com.tellelin.samsungmdm.Device;
import com.tellelin.samsungmdm.Kiosk;
import com.tellelin.samsungmdm.Security;
import com.tellelin.samsungmdm.Version;
import com.tellelin.sonymdm.SecureSD;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.zip.CRC32;

/* ----------------------------------------------------------------------------
 *   Provides method to COLLECT several informations from device
 * ------------------------------------------------------------------------- */
public class DeviceInfo {
  /**
   * Static, so each new DeviceInfo replaces the manager used by every instance.
   */
  private static TelephonyManager telManager;
  static Logger logger = Logger.getLogger("DeviceInfo");
  private static Long appSignatureHash;
  private static boolean touchdownFound;
  private static String screenWidth, screenHeight, screenColors, screenSize, xDpi, yDpi;

  /**
   * Every telephony getter below relies on this manager, so it must be non-null before
   * information() is called.
   */
  public DeviceInfo(TelephonyManager tel_manager) {
    telManager = tel_manager;
  }

  public InventoryServiceHandler information(Context context, boolean connect) {
    ArrayList<InventoryCommand> cmd_list = new ArrayList<InventoryCommand>();
    // device model
    cmd_list.add(new InventoryCommand(1, Build.MODEL));
    // OS Type
    cmd_list.add(new InventoryCommand(2, "Android"));
    // OS Version
    cmd_list.add(new InventoryCommand(3, getOSRelease()));
    // Unique number
    cmd_list.add(new InventoryCommand(4, Util.getIMEI(context)));
    // App version
    cmd_list.add(new InventoryCommand(6, Util.getAppVersion(context)));
    cmd_list.add(new InventoryCommand(74, Util.getPackageName(context)));
    // App revision
    cmd_list.add(new InventoryCommand(7, "" + Util.getAppRevision(context)));
    // Subscriber ID
    cmd_list.add(new InventoryCommand(10, getNumIMSI(Util.isAndroidQDA(context))));
    // SIM serial number
    String numICCID = getNumICCID(Util.isAndroidQDA(context));
    // A null ICCID is sent as an empty string so item 60 is always present.
    cmd_list.add(new InventoryCommand(60, numICCID == null ? "" : numICCID));
    // Current carrier of device
    cmd_list.add(new InventoryCommand(11, getCurrentCarrier()));
    // Current MCC of device
    cmd_list.add(new InventoryCommand(41, getCurrentMcc()));
    // Current MNC of device
    cmd_list.add(new InventoryCommand(42, getCurrentMnc()));
    // Current Sim carrier of device
    cmd_list.add(new InventoryCommand(43, getSimCarrier()));
    // Mcc from sim card
    cmd_list.add(new InventoryCommand(44, getSimMcc()));
    // Mnc from sim card
    cmd_list.add(new InventoryCommand(45, getSimMnc()));
    // Manufacturer.
    cmd_list.add(new InventoryCommand(33, Build.MANUFACTURER));
    // Signature hash (if any)
    Long hashResult = getSignatureHash(context);
    // A null hash means item 9 is simply not sent.
    if (hashResult != null) {
      cmd_list.add(new InventoryCommand(9, hashResult.toString()));
    }
    // check if this device support Samsung MDM API
    boolean has_sdk = Check.haveSamsungAPI(context);
    cmd_list.add(new InventoryCommand(53, has_sdk ? "1" : "0"));
    if (has_sdk) {
      // inventory carrier code
      cmd_list.add(new InventoryCommand(84, Device.getCarrierCode(context)));
      // inventory model number
      cmd_list.add(new InventoryCommand(85, Device.getModelNumber(context)));
    }

    /**
     * Reporting the Device credential Status
     * Requires the Samsung API on the device
     */

    if (has_sdk) {
      // Token status is only reported on Android P or later, when the device is not Android
      // Enterprise enrolled and the credential prompt applies. Items 35 and 87 always carry the
      // same value. An exception leaves both of them out.
      if (!EMMUtil.isAFWEnrolled(context) && ProfileHelper.shouldShowCredentialPrompt(context)
          && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
          // This will return true only when the policy has been set, and ResetPasswordToken has been generated.
          boolean isPasswordSet = EnterpriseDeviceManager.getInstance(context).getBasePasswordPolicy()
              .isResetPasswordTokenActive(new ComponentName(context, AdminFunction.class));
          // the stored resetDevicePasswordToken must also be present
          if (isPasswordSet) {
            // The token must be active on the device and also stored in the vault to count as set.
            isPasswordSet = GenericSecretVault.getValue(context, "resetDevicePasswordToken") != null;
          }
          logger.d("Reporting is Password set ? " + isPasswordSet);
          cmd_list.add(new InventoryCommand(
            35, Boolean.toString(isPasswordSet)));
          cmd_list.add(new InventoryCommand(
              87, Boolean.toString(isPasswordSet)));

        } catch (Exception exp) {
          logger.e("Expection while adding resetpasswordtoken status to device info", exp);
        }
      }
    }

    // COSU device ID, if available
    String deviceId = WorkUtils.getCosuDeviceId(context);
    if (!TextUtils.isEmpty(deviceId)) {
      cmd_list.add(new InventoryCommand(86, deviceId));
    }
    // get Samsung Mdm version
    if (Check.hasKnox()) {
      logger.w("Adding devSamsungMDMVersion");
      cmd_list.add(new InventoryCommand(54, Version.getSdkVersion(context)));
    }
    // Samsung kiosk mode
    if (has_sdk && Version.getSdkVersionInt(context) >= 14) {
      String isEnabled = Kiosk.isEnabled(context) ? "1" : "0";
      cmd_list.add(new InventoryCommand(64, isEnabled));

    }
    // adding Knox related info
    // checking if KNOX is present in the device path
    boolean haveKnox = Check.haveKnoxAPI(context);
    cmd_list.add(new InventoryCommand(62, haveKnox ? "1" : "0"));
    // A device owner always reports 70 as "0", even when Knox is present.
    if (haveKnox && !EMMUtil.isDeviceOwner(context)) {
      boolean hasContainerPresent = Container.exists(context);
      cmd_list.add(new InventoryCommand(70, hasContainerPresent ? "1" : "0"));
    } else {  // no container reported
      cmd_list.add(new InventoryCommand(70, "0"));
    }
    // Knox version, only if the Knox API is on the device
    if (Check.isKnoxAPIOnDevice(context)) {
      cmd_list.add(new InventoryCommand(63, Version.getKnoxVersion(context)));
    }
    // sending the is Amazon device?
    cmd_list.add(new InventoryCommand(68, com.tellelin.amazonmdm.Check.haveAmazonAPI(context) ? "1" : "0"));
    // adding SONY MDM related info
    boolean hasSony = com.tellelin.sonymdm.Check.haveSonyAPI(context);
    cmd_list.add(new InventoryCommand(71, hasSony ? "1" : "0"));

    if (hasSony) {
      cmd_list.add(new InventoryCommand(72, com.tellelin.sonymdm.Version.getSdkVersion(context)));
    }

    // adding Zebra MDM related info
    boolean hasZebra = com.tellelin.zebramdm.Check.haveZebraAPI(context);
    cmd_list.add(new InventoryCommand(80, hasZebra ? "1" : "0"));
    if (hasZebra) {
      cmd_list.add(new InventoryCommand(81, com.tellelin.zebramdm.Version.getVersionMXMF()));

      //add mxms patch version info
      cmd_list.add(new InventoryCommand(82,
          com.tellelin.zebramdm.Version.getCurrentRuntimeValue("persist.sys.cfe.patchver")));
      logger.i("zebra patch version= " + com.tellelin.zebramdm.Version.getCurrentRuntimeValue("persist.sys.cfe.patchver"));
    }

    // Adding HTC MDM related info
    if (HtcMdmApiCheck.checkForHtcAPI()) {
      // Reports 57 as "1" only when the HTC executor actually loads, not merely when the API check
      // passes.
      String ret = (HtcMdmExecutorLoader.load(context) == null) ? "0" : "1";
      cmd_list.add(new InventoryCommand(57, ret));
      if (HtcMdmExecutorLoader.getVersion(context) != null) {
        String sdkVer = HtcMdmExecutorLoader.getVersion(context);
        cmd_list.add(new InventoryCommand(58, sdkVer));
      }
    } else if (com.tellelin.htcmdm.v2.Check.haveHTCAPI(context)) {
      cmd_list.add(new InventoryCommand(57, "1"));
      cmd_list.add(new InventoryCommand(58, com.tellelin.htcmdm.v2.Version.getSdkVersion(context)));
    } else {
      cmd_list.add(new InventoryCommand(57, "0"));
    }
    // get touchdown info
    touchdownFound = (TouchDownActivate.getTDPackageName(context) != null);
    cmd_list.add(new InventoryCommand(50, touchdownFound ? "1" : "0"));
    if (touchdownFound) {
      int i = 0;
      // The settings request is made only when no XML configuration or TouchDown action is
      // pending. If one is pending, this waits one second and checks again. If it is still
      // pending, item 51 is left out of this report entirely rather than sent empty.
      if (KernelService.cptXmlAndActionTDStillCurrent > 0) {
        SHTP.Sleep(1000);
      }
      if (KernelService.cptXmlAndActionTDStillCurrent <= 0) {
        new TouchDownActivate(context, TouchDownActivate.GET_SETTINGS);
        // Polls for the reply once a second. The loop breaks when i reaches 5, so it waits at most
        // about five seconds. It always sleeps at least once, even if getSettings is already
        // non-null.
        do {
          i++;
          SHTP.Sleep(1000);
          if (i == 5) {
            break;
          }
        } while (TouchDownActivate.getSettings == null);
        // A reply that never came is reported as an empty string, so item 51 is still present.
        if (TouchDownActivate.getSettings == null) {
          TouchDownActivate.getSettings = "";
        }
        cmd_list.add(new InventoryCommand(51, TouchDownActivate.getSettings));
      } else {
        logger.d("XML configuration or action pending");
      }
    } else {
      cmd_list.add(new InventoryCommand(51, ""));
    }
    // Phone Number.
    String phoneNumber = getPhoneNumber();
    if (phoneNumber != null) {
      cmd_list.add(new InventoryCommand(46, phoneNumber));
    }
    // MAC address
    String mac = Util.getMAC(context);
    if (mac != null) {
      cmd_list.add(new InventoryCommand(48, mac));
    }
    // BT MAC address
    String btmac = Util.getBTMAC(context);
    if (btmac != null) {
      cmd_list.add(new InventoryCommand(73, btmac));
    }
    // Baseband version
    String bbVer = Util.getBasebandVersion();
    if (bbVer != null) {
      cmd_list.add(new InventoryCommand(56, bbVer));
    }
    // Voice Capable
    logger.d("Calling isVoiceCapable");
    String voiceCap = isVoiceCapable();
    if (voiceCap != null) {
      cmd_list.add(new InventoryCommand(77, voiceCap));
    }
    // Sms Capable
    logger.d("Calling isSmsCapable");
    String smsCap = isSmsCapable();
    if (smsCap != null) {
      cmd_list.add(new InventoryCommand(78, smsCap));
    }
    // Processor
    cmd_list.add(new InventoryCommand(12, Build.CPU_ABI));
    // Memory Size and Available memory
    MemInfo mem = get_meminfo();
    if (mem != null) {
      // /proc/meminfo values are in kB, so they are multiplied to get bytes. For example, MemTotal
      // 2048000 kB is sent as 2097152000.
      cmd_list.add(new InventoryCommand(14, "" + mem.total * 1024));
      cmd_list.add(new InventoryCommand(17, "" + mem.available * 1024));
    }
    cmd_list.add(new InventoryCommand(16, Build.DISPLAY));

    // Add security patch version
    if (Util.ATLEAST_MARSHMALLOW) {
      cmd_list.add(new InventoryCommand(83, Build.VERSION.SECURITY_PATCH));
    }

    // Screen (display) properties
    if (screenWidth == null) {
      // these values are computed once and cached
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      DisplayMetrics metr = new DisplayMetrics();
      display.getMetrics(metr);
      // adjust the display size to compensate for systems running Android with soft keys
      metr.widthPixels = fixVirtualKeys(metr.widthPixels);
      metr.heightPixels = fixVirtualKeys(metr.heightPixels);

      // Width and height are always sent in portrait form, width being the smaller. The dpi values
      // are swapped with them so each dimension is still divided by its own dpi below.
      if (metr.widthPixels > metr.heightPixels) {
        // always use portrait width and height:
        int l = metr.widthPixels;
        metr.widthPixels = metr.heightPixels;
        metr.heightPixels = l;
        float f = metr.xdpi;
        metr.xdpi = metr.ydpi;
        metr.ydpi = f;   // but flip Xdpi and Ydpi, so diagonal calc works
      }
      xDpi = "" + Math.round(metr.xdpi);
      yDpi = "" + Math.round(metr.ydpi);
      screenWidth = "" + metr.widthPixels;
      screenHeight = "" + metr.heightPixels;

      PixelFormat pf = new PixelFormat();
      PixelFormat.getPixelFormatInfo(display.getPixelFormat(), pf);
      // Colours are 2 to the power of bits per pixel. For example, 32 bpp gives 4294967296, which
      // needs the long cast.
      screenColors = "" + (long) Math.pow(2, pf.bitsPerPixel);

      // Physical size in inches is pixels over dpi. For example, 1080x1920 at 480 dpi gives 2.25 x
      // 4.0 inches, a diagonal of about 4.589, which is sent as "4.6".
      Double screen_width = new Double(metr.widthPixels) / metr.xdpi;
      Double screen_height = new Double(metr.heightPixels) / metr.ydpi;
      double screen_diag = Math.sqrt(screen_width * screen_width + screen_height * screen_height);
      //rint rounds to the nearest single place decimal number. This prevents long, useless values
      //from being shown for screen sizes
      screenSize = "" + Math.rint(screen_diag * 10.0) / 10.0;
    }
    cmd_list.add(new InventoryCommand(21, screenWidth));
    cmd_list.add(new InventoryCommand(22, screenHeight));
    cmd_list.add(new InventoryCommand(23, screenColors));
    cmd_list.add(new InventoryCommand(52, screenSize));
    cmd_list.add(new InventoryCommand(66, xDpi));
    cmd_list.add(new InventoryCommand(67, yDpi));

    // Internal application storage
    String parentDir = context.getFilesDir().getParent();
    StatFs dataFs = new StatFs(parentDir);
    // The cast to long happens before the multiply, so the product does not overflow int. For
    // example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is above Integer.MAX_VALUE.
    cmd_list.add(new InventoryCommand(15, "" + (long) dataFs.getAvailableBlocks() * dataFs.getBlockSize()));
    cmd_list.add(new InventoryCommand(18, "" + (long) dataFs.getBlockCount() * dataFs.getBlockSize()));
    // Storage Card
    String cardDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    StatFs cardFs = new StatFs(cardDir);
    // A zero block count means no card is reported; items 27, 28 and 29 are all omitted.
    if (cardFs.getBlockCount() > 0) {
      cmd_list.add(new InventoryCommand(27, cardDir));
      cmd_list.add(new InventoryCommand(28, "" + (long) cardFs.getBlockCount() * cardFs.getBlockSize()));
      cmd_list.add(new InventoryCommand(29, "" + (long) cardFs.getAvailableBlocks() * cardFs.getBlockSize()));
    }

    // Battery Information
    BatteryWatcher.get(context);
    // negative values mean unknown and are not reported
    if (BatteryWatcher.percent >= 0) {
      cmd_list.add(new InventoryCommand(24, "" + BatteryWatcher.percent));
    }
    if (BatteryWatcher.plugged >= 0) {
      // Any plugged-in source is collapsed to 1; 0 means unplugged.
      cmd_list.add(new InventoryCommand(26, "" + Math.min(1, BatteryWatcher.plugged)));
    }
    // root status is only reported when SafetyNet attestation is disabled
    if (!WorkUtils.isSafetyNetAttestEnabled(context)) {
      cmd_list.add(new InventoryCommand(36, Util.isRooted(context) ? "1" : "0"));
    }
    cmd_list.add(new InventoryCommand(38, ("" + Util.SDK_VERSION)));
    // ActiveSync Id
    String activeSyncId = Util.getActiveSyncId(context);
    if (activeSyncId != null) {
      cmd_list.add(new InventoryCommand(40, activeSyncId));
    }
    // Encryption and Password checking
    boolean workUtilsApi = WorkUtils.isStorageEncryptionActive(context);
    // if the WorkUtils API reports no encryption, fall back to the Samsung encryption check when available
    String returnFlag = (workUtilsApi || (Check.haveSamsungAPI(context) && Security.isEncrypted(context, 1))) ? "1" : "0";

    cmd_list.add(new InventoryCommand(47, returnFlag));

    // Item 59 uses the Samsung check if available, otherwise the Sony one. If neither is present,
    // item 59 is not sent.
    if (Check.haveSamsungAPI(context)) {
      // Android Enterprise Knox capable devices always report "1"
      if (AdminUtil.isAndroidEnterpriseKnoxCapable(context)) {
        cmd_list.add(new InventoryCommand(59, "1"));
      } else {  // other devices use the Samsung Security API
        cmd_list.add(new InventoryCommand(59, Security.isEncrypted(context, 2) ? "1" : "0"));
      }
    } else {
      if (com.tellelin.sonymdm.Check.haveSonyAPI(context)) {
        cmd_list.add(new InventoryCommand(59, SecureSD.isEncrypted(context) ? "1" : "0"));
      }
    }
    cmd_list.add(new InventoryCommand(49, AdminUtil.isActivePasswordSufficient(context) ? "1" : "0"));

    returnFlag = Cert.hasZsaPolicy(context) ? "1" : "0";
    cmd_list.add(new InventoryCommand(61, returnFlag));

    // The header command is 1 when this report is part of a connect, and 10 otherwise.
    InventoryServiceHandler commands = new InventoryServiceHandler(new InventoryCommand(connect ? 1 : 10));
    commands.setCmdList(cmd_list);
    return commands;
  }

  /**
   * memory figures read from /proc/meminfo, in kB
   */
  private static class MemInfo {
    long total = 0;
    long available = 0;
  }

  // some builds report the Android 10 release as "Q"
  private String getOSRelease() {
    // A release string of "Q" is reported as "10.0"; every other value passes through unchanged.
    if ("Q".equals(Build.VERSION.RELEASE)) {
      logger.i("++++ Update device inventory");
      return "10.0";
    } else {
      return Build.VERSION.RELEASE;
    }
  }

  public String getNumIMSI(boolean isAndroidQda) {
    // On Android Q device admin the subscriber query is skipped and "" is sent instead.
    if (isAndroidQda) {
      logger.i("getNumIMSI() Returning empty string for AndroidQDA as API 29 throwing exception.");
      return "";
    }
    return telManager.getSubscriberId();
  }

  public String getNumICCID(boolean isAndroidQda) {
    if (isAndroidQda) {
      logger.i("getNumICCID() Returning empty string for AndroidQDA as API 29 throwing exception.");
      return "";
    }
    return telManager.getSimSerialNumber();
  }

  public String getSimCarrier() {
    return telManager.getSimOperatorName();
  }

  /**
   * The operator string is MCC followed by MNC. The first three characters are the MCC and the
   * rest, two or three digits, are the MNC. For example, "310260" gives MCC "310" and MNC "260".
   * Any exception here is swallowed.
   */
  private String getSimMcc() {
    String mcc = "";
    try {
      mcc = telManager.getSimOperator();
      if (!mcc.equals("")) {
        mcc = mcc.substring(0, 3);
      }
    } catch (Exception e) {
    }
    return mcc;
  }

  private String getSimMnc() {
    String mnc = "";
    try {
      mnc = telManager.getSimOperator();
      if (!mnc.equals("")) {
        mnc = mnc.substring(3);
      }
    } catch (Exception e) {
    }
    return mnc;
  }

  private String getCurrentCarrier() {
    return telManager.getNetworkOperatorName();
  }

  private String getCurrentMcc() {
    String mcc = "";
    try {
      mcc = telManager.getNetworkOperator();
      if (!mcc.equals("")) {
        mcc = mcc.substring(0, 3);
      }
    } catch (Exception e) {
    }
    return mcc;
  }

  private String getCurrentMnc() {
    String mnc = "";
    try {
      mnc = telManager.getNetworkOperator();
      if (!mnc.equals("")) {
        mnc = mnc.substring(3);
      }
    } catch (Exception e) {
    }
    return mnc;
  }

  private String getPhoneNumber() {
    try {
      String number = telManager.getLine1Number();
      // An empty number is treated like no number, so item 46 is omitted.
      if (number != null && number.length() > 0) {
        return number;
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * Returns a string representing whether or not a device is voice-capable.
   * Requires Lollipop MR1 or later
   *
   * @return String "1" if voice-capable, "0" if not voice-capable, or null on any failures
   */
  private String isVoiceCapable() {
    // Returns null before Lollipop MR1 or when the reflective call fails. The caller then leaves
    // item 77 out.
    if (!Util.ATLEAST_LOLLIPOP_MR1) {
      return null;
    }
    try {
      Class c = telManager.getClass();
      Method m = c.getMethod("isVoiceCapable");
      Boolean ret = (Boolean) m.invoke(telManager);
      Logger.d("Voice capable", Boolean.toString(ret.booleanValue()));
      return ret ? "1" : "0";

    } catch (Exception e) {
      logger.w("failed to call isVoiceCapable method", e);
    }
    return null;
  }

  /**
   * Returns a string representing whether or not a device supports SMS.
   *
   * @return String "1" if SMS-capable, "0" if not SMS-capable, or null on any failures
   */
  private String isSmsCapable() {
    // Called by reflection, and null on any failure, so item 78 is then left out.
    try {
      Class c = telManager.getClass();
      Method m = c.getMethod("isSmsCapable");
      Boolean ret = (Boolean) m.invoke(telManager);
      Logger.d("SMS capable", Boolean.toString(ret.booleanValue()));
      return ret ? "1" : "0";

    } catch (Exception e) {
      logger.w("failed to call isSmsCapable method", e);
    }
    return null;
  }

  /**
   * returns meminfo
   */
  private MemInfo get_meminfo() {
    try {
      Scanner scanner = new Scanner(new File("/proc/meminfo"));
      MemInfo info = new MemInfo();
      boolean foundTotal = false, foundFree = false, foundCached = false;
      // Reads lines until MemTotal, MemFree and Cached have all been seen. If the file ends first,
      // nextLine throws, the exception is swallowed, and null is returned, so items 14 and 17 are
      // left out. The lines are lowercased, and startsWith("cached:") does not match
      // "swapcached:".
      while ((foundTotal == false) || (foundFree == false) || (foundCached == false)) {
        String line = scanner.nextLine().toLowerCase();
        if (line.startsWith("memtotal:")) {
          Scanner lineScanner = new Scanner(line);
          lineScanner.next();
          info.total = Long.parseLong(lineScanner.next());
          foundTotal = true;
        } else if (line.startsWith("memfree:")) {
          Scanner lineScanner = new Scanner(line);
          lineScanner.next();
          // "available" is MemFree plus Cached, in kB.
          info.available += Long.parseLong(lineScanner.next());
          foundFree = true;
        } else if (line.startsWith("cached:")) {
          Scanner lineScanner = new Scanner(line);
          lineScanner.next();
          info.available += Long.parseLong(lineScanner.next());
          foundCached = true;
        }
      }
      scanner.close();
      return info;
    } catch (Exception ex) {
    }
    return null;
  }

  /**
   * The CRC32 of the first signing certificate only. The result is a value from 0 to 2^32-1, held
   * in a Long. A success is cached for the process. A failure or an empty signature list returns
   * null and is not cached, so the next call tries again.
   */
  private Long getSignatureHash(Context context) {
    if (appSignatureHash != null)  // we already did this
    {
      return appSignatureHash;
    }
    Signature[] sigs;
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi;
      pi = pm.getPackageInfo(Util.getPackageName(context), PackageManager.GET_SIGNATURES);
      sigs = pi.signatures;
    } catch (Exception ex) {
      logger.e("", ex);
      return null;
    }
    if (sigs.length == 0) {
      return null;
    }
    CRC32 hash = new CRC32();
    hash.update(sigs[0].toByteArray());
    appSignatureHash = hash.getValue();
    return appSignatureHash;
  }

  /**
   * Adjusts a reported display dimension to compensate for the reduced work area on
   * Android devices that use soft (virtual) keys, using a mapping of known reduced sizes.
   *
   * @param displayHeight the display dimension as reported by the SDK
   * @return an adjusted size in pixels that represents the physical size of the display
   */
  private int fixVirtualKeys(int displayHeight) {
    // Only these exact sizes are changed; any other value is returned as is. This is applied to
    // width and height alike, so 1776 becomes 1920 whichever axis it is.
    int fudgedHeight = displayHeight;
    switch (displayHeight) {
      case 1184:
      case 1196:
      case 1232:
        fudgedHeight = 1280;
        break;
      case 928:
      case 976:
        fudgedHeight = 1024;
        break;
      case 504:
      case 552:
        fudgedHeight = 600;
        break;
      case 704:
      case 752:
        fudgedHeight = 800;
        break;
      case 1776:
        fudgedHeight = 1920;
        break;
    }
    return fudgedHeight;
  }
}
