/*
 * Value object for one inventory record. CertificateInventory joins serviceName, certName and
 * certNameWifi with SEP to form a preference key and stores certSignature as the value.
 */
package com.tellelin.certificate;

public class CertificateInventoryEntry
{
   /**
    * Must not appear inside service or cert names, or readAll splits the key in the wrong place:
    * cert name a/b is read back as cert a with wifi name b.
    */
   protected static final String SEP = "/";
	
   protected String serviceName;
   protected String certName;
   protected String certSignature;
   /**
    * Not part of the stored key or value; it is set only through setCertAliasKeystoreAndroid.
    */
   protected String certAliasKeystoreAndroid;
   protected String certNameWifi;

   public static String CERT_ANYCONNECT="anyConnect";
   public static String CERT_TOUCHDOWN="touchdownEmailConfig";
   public static String CERT_SAMSUNG_EMAIL="samsungEmailConfig";
   public static String CERT_SONY_EMAIL="sonyEmailConfig";
   public static String CERT_AMAZON_VPN="amazonVpnConfig";
   public static String CERT_SAMSUNG_VPN="samsungVpnConfig";
   public static String CERT_SAMSUNG_ENTERPRISE_VPN="samsungEVpnConfig";
   public static String CERT_ROOT="rootCertConfig";
   public static String CERT_USER="userCertConfig";
   public static String CERT_WIFI="wifiCertifConfig";
   public static String CERT_INSTALL="certificatInstallerConfig";

   public String getCertNameWifi() {return this.certNameWifi;}
   public void setCertNameWifi(String certNameWifi) {this.certNameWifi = certNameWifi;}

   public String getCertName() {return this.certName; }
   public String getServiceName() {return this.serviceName; }
   public String getCertSignature() {return this.certSignature; }

   public String getCertAliasKeystoreAndroid() {
       return certAliasKeystoreAndroid;
   }
   public void setCertAliasKeystoreAndroid(String alias) {
       this.certAliasKeystoreAndroid = alias;
   }

   /**
    * The second argument is stored as certName; certNameWifi starts out null, which makes add
    * write a two-part key.
    */
   public CertificateInventoryEntry(String serviceName, String certIssuer, String certSignature) {
	   this.serviceName = serviceName;
      this.certName = certIssuer;
      this.certSignature = certSignature;
   }
}
