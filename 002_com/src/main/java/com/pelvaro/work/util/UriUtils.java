package com.pelvaro.work.util;

import android.text.TextUtils;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * This class should be used as a utility class to manipulate and retrieve information from Uri.
 */
public class UriUtils {

    /**
     * Checks if the passed in string value is a valid published content URL.
     *
     * @param value A string value representing a URL.
     * @return True if value is a correct Http(s) url else false.
     */
    public static boolean isValidPublishedContentURI(final String value) {
        if (!TextUtils.isEmpty(value)) {
            String url = value.trim();
            String lowerUrl = url.toLowerCase(Locale.getDefault());
            boolean startsWithValidPrefix = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
            if (startsWithValidPrefix) {
                try {
                    // The URL is built only to see whether it parses, and the object is discarded.
                    new java.net.URL(url);
                    return true;
                } catch (MalformedURLException e) {
                    Logger.e("isValidPublishedContentURI", "Found malformed URL while processing URL = " + url);
                }
            }
        }
        return false;
    }

    /**
     * Checks if the hostNames in 2 strings passed in the paramaters are the same.
     * This method uses hostName extracted from the string value of the passed in values.
     *
     * @param uri1 A string value representing a URL.
     * @param uri2 Another string value representing a URL.
     * @return True if hostName in uri1 is the same as hostName in the uri2.
     */
    public static boolean isHostNameSame(final String uri1, final String uri2) {
        if (!TextUtils.isEmpty(uri1) && !TextUtils.isEmpty(uri2)) {
            try {
                URL url1 = getURL(uri1);
                URL url2 = getURL(uri2);
                // return true if the host names for both URL's are equal.
                return url1.getHost().equalsIgnoreCase(url2.getHost());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.isEmpty(uri1) && TextUtils.isEmpty(uri2)) {
            // empty strings are matching values, so both are the same.
            return true;
        }
        return false;
    }

    /**
     * Checks if the hostNames and port numbers in 2 strings passed in the parameters are the same.
     * This method uses hostName extracted from the string value of the passed in values.
     *
     * @param uri1 A string value representing a URL.
     * @param uri2 Another string value representing a URL.
     * @return True if hostName and port in uri1 are the same as hostName and port in the uri2.
     */
    public static boolean isHostNameAndPortSame(final String uri1, final String uri2) {
        if (!TextUtils.isEmpty(uri1) && !TextUtils.isEmpty(uri2)) {
            try {
                URL url1 = getURL(uri1);
                URL url2 = getURL(uri2);
                // return true if the host names and port numbers for both URL's are equal.
                return (url1.getHost().equalsIgnoreCase(url2.getHost()) && (url1.getPort() == url2.getPort()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (TextUtils.isEmpty(uri1) && TextUtils.isEmpty(uri2)) {
            // empty strings are matching values, so both are the same.
            return true;
        }
        return false;
    }

    /**
     * Get the host name with port number if present for input string.
     * @param value A string value representing a URL.
     * @return String Host name in the format host.domain:port or host.domain if port is not present.
     */
    public static String getHostNameWithPort(final String value) {
        String hostName = null;
        if (!TextUtils.isEmpty(value)) {
            try {
                URL url = getURL(value);
                hostName = url.getHost();
                // A port of -1 means none was written, so a default port is never appended; e.g.
                // "host.domain:8080/x" gives "host.domain:8080", and "host.domain/x" gives
                // "host.domain".
                if (url.getPort() != -1) {
                    hostName += ":" + String.valueOf(url.getPort());
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Returns null for empty or unparseable input.
        return hostName;
    }

    /**
     * Converts an URL string to a URL type object. If the URL string does not contain a HTTP/HTTPS prefix (since the
     * {@link URL} class requires a HTTP/HTTPS prefix), then "https://" is prepended to the string.
     *
     * @param value A string value representing a URL.
     * @return A URL instance for the give URL string.
     */
    public static URL getURL(final String value) throws MalformedURLException {
        if (TextUtils.isEmpty(value)) {
            // The exception is unchecked, which is why callers catch IllegalArgumentException
            // alongside MalformedURLException.
            throw new IllegalArgumentException();
        } else {
            String url = value;
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                url = "https://" + url;
            }
            return new URL(url);
        }
    }

    /**
     * Converts an URL string to a URI type object. If the URI string does not contain a HTTP/HTTPS prefix, then
     * "https://" is prepended to the string.
     *
     * @param value A string value representing a URL.
     * @return A URI instance for the give URL string.
     */
    public static URI getURI(final String value) throws URISyntaxException {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException();
        } else {
            String url = value;
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                url = "https://" + url;
            }
            return new URI(url);
        }
    }

    private static final String URL_ENCODER_CHARSET_NAME = "UTF-8";
    private static String encodedStore;
    private static String storeName;

    /**
     * Encode the store name if it appears inside Uri.
     *
     * @param url A string value representing a URL.
     * @return The URL string with the store name replaced by its encoded form.
     */
    public static String encodeStoreNameIfInUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // Both names are read once and then cached in static fields; setEncodedStore and
            // setStore overwrite the cached values.
            if(encodedStore == null) {
                encodedStore = WorkUtils.getCurrentEncodedStoreName(Monitor.getAppContext());
            }
            if(storeName == null) {
                storeName = WorkUtils.getCurrentStoreName(Monitor.getAppContext());
            }

            // This guard is needed because String.replace with an empty target inserts the
            // replacement between every character.
            if (!storeName.isEmpty() && !encodedStore.isEmpty()) {
                // This replaces every occurrence anywhere in the URL, including in the host or
                // query.
                url = url.replace(storeName, encodedStore);
            }
        }
        return url;
    }

    /*
     * URL-encodes the name if it contains special characters.
     * Whitespace (" ") is written as "%20" instead of the standard "+",
     * underscore ("_") as "%5F" and dash ("-") as "%2D".
     *
     * @param name A string value to encode.
     * @return The encoded name, or the name unchanged if it needs no encoding.
     */
    public static String encodeName(String name) {
        // Names made only of ASCII letters and digits are returned unchanged. A null name is not
        // accepted.
        if (name.isEmpty() || !containSpecialChar(name.toCharArray())) {
            return name;
        }
        try {
            name = URLEncoder.encode(name, URL_ENCODER_CHARSET_NAME);
            /*Replace "+" with "%20",
              Replace "_" with "%5F",
              Replace "-" with "%2D" */
            name = name.replace("+", "%20");
            name = name.replace("_", "%5F");
            // URLEncoder leaves ".", "*", "_" and "-" unencoded; only the last two are rewritten,
            // so "." and "*" stay as they are.
            name = name.replace("-", "%2D");
        } catch (UnsupportedEncodingException ex) {
            Logger.d(UriUtils.class.getSimpleName(), "Got UnsupportedEncodingException :" + name);
        }

        return name;
    }

    public static void setEncodedStore(String currentEncodedStoreName) {
        encodedStore = currentEncodedStoreName;
    }

    public static void setStore(String currentStoreName) {
        storeName = currentStoreName;
    }

    public static boolean containSpecialChar(char[] name) {
        for (char item : name) {
            // Any character outside 0-9, A-Z and a-z counts, including spaces and non-ASCII
            // letters.
            if ((item < '0') || (item > '9' && item < 'A') || (item > 'Z' && item < 'a') || (item > 'z')) {
                /* if find one special char */
                return true;
            }
        }
        return false;
    }
}
