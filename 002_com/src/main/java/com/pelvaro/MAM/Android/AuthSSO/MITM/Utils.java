/*
 * Helpers for repairing request URIs and handling certificate failures in SSL exceptions.
 * Malformed URIs are repaired by decoding and re-encoding their query and fragment. If that still
 * fails, they are resolved against the last absolute URI seen. When an SSLException looks like a
 * client certificate failure, the stored client certificate is cleared. Base URLs are built
 * without the default port. The static last_absolute_uri is shared state written by stringToUri,
 * so a relative URI's result depends on earlier calls.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class Utils {
	/**
	 * Written on each successful first parse in stringToUri and read only in its last fallback,
	 * where it resolves relative strings.
	 */
	private static URI last_absolute_uri = null;
	private static final String TAG = "MDX-MITM-Utils";
	private static final String SSL_EXCEPTION_BROKEN_PIPE = "Broken Pipe";
	private static MITMLogger logger = MITMLogger.getLogger();
	private final static String ENCODING_FORMAT_UTF8 = "UTF-8";

	protected static boolean isClientCertException(SSLException e) {
		boolean result = false;

		// The parameter is already an SSLException, so any SSLException whose cause is null or
		// another SSLException qualifies, as do the two subclass cases.
		if (e instanceof SSLProtocolException ||
				(e instanceof SSLException &&
						(e.getCause() == null || e.getCause() instanceof SSLException)) ||
				(e instanceof SSLHandshakeException && e.getCause() instanceof SSLProtocolException)) {
			result = true;
		}

		// I/O failures are not treated as client certificate errors
		if (result && com.pelvaro.MAM.Android.AuthSSO.csreq.Utils.isIOException(e)) {
			result = false;
		}

		return result;
	}

	public static void handleClientCertException(Context context, String connectedRole, SSLException e) {
		if(Utils.isClientCertException(e)) {
			// The first flag is true only when connectedRole equals "AG" exactly; a null role
			// gives false.
			ClientCert.getInstance(context).clearCert(context, "AG".equals(connectedRole), true);
		}
	}

	/**
	 * Sanitize the URI: decode and re-encode it when it is not a valid URL.
	 */
	private static String sanitizeUri(String uri) {
		if (!URLUtil.isValidUrl(uri)) {
			try {
				uri = URLDecoder.decode(uri, ENCODING_FORMAT_UTF8);
				uri = URLEncoder.encode(uri, ENCODING_FORMAT_UTF8);
			} catch (UnsupportedEncodingException e) {
				logger.w(TAG, " did not find a valid URI with encoding " + e.getMessage());
			}
		}
		return uri;
	}

	public static String encodeQueryAndFragment(String uri) {
		logger.i(TAG, "Original URI is: " + uri);
		String encodedQueryStr = "";
		String encodedFragmentStr = "";
		if (uri != null) {
			String fragment = "";
			String query = "";
			// Only the first '#' splits; later '#' characters stay in the fragment and are encoded
			// as %23.
			if (uri.contains("#")) {
				int hashIndex = uri.indexOf("#");
				fragment = decodeSegment(uri.substring(hashIndex + 1));
				// Full form encoding turns spaces into '+' and '/' into %2F, so "f g" becomes
				// "f+g".
				encodedFragmentStr = encodeFragmentUsingRawEncoding(fragment);
				uri = uri.substring(0, hashIndex);
			}
		
			// The fragment is removed first, so a '?' inside the fragment is never taken as the
			// query start.
			if (uri.contains("?")) {
				int questionIndex = uri.indexOf("?");
				query = uri.substring(questionIndex + 1);
				// As with the fragment, an incomplete '%' escape here is kept as is
				// and then encoded, so no IllegalArgumentException leaves this method.
				encodedQueryStr = encodeQueryUsingRawEncoding(query);
				uri = uri.substring(0, questionIndex);
			}

			// An empty query such as "a?" encodes to "", so the '?' is dropped and "a" is
			// returned.
			if (encodedQueryStr != null && encodedQueryStr.length() > 0) {
				uri = uri + "?" + encodedQueryStr;
			}
			
			if(encodedFragmentStr.length() > 0) {
				uri = uri + "#" + encodedFragmentStr;
			}
		}
		// A null input is logged and returned as null.
		logger.i(TAG, "Encoded URI is: " + uri);
		return uri;
	}
	
	static URI stringToUri(String uri, String baseMobileUri) {
		URI new_uri = null;

		try {
			new_uri = new URI(uri);
			// A relative URI records baseMobileUri instead; if that base fails to parse, control
			// jumps to the repair path below.
			if (new_uri.isAbsolute()) {
				last_absolute_uri = new_uri;
			}
			else {
				last_absolute_uri = new URI(baseMobileUri);
			}
		} catch (URISyntaxException e) {
			logger.w(TAG, "URISyntaxException1: " + e.getMessage() + ", index of the bad syntax: " + e.getIndex());
			try {
				// Second attempt after re-encoding: "a b?x=1 2" still fails on the space in the
				// path, because only the query and fragment are encoded.
				uri = encodeQueryAndFragment(uri);
				new_uri = new URI(uri);
			} catch (URISyntaxException e2) {
				URL last_url = null;
				// With no earlier absolute URI, last_url stays null and the method returns null.
				if (last_absolute_uri != null) {
					try {
						last_url = new URL(last_absolute_uri.toURL(), uri);
					} catch (MalformedURLException e3) {
						logger.e(TAG, "Unable to create a URL object using URI and last absolute URL: " + e3.getMessage());
						return null;
					}
				}

				if (last_url != null)
					try {
						// The multi-argument URI constructor quotes characters that are illegal in
						// each component, so a resolved URL with spaces still yields a URI.
						new_uri = new URI(last_url.getProtocol(), last_url.getUserInfo(), last_url.getHost(),
								last_url.getPort(), last_url.getPath(), last_url.getQuery(), last_url.getRef());
					} catch (Exception e4) {
						logger.e(TAG, "Unable to get valid URI from request.");
						return null;
					}
			}
		}

		return new_uri;
	}

	static String getBaseUrl(String protocol, String server, String port) {
		return new StringBuffer().append(protocol).append("://").append(server).append(getPort(port, protocol)).toString();
	}

	static String getPort(String port, String protocol) {
		// Only the standard pairs are omitted: ("https","443") gives "" while ("http","8080")
		// gives ":8080".
		if (("http".equals(protocol) && "80".equals(port)) ||
				("https".equals(protocol) && "443".equals(port))) {
			return "";
		}

		return ":" + port;
	}
	

	private static String decodeSegment(String segment) {
		String decodedSegment = segment;
		try {
				decodedSegment = URLDecoder.decode(segment, ENCODING_FORMAT_UTF8);
		} catch (UnsupportedEncodingException e) {
			logger.e(TAG, "Failed to decoded URI segment: '"+ segment +"'. Exception msg: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			// URLDecoder.decode() throws IllegalArgumentException for an incomplete '%' escape, e.g. xmstest%
			try {
				// Encoding first escapes the stray '%' ("a%" becomes "a%25"), so decoding returns
				// the segment literally as "a%".
				decodedSegment = URLEncoder.encode(segment, ENCODING_FORMAT_UTF8); // Encode to get rid of any exceptions thrown by 'decode'
				decodedSegment = URLDecoder.decode(decodedSegment, ENCODING_FORMAT_UTF8);
			} catch (UnsupportedEncodingException ee) {
				logger.e(TAG, "Failed to decoded URI segment: '"+ segment +"'. Exception msg: " + ee.getMessage());
			}
		}
		return decodedSegment;
	}
	
	private static String encodeFragmentUsingRawEncoding(String fragment) {
		try {
			fragment = URLEncoder.encode(fragment, ENCODING_FORMAT_UTF8);
		} catch (UnsupportedEncodingException e) {
			logger.e(TAG, "Failed to decoded URI segment: '" + fragment + "'. Exception msg: " + e.getMessage());
		}
		return fragment;
	}
	
	private static String encodeQueryUsingRawEncoding(String query) {
		logger.d(TAG, "Original Query is: " + query);
		if (query != null) {
			List<String> segmentsKVP = new ArrayList<String>();
			List<String> encodedSegments = new ArrayList<String>();
			if (query.contains("&")) {
				// String.split drops trailing empty pieces, so "a=1&" yields only ["a=1"] and the
				// trailing '&' is lost; empty pieces between separators are kept.
				segmentsKVP = Arrays.asList(query.split("&"));
			}
			else {
				segmentsKVP.add(query);
			}

			for (String segment : segmentsKVP) {
				logger.d(TAG, "Original segment is: "+ segment);
				try {
					if(segment.contains("=")){
						// Only the first '=' separates key from value, so in "k=b=c" the value
						// "b=c" is encoded as "b%3Dc".
						int indexFirstOccuranceOfEqual = segment.indexOf("=");
						String key = decodeSegment(segment.substring(0, indexFirstOccuranceOfEqual));
						key = URLEncoder.encode(key, ENCODING_FORMAT_UTF8);
						String value = segment.substring(indexFirstOccuranceOfEqual + 1);
						// Decoding turns '+' into a space before encoding turns it back into '+',
						// so "x=1+2" is unchanged.
						value = decodeSegment(value);
						value = URLEncoder.encode(value, ENCODING_FORMAT_UTF8);
						segment = key + "=" + value;
					}else {
						segment = decodeSegment(segment);
						segment = URLEncoder.encode(segment, ENCODING_FORMAT_UTF8);
					}
				} catch (UnsupportedEncodingException e) {
					logger.e(TAG, "Failed to encode URI: '"+ segment +"'. Exception msg: " + e.getMessage());
				}
				logger.d(TAG, "Encoded segment is: "+ segment);
				encodedSegments.add(segment);
			}

			// The pieces are joined in their original order, so the key-value order of the query
			// is preserved.
			query = (TextUtils.join("&", encodedSegments));
		}
		logger.d(TAG, "Processed Query is: " + query);
		return query;
	}
}
