package com.tellelin.configuration;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Form to store Wifi Certificate parameters.
 *
 */
public class ConfigWifiCertForm implements Serializable{

	/**
	 * Changing this value makes forms serialized with a different value unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Keys and values are matched by index, so both lists must keep the same order and length.
	 */
	private ArrayList<String> clesWifi = null;
	private ArrayList<String> valeurWifi  = null;
	private boolean update = false;
	private boolean desactiveWifi = false;
	private int hashXmlWifi = 0;
	/**
	 * The constructor always overwrites this default, possibly with null.
	 */
	private Long ref = 0L;
	/**
	 * Not set by the constructor, so it stays null until setTypeCert is called.
	 */
	private String typeCert = null;
	private String ssid = null;
	/**
	 * Has no setter, so it keeps the constructor's value for the life of the form.
	 */
	private boolean cAandPKCS12 = false;
	/**
	 * Not set by the constructor, so it stays null until setCertIdentityId is called.
	 */
	private String certIdentityId = null;

	/**
	 * Defines Wifi Certificate parameters and Certificates.
	 * @param ssid
	 * @param clesWifi
	 * 						all keys for pair key/value WifiProfile
	 * @param valeurWifi
	 * 						all values for pair key/value WifiProfile
	 * @param update
	 * @param desactiveWifi
	 * @param hashXmlWifi
	 * @param ref
	 * @param cAandPKCS12 is a CA in root certificate and the the identity one in a PKCS12 client certificate?
	 */
	public ConfigWifiCertForm(String ssid,ArrayList<String> clesWifi,ArrayList<String> valeurWifi, boolean update,boolean desactiveWifi,int hashXmlWifi,Long ref, boolean cAandPKCS12){
		this.setClesWifi(clesWifi);
		this.setValeurWifi(valeurWifi);
		this.setUpdate(update);
		this.setDesactiveWifi(desactiveWifi);
		this.setHashXmlWifi(hashXmlWifi);
		this.setRef(ref);
		this.setSsid(ssid);
		this.cAandPKCS12 = cAandPKCS12;
	}
	
	public void setClesWifi(ArrayList<String> clesWifi) {
		this.clesWifi = clesWifi;
	}
	public ArrayList<String> getClesWifi() {
		return clesWifi;
	}
	public void setValeurWifi(ArrayList<String> valeurWifi) {
		this.valeurWifi = valeurWifi;
	}
	public ArrayList<String> getValeurWifi() {
		return valeurWifi;
	}
	public void setUpdate(boolean update) {
		this.update = update;
	}
	public boolean isUpdate() {
		return update;
	}
	public void setDesactiveWifi(boolean desactiveWifi) {
		this.desactiveWifi = desactiveWifi;
	}
	public boolean isDesactiveWifi() {
		return desactiveWifi;
	}
	public void setHashXmlWifi(int hashXmlWifi) {
		this.hashXmlWifi = hashXmlWifi;
	}
	public int getHashXmlWifi() {
		return hashXmlWifi;
	}
	public void setRef(Long ref) {
		this.ref = ref;
	}
	public Long getRef() {
		return ref;
	}
	public void setTypeCert(String typeCert) {
		this.typeCert = typeCert;
	}
	public String getTypeCert() {
		return typeCert;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getSsid() {
		return ssid;
	}

	public boolean isCAandPKCS12() {
		return cAandPKCS12;
	}
	
	public void setCertIdentityId(String certIdentityId) {
		this.certIdentityId = certIdentityId;
	}

	public String getCertIdentityId() {
		return certIdentityId;
	}

	
}
