package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvaro.work.util.httputilities.UserAgentHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Contains the arguments for proxy tunnel
 *
 */
public class SecureBrowseArgs implements Parcelable {

  public String cookie = null;
  public boolean bCookieExpired = false;
  public boolean modeSwitching = false;
  public boolean fipsMode = false;
  public String url = null;
  public String agAddress = null, userAgent = null;
  public boolean direct;
  public boolean reverse;
  public boolean debugEnabled = false;
  public boolean trustAllCerts = false;

  public byte[] userAcceptedCertKeyStore = null;
  public char[] userAcceptedCertKeyStorePassword = null;
  /**
   * Stays -1 unless a caller sets a count; it is carried through the Parcel as is.
   */
  public int  numPinnedKeys = -1;
  public HashMap<String, ArrayList<String>> pinnedPublicKeys = null;

  /**
   * Null is written to the Parcel as ordinal -1 and read back as null.
   */
  public SplitTunnelRules.SplitTunnelMode nsSplitTunnelMode = null;
  public List<String> nsSuffixList = new ArrayList<String>();
  public List<String> nsIntranetIpList = new ArrayList<String>();
  public List<String> nsIntranetAppList = new ArrayList<String>();
  public List<String> xmsReverseExcludedDomainList = new ArrayList<String>(); // exclude these domains
  /**
   * The anonymous subclass's initializer block puts the loopback range in the default list.
   */
  public List<String> tunnelExcludeIpList = new ArrayList<String>() { {
            add("127.0.0.1/8");
        } };
  public List<String> tunnelExcludeDomainList = new ArrayList<String>();
  public List<String> xmsSecureMailBackgroundServices = new ArrayList<String>();
  public SplitTunnelRules splitTunnelRules;
  /**
   * Cached by getAgHost; not written to the Parcel, so a copy rebuilt from a Parcel derives it
   * again from url.
   */
  String agHost = null;

  private static final String KEY_TUNNEL_EXCLUDE_IPS = "ExcludeIPs";

  private static final String KEY_TRUST_ALL_CERTS = "TrustAllCerts";

  private static final String KEY_TUNNEL_EXCLUDE_DOMAINS = "ExcludeDomains";

  private static final String KEY_INTRANETAPP_LIST = "IntranetAppList";

  private static final String KEY_INTRANETIP_LIST = "IntranetIpList";

  private static final String KEY_SPLIT_TUNNEL_OFF = "SplitTunnelOff";

  private static final String KEY_SPLIT_TUNNEL_REVERSE = "SplitTunnelReverse";

  private static final String KEY_SPLIT_TUNNEL_ON = "SplitTunnelOn";

  private static final String KEY_SUFFIX_LIST = "SuffixList";




  protected SecureBrowseArgs(Parcel in) {
    modeSwitching = in.readByte() != 0;
    fipsMode = in.readByte() != 0;
    url = in.readString();
    agAddress = in.readString();
    userAgent = in.readString();
    debugEnabled = in.readByte() != 0;
    userAcceptedCertKeyStore = in.createByteArray();
    userAcceptedCertKeyStorePassword = in.createCharArray();
    numPinnedKeys = in.readInt();
    cookie = in.readString();
    bCookieExpired = in.readByte() != 0;
    trustAllCerts = in.readByte() != 0;
    reverse = in.readByte() != 0;
    direct = in.readByte() != 0;
    nsIntranetAppList = in.createStringArrayList();
    nsIntranetIpList = in.createStringArrayList();
    // The split-tunnel mode ordinal sits between the intranet IP list and the suffix list,
    // mirroring writeToParcel; -1 stands for a null mode.
    int val = in.readInt();
    nsSuffixList = in.createStringArrayList();
    tunnelExcludeDomainList = in.createStringArrayList();
    tunnelExcludeIpList = in.createStringArrayList();
    xmsReverseExcludedDomainList = in.createStringArrayList();
    xmsSecureMailBackgroundServices = in.createStringArrayList();
    if(val > -1) {
        // The ordinal indexes values(), so reordering the enum constants changes what
        // already-parcelled values mean, and an index at or past the constant count throws.
        nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.values()[val];
    }
    // always keep the loopback range excluded from the tunnel
    if(tunnelExcludeIpList != null) {
      if (tunnelExcludeIpList.isEmpty()) {
        tunnelExcludeIpList = new ArrayList<String>() { {
          add("127.0.0.1/8");
        } };
      } else {
        if(!tunnelExcludeIpList.contains("127.0.0.1/8")) {
          tunnelExcludeIpList.add("127.0.0.1/8");
        }
      }
    }
    // Built last so the rules see every field already read.
    splitTunnelRules = new SplitTunnelRules(this);
  }

  public static final Creator<SecureBrowseArgs> CREATOR = new Creator<SecureBrowseArgs>() {
      @Override
      public SecureBrowseArgs createFromParcel(Parcel in) {
          return new SecureBrowseArgs(in);
      }

      @Override
      public SecureBrowseArgs[] newArray(int size) {
          return new SecureBrowseArgs[size];
      }
  };

  public SecureBrowseArgs() {
  }

  /**
   * Parses url on the first call and caches the host. URI.create throws for a null or malformed
   * url. If getHost returns null, nothing is cached and the next call parses again.
   */
  public String getAgHost() {
    if(agHost == null) {
      URI ai = URI.create(url);
      agHost = ai.getHost();
    }

    return agHost;
  }

  /**
   * @param webSiteBundle
   * 
   * @return filled Secure browse args from bundle 
   */
  public static SecureBrowseArgs fromBundle(Bundle webSiteBundle) {
    // With a null bundle the result keeps field defaults: nsSplitTunnelMode and splitTunnelRules
    // stay null.
    SecureBrowseArgs oSBArgs = new SecureBrowseArgs();

    if (null != webSiteBundle) {
      oSBArgs.cookie = webSiteBundle.getString("COOKIE");
      oSBArgs.url = webSiteBundle.getString("translatedurl");
      // Falls back to the helper's default string when the bundle has no User-Agent value.
      oSBArgs.userAgent = webSiteBundle.getString("User-Agent", UserAgentHelper.getUserAgentString());
      oSBArgs.userAcceptedCertKeyStore = webSiteBundle.getByteArray("USER_ACCEPTED_CERTS_KEY_STORE");
      oSBArgs.userAcceptedCertKeyStorePassword = webSiteBundle.getCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD");
      oSBArgs.fipsMode = webSiteBundle.getBoolean("fips", false);
      oSBArgs.trustAllCerts = webSiteBundle.getBoolean(KEY_TRUST_ALL_CERTS, false);
      oSBArgs.agAddress = webSiteBundle.getString("ADDRESS");

      if(null != webSiteBundle.getStringArray(KEY_SUFFIX_LIST)) {
        // Arrays.asList gives a fixed-size list, so adding to or removing from this field later
        // throws UnsupportedOperationException.
        oSBArgs.nsSuffixList = Arrays.asList(webSiteBundle.getStringArray(KEY_SUFFIX_LIST));
      }

      if(null != webSiteBundle.getStringArray(KEY_INTRANETIP_LIST)) {
        oSBArgs.nsIntranetIpList = Arrays.asList(webSiteBundle.getStringArray(KEY_INTRANETIP_LIST));
      }

      if(null != webSiteBundle.getStringArray(KEY_INTRANETAPP_LIST)) {
        oSBArgs.nsIntranetAppList = Arrays.asList(webSiteBundle.getStringArray(KEY_INTRANETAPP_LIST));
      }

      if(null != webSiteBundle.getStringArrayList(KEY_TUNNEL_EXCLUDE_DOMAINS)) {
        // Assigned as returned by the bundle; unlike the IP list below it is not wrapped in a new
        // ArrayList.
        oSBArgs.tunnelExcludeDomainList = webSiteBundle.getStringArrayList(KEY_TUNNEL_EXCLUDE_DOMAINS);
      }

      if(null != webSiteBundle.getStringArrayList(KEY_TUNNEL_EXCLUDE_IPS)) {
          // Copied into a new ArrayList so the loopback range can be appended. When the key is
          // absent, the field default, which already holds the loopback range, stays.
          oSBArgs.tunnelExcludeIpList = new ArrayList<String>(webSiteBundle.getStringArrayList(KEY_TUNNEL_EXCLUDE_IPS));
          if(!oSBArgs.tunnelExcludeIpList.contains("127.0.0.1/8")) {
            oSBArgs.tunnelExcludeIpList.add("127.0.0.1/8");
          }
      }

      // Flags are checked in the order ON, REVERSE, OFF and the first true one wins, so a bundle
      // with both SplitTunnelOn and SplitTunnelReverse set gets ON. With no flag set the mode is
      // OFF.
      if (webSiteBundle.getBoolean(KEY_SPLIT_TUNNEL_ON)) {
        oSBArgs.nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.ON;
      } else if (webSiteBundle.getBoolean(KEY_SPLIT_TUNNEL_REVERSE)) {
        oSBArgs.nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.REVERSE;
      } else if (webSiteBundle.getBoolean(KEY_SPLIT_TUNNEL_OFF)) {
        oSBArgs.nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.OFF;
      } else {
        oSBArgs.nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.OFF;
      }
      // Created only after every field above is filled, since the rules are built from this
      // object.
      oSBArgs.splitTunnelRules = new SplitTunnelRules(oSBArgs);
    }

    return oSBArgs;
  }

  @Override
  public String toString() {
    return "SecureBrowse args:" + "\n  url = "
            + url + "\n  ag = " + agAddress + "\n  cookie = " + cookie + "\n  cookieExpired = " + bCookieExpired
            + "\n  fipsMode = " + fipsMode + "\n  modeSwitching = " + modeSwitching
            + "\n  userAgent = " + userAgent
            + "\n  direct = " + direct + "\n  reverse = " + reverse + "\n  debugEnabled = " + debugEnabled
            + "\n  numPinnedKeys = " + numPinnedKeys + "\n  splitTunnelModel = " + nsSplitTunnelMode + "\n  tunnelExcludeDomainList = "
            + tunnelExcludeDomainList + "\n  tunnelExcludeIpList = " + tunnelExcludeIpList + "\n  nsIntranetAppList = " + nsIntranetAppList + "\n  nsIntranetIpList = "
            + nsIntranetIpList + "\n  nsSuffixList = " + nsSuffixList + "\n  xmsReverseExcludedDomainList = "
            + xmsReverseExcludedDomainList + "\n  xmsSecureMailBackgroundServices = " + xmsSecureMailBackgroundServices;
  }


  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Booleans travel as single bytes, 1 for true and 0 for false; the constructor reads them back
    // with != 0.
    dest.writeByte((byte) (modeSwitching ? 1 : 0));
    dest.writeByte((byte) (fipsMode ? 1 : 0));
    dest.writeString(url);
    dest.writeString(agAddress);
    dest.writeString(userAgent);
    dest.writeByte((byte) (debugEnabled ? 1 : 0));
    dest.writeByteArray(userAcceptedCertKeyStore);
    dest.writeCharArray(userAcceptedCertKeyStorePassword);
    dest.writeInt(numPinnedKeys);
    dest.writeString(cookie);
    dest.writeByte((byte) (bCookieExpired ? 1 : 0));
    dest.writeByte((byte) (trustAllCerts ? 1 : 0));
    dest.writeByte((byte) (reverse ? 1 : 0));
    dest.writeByte((byte) (direct ? 1 : 0));
    dest.writeStringList(nsIntranetAppList);
    dest.writeStringList(nsIntranetIpList);
    // A null mode is written as -1, which the constructor's val > -1 check turns back into null.
    dest.writeInt(nsSplitTunnelMode != null ? nsSplitTunnelMode.ordinal() : -1);
    dest.writeStringList(nsSuffixList);
    dest.writeStringList(tunnelExcludeDomainList);
    dest.writeStringList(tunnelExcludeIpList);
    dest.writeStringList(xmsReverseExcludedDomainList);
    dest.writeStringList(xmsSecureMailBackgroundServices);
  }


}
