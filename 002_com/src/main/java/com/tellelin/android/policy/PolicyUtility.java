/*
 * Static entry point that parses certificate policy JSON by delegating to a new PolicyParser and
 * passing any JSONException on to the caller.
 */
package com.tellelin.android.policy;

import com.pelvaro.work.log.Logger;

import org.json.JSONException;

public class PolicyUtility {
	private PolicyUtility(){
		// Default blank Constructor
	}
	public static final Logger logger = Logger.getLogger("PolicyMangerServiceImpl");
	
	public static PolicyCertificate parseAGUserCertificatePolicy(String jsonPolicy) throws JSONException{
		PolicyParser parser=new PolicyParser();
		return parser.parseAGUserCertificatePolicyJson(jsonPolicy);
	}
}
