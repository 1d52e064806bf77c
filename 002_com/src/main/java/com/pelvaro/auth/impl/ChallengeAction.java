/*
 * Translates a server challenge reason into how much cached authorization to discard: the single
 * token, its token family, or the whole credentials family.
 */
package com.pelvaro.auth.impl;

import java.util.HashMap;
import java.util.Map;

public enum ChallengeAction {
	DiscardToken,
	DestroyTokenFamily,
	DestroyCredsFamily;

	private static final Map<String, ChallengeAction> s_map = new HashMap<String, ChallengeAction>();
	
	static {
		s_map.put("notoken",                    DiscardToken);
		s_map.put("expired",                    DiscardToken);
		s_map.put("notforthisservice",          DiscardToken);
		s_map.put("nottrusted",                 DiscardToken);
		s_map.put("invalidtoken",               DiscardToken);
		// Password and account failures reach furthest and drop the whole credentials family.
		s_map.put("badpassword",                DestroyCredsFamily);
		s_map.put("invalidAudience",            DiscardToken);
		s_map.put("signatureinvalid",           DiscardToken);
		s_map.put("decryptfailed",              DiscardToken);
		s_map.put("wrongclaims",                DestroyTokenFamily);
		s_map.put("passwordClaimNotFound",      DestroyTokenFamily);
		s_map.put("gatewayclaimsinconsistent",  DestroyTokenFamily);
		s_map.put("tokenSignatureNotVerified",  DiscardToken);
		s_map.put("badaccount",                 DestroyCredsFamily);
	}
	
	/**
	 * Lookup is exact and case-sensitive. "InvalidAudience" misses the "invalidAudience" key and,
	 * like null or any unlisted reason, falls back to DestroyTokenFamily.
	 */
	static ChallengeAction get(String challengeReason) {
		if (s_map.containsKey(challengeReason) == false)
			return DestroyTokenFamily; // by default
		return s_map.get(challengeReason);
	}
}
