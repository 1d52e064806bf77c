/*
 * Fetches a file's bytes from a location given with a scheme of http, https, ftp or file, and
 * derives file names and local paths from such locations. getFile checks its inputs and the
 * scheme, then dispatches: file reads from disk through getLocalFile, http and ftp open a URL
 * connection through getRemoteFile, and https first builds a TLS socket factory around a
 * CustomTrustManager and parks it in a per-thread slot that getRemoteFile applies to HTTPS
 * connections. Failures reach callers as FileRetrieverException carrying a FileResultCode, and a
 * maxSize above zero caps how many bytes are accepted.
 */
package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class FileRetriever {
	
    private static final String ENTITY_NAME = "FileRetreiver";  // used for logging  
	private static final int mReadBufferSize = 2048;
	/**
	 * Set only by getHttps for the length of its getRemoteFile call and removed in its finally
	 * block, so other threads never see it and later fetches on this thread get default socket
	 * handling.
	 */
	private static final ThreadLocal<SSLSocketFactory> sHttpsSocketFactory = new ThreadLocal<SSLSocketFactory>();

	/**
	 * Carries a FileResultCode so callers can tell too-big, not-found and invalid-URI cases apart
	 * from generic failures; getMessage returns only the detail string, which is null when the
	 * one-argument constructor was used.
	 */
	public static class FileRetrieverException extends Exception {
		private static final long serialVersionUID = 1L;
		private FileResultCode mResult;
		private String mDetailMessage;
		
		public FileRetrieverException(FileResultCode result) {
			mResult = result;
		}
		
		public FileRetrieverException(FileResultCode result, String message) {
			mResult = result;
			mDetailMessage = message;
		}
		
		@Override
		public String getMessage() {
			return mDetailMessage;
		}
		
		public FileResultCode getResult() {
			return mResult;
		}
	}
	
	public static enum SupportedURISchemes {
		http,
		https,
		ftp,
		file;

		/**
		 * Compares case-insensitively against the constant names and returns false for any string
		 * that matches none of them.
		 */
		public static boolean isValid(String testValue) {
			
			boolean validScheme = false;
			SupportedURISchemes[] urlValues = values();
			for(SupportedURISchemes value : urlValues) {
				if(value.toString().equalsIgnoreCase(testValue)) {
					validScheme = true;
					break;
				}
			}
			return validScheme;
		}
	}
	
	public enum FileResultCode {
		failure_generic,
		failure_file_too_big,
		failure_file_not_found,
		failure_invalid_uri
	}
	
	public static String getFileNameFromUrl(String fileLocation, String uriScheme) {
		
		String fileName = null;
		if(null == fileLocation) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null URL passed to getFileNameFromUrl()");
			return null;
		}
		
		// uriScheme must be non-null; it is lowercased before both isValid and valueOf because
		// valueOf is case-sensitive and the constants are lowercase.
		if(!SupportedURISchemes.isValid(uriScheme.toLowerCase())) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected uri scheme: " + uriScheme);
			return null;
		}
			
		SupportedURISchemes scheme = SupportedURISchemes.valueOf(uriScheme.toLowerCase());
		switch(scheme) {
		case file:
			// The location is taken as a plain path and its last segment returned, e.g.
			// "/sdcard/p.xml" gives "p.xml".
			File targetFile = new File(fileLocation);
			fileName = targetFile.getName();
			break;
		case http:
		case https:
		case ftp:
			try {
				URL url = new URL(fileLocation);
				fileName = new File(url.getPath()).getName();
				if(fileName == null || fileName.equals(""))
					fileName = null;
			} catch (MalformedURLException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "MalformedURLException thrown: ", e);
				fileName = null;
			}
			break;
		default:
			fileName = null;
			break;
		}
		
		return fileName;
	}
	
	public static String getFileLocationFromUri(String location, SupportedURISchemes scheme) {
		String fileLocation = location;
		switch(scheme) {
		case file:
			fileLocation = location.replaceFirst("file:[/]*", "/");
			break;
		default:
			// do nothing
			break;
		}		
		
		return fileLocation;
	}
	
	/**
	 * Retreive a file from target location based on URI scheme.
	 */
	public static byte[] getFile(String location, String scheme, Context context, IImportOperationCB callback, int maxSize)
							throws FileRetrieverException  {
		if(null == location || null == context || null == callback) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Null param(s) passed to getFile()");
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}
		
		// scheme is required to be non-null, and it is lowercased for the same case-sensitive
		// valueOf reason as in getFileNameFromUrl.
		if(!SupportedURISchemes.isValid(scheme.toLowerCase())) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected uri scheme");
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}
		
		SupportedURISchemes urlScheme = SupportedURISchemes.valueOf(scheme.toLowerCase());
		byte[] targetBytes = null;
		try {
			switch(urlScheme) {
			case file:
				targetBytes = getLocalFile(location, maxSize);
				break;
			case http:
			case ftp:
				targetBytes = getRemoteFile(location, maxSize);
				break;
			case https:
				targetBytes = getHttps(location, context, callback, maxSize);
				break;
			default:
				// if here, scheme is valid but not supported.
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "URI scheme: '" + urlScheme.name().toString() + "' not supported.");
				throw new FileRetrieverException(FileResultCode.failure_generic);
			}
		} catch (IOException ioe) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to get " + location, ioe);
			throw new FileRetrieverException(FileResultCode.failure_generic);
		} catch (KeyManagementException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to set custom TrustManager, cannot get: " + location, e);
			throw new FileRetrieverException(FileResultCode.failure_generic);
		} catch (NoSuchAlgorithmException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No https protocol present on system, cannot get: " + location, e);
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}

		return targetBytes;
	}
	
	/**
	 * Gets a remote file.
	 * @param location	valid URL to get file contents from.
	 * @param maxSize	maximum allowed size in bytes; 0 or less means no limit.
	 * @return			byte array if successful.
	 * @throws IOException
	 */
	private static byte[] getRemoteFile(String location, int maxSize) throws IOException, FileRetrieverException {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getRemoteFile()");
		byte[] result = null;
		
		if(null == location) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "uri param was null");
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}	
		
		URL targetUrl = new URL(location);
		if (targetUrl.getHost().length() == 0) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Invalid URL, " + location + ", no host specified.");
			throw new IOException("Invalid URL, no host specified.");
		}	
		
		BufferedInputStream input = null;
		ByteArrayOutputStream output = null;
		URLConnection conn = targetUrl.openConnection();
		// The stored factory is used only when the connection is HTTPS and getHttps has set one on
		// this thread; otherwise the connection keeps its default socket factory.
		if (conn instanceof HttpsURLConnection && sHttpsSocketFactory.get() != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sHttpsSocketFactory.get());
		}
		// does caller want to limit the size of the file we get?
		int totalRead=-1; // -1 (meaning unknown) is a valid value for conn.getContentLenth() below.
		boolean maxSizeEnabled = maxSize > 0;
		
		// Check maxSize validity (if enabled)
		if(maxSizeEnabled){
			try {
				// Pre-check against the advertised Content-Length; -1 (unknown) or 0 skips it, and
				// the read loop still enforces the limit. For example, maxSize 1000 with a header
				// of 5000 fails with failure_file_too_big before any body is read.
				totalRead = conn.getContentLength();
				if(totalRead > 0){
					if(totalRead > maxSize){
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file size:"+totalRead+" exceeded max size "+maxSize);
						throw new FileRetrieverException(FileResultCode.failure_file_too_big);
					}
				}
			} catch (NullPointerException e) {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Invalid URI specified");
				throw new FileRetrieverException(FileResultCode.failure_invalid_uri);
			}
		}
		if(maxSizeEnabled){ // count only the bytes actually read
			// Reset so the loop counts bytes actually received rather than starting from the
			// advertised length.
			totalRead=0;
		}
		
		try {			
			input = new BufferedInputStream(conn.getInputStream());
			output = new ByteArrayOutputStream();
			byte[] buf = new byte[mReadBufferSize];
			int read = 0;
			// read returns -1 only at end of stream, which ends the loop.
			while((read = input.read(buf, 0, mReadBufferSize)) >= 0) {
				output.write(buf, 0, read);
				
				if(maxSizeEnabled){
					totalRead += read;
					// The limit is checked after each chunk is written, so up to one 2048-byte
					// buffer past maxSize is held before throwing; with maxSize 3000, the second
					// full read brings totalRead to 4096 and throws.
					if(totalRead > maxSize){
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file size:"+totalRead+" exceeded max size "+maxSize);
						throw new FileRetrieverException(FileResultCode.failure_file_too_big);
					}
				}
			}
			
			input.close();
			output.close();
			
			result = output.toByteArray();
		} catch(FileNotFoundException fnf) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "File Not Found");
			throw new FileRetrieverException(FileResultCode.failure_file_not_found);
		} catch(IOException ioe) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "I/O Error");
			throw new FileRetrieverException(FileResultCode.failure_generic);
		} finally {
			// Runs on every exit, including the too-big throw, so the connection stream is closed
			// on each path.
			if (input != null) {
				input.close();
			}
			
			if (output != null) {
				output.close();
			}
		}

		return result;
	}
	
	private static byte[] getHttps(String a_url, Context context, IImportOperationCB callback, int maxSize) throws IOException, KeyManagementException, NoSuchAlgorithmException, FileRetrieverException {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getHttps()");
		byte[] fileBytes = null;
		
		if(null == a_url || null == context || null == callback) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Null param(s) passed to getHttps");
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}
		
		// install a socket factory that validates certificates through the custom trust manager
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers means no client certificate is offered, and a null SecureRandom lets
		// the platform choose its default.
		sslContext.init(null, 
				new TrustManager[] { new CustomTrustManager(context, callback) }, 
				null);
		
		try {
			sHttpsSocketFactory.set(sslContext.getSocketFactory());
		} catch(IllegalArgumentException iae) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "No socket factory found", iae);
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}
		
		try {
			fileBytes = getRemoteFile(a_url, maxSize);
		} finally {
			// Removal in finally clears the factory after success or failure, so it cannot leak
			// into a later fetch on the same thread.
			sHttpsSocketFactory.remove();
		}
		return fileBytes;
	}
	
	private static byte[] getLocalFile(String location, int maxSize) throws IOException, FileRetrieverException {
		AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "getLocalFile()");
		byte[] result = null;
		
		if(null == location) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file param was null");
			throw new FileRetrieverException(FileResultCode.failure_generic);
		}
		
		File inputFile = new File(location);
		// A missing file fails with failure_file_not_found before any stream is opened.
		if(!inputFile.exists())
			throw new FileRetrieverException(FileResultCode.failure_file_not_found);
		
		// check file size
		if(maxSize > 0 && inputFile.length() > maxSize){
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "file size:"+inputFile.length()+" exceeded max size "+maxSize);
			throw new FileRetrieverException(FileResultCode.failure_file_too_big);
		}
		
		FileInputStream input = new FileInputStream(inputFile);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
		
		// Read the contents of input (profile) file into buffer...
		byte[] buf = new byte[mReadBufferSize];
		int read = 0;
		while((read = input.read(buf, 0, mReadBufferSize)) >= 0) {
			output.write(buf, 0, read);
		}
		
		output.close();
		} finally {
			input.close();
		}
		
		// ByteArrayOutputStream.close has no effect, so its contents are still available after the
		// close above.
		result = output.toByteArray();
		
		return result;
	}
}
