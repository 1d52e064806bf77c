/*
 * Turns a certificate's subject and issuer names (common name, organization, organizational unit)
 * and its validity dates into public string fields for display. There are three ways in: an
 * Android SslCertificate, a java.security X509Certificate wrapped into an SslCertificate, or a
 * legacy javax.security.cert certificate. The first two share instantiate. The legacy one parses
 * its distinguished-name strings with getProperties. Dates use the default locale's medium date
 * style, and every field starts as an empty string.
 */
package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Properties;
import java.util.StringTokenizer;

public class CertificateInfo {
	/**
	 * Attribute keys looked up in the Properties that getProperties builds from a legacy
	 * distinguished name.
	 */
	private final String CN_KEY = "CN";
	private final String ORG_KEY = "O";
	private final String ORG_UNIT_KEY = "OU";

	public String issuedToCommonName = "";
	public String issuedToOrganization = "";
	public String issuedToOrganizationalUnit = "";

	public String issuedByCommonName = "";
	public String issuedByOrganization = "";
	public String issuedByOrganizationalUnit = "";

	public String issuedOn = "";
	public String expiresOn = "";

	public CertificateInfo(SslCertificate cert) {
		instantiate(cert);
	}

	/**
	 * Wrapping into SslCertificate lets this path reuse instantiate instead of parsing names
	 * itself.
	 */
	public CertificateInfo(X509Certificate cert) {
		instantiate(new SslCertificate(cert));
	}

	/**
	 * Any attribute missing from the parsed name falls back to an empty string through the
	 * getProperty default.
	 */
	public CertificateInfo(javax.security.cert.X509Certificate cert) {
		Properties props = getProperties(cert.getSubjectDN().getName());

		issuedToCommonName = props.getProperty(CN_KEY, "");
		issuedToOrganization = props.getProperty(ORG_KEY, "");
		issuedToOrganizationalUnit = props.getProperty(ORG_UNIT_KEY, "");

		props = getProperties(cert.getIssuerDN().getName());

		issuedByCommonName = props.getProperty(CN_KEY, "");
		issuedByOrganization = props.getProperty(ORG_KEY, "");
		issuedByOrganizationalUnit = props.getProperty(ORG_UNIT_KEY, "");

		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		issuedOn = df.format(cert.getNotBefore());
		expiresOn = df.format(cert.getNotAfter());
	}

	private void instantiate(SslCertificate cert) {
		SslCertificate.DName issuedTo = cert.getIssuedTo();
		issuedToCommonName = issuedTo.getCName();
		issuedToOrganization = issuedTo.getOName();
		issuedToOrganizationalUnit = issuedTo.getUName();

		SslCertificate.DName issuedBy = cert.getIssuedBy();
		issuedByCommonName = issuedBy.getCName();
		issuedByOrganization = issuedBy.getOName();
		issuedByOrganizationalUnit = issuedBy.getUName();

		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		issuedOn = df.format(cert.getValidNotBeforeDate());
		expiresOn = df.format(cert.getValidNotAfterDate());
	}

	/**
	 * Splits on commas, then splits each piece on "=". Only pieces that yield exactly two tokens
	 * are kept. For example, "CN=host,O=Org" maps CN to host and O to Org, while "CN=a=b" gives
	 * three tokens and is dropped. A repeated key keeps its last value.
	 */
	private static Properties getProperties(String string) {
		Properties props = new Properties();

		StringTokenizer st = new StringTokenizer(string, ",");

		while (st.hasMoreTokens()) {
			String anAttribute = st.nextToken();
			String[] tokens = anAttribute.split("=");
			if (tokens.length == 2) {
				props.setProperty(tokens[0], tokens[1]);
			}
		}

		return props;
	}
}
