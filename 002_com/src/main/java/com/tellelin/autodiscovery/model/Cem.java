/*
 * Holds one JSON object that Gson fills in: each field is bound to the JSON key named in its
 * @SerializedName, and values can only be read through the getters, since there are no setters. It
 * nests an Instance and a list of Cert objects, and is itself reached through
 * DiscoveryRecord.getCem().
 */
package com.tellelin.autodiscovery.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Cem {

	@SerializedName("instance")
	@Expose
	private Instance instance;
	/**
	 * Boolean and Integer fields are boxed, so a key missing from the JSON leaves the field null
	 * and its getter returns null; unboxing such a value throws NullPointerException.
	 */
	@SerializedName("useProxy")
	@Expose
	private Boolean useProxy;
	/**
	 * Stays null, not an empty list, when the JSON has no certs key, and getCerts hands back this
	 * same list reference.
	 */
	@SerializedName("certs")
	@Expose
	private List<Cert> certs = null;
	@SerializedName("noCELSP")
	@Expose
	private Boolean noCELSP;
	@SerializedName("requireTrustedCA")
	@Expose
	private Boolean requireTrustedCA;
	@SerializedName("httpPortNumber")
	@Expose
	private Integer httpPortNumber;
	@SerializedName("iosEnrollmentPort")
	@Expose
	private Integer iosEnrollmentPort;
	@SerializedName("noStrongId")
	@Expose
	private Boolean noStrongId;
	@SerializedName("promptDelay")
	@Expose
	private Integer promptDelay;
	@SerializedName("appcAGUrl")
	@Expose
	private String appcAGUrl;
	@SerializedName("requireTrustedCAAppc")
	@Expose
	private Boolean requireTrustedCAAppc;
	@SerializedName("userOnlyFromExchange")
	@Expose
	private Boolean userOnlyFromExchange;
	@SerializedName("requireCertPinning")
	@Expose
	private  Boolean requireCertPinning;
	@SerializedName("displayReenrollLink")
	@Expose
	private Boolean	displayReenrollLink;

	public Boolean getRequireCertPinning() {
		return requireCertPinning;
	}

	public Instance getInstance() {
		return instance;
	}


	public Boolean getUseProxy() {
		return useProxy;
	}

	public List<Cert> getCerts() {
		return certs;
	}

	public Boolean getNoCELSP() {
		return noCELSP;
	}

	public Boolean getRequireTrustedCA() {
		return requireTrustedCA;
	}

	public Integer getHttpPortNumber() {
		return httpPortNumber;
	}

	public Integer getIosEnrollmentPort() {
		return iosEnrollmentPort;
	}

	public Boolean getNoStrongId() {
		return noStrongId;
	}

	public Integer getPromptDelay() {
		return promptDelay;
	}

	public String getAppcAGUrl() {
		return appcAGUrl;
	}

	public Boolean getRequireTrustedCAAppc() {
		return requireTrustedCAAppc;
	}

	public Boolean getUserOnlyFromExchange() {
		return userOnlyFromExchange;
	}

	public Boolean getDisplayReenrollLink() { return displayReenrollLink; }
}
