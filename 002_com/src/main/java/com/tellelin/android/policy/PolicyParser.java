/*
 * Turns a JSON policy string into a PolicyCertificate. The p12 value is Base64-decoded into the
 * certificate bytes, psw becomes the secret, and CertId is optional.
 */
package com.tellelin.android.policy;

import android.util.Base64;

import com.pelvaro.work.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class contains method for the parsing the policy for the different
 * Policy type
 */
public class PolicyParser {

    private static final String P12 = "p12";
    private static final String UNIQUE_KEY = "psw";
    private static final String CERTID = "CertId";
    public static final String TAG = "PolicyParser";
    private static final Logger logger = Logger.getLogger(PolicyParser.class);

	public PolicyCertificate parseAGUserCertificatePolicyJson(String strJson)
			throws JSONException {
		JSONObject jObj = new JSONObject(strJson);
		PolicyCertificate p12Cert = getAGPolicyCertificate(jObj);
		 logger.d("parseAGUserCertificatePolicyJson: parsing completed");
		return p12Cert;
	}

	private PolicyCertificate getAGPolicyCertificate(JSONObject jsonPolicy)
			throws JSONException {
			// Literal backslash-n text sequences are stripped before decoding, and flag 0 is
			// Base64.DEFAULT. A missing p12 or psw key throws JSONException.
			byte[] cert = Base64.decode(jsonPolicy
					.getString(P12).replace("\\n", ""), 0);
			String password = jsonPolicy
					.getString(UNIQUE_KEY);
			
			// A missing CertId gives an empty string instead of an exception.
			String certID = jsonPolicy.has(CERTID)?jsonPolicy.getString(CERTID):"";
			PolicyCertificate certPolicy = new PolicyCertificate();
			certPolicy.setData(cert);
			certPolicy.setSecret(password);
			certPolicy.setCertId(certID);
		return certPolicy;

	
}
}
