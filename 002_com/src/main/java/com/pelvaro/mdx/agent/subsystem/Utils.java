package com.pelvaro.mdx.agent.subsystem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelvaro.mdx.agent.Logger;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utils {
	
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	private static final String URL_ENCODER_CHARSET_NAME = "UTF-8";

    private static final String STA_TICKET_KEY = "STA_TICKET_";
    private static final String SAML_TOKEN_KEY = "SAML_TOKEN_";

	/**
	 * Place holder for Byte size defined in Java. Int is 4 bytes. 
	 */
	public static final int INT_SIZE_IN_BYTES = 32 / Byte.SIZE;
	
	/**
	 * Place holder for Byte size defined in Java. Long is 8 bytes.
	 */
	public static final int LONG_SIZE_IN_BYTES = 64 / Byte.SIZE;
	
	private static final Logger m_logger = Logger.getLogger(Utils.class);
	
	private static final Pattern upnPattern =
		    Pattern.compile("[^\\s@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*");
	
	private static boolean setKey(final Context context, final String key, final String value)
	{
		String myValue = (TextUtils.isEmpty(value)) ? "" : value;
		String keyName=key + context.getPackageName();
		return MDXAgent.agent.secretVaultAPIs().setGenericVaultString(context,
																	  keyName,
																	  myValue);
	}

	
	private static String getKey(final Context context, final String key)
	{
		String keyName=key + context.getPackageName();
		return MDXAgent.agent.secretVaultAPIs().getGenericVaultString(context, keyName);
	}
	
	
	
	public static boolean setStaTicket(final Context context, final String staTicket) {
		return setKey(context, STA_TICKET_KEY, staTicket);
	}

	public static String getStaTicket(final Context context) {
		return getKey(context, STA_TICKET_KEY);
	}

	public static boolean setSAMLToken(final Context context, final String samlToken) {
		return setKey(context, SAML_TOKEN_KEY, samlToken);
	}

	public static String getSAMLToken(final Context context) {
		return getKey(context, SAML_TOKEN_KEY);
	}
	
	private static boolean patternMatches(final String input, final Pattern pattern) {
		return ! ((input == null) || (input.length() == 0)) && pattern.matcher(input).matches();
	}
	
	public static boolean isEmailAddress(final String input) {
		return patternMatches(input, Patterns.EMAIL_ADDRESS);
	}
	
	public static boolean isIPAddress(final String input) {
		return patternMatches(input, Patterns.IP_ADDRESS);
	}
	
	/**
	 * 
	 * @param numberString
	 * @param defaultValue
	 * @return If the numberString fails to convert to integer, returns back defaultValue.
	 */
	public static int getInt(final String numberString, final int defaultValue) {
		int result = defaultValue;
		try {
			if (!TextUtils.isEmpty(numberString)) {
				result = Integer.parseInt(numberString);				
			}
		} catch (NumberFormatException e) {
			// ignore exception							      
		}
		return result;
	}

	public static boolean isUPN(final String input) {
		return patternMatches(input, upnPattern);
	}

    public static URL addressToUrl(String host) throws  MalformedURLException
    {
        if (!host.startsWith(HTTP_PREFIX) && !host.startsWith(HTTPS_PREFIX))
        {
            host = HTTPS_PREFIX + host;
        }

        return new URL(host);
    }

	/**
	 * Extract bytes from drawable.
	 * @param image
	 * @return byte array.
	 */
	public static byte[] getByteArrayFromDrawable(final Drawable image){
		Bitmap bitmap=((BitmapDrawable)image).getBitmap();
		ByteArrayOutputStream stream=new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
		return stream.toByteArray();
	}
	
	/**
	 * Interprets the given string as UTF-8 and encodes it into bytes.
	 * @param string
	 * @return byte array.
	 */
	public static byte[] convertStringToBytes(final String string) {
		if (null == string) {
			return null;
		}
		return string.getBytes(Charset.forName(URL_ENCODER_CHARSET_NAME));
	}
	
	/**
	 * Decode to string is represented by the byte array.
	 * @param bytes
	 * @return Interprets the bytes as UTF-8 and constructs a new String.
	 */
	public static String convertBytesToString(final byte[] bytes) {
		String string = null;
		if ((null != bytes) && (bytes.length != 0))
		{
			string = new String(bytes, Charset.forName(URL_ENCODER_CHARSET_NAME));
		}
		return string;
	}
	
	/**
	 * Convert int to a byte array of 4 bytes.
	 * @param intValue
	 * @return 
	 */
	public static byte[] convertIntToByteArray(final int intValue) {
		return ByteBuffer.allocate(INT_SIZE_IN_BYTES).putInt(intValue).array();
	}
	
	/**
	 * Convert byte array to an integer.
	 * @param bytes
	 * @param defaultIntValue - This is default value returned in case the input byte array is null or invalid length.
	 * @return
	 */
	public static int convertByteArrayToInt(final byte[] bytes, final int defaultIntValue) {
		int result = defaultIntValue;
		if ((null != bytes) && (bytes.length == INT_SIZE_IN_BYTES))
		{
			result = ByteBuffer.wrap(bytes).getInt();
		}
		return result;
	}
	
	/**
	 * Convert long to a byte array of 8 bytes.
	 * @param longValue
	 * @return
	 */
	public static byte[] convertLongToByteArray(final long longValue) {
		return ByteBuffer.allocate(LONG_SIZE_IN_BYTES).putLong(longValue).array();
	}
	
	/**
	 * Convert byte array to first long.
	 * @param bytes
	 * @param defaultLongValue - This is default value returned in case the input byte array is null or invalid length.
	 * @return
	 */
	public static long convertByteArrayToLong(final byte[] bytes, final long defaultLongValue) {
		long result = defaultLongValue;
		if ((null != bytes) && (bytes.length == LONG_SIZE_IN_BYTES))
		{
			result = ByteBuffer.wrap(bytes).getLong();
		}
		return result;
	}
	
	/**
	 * @param bundle The Bundle object to be marshalled.
	 * @return The marshalled bytes of the Bundle.
	 */
	public static byte[] convertBundleToByteArray(final Bundle bundle){
		Parcel parcel=Parcel.obtain();
		parcel.writeBundle(bundle);
		byte[] byteArray=parcel.marshall();
		parcel.recycle();
		return byteArray;
	}
	
	/**
	 * Convert the byte array back to Bundle object
	 * @param byteArray
	 * @return An instance of the Bundle object
	 */
	public static Bundle convertByteArrayToBundle(final byte[] byteArray) {
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(byteArray, 0, byteArray.length);
		parcel.setDataPosition(0);
		Bundle bundle = parcel.readBundle();
		parcel.recycle();
		return bundle;
	}
	
	/**
	 *  Checks if the given published content URI is valid or not. A public content URI is assumed to be valid if it follows below mentioned criteria apart from it not being null or empty
	 * <br>
	 * <ul>
	 *  <li> It should have "http" or "https" prefix.
	 *  <li> It should be a well-formed URL.
	 * </ul>
	 * 
	 * @param contentURI - this is a Web URI used for invoking a public Android App.
	 * @return - <code>true</code> if the content URI is a valid URI; <code>false</code> otherwise.
	 */
	public static boolean isValidPublishedContentURI(final String contentURI) {
		
		boolean valid = false;
		if (!TextUtils.isEmpty(contentURI)) {
			final String cURI = contentURI.trim();
			final String lowerCasedContentURI = cURI.toLowerCase(Locale.getDefault());
			if (lowerCasedContentURI.startsWith(HTTP_PREFIX) || lowerCasedContentURI.startsWith(HTTPS_PREFIX)){
				valid = true;
				try {
					@SuppressWarnings("unused")
					final URL url = new URL(cURI);
				} catch (MalformedURLException e) {
					m_logger.e("Found malformed URL while processing URL = "+cURI);
					valid = false;
				}
			}
		}
		return valid;
	}

	/**
	 * Utility method to check if two address have same host name and port no 
	 * @param address1
	 * @param address2
	 * @return
	 */
	public static boolean isHostNameAndPortSame(String address1, String address2) {
		boolean areSame = false;

		if (!TextUtils.isEmpty(address1) && !TextUtils.isEmpty(address2)) {
			try {
				URL url1 = Utils.getURL(address1);
				URL url2 = Utils.getURL(address2);
				if (url1.getHost().equalsIgnoreCase(url2.getHost()) && url1.getPort() == url2.getPort()) {
					areSame = true;
				}
			} catch (MalformedURLException e) {
				m_logger.e("Invalid AG URL", e);
			} catch (IllegalArgumentException  e) {
				m_logger.e("Invalid AG URL", e);
			}
		} else if (TextUtils.isEmpty(address1) && TextUtils.isEmpty(address2)) {
			areSame = true;
		}
		
		return areSame;
	}
	
	public static String getHostNameWithPort(String address) {
		String res = null;
		if (!TextUtils.isEmpty(address)) {
			try {
				URL url = Utils.getURL(address);
				res = url.getHost();
				if (url.getPort() != -1) {
					res = res + ":" + String.valueOf(url.getPort());
				}
			} catch (MalformedURLException e) {
				m_logger.e("Invalid AG URL", e);
			} catch (IllegalArgumentException  e) {
				m_logger.e("Invalid AG URL", e);
			}
		}
		return res;
	}
	
	public static URL getURL(String address) throws MalformedURLException {
		URL url=null;
		if (TextUtils.isEmpty(address)) {
			throw new IllegalArgumentException();
		}
		if (address.startsWith(HTTP_PREFIX) || address.startsWith(HTTPS_PREFIX)) {
			url = new URL(address);
		} else {
			url = new URL(HTTPS_PREFIX + address);
		}
		return url;
	}
	
	public static URI getURI(String address) throws URISyntaxException {
		URI uri=null;
		if (TextUtils.isEmpty(address)) {
			throw new IllegalArgumentException();
		}
		if (address.startsWith(HTTP_PREFIX) || address.startsWith(HTTPS_PREFIX)) {
			uri = new URI(address);
		} else {
			uri = new URI(HTTPS_PREFIX + address);
		}
		return uri;
	}

}
