/*
 * Run as a Callable, it fetches the rewrite-mode body, stores its "SB:" prefix in shared
 * HttpConstants fields, and reports whether a prefix was found.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import android.content.Context;
import android.util.Log;

import com.pelvaro.MAM.Android.AuthSSO.MITM.HttpConstants;

import java.util.concurrent.Callable;

public class SecureBrowse implements Callable<Boolean> {
	private Context mContext;
	private String mTranslatedUrl;
	private String mUseragent;
	private static final String TAG = "MDX-MITM-SecureBrowse";

	public SecureBrowse(String translatedurl, String userAgent, Context context) {
		mContext = context;
		mTranslatedUrl = translatedurl;
		mUseragent = userAgent;
	}

	@Override
	// secure browse
	public Boolean call() throws Exception {
		Boolean bSB = false;
		// The shared prefix is overwritten on every call, and set to null when the fetch or the
		// parse finds nothing.
		HttpConstants.SB_PREFIX = AGRewriteModeUtil.getSBPrefix(AGRewriteModeUtil.getAGRewriteMode(mTranslatedUrl, mUseragent, mContext));
        if (HttpConstants.SB_PREFIX != null) {
        	// A prefix such as abc becomes /abc/; the URL form is only updated when a prefix
        	// exists.
        	HttpConstants.SB_PREFIX_URL = "/"
			+ HttpConstants.SB_PREFIX
			+ "/";
        	bSB = true;
        	Log.d(TAG, HttpConstants.SB_PREFIX);
        }
		
		return bSB;
	}

}
