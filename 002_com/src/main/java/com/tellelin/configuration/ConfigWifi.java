/*
 * Applies Wi-Fi network settings, pushed as parallel item and value string lists, to the device
 * through WifiManager, or removes a network when the first value is "delete". configure is the
 * entry point: it starts a scan and looks up an existing network by quoted SSID. EAP requests then
 * go to easJellyBeanMR2; other requests go to installCertifWifi, which installs certificates
 * through Security or queues InstallCertificate activity intents, or else straight to
 * authentificationEncryption. Both configuring paths end in addOrUpdateWifiNetwork, which adds,
 * updates or replaces the network and enables it; afterwards the code may cycle Wi-Fi or start a
 * thread that turns it off. The WifiManager lives in the static wm field that configure sets, so
 * the static methods that read it expect configure to have run first, except cycleWiFi, which
 * fetches one itself when wm is null.
 */
package com.tellelin.configuration;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.permissions.PermissionUtil;
import com.pelvaro.work.common.permissions.Permissions;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.ServicesEnumeration;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.certificate.InstallCertificate;
import com.tellelin.communication.KernelService;
import com.tellelin.communication.Response;
import com.tellelin.communication.SHTP;
import com.tellelin.compatibility.JellybeanMR2;
import com.tellelin.gui.NPNotification;
import com.tellelin.manager.ConfigWifiXml;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.Check;
import com.tellelin.samsungmdm.Security;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import static com.tellelin.certificate.CertificateInventoryEntry.CERT_WIFI;

/**
 * <p>This class encapsulates managing wifi configuration that is pushed from the server</p>
 *
 */
public class ConfigWifi {
  static Logger logger = Logger.getLogger("ConfigWifi");

  /**
   * Numeric codes compared with the pushed Authentication and Encryption values. Several share a
   * number: WPA2 and AES are both 6, TKIP and WPA_PSK are both 4, and OUVERT, WEP and AVEC_PSK are
   * all 0. So an Authentication value of 6 is handled by the AES branch of
   * authentificationEncryption.
   */
  private static final int OUVERT                       = 0;
  private static final int PARTAGE                      = 1;
  private static final int AVEC_PSK                     = 0;
  private static final int SANS_PSK                     = 1;
  private static final int WEP                          = 0;
  private static final int WPA                          = 3;
  private static final int WPA2                         = 6;
  private static final int ATHENTICATION_OPEN           = 0;
  private static final int EAP                          = 8;
  private static final int AES                          = 6;
  private static final int TKIP                         = 4;
  private static final int WPA_PSK                      = 4;
  private static final int WPA2_PSK                     = 7;
  private final static int DISABLED                     = 1;
  /**
   * Set by the Authentication branch of authentificationEncryption to AVEC_PSK or SANS_PSK, and
   * read by its Encryption branch to choose cipher sets and whether to store a pre-shared key.
   * Being static it is never reset, so an Encryption item handled before any Authentication item
   * in a call sees the value from the previous call. On the first call that value is -1, and
   * neither the TKIP nor the AES branch acts.
   */
  private static int presencePsk                        = -1;

  /**
   * Stored by configure and used by the instance methods for certificate files, inventory entries
   * and intents.
   */
  private Context ctx = null;
  /**
   * Shared by every instance and by the static methods; configure overwrites it on each call.
   */
  private static WifiManager wm;

  /**
   * Passed as raw bit indices to the allowedProtocols and allowedKeyManagement BitSets in place of
   * the named WifiConfiguration constants.
   */
  private final static int PROTOCOL_WPA                 = 0;
  private final static int PROTOCOL_RSN                 = 1;
  private final static int KEYMGMT_WPA_PSK              = 1;
  private final static int PAIREWISE_CIPHER_TKIP        = 1;
  private final static int PAIREWISE_CIPHER_AES         = 2;

  // Enume EAP
  public final static int PEAP        = 0;
  /**
   * PEAP, TLS and TTLS are the EAPType codes. easJellyBeanMR2 passes them unchanged to
   * JellybeanMR2.setEapMethod, while eap maps them to the strings "PEAP", "TLS" and "TTLS".
   */
  public final static int TLS         = 1;
  public final static int TTLS        = 2;
  // Fin

  // Enume Phase 2
  public final static int PAP         = 1;
  /**
   * AuthenticationPhase2 codes. Together with NONE (0) they are passed to
   * JellybeanMR2.setPhase2Method, whereas eap has no branch for NONE and leaves phase2 untouched
   * in that case.
   */
  public final static int MSCHAP      = 2;
  public final static int MSCHAPV2    = 3;
  public final static int GTC         = 4;
  // Fin

  public final static int NONE                          = 0;
  public final static int NETWORKKEY                    = 4;
  /**
   * SSID is the index of the SSID entry in the raw items list, which configure reads before
   * cleanup drops the first three items. NONE is also the HiddenNetwork value meaning a broadcast
   * SSID, and the phase-2 code for no inner method.
   */
  public final static int SSID                          = 2;
  public final static int IDENTITY                      = 7;

  /**
   * Task started by desactiveWifiLancher. It sleeps in 2-second steps, at least once, until
   * InstallCertificate.cwcfs is empty, and then turns Wi-Fi off, so Wi-Fi stays on as long as that
   * list holds entries. An interrupt ends the wait without turning Wi-Fi off.
   */
  public static class ConfWifiSleepRunnable implements Runnable {
    private WifiManager wm;

    ConfWifiSleepRunnable(WifiManager wm) {
      this.wm = wm;
    }

    @Override
    public void run() {
      try {
        do {
          Thread.sleep(2000);
        } while(InstallCertificate.cwcfs.size()!=0);

        logger.d("wifi disabled");
        wm.setWifiEnabled(false);
      } catch (InterruptedException interruptedException) {
        logger.d("thread wifi disabled interrupted");
      }
    }
  }

  /**
   * <p>This is the entry into Config for Wifi network configuration.</p>
   *
   * @param   items           A String array of all the items to configure.
   * @param   values          A String array of values of the {@code items}.
   *                          in the order they appear it in the array.
   * @return                  {@code Success} or {@code Failure} of configuring.
   */
  public int configure(ArrayList<String> items, ArrayList<String> values, WifiManager wifiManager, boolean disableWifi, Context ctx, int hash, Long withReference) throws IOException {


    // For a "delete" request only the SSID at items index 2 is used. The first matching configured
    // network is removed, returning 0 on success or -1 when removeNetwork fails, and 0 also when
    // nothing matches. Otherwise the result is the network id from the EAP or plain path, -2 when
    // installCertifWifi took over, or -1 when any exception is thrown while configuring.
    ArrayList<WifiConfiguration> certList = new ArrayList<WifiConfiguration>();
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    WifiConfiguration conf = null;
    this.ctx = ctx;
    wm = wifiManager;
    if (!values.get(0).equals("delete")) {
      Permissions permissions = new Permissions(ctx);
      // startScan is called in every branch, because the scan results are read later to decide
      // whether to cycle Wi-Fi. From Android P the code checks ACCESS_FINE_LOCATION first and,
      // when it is missing, shows the permission dialog before scanning.
      if (!Util.ATLEAST_PIE) {
        logger.d("Not Android P, we can scan wifi");
        wm.startScan();
      } else if (Util.ATLEAST_PIE && permissions.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
        logger.d("Android P, fine location is granted, we can scan wifi");
        wm.startScan();
      } else if (Util.ATLEAST_PIE && !permissions.hasPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
        logger.d("Android P, fine location is not granted, ask for it");
        PermissionUtil checkPermission = new PermissionUtil();
          checkPermission.checkAndShowPermissionDialog(Monitor.getAppContext(),Manifest.permission.ACCESS_FINE_LOCATION);
        wm.startScan();
      }

      boolean ssidInConf = false;
      String ssid = items.get(SSID);
      /*configuredNetworks for select SSID*/
      for (int i = 0; i < configuredNetworks.size(); i++) {
        conf = configuredNetworks.get(i);
        logger.d("ssid "+conf.SSID+" status "+conf.status);
        if (conf.SSID.equals("\""+ssid+"\"")) {
          ssidInConf = true;
          break ;
        }
      }
      if (!ssidInConf) {
        conf = new WifiConfiguration();
        conf.SSID = "\"" + ssid + "\"";
      }

      /*Test if AUthentication is EAP */
      boolean eap = false;
      // cleanup returns a copy of items from index 3 onward; values is used as passed, and the
      // loops below read items.get(i) together with values.get(i).
      items = cleanup(items, values);
      try {
        // Only an Authentication value of 8 (EAP) selects easJellyBeanMR2. Any other value tries
        // the certificate path, then plain configuration. A non-numeric value makes
        // Integer.parseInt throw, which ends up as -1 below.
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i).equals("Authentication")) {
            if (Integer.parseInt(values.get(i)) == EAP) {
              eap = true;
              break;
            }
          }
        }
        if (eap) {
          return easJellyBeanMR2(conf, items, values, "\"" + ssid + "\"", ssidInConf, disableWifi);
        }

        /*test of certificate for Identity*/
        else if (installCertifWifi("\"" + ssid + "\"", items, values, ssidInConf, disableWifi, hash, withReference)) {
          return -2;
        } else {
          // configure network
          return authentificationEncryption("\"" + ssid + "\"", items, values, false, ssidInConf, disableWifi, hash, withReference, "", "", "", "");
        }
      } catch (Exception e) {
        // Any failure, such as a non-numeric code, an undecodable certificate or an unreadable
        // CertWifi file, is logged and reported as -1.
        logger.e("", e);
        return -1;
      }
    } else {
      for (int i = 0; i < configuredNetworks.size(); i++) {
        conf = configuredNetworks.get(i);
        if (conf.SSID.equals("\""+items.get(SSID)+"\"")) {
          logger.d("Pushed wifi config to remove network with ssid: " + conf.SSID);
          if (wifiManager.removeNetwork(conf.networkId)) {
            return 0;
          }
          else {
            return -1;
          }
        }
      }
    }
    return 0;
  }

  /**
   * Gathers the certificate items by name: a later item with the same name wins, and certContent
   * and clientCert both fill the user certificate. It acts only when an Authentication item equals
   * EAP, and returns true once it has handled a user+CA, user-only or CA-only pair of content and
   * id. It throws when Base64 content decodes to nothing, or when a path that requires PKCS12 gets
   * another type.
   */
  private boolean installCertifWifi(String SSID, ArrayList<String> items, ArrayList<String> values, boolean ssidInConf, boolean disableWifi, int hash, Long withReference) throws Exception {

    /*fields for certificat*/
    String userCert = null;
    String password = null;
    String idCert = null;
    String caIdCert = null;
    String caCertContent = null;
    String certWifiType = null;
    String useCert = null;
    String useCaCert = null;
    for (int i = 0; i < items.size(); i++) {
      if(items.get(i).equals("certContent")){
        userCert = values.get(i);
      }
      if(items.get(i).equals("clientCert")){
        userCert = values.get(i);
      }
      if(items.get(i).equals("clientCertPwd")){
        password = values.get(i);
      }

      if(items.get(i).equals("certId")){
        idCert = values.get(i);
      }

      if (items.get(i).equals("certType")){
        certWifiType = values.get(i);
      }

      if (items.get(i).equals("useCert")){
        useCert = values.get(i);
      }

      if (items.get(i).equals("useCaCert")){
        useCaCert = values.get(i);
      }

      if (items.get(i).equals("caCertId")){
        caIdCert = values.get(i);
      }

      if (items.get(i).equals("caCertContent")){
        caCertContent = values.get(i);
      }


    }

    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).equals("Authentication")) {
        if (Integer.parseInt(values.get(i)) == EAP) {

          // When useCert is "0" and a real id (not "-1") is named,
          // CertificateInventory.checkCertRemove is called for that id. Every configured network
          // with this SSID is then removed, not only the first.
          if(useCert != null) {
            if (useCert.equals("0") && idCert != null && !"-1".equals(idCert)) {

              boolean verifCert = CertificateInventory.checkCertRemove(ctx, idCert);
              logger.i(String.format("Cert is %s with identity %s", (verifCert ? "removed" : "not removed"), idCert));
              List<WifiConfiguration> configWifiList = wm.getConfiguredNetworks();
              for (int j = 0; j < configWifiList.size(); j++) {
                WifiConfiguration conf = configWifiList.get(j);
                if (conf.SSID.equals(SSID)) {
                  logger.d("delete wifi conf for SSID: " + conf.SSID + "useCert not null & certIdentiteName not null");
                  wm.removeNetwork(conf.networkId);
                }
              }
            }
          }
          // Same removal for the CA certificate, driven by useCaCert and caCertId.
          if(useCaCert != null) {
            if (useCaCert.equals("0") && caIdCert != null && !"-1".equals(caIdCert)) {
              boolean verifCert = CertificateInventory.checkCertRemove(ctx, caIdCert);
              logger.i(String.format("Cert is %s with cert id %s", (verifCert ? "removed" : "not removed"), caIdCert));
              List<WifiConfiguration> configWifiList = wm.getConfiguredNetworks();
              for (int j = 0; j < configWifiList.size(); j++) {
                WifiConfiguration conf = configWifiList.get(j);
                if (conf.SSID.equals(SSID)) {
                  logger.d("delete wifi conf for SSID: " + conf.SSID + "useCaCert not null & caCertId not null");
                  wm.removeNetwork(conf.networkId);
                }
              }
            }
          }
          // User Cert.
          if (userCert != null && idCert != null &&
              caCertContent  != null && caIdCert != null) {

              byte[] tab;
                tab = Base64.decode(userCert);
                if (tab == null || tab.length == 0)
                  throw new Exception("Could not set user certificate for "+idCert+" certifInstallSystem");

              byte[] tacCerCa;
                tacCerCa = Base64.decode(caCertContent);
                if (tacCerCa == null || tacCerCa.length == 0) {
                  throw new Exception("Could not set user certificate for " + caIdCert + " certifInstallSystem");
                }

              // When Check.haveSamsungAPI is true, checkCertRemove runs for the user id, both
              // certificates are installed through Security as CERT_WIFI entries, and the network
              // is configured at once with cert=true, which sends an XML_CONFIG response. Here the
              // user certificate must be PKCS12.
              if (Check.haveSamsungAPI(ctx)) {
                logger.d("samsung api true ");
                CertificateInventory.checkCertRemove(ctx, idCert);
                if (certWifiType != null && certWifiType.equals("PKCS12")) {
                  Security.installPkcs12(ctx, idCert, tab, password, CertificateInventoryEntry.CERT_WIFI);
                  Security.installCA(ctx, caIdCert, tacCerCa, CertificateInventoryEntry.CERT_WIFI);
                } else {
                  throw new Exception("CertType Not credential identity");
                }
                authentificationEncryption(SSID, items, values, true, ssidInConf, disableWifi, hash, withReference, idCert, certWifiType, "", caIdCert);

              }
              else {
                // Otherwise installation goes through the InstallCertificate activity. The
                // ConfigWifiCertForm carries the SSID, items, values and flags passed in, and its
                // last flag is true only in this combined case.
                ConfigWifiCertForm cwcf = new ConfigWifiCertForm(SSID, items, values, ssidInConf, disableWifi, hash, withReference, true);
                Intent certIntent = new Intent(ctx, InstallCertificate.class);
                certIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                certIntent.putExtra(InstallCertificate.WIFI_CERTIFICAT,cwcf);
                if(password != null) {
                  certIntent.putExtra(InstallCertificate.UNIQUE_KEY_CERTIFICAT, password);
                }
                certIntent.putExtra(InstallCertificate.CERTIFICATE,tab);
                certIntent.putExtra(InstallCertificate.ID_CERTIFICAT,idCert);
                certIntent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE,certWifiType);
                // The user-certificate intent starts an activity only when
                // InstallCertificate.intentCerts is empty; otherwise it is appended behind the
                // intents already waiting there.
                if (InstallCertificate.intentCerts.size() == 0)
                  ctx.startActivity(certIntent);
                else
                  InstallCertificate.intentCerts.add(certIntent);

                //cert CA
                Intent certIntentCa = new Intent(ctx,InstallCertificate.class);

                // The CA intent never starts an activity here. It is always appended to
                // intentCerts, shares the same form object and carries the type "CA" instead of
                // certWifiType.
                certIntentCa.putExtra(InstallCertificate.CERTIFICATE,tacCerCa);
                certIntentCa.putExtra(InstallCertificate.ID_CERTIFICAT,caIdCert);
                certIntentCa.putExtra(InstallCertificate.WIFI_CERTIFICAT,cwcf);
                certIntentCa.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE,"CA");

                InstallCertificate.intentCerts.add(certIntentCa);
              }

              return true;
          } else if (userCert != null && idCert != null){
              byte[] tab;
              tab = Base64.decode(userCert);
              if (tab == null || tab.length == 0)
                throw new Exception("Could not set user certificate for "+idCert+" certifInstallSystem");

              if (Check.haveSamsungAPI(ctx)) {
                logger.d("samsung api true ");
                CertificateInventory.checkCertRemove(ctx, idCert);
                if (certWifiType != null && certWifiType.equals("PKCS12")) {
                  Security.installPkcs12(ctx, idCert, tab, password, CertificateInventoryEntry.CERT_WIFI);
                } else {
                  throw new Exception("CertType Not credential identity");
                }
                authentificationEncryption(SSID, items, values, true, ssidInConf, disableWifi, hash, withReference, idCert, certWifiType, "", "");

              }
              else {
                if (certWifiType != null && certWifiType.equals("PKCS12")) {
                  ConfigWifiCertForm cwcf = new ConfigWifiCertForm(SSID, items, values, ssidInConf, disableWifi, hash, withReference, false);
                  Intent certIntent = new Intent(ctx, InstallCertificate.class);
                  certIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  certIntent.putExtra(InstallCertificate.WIFI_CERTIFICAT, cwcf);
                  if(password != null) {
                    certIntent.putExtra(InstallCertificate.UNIQUE_KEY_CERTIFICAT, password);
                  }
                  certIntent.putExtra(InstallCertificate.CERTIFICATE, tab);
                  certIntent.putExtra(InstallCertificate.ID_CERTIFICAT, idCert);
                  certIntent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, certWifiType);
                  if (InstallCertificate.intentCerts.size() == 0)
                    ctx.startActivity(certIntent);
                  else
                    InstallCertificate.intentCerts.add(certIntent);
                } else {
                  throw new Exception("CertType Not credential identity");

                }
              }

              return true;
          } else if (caCertContent != null && caIdCert != null){
              byte[] tacCerCa;
              tacCerCa = Base64.decode(caCertContent);
              if (tacCerCa == null || tacCerCa.length == 0) {
                throw new Exception("Could not set user certificate for " + caIdCert + " certifInstallSystem");
              }
            if (Check.haveSamsungAPI(ctx)) {
              logger.d("samsung api true ");
              CertificateInventory.checkCertRemove(ctx, caIdCert);
              Security.installCA(ctx, caIdCert, tacCerCa, CertificateInventoryEntry.CERT_WIFI);
              authentificationEncryption(SSID, items, values, true, ssidInConf, disableWifi, hash, withReference, "", certWifiType, "", caIdCert);
            }
            else {

              ConfigWifiCertForm cwcf = new ConfigWifiCertForm(SSID, items, values, ssidInConf, disableWifi, hash, withReference, false);
              Intent certIntent = new Intent(ctx, InstallCertificate.class);
              certIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              certIntent.putExtra(InstallCertificate.WIFI_CERTIFICAT, cwcf);
              certIntent.putExtra(InstallCertificate.CERTIFICATE, tacCerCa);
              certIntent.putExtra(InstallCertificate.ID_CERTIFICAT, caIdCert);
              certIntent.putExtra(InstallCertificate.WIFI_CERTIFICAT_TYPE, "CA");
              if (InstallCertificate.intentCerts.size() == 0)
                ctx.startActivity(certIntent);
              else
                InstallCertificate.intentCerts.add(certIntent);
            }
            return true;
          }
        }
      }
    }
    // Also reached when no Authentication item equals EAP, whatever certificates were sent.
    return false;
  }

  /**
   * Returns a new list with the items from index 3 to the end, e.g. [a, b, c, d, e] becomes [d,
   * e]; three items or fewer give an empty list. The values argument is not read.
   */
  private static ArrayList<String> cleanup(ArrayList<String> items, ArrayList<String> values) {
    ArrayList<String> newItems = new ArrayList<String>();
    for (int i = 3; i < items.size(); i++) {
      newItems.add(items.get(i));
    }
    return newItems;
  }

  /**
   * <p>This is the configuration for authentification and encryption of a network</p>
   *
   * @param SSID              The network to configure.
   * @param items             A String array of all the items to configure.
   * @param values            A String array of values of the {@code items}.
   *                          in the order they appear it in the array.
   * @param cert              Whether the result is reported back with a response
   * @return                  The networkId of the configuration.
   */
  public static int authentificationEncryption(String SSID, ArrayList<String> items, ArrayList<String> values, boolean cert, boolean ssidInConf, boolean disableWifi, int hash, Long withReference, String idCert, String certInventoryType, String pwdCert, String caCertId) {

      // Builds the network from the item and value pairs in one pass, saves it through
      // addOrUpdateWifiNetwork and returns the network id, or -1 when adding or updating failed.
      // When cert is true the outcome is reported to the server as an XML_CONFIG response: status
      // 0 on success, and status 1 after the stored config hash is removed. In this class cert is
      // true only on the installCertifWifi paths where Check.haveSamsungAPI is true; configure's
      // plain call passes false.
      logger.d("size keys wifi : " + items.size() + "size values wifi : " + values.size());

      int networkId;
      WifiConfiguration conf = null;
      List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
      boolean identicalExists = false;

      // Keeps the last configured network whose quoted SSID equals SSID; unlike configure this
      // loop does not stop at the first match.
      for (int i = 0; i < configuredNetworks.size(); i++) {
        WifiConfiguration tempConf = configuredNetworks.get(i);
        if (tempConf.SSID.equals(SSID)) {
          conf = tempConf;
        }
      }

      // On Marshmallow and later, identicalExists is worked out from the existing bits before any
      // item changes them. When updateNetwork returns -1 for a network that does not already
      // match, a fresh configuration replaces it, while ssidInConf stays true.
      if (!ssidInConf) {
        conf = new WifiConfiguration();
        conf.SSID = SSID;
      } else if (Util.ATLEAST_MARSHMALLOW) {
        // as we cannot remove wifi configs from Marshmallow+, we can at least store the state of a network to avoid re-configuring
        // if the config is already of desired state
        identicalExists = identicalWifiExists(conf, items, values);
        if (wm.updateNetwork(conf) == -1) {
          if (!identicalExists) {
            // do not match an existing wifi, we'll create a new one
            conf = new WifiConfiguration();
            conf.SSID = SSID;
          }
        }
      }

      // no configured network matched the SSID
      if (conf == null) {
        conf = new WifiConfiguration();
        conf.SSID = SSID;
        // Clearing ssidInConf makes addOrUpdateWifiNetwork call addNetwork, and makes the
        // hidden-SSID and scan checks below treat the network as new.
        ssidInConf = false;
      }

      // Items are applied in list order. Authentication sets presencePsk and Encryption reads it
      // in the same pass, so the PSK cipher and key are stored only when Authentication precedes
      // Encryption, or when the static value left by an earlier call happens to fit.
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i).equals("Authentication")) {



          // EAP resets every BitSet to the enterprise set and then fills the EAP fields by
          // reflection through eap, passing on the certificate ids given by the caller.
          if (Integer.parseInt(values.get(i)) == EAP) {
            conf.allowedKeyManagement.clear();
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            conf.allowedProtocols.clear();
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedAuthAlgorithms.clear();
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedPairwiseCiphers.clear();
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedGroupCiphers.clear();
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            conf = eap(conf, items, values, idCert, certInventoryType, pwdCert, caCertId);
            logger.d("EAP ");
          }

          // WPA avec serveur RADIUS
          if (Integer.parseInt(values.get(i)) == WPA) {
            // WPA with a RADIUS server. It marks no PSK and adds the open auth algorithm and WPA
            // protocol bits on top of whatever the configuration already had, without clearing.
            presencePsk = SANS_PSK;
            conf.allowedAuthAlgorithms.set(ATHENTICATION_OPEN);
            conf.allowedProtocols.set(PROTOCOL_WPA);
            logger.d("WPA ");
          }

          // WPA avec PSK
          if (Integer.parseInt(values.get(i)) == WPA_PSK) {
            // WPA with PSK. Like the previous branch, it also adds the WPA_PSK key-management bit,
            // and nothing is cleared first.
            presencePsk = AVEC_PSK;
            conf.allowedAuthAlgorithms.set(ATHENTICATION_OPEN);
            conf.allowedProtocols.set(PROTOCOL_WPA);
            conf.allowedKeyManagement.set(KEYMGMT_WPA_PSK);
            logger.d("WPA PSK ");
          }

          // WPA2 + AES avec serveur RADIUS
          if (Integer.parseInt(values.get(i)) == AES) {
            // Code 6, shared by AES and WPA2, lands here: RSN protocol and no PSK, again added
            // without clearing.
            presencePsk = SANS_PSK;
            conf.allowedAuthAlgorithms.set(ATHENTICATION_OPEN);
            conf.allowedProtocols.set(PROTOCOL_RSN);
            logger.d("WPA2 ");
          }

          // WPA2 + AES avec PSK
          if (Integer.parseInt(values.get(i)) == WPA2_PSK) {
            // The only PSK branch that clears auth algorithms, protocols and key management before
            // setting them. It leaves allowedAuthAlgorithms empty, which is what
            // identicalWifiExists expects for non-WEP encryption.
            presencePsk = AVEC_PSK;
            conf.allowedAuthAlgorithms.clear();
            conf.allowedProtocols.clear();
            conf.allowedProtocols.set(PROTOCOL_RSN);
            conf.allowedProtocols.set(PROTOCOL_WPA);
            conf.allowedKeyManagement.clear();
            conf.allowedKeyManagement.set(KEYMGMT_WPA_PSK);
            logger.d("WPA2 PSK ");
          }

          //  Si Open ou SHARE
          if (Integer.parseInt(values.get(i)) == OUVERT || Integer.parseInt(values.get(i)) == PARTAGE) {
            // Open (0) and shared (1) both use no key management, with OPEN and SHARED auth
            // algorithms, the pair identicalWifiExists checks for WEP. Pairwise ciphers are added
            // without clearing.
            conf.allowedKeyManagement.clear();
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.allowedProtocols.clear();
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedAuthAlgorithms.clear();
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedGroupCiphers.clear();
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
          }
        }

        // WEP ou CLEF HEXA
        if (items.get(i).equals("Encryption")) {
          // Encryption 0 is WEP. A NetworkKey of 10, 26 or 58 hex digits is stored raw as a hex
          // key, and any other key is stored in double quotes. For example, 1A2B3C4D5E stays as
          // is, while secret, or a 10-character key containing a non-hex character, gets quoted.
          if (Integer.parseInt(values.get(i)) == OUVERT) {
            for (int j = 0; j < items.size(); j++) {
              if (items.get(j).equals("NetworkKey")) {
                logger.d("WEP ");
                int length = values.get(j).length();
                if ((length == 10 || length == 26 || length == 58) &&
                    values.get(j).matches("[0-9A-Fa-f]*")) {
                  conf.wepKeys[0] = values.get(j);
                } else {
                  conf.wepKeys[0] = convertToQuotedString(values.get(j));
                }

              }
            }
          }
          // TKIP without PSK allows only the TKIP pairwise cipher. With PSK it allows TKIP and
          // CCMP and copies the NetworkKey into preSharedKey. Group ciphers are cleared in both
          // cases.
          if (Integer.parseInt(values.get(i)) == TKIP) {
            if (presencePsk == SANS_PSK) {
              conf.allowedPairwiseCiphers.clear();
              conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
              conf.allowedGroupCiphers.clear();
              logger.d("TKIP less psk ");
            }
            if (presencePsk == AVEC_PSK) {
              conf.allowedPairwiseCiphers.clear();
              conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
              conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
              conf.allowedGroupCiphers.clear();
              logger.d("TKIP with psk ");
              for (int j = 0; j < items.size(); j++) {
                if (items.get(j).equals("NetworkKey")) {
                  // A 64-character hex string is taken as a raw PSK and stored unquoted. Anything
                  // else is quoted as a passphrase, e.g. mypassword becomes "\"mypassword\"", and
                  // an empty key becomes "".
                  if (values.get(j).length() == 64 && isHex(values.get(j))) {
                    conf.preSharedKey = values.get(j);
                    logger.d("exa ");
                  } else {
                    conf.preSharedKey = convertToQuotedString(values.get(j));
                  }
                }
              }
            }
          }
          // AES mirrors TKIP, with CCMP as the only pairwise cipher when there is no PSK. Items
          // are matched by name, so code 6 here is not confused with the Authentication code 6.
          if (Integer.parseInt(values.get(i)) == AES) {
            if (presencePsk == SANS_PSK) {
              conf.allowedPairwiseCiphers.clear();
              conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
              conf.allowedGroupCiphers.clear();
              logger.d("protocole AES sans psk ");
            }
            if (presencePsk == AVEC_PSK) {
              conf.allowedPairwiseCiphers.clear();
              conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
              conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
              conf.allowedGroupCiphers.clear();
              logger.d("AES with psk ");
              for (int j = 0; j < items.size(); j++) {
                if (items.get(j).equals("NetworkKey")) {
                  if (values.get(j).length() == 64 && isHex(values.get(j))) {
                    conf.preSharedKey = values.get(j);
                    logger.d("exa ");
                  } else {
                    conf.preSharedKey = convertToQuotedString(values.get(j));
                  }
                }
              }
            }
          }
          // Encryption 1 clears the first WEP key, so no key from an earlier configuration remains
          // in slot 0.
          if (Integer.parseInt(values.get(i)) == PARTAGE) {
            if (conf.wepKeys.length > 0) {
              conf.wepKeys[0] = null;
            }
          }
        }

        // Broadcast SSID
        if (items.get(i).equals("HiddenNetwork")) {
          logger.d("conf.hiddenSSID = " + conf.hiddenSSID);
          // Any value other than 0 marks the SSID hidden, e.g. "1" gives true; a non-numeric value
          // throws NumberFormatException.
          conf.hiddenSSID = (Integer.parseInt(values.get(i)) == NONE ? false : true);
        }
      }

      networkId = addOrUpdateWifiNetwork(conf, ssidInConf, identicalExists);

      if (cert) {
        if (networkId == -1)
        {
          // On failure the stored hash for this XML config is removed through ConfigWifiXml before
          // status 1 is sent.
          logger.d("hash xml wifi erase : " + hash);
          ConfigWifiXml.removeWifiHash(hash);
          logger.e("ERROR config wifi");
          Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG).withStatus(1).withReference(withReference).withPostPacket(true).checkCOPEandSend(Monitor.getAppContext());

        }
          else
        {
          Response.build(KernelService.shtp, ServicesEnumeration.XML_CONFIG).withStatus(0).withReference(withReference).withPostPacket(true).checkCOPEandSend(Monitor.getAppContext());
        }
      }



      // A hidden network that was just added gets cycleWiFi(true), which only posts a notification
      // when Wi-Fi is connected. Otherwise disableWifi schedules the delayed turn-off, and
      // otherwise a newly added network found in the latest scan triggers one Wi-Fi cycle.
      if (conf.hiddenSSID && !ssidInConf)
      {
        cycleWiFi(true);
      }
      else if (disableWifi){
        desactiveWifiLancher(wm);
      }
      else
      {
          List<ScanResult> networks = wm.getScanResults();
          Iterator<ScanResult> itr = networks.iterator();
          while (itr.hasNext()) {
            ScanResult result = itr.next();
            // Scan results carry the bare SSID, so it is quoted before comparing with conf.SSID;
            // the break limits this path to one cycle.
            if (("\""+result.SSID+"\"").equals(conf.SSID) && !ssidInConf) {
              cycleWiFi(false);
              break;
            }
          }

      }


      return networkId;
  }

  /**
   * Walks the string from its last character and returns false at the first character outside 0-9,
   * A-F and a-f. An empty string returns true, but both callers require a length of 64 first.
   */
  private static boolean isHex(String network) {
    int n = network.length() - 1;
    while (n >= 0) {
      char c = network.charAt(n);
      if (!((c >= (char) 48 && c <= (char) 57) || (c >= (char) 65 && c <= (char) 70) || (c >= (char) 97 && c <= (char) 102))) {
        return false;
      }
      n--;
    }
    return true;
  }

  /**
   * Returns at once. The Wi-Fi turn-off happens on the new thread once InstallCertificate.cwcfs is
   * empty.
   */
  public static void desactiveWifiLancher(WifiManager wifiManager){
    logger.d("start thread");
    ConfWifiSleepRunnable cwsr = new ConfWifiSleepRunnable(wifiManager);
    (new Thread(cwsr)).start();
  }

  /**
   * Wraps a value in double quotes, leaving it unchanged when it already starts and ends with a
   * quote; null or empty gives "". For example, abc becomes "\"abc\"", "\"abc\"" stays, and a lone
   * quote character is returned as is because its first and last character are the same quote.
   */
  public static String convertToQuotedString(String string) {
    if (TextUtils.isEmpty(string)) {
      return "";
    }

    final int lastPos = string.length() - 1;
    if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
      return string;
    }

    return "\"" + string + "\"";
  }

  /**
   * <p>This is the configuration for extensible authentification which want TLS, TTLS, PEAP</p>
   *
   * @param conf              Wifi configuration.
   * @param items             A String array of all the items to configure.
   * @param values            A String array of values of the {@code items}.
   *                          in the order they appear it in the array.
   * @param SSID              The network to configure.
   * @param ssidInConf        Whether the network is already configured on the device.
   * @param disableWifi       Whether wifi is disabled afterwards.
   * @return                  The networkId of the configuration.
   */
  private int easJellyBeanMR2(WifiConfiguration conf, ArrayList<String> items, ArrayList<String> values, String SSID, boolean ssidInConf, boolean disableWifi) throws Exception {
    // Configures an EAP network through the JellybeanMR2 helpers rather than reflection, and links
    // user and CA certificates taken from the items or from saved CertWifi files. It then saves
    // the network and applies the same hidden-SSID, turn-off or cycle step as
    // authentificationEncryption. It returns the network id, or -1, in which case the inventory
    // entries for both certificate ids are removed. Exceptions from certificate parsing or file
    // reads propagate to configure.
    int networkId;

    // Computed before the BitSets below are reset, because it compares the configuration as it
    // exists on the device with the pushed items.
    boolean identicalExists = identicalWifiExists(conf, items, values);

    // Protocol
    // TYPE authentification : EAP
    conf.allowedKeyManagement.clear();
    conf.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
    conf.allowedKeyManagement.set(KeyMgmt.IEEE8021X);

    conf.allowedProtocols.clear();
    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

    // Authentification : auth0
    conf.allowedAuthAlgorithms.clear();
    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

    // Group - PairWise cipher
    conf.allowedPairwiseCiphers.clear();
    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    conf.allowedGroupCiphers.clear();
    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);




    // Unlike eap, NONE is passed on for AuthenticationPhase2. Unknown EAPType or phase-2 codes are
    // ignored, and a non-numeric value throws back to configure.
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).equals("EAPType")) {
        if (Integer.parseInt(values.get(i)) == PEAP) {
          JellybeanMR2.setEapMethod(conf, PEAP);
        }

        if (Integer.parseInt(values.get(i)) == TLS) {
          JellybeanMR2.setEapMethod(conf, TLS);
        }

        if (Integer.parseInt(values.get(i)) == TTLS) {
          JellybeanMR2.setEapMethod(conf, TTLS);
        }
      }

      if (items.get(i).equals("AuthenticationPhase2")) {
        if (Integer.parseInt(values.get(i)) == NONE) {
          JellybeanMR2.setPhase2Method(conf, NONE);
        }

        if (Integer.parseInt(values.get(i)) == PAP) {
          JellybeanMR2.setPhase2Method(conf, PAP);
        }

        if (Integer.parseInt(values.get(i)) == MSCHAP) {
          JellybeanMR2.setPhase2Method(conf, MSCHAP);
        }

        if (Integer.parseInt(values.get(i)) == MSCHAPV2) {
          JellybeanMR2.setPhase2Method(conf, MSCHAPV2);
        }

        if (Integer.parseInt(values.get(i)) == GTC) {
          JellybeanMR2.setPhase2Method(conf, GTC);
        }

      }

      if (items.get(i).equals("Identity")) {
        JellybeanMR2.setIdentity(conf, values.get(i));
      }

      if (items.get(i).equals("Anonymous")) {
        JellybeanMR2.setAnonymousIdentity(conf, values.get(i));
      }

      if (items.get(i).equals("NetworkKey")) {
        JellybeanMR2.setPassword(conf, values.get(i));
      }

      // Broadcast SSID
      if (items.get(i).equals("HiddenNetwork")) {
        conf.hiddenSSID = (Integer.parseInt(values.get(i)) == NONE ? false : true);
      }

    }
    String userCert = null;
    String caCertContent = null;
    String password = null;
    String idCert = null;
    String caIdCert = null;
    String useCert = null;
    String useCaCert = null;

    // Certificate fields are read as in installCertifWifi, except that certType is not read here.
    for (int i = 0; i < items.size(); i++) {
      if(items.get(i).equals("certContent")){
        userCert = values.get(i);
      }
      if(items.get(i).equals("clientCert")){
        userCert = values.get(i);
      }
      if(items.get(i).equals("clientCertPwd")){
        password = values.get(i);
      }

      if(items.get(i).equals("certId")){
        idCert = values.get(i);
      }

      if (items.get(i).equals("useCert")){
        useCert = values.get(i);
      }

      if (items.get(i).equals("useCaCert")){
        useCaCert = values.get(i);
      }

      if (items.get(i).equals("caCertId")){
        caIdCert = values.get(i);
      }

      if (items.get(i).equals("caCertContent")){
        caCertContent = values.get(i);
      }
    }

    // When useCert or useCaCert is absent nothing is linked. "1" links the certificate, and when
    // both are "0" nothing is linked. Missing content is read back from the CertWifi file that
    // linkCertCa or linkCertUser wrote earlier.
    if ("0".equals(useCert) && "1".equals(useCaCert)){
      String fileName;
      if(caCertContent==null) {
        // certWifiFile resolves the name inside CertWifi and throws IOException when the id would
        // point outside it, e.g. an id of ../x.
        fileName = certWifiFile(ctx, caIdCert + ".crt").getPath();
        caCertContent = Base64.encodeFromFile(fileName);
      }
      linkCertCa(conf,caCertContent,caIdCert);
    } else if ("1".equals(useCert) && "0".equals(useCaCert)){
      String fileName;
      if(userCert==null){
        fileName = certWifiFile(ctx, idCert + ".p12").getPath();
        userCert = Base64.encodeFromFile(fileName);
      }
      linkCertUser(conf,userCert,password,idCert);
    }
    else if ("1".equals(useCert) && "1".equals(useCaCert)){
      String fileName;
      String fileNameUser;

      if(caCertContent == null) {
        fileName = certWifiFile(ctx, caIdCert + ".crt").getPath();
        caCertContent = Base64.encodeFromFile(fileName);

      }

      if (userCert == null) {

        fileNameUser = certWifiFile(ctx, idCert + ".p12").getPath();
        userCert = Base64.encodeFromFile(fileNameUser);
     }
      linkCertCa(conf,caCertContent,caIdCert);
      linkCertUser(conf,userCert,password,idCert);
    }
    networkId = addOrUpdateWifiNetwork(conf, ssidInConf, identicalExists);

    // On failure every CERT_WIFI inventory entry named after the CA or user id is removed, undoing
    // what setInventoryCert added; the files in CertWifi are kept.
    if (networkId == -1) {
      for (CertificateInventoryEntry cert : CertificateInventory.readAll(ctx,CertificateInventoryEntry.CERT_WIFI)) {
        if (cert.getCertName().equals(caIdCert) || cert.getCertName().equals(idCert)) {
          CertificateInventory.remove(ctx,cert);
        }
      }
    }
    if (conf.hiddenSSID && !ssidInConf)
    {
      cycleWiFi(true);
    }
    else if (disableWifi){
      desactiveWifiLancher(wm);
    }
    else
    {
        // Unlike authentificationEncryption this loop has no break, so Wi-Fi is cycled once for
        // each scan result that matches the SSID of a newly added network.
        List<ScanResult> networks = wm.getScanResults();
        Iterator<ScanResult> itr = networks.iterator();
        while (itr.hasNext()) {
          ScanResult result = itr.next();
          if (("\"" + result.SSID + "\"").equals(conf.SSID) && !ssidInConf) {
            cycleWiFi(false);
          }
        }

    }
    return networkId;
  }

  /**
   * Decodes the Base64 CA certificate, parses it as X.509 and sets it as the configuration's CA
   * certificate. It then writes the decoded bytes to CertWifi/<caIdCert>.crt and records an
   * inventory entry whose checksum is the Base64 SHA-1 of those bytes. A parse failure throws
   * before anything is written.
   */
  private void linkCertCa(WifiConfiguration conf, String caCertContent, String caIdCert) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    byte[] tab2;
    tab2 = Base64.decode(caCertContent);
    InputStream in = new ByteArrayInputStream(tab2);
    X509Certificate caCert = (X509Certificate) cf.generateCertificate(in);
    JellybeanMR2.setCaCertificate(conf, caCert);
    certFileCreate(caIdCert + ".crt",tab2,ctx);
    setInventoryCert(conf,caIdCert, Base64.encodeBytes(digest.digest(Base64.decode(caCertContent))));
  }

  /**
   * Loads the Base64 PKCS12 store and takes the key and certificate under the last alias it lists.
   * Without a password the store is opened with Cert.getOldPassword(idCert). With one, it is
   * opened with that password and re-stored under Cert.getOldPassword(idCert), and those re-stored
   * bytes are what goes to CertWifi/<idCert>.p12. The checksum is the SHA-1 of the certificate's
   * encoding, not of the store bytes.
   */
  private void linkCertUser(WifiConfiguration conf, String userCert, String password,String idCert) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-1");
    byte[] tab3;
    tab3 = Base64.decode(userCert);
    InputStream inPkcs12 = new ByteArrayInputStream(tab3);
    KeyStore ks = KeyStore.getInstance("PKCS12");

    if(password==null) {
      ks.load(inPkcs12, Cert.getOldPassword(idCert));
    } else {
      ByteArrayOutputStream outkeyStore = new ByteArrayOutputStream();
      ks.load(inPkcs12,password.toCharArray());
      ks.store(outkeyStore,Cert.getOldPassword(idCert));
      outkeyStore.flush();
      outkeyStore.close();
      tab3=outkeyStore.toByteArray();
    }
    Enumeration<String> enumKeyStorePKCS12 = ks.aliases();
    String ut = null;
    while (enumKeyStorePKCS12.hasMoreElements()) // keep the last alias of the store
    { ut = enumKeyStorePKCS12.nextElement(); }
    PrivateKey privateKey = (PrivateKey ) ks.getKey(ut, Cert.getOldPassword(idCert));
        X509Certificate userCertificat = (X509Certificate)  ks.getCertificate(ut);
        JellybeanMR2.setClientKeyEntry(conf,privateKey, userCertificat);
        certFileCreate(idCert + ".p12",tab3,ctx);
        setInventoryCert(conf,idCert,Base64.encodeBytes(digest.digest(ks.getCertificate(ut).getEncoded())));
  }

  /**
   * Creates the CertWifi directory beside the app's files directory when missing, overwrites the
   * target file with the bytes and marks it readable by its owner only. If the directory cannot be
   * created, the FileOutputStream constructor throws.
   */
  private static void certFileCreate(String cert, byte[] tab, Context ctx) throws Exception {
    File vDir = new File(ctx.getFilesDir().getParent() + "/CertWifi");
    if(!vDir.exists()) {
      vDir.mkdir();
    }
    File vFile = certWifiFile(ctx, cert);
    FileOutputStream vOut = new FileOutputStream(vFile,false);
    BufferedOutputStream bos = new BufferedOutputStream(vOut,tab.length);
    for(int i=0;i<tab.length;i++){
      bos.write(tab[i]);
    }
    bos.flush();
    bos.close();

    vFile.setReadable(true,true);
  }

  /**
   * Rejects a name with IOException when its canonical path does not start with the directory's
   * canonical path plus a separator, e.g. ../x.crt. Otherwise it returns the file without creating
   * anything.
   */
  private static File certWifiFile(Context ctx, String name) throws IOException {
    File dir = new File(ctx.getFilesDir().getParent() + "/CertWifi");
    File file = new File(dir, name);
    String base = dir.getCanonicalPath() + File.separator;
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("Invalid certificate file name: " + name);
    }
    return file;
  }

  /**
   * Records one CERT_WIFI inventory entry for the id, tied to the SSID with its spaces removed and
   * its first and last characters, the quotes, stripped. For example, "\"Office Net\"" becomes
   * "\"OfficeNet\"" and then OfficeNet. checkCertRemove is called for the id before the entry is
   * added.
   */
  private void setInventoryCert(WifiConfiguration conf, String idCert,String checkSum) {
    String ssidCertInventory = conf.SSID;
    String ssidConvert = "";
    if (ssidCertInventory.contains(" ")){
      String[] str = conf.SSID.split(" ");
      for (String s : str) {
        ssidConvert =  ssidConvert  + s;
      }
    } else {
      ssidConvert = ssidCertInventory;
    }
    String ssid = ssidConvert.substring(1,ssidConvert.length()-1);
    logger.d("ssid cert inventory wifi " + ssid);
    CertificateInventoryEntry inventoryEntry = new CertificateInventoryEntry(
        CERT_WIFI,idCert,checkSum);
    CertificateInventory.checkCertRemove(ctx, idCert);
    inventoryEntry.setCertNameWifi(ssid);
    CertificateInventory.add(ctx,inventoryEntry);
  }

  /**
   * <p>Sets the extensible authentification properties of a configuration through reflection.</p>
   *
   * @param wc                Wifi configuration.
   * @param items             A String array of all the items to configure.
   * @param values            A String array of values of the {@code items}.
   *                          in the order they appear it in the array.
   * @param idCert            A String cert id.
   * @param certType          A String cert type.
   * @param pwdCert           A String cert password.
   * @param caIdCert          A String CA cert id.
   */
  @SuppressWarnings("unchecked")
  private static WifiConfiguration eap(WifiConfiguration wc, ArrayList<String> items, ArrayList<String> values, String idCert, String certType, String pwdCert, String caIdCert) {
    // Fills the EAP fields of a WifiConfiguration through reflection; each field holds an object
    // whose class declares setValue(String). Keystore references come first: when the engine field
    // exists, engine, engine_id, key_id, client_cert and ca_cert are used. If anything in that
    // block throws, the private_key and client_cert fields are used instead. Then the EAP method,
    // phase 2, identity, anonymous identity and password are set from the items. Exceptions of the
    // five caught kinds are logged and the partly filled wc is returned; other exceptions
    // propagate.
    try {
      Field eap, phase2, identity, anonymous_identity, password;
      Field ca_cert, engine, engine_id, key_id, private_key, client_cert;
      Object eapObject, phase2Object, identityObject, anonymous_identityObject, passwordObject;
      Object ca_certObject, engineObject, engine_idObject, key_idObject, private_keyObject, client_certObject;
      Class eap_c, phase2_c, identity_c, anonymous_identity_c, password_c;
      Class ca_cert_c, engine_c, engine_id_c, key_id_c, private_key_c, client_cert_c;
      Method eap_m, phase2_m, identity_m, anonymous_identity_m, password_m;
      Method ca_cert_m, engine_m, engine_id_m, key_id_m, private_key_m, client_cert_m;

      // Reflexion
      eap = WifiConfiguration.class.getField("eap");
      // Each field's current object is fetched so that setValue can be looked up on its runtime
      // class.
      phase2 = WifiConfiguration.class.getField("phase2");
      identity = WifiConfiguration.class.getField("identity");
      anonymous_identity = WifiConfiguration.class.getField("anonymous_identity");
      password = WifiConfiguration.class.getField("password");

      eapObject = eap.get(wc);
      phase2Object = phase2.get(wc);
      identityObject = identity.get(wc);
      anonymous_identityObject = anonymous_identity.get(wc);
      passwordObject = password.get(wc);

      // On regarde le type de class
      eap_c = eapObject.getClass();
      phase2_c = phase2Object.getClass();
      identity_c = identityObject.getClass();
      anonymous_identity_c = anonymous_identityObject.getClass();
      password_c = passwordObject.getClass();

      // Methode du type declare
      eap_m = eap_c.getDeclaredMethod("setValue", String.class);
      phase2_m = phase2_c.getDeclaredMethod("setValue", String.class);
      identity_m = identity_c.getDeclaredMethod("setValue", String.class);
      anonymous_identity_m = anonymous_identity_c.getDeclaredMethod("setValue", String.class);
      password_m = password_c.getDeclaredMethod("setValue", String.class);
      // ca_cert is looked up outside the inner try, so if it is absent a NoSuchFieldException
      // aborts the method before any keystore reference or EAP value is set.
      ca_cert = WifiConfiguration.class.getField("ca_cert");
      ca_certObject = ca_cert.get(wc);
      ca_cert_c = ca_certObject.getClass();
      ca_cert_m = ca_cert_c.getDeclaredMethod("setValue", String.class);

      try {
        // use the engine_* fields when they are available
        engine = WifiConfiguration.class.getField("engine");
        engineObject = engine.get(wc);
        engine_c = engineObject.getClass();
        engine_m = engine_c.getDeclaredMethod("setValue", String.class);

        if (!idCert.equals("") && !caIdCert.equals("")) {
            client_cert = WifiConfiguration.class.getField("client_cert");
            client_certObject = client_cert.get(wc);
            client_cert_c = client_certObject.getClass();
            client_cert_m = client_cert_c.getDeclaredMethod("setValue", String.class);

            client_cert_m.invoke(client_certObject, "keystore://USRCERT_" + CERT_WIFI + "_" + idCert);
            engine_m.invoke(engineObject, "1");
            engine_id = WifiConfiguration.class.getField("engine_id");
            engine_idObject = engine_id.get(wc);
            engine_id_c = engine_idObject.getClass();
            engine_id_m = engine_id_c.getDeclaredMethod("setValue", String.class);
            engine_id_m.invoke(engine_idObject, "keystore");
            key_id = WifiConfiguration.class.getField("key_id");
            key_idObject = key_id.get(wc);
            key_id_c = key_idObject.getClass();
            key_id_m = key_id_c.getDeclaredMethod("setValue", String.class);
            key_id_m.invoke(key_idObject, "USRPKEY_" + CERT_WIFI + "_" + idCert);
            ca_cert_m.invoke(ca_certObject, "keystore://CACERT_" + CERT_WIFI + "_" + caIdCert);
        } else if (certType != null && certType.equals("PKCS12")) {
            /* UseCert */
            engine_m.invoke(engineObject, "1");
            engine_id = WifiConfiguration.class.getField("engine_id");
            engine_idObject = engine_id.get(wc);
            engine_id_c = engine_idObject.getClass();
            engine_id_m = engine_id_c.getDeclaredMethod("setValue", String.class);
            engine_id_m.invoke(engine_idObject, "keystore");
            key_id = WifiConfiguration.class.getField("key_id");
            key_idObject = key_id.get(wc);
            key_id_c = key_idObject.getClass();
            key_id_m = key_id_c.getDeclaredMethod("setValue", String.class);
            key_id_m.invoke(key_idObject, "USRPKEY_" + CERT_WIFI + "_" + idCert);
        } else {
            // With no user id pair and no PKCS12 type, engine is "0" and only the CA reference is
            // set; with an empty caIdCert the name ends right after CERT_WIFI and an underscore.
            engine_m.invoke(engineObject, "0");
            ca_cert_m.invoke(ca_certObject, "keystore://CACERT_" + CERT_WIFI + "_" + caIdCert);
        }
      } catch (Exception e) {
        // Reaching here means the engine block threw, e.g. NoSuchFieldException when a field is
        // absent; any values set before the throw stay set.
        logger.e(e.getMessage());

        // otherwise reference the keystore entries through the private_key and client_cert fields
        private_key = WifiConfiguration.class.getField("private_key");
        private_keyObject = private_key.get(wc);
        private_key_c = private_keyObject.getClass();
        private_key_m = private_key_c.getDeclaredMethod("setValue", String.class);

        client_cert = WifiConfiguration.class.getField("client_cert");
        client_certObject = client_cert.get(wc);
        client_cert_c = client_certObject.getClass();
        client_cert_m = client_cert_c.getDeclaredMethod("setValue", String.class);

        // The fallback builds key and certificate aliases from CERT_WIFI and the user id when
        // Check.haveSamsungAPI is true, and from pwdCert alone otherwise. When there is no user id
        // and either pwdCert or caIdCert is empty, only one reference is set: the private key for
        // PKCS12, the CA otherwise.
        if(idCert.equals("") && (pwdCert.equals("") || caIdCert.equals(""))) {
          if(certType != null && certType.equals("PKCS12")) {
            if (Check.haveSamsungAPI(KernelService.getContext())) {
                private_key_m.invoke(private_keyObject, "keystore://USRPKEY_" + CERT_WIFI + "_" + idCert);
            } else {
              private_key_m.invoke(private_keyObject, "keystore://USRPKEY_" + pwdCert);
            }
          } else
            ca_cert_m.invoke(ca_certObject, "keystore://CACERT_" + CERT_WIFI + "_" + caIdCert);
        } else {
          if (Check.haveSamsungAPI(KernelService.getContext())) {
            private_key_m.invoke(private_keyObject, "keystore://USRPKEY_" + CERT_WIFI + "_" + idCert);

            client_cert_m.invoke(client_certObject, "keystore://USRCERT_" + CERT_WIFI + "_" + idCert);
          } else {
            private_key_m.invoke(private_keyObject, "keystore://USRPKEY_" + pwdCert);
            client_cert_m.invoke(client_certObject, "keystore://USRCERT_" + pwdCert);
          }
            ca_cert_m.invoke(ca_certObject, "keystore://CACERT_" + CERT_WIFI + "_" + caIdCert);
          }
      }

      // Unknown codes, and a phase-2 value of NONE, leave the fields as they were. A non-numeric
      // value throws NumberFormatException, a subclass of IllegalArgumentException, so it is
      // logged and the remaining items are skipped.
      for (int i = 0; i < items.size(); i++) {
        if (items.get(i).equals("EAPType")) {
          if (Integer.parseInt(values.get(i)) == PEAP) {
            eap_m.invoke(eapObject, "PEAP");
          }

          if (Integer.parseInt(values.get(i)) == TLS) {
            eap_m.invoke(eapObject, "TLS" );
          }

          if (Integer.parseInt(values.get(i)) == TTLS) {
            eap_m.invoke(eapObject, "TTLS");
          }
        }

        if (items.get(i).equals("AuthenticationPhase2")) {
          if (Integer.parseInt(values.get(i)) == PAP) {
            phase2_m.invoke(phase2Object, "PAP");
          }

          if (Integer.parseInt(values.get(i)) == MSCHAP) {
            phase2_m.invoke(phase2Object, "MSCHAP");
          }

          if (Integer.parseInt(values.get(i)) == MSCHAPV2) {
            phase2_m.invoke(phase2Object, "MSCHAPV2");
          }

          if (Integer.parseInt(values.get(i)) == GTC) {
            phase2_m.invoke(phase2Object, "GTC");
          }

        }


        if (items.get(i).equals("Identity")) {
          identity_m.invoke(identityObject,  values.get(i));
        }

        if (items.get(i).equals("Anonymous")) {
          anonymous_identity_m.invoke(anonymous_identityObject, values.get(i));
        }

        if (items.get(i).equals("NetworkKey")) {
          password_m.invoke(passwordObject, values.get(i));
        }

      }

    } catch (NoSuchMethodException e) {
      logger.e(e.getMessage());
    } catch (NoSuchFieldException e) {
      logger.e(e.getMessage());
    } catch (IllegalArgumentException e) {
      logger.e(e.getMessage());
    } catch (IllegalAccessException e) {
      logger.e(e.getMessage());
    } catch (InvocationTargetException e) {
      logger.e(e.getMessage());
    }
    return wc;
  }

  /**
   * <p>This will deactivate and then reactivate WiFi,
   * If a configuration was made successful this will cause the wireless to reconnect</p>
   *
   */
  public static void cycleWiFi(boolean needAlert) {
    // When Wi-Fi is connected and needAlert is true, only the hidden-network notification is
    // posted and Wi-Fi is left alone. Otherwise Wi-Fi is switched off and polled every 500 ms for
    // up to 20 checks, about 10 seconds, until disabled, then switched on and polled the same way
    // until enabled. The caller's thread is blocked meanwhile, and the method returns even if a
    // state is never reached.
    if (WorkUtils.isWifiConnected(Monitor.getAppContext()) && needAlert){
      NPNotification.serverNotification(KernelService.getContext(), KernelService.getContext().getString(R.string.warning_wifi_hidden));
    }
    else
    {
      // wm is null when configure has not yet run in this process, so it is fetched from the
      // application context.
      if (wm == null) {
        wm = (WifiManager) KernelService.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      }

      int count = 0;

      logger.d("wifi disabled");
      wm.setWifiEnabled(false);
      while (wm.getWifiState() != WifiManager.WIFI_STATE_DISABLED && count < 20) {
        // Give wifi time to shut down before we turn it back on
        SHTP.Sleep(500);
        count++;
      }
      logger.d("wifi enable");
      wm.setWifiEnabled(true);
      count = 0;
      while (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED && count < 20) {
        // Give wifi time to come back up
        SHTP.Sleep(500);
        count++;
      }
    }
  }

  /**
   * Compares an existing configuration's bits with what the pushed Authentication and Encryption
   * codes require, ANDing one check per matching item. null returns false, and a list with neither
   * item returns true. For example, Authentication 7 with Encryption 6 requires the WPA_PSK
   * key-management bit and an empty allowedAuthAlgorithms. Codes outside those listed add no
   * check, and SSID, keys and ciphers are not compared.
   */
  @SuppressWarnings("unchecked")
  public static boolean identicalWifiExists(WifiConfiguration configuredWifi, ArrayList<String> items, ArrayList<String> values){
    if (configuredWifi == null)
      return false;

    boolean isSame = true;

    // Authentication
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).equals("Authentication")) {
        int authValue = Integer.parseInt(values.get(i));
        if (authValue == EAP) {
          isSame &= configuredWifi.allowedKeyManagement.get(KeyMgmt.WPA_EAP) && configuredWifi.allowedKeyManagement.get(KeyMgmt.IEEE8021X);
          logger.d("EAP isSame:" + isSame);
        }
        else if (authValue == WPA_PSK || authValue == WPA2_PSK) {
          isSame &= configuredWifi.allowedKeyManagement.get(KeyMgmt.WPA_PSK);
          logger.d("WPA/WPA2_PSK isSame:" + isSame);
        }
        else if (authValue == OUVERT || authValue == PARTAGE || authValue == AES || authValue == WPA) {
          isSame &= configuredWifi.allowedKeyManagement.get(KeyMgmt.NONE) ;
          logger.d("Open/Sharing/WPA/WPA2 isSame:" + isSame);
        }
      }

      // Encryption
      if (items.get(i).equals("Encryption")) {
        if (Integer.parseInt(values.get(i)) == OUVERT) { // WEP
          isSame &= configuredWifi.allowedAuthAlgorithms.get(AuthAlgorithm.OPEN) &&
              configuredWifi.allowedAuthAlgorithms.get(AuthAlgorithm.SHARED);
        }
        else {
          isSame&= configuredWifi.allowedAuthAlgorithms.isEmpty();
        }
      }
    }

    return isSame;
  }

  /**
   * Returns the id from updateNetwork or addNetwork, or -1. A known SSID is updated in place. On
   * Marshmallow and later, an update returning -1 either keeps conf.networkId when identicalExists
   * holds, or removes the old entry and adds conf as a new one. Before Oreo the configuration is
   * saved explicitly. A non-negative id is enabled with disableOthers set to true.
   */
  private static int addOrUpdateWifiNetwork(WifiConfiguration conf, boolean ssidInConf, boolean identicalExists){
    int networkId;

    if (ssidInConf){
      networkId = wm.updateNetwork(conf);
      if (Util.ATLEAST_MARSHMALLOW && networkId == -1) {
        if (identicalExists) {
          logger.i("The wifi configuration is identical to one already present on the device. Returning network id.");
          networkId = conf.networkId;
        }
        else {
          logger.i("Cannot remove original wifi on 6.0+ so we will attempt to delete old configuration and create a new one.");
          boolean success = wm.removeNetwork(conf.networkId);
          logger.d("remove Network successful: " + success);
          networkId = wm.addNetwork(conf);
        }
      }
    }
    else{
      networkId = wm.addNetwork(conf);
    }

    if (!Util.ATLEAST_OREO) {
      wm.saveConfiguration();
    }

    logger.i("return code for update/add wifi configuration:" + networkId);

    if (networkId >= 0) {
      wm.enableNetwork(networkId, true);

      logger.d("Enabling wifi network: " + networkId);
    }

    return  networkId;
  }
}
