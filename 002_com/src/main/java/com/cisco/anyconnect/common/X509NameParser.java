/*
 * Breaks a certificate principal's distinguished name into ordered key/value pairs and picks a
 * short display name from them. The constructor parses once: splitOnCommas cuts the name on
 * unescaped commas, each segment is split on '=', keys are upper-cased, and values that start with
 * '#' are hex-decoded by decodeHexString. DN_KEYS maps the recognized key spellings to display
 * string resources. A null principal leaves the pair list null, and the getters then return null.
 */
package com.cisco.anyconnect.common;

import com.tellelin.R;

import java.security.Principal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class X509NameParser {
    public static final String OID_COMMON_NAME =                     "CN";
    public static final String OID_STATE =                           "S";
    public static final String OID_STATE1 =                          "ST";
    public static final String OID_COUNTRY =                         "C";
    public static final String OID_LOCALITY =                        "L";
    public static final String OID_STREET =                          "STREET";
    public static final String OID_USER_ID =                         "UID";
    public static final String OID_POSTAL_CODE =                     "POSTALCODE";
    public static final String OID_POSTAL_ADDRESS =                  "POSTALADDRESS";
    public static final String OID_EMAIL_ADDRESS =                   "E";
    public static final String OID_EMAIL_ADDRESS_2 =                 "1.2.840.113549.1.9.1";
    public static final String OID_EMAIL_ADDRESS_3 =                 "EMAIL";
    public static final String OID_EMAIL_ADDRESS_4 =                 "EA";
    public static final String OID_EMAIL_ADDRESS_5 =                 "MAIL";
    public static final String OID_EMAIL_ADDRESS_6 =                 "EMAILADDRESS";
    public static final String OID_ORG_NAME =                        "O";
    public static final String OID_ORG_UNIT =                        "OU";
    public static final String OID_DOMAIN_COMPONENT =                "DC";

    /**
     * Keeps insertion order, and several spellings share one resource, such as S and ST or the six
     * email forms. Keys are upper case, the form parsePrincipal stores.
     */
    public static final LinkedHashMap<String, Integer> DN_KEYS = new LinkedHashMap<String, Integer>();

    private final Principal mPrincipal;
    /**
     * Set only by parsePrincipal, and left null when the principal is null.
     */
    private ArrayList<X509CertificateDNMapping> mPairs;

    static {
        DN_KEYS.put(OID_COMMON_NAME,            R.string.cert_display_cn);
        DN_KEYS.put(OID_STATE,                  R.string.cert_display_state);
        DN_KEYS.put(OID_STATE1,                 R.string.cert_display_state);
        DN_KEYS.put(OID_COUNTRY,                R.string.cert_display_country);
        DN_KEYS.put(OID_LOCALITY,               R.string.cert_display_locality);
        DN_KEYS.put(OID_STREET,                 R.string.cert_display_street);
        DN_KEYS.put(OID_EMAIL_ADDRESS,          R.string.cert_display_email);
        DN_KEYS.put(OID_EMAIL_ADDRESS_2,        R.string.cert_display_email);
        DN_KEYS.put(OID_EMAIL_ADDRESS_3,        R.string.cert_display_email);
        DN_KEYS.put(OID_EMAIL_ADDRESS_4,        R.string.cert_display_email);
        DN_KEYS.put(OID_EMAIL_ADDRESS_5,        R.string.cert_display_email);
        DN_KEYS.put(OID_EMAIL_ADDRESS_6,        R.string.cert_display_email);
        DN_KEYS.put(OID_ORG_NAME,               R.string.cert_display_org);
        DN_KEYS.put(OID_ORG_UNIT,               R.string.cert_display_org_unit);
        DN_KEYS.put(OID_DOMAIN_COMPONENT,       R.string.cert_display_domain);
        DN_KEYS.put(OID_USER_ID,                R.string.cert_display_uid);
        DN_KEYS.put(OID_POSTAL_ADDRESS,         R.string.cert_display_postal_address);
        DN_KEYS.put(OID_POSTAL_CODE,            R.string.cert_display_postal_code);
    }

    public X509NameParser(Principal principal) {
        mPrincipal = principal;
        parsePrincipal();
    }

    private void parsePrincipal() {
        if (null == mPrincipal)
            return;

        String fullName = mPrincipal.getName();
        mPairs = new ArrayList<X509CertificateDNMapping>();

        // Possibility that DN key or value contains escaped comma, so parse carefully.
        for (String pairFull : splitOnCommas(fullName)) {
            // A segment with no '=' or with more than one does not give two parts and is dropped.
            // So is 'CN=', because split discards the trailing empty string.
            String[] pair = pairFull.split("=");

            if (2 != pair.length)
                continue;

            // Upper-casing lets 'cn' and 'CN' match the same constants; because of it, callers of
            // getPairsWithKey must pass upper-case keys.
            String key = pair[0].trim().toUpperCase();

            String value;
            if (pair[1].trim().startsWith("#")) {
                // Example: '#0C024142' decodes to the bytes 0C, 02, 41 and 42; the first two fall
                // below a space and are dropped, giving 'AB'. If decoding fails, the whole pair is
                // dropped.
                value = decodeHexString(pair[1].trim().substring(1));
                if (null == value)
                    continue;
            } else {
                value = pair[1].trim();
            }
            mPairs.add(new X509CertificateDNMapping(key, value));
        }
    }

    public static String decodeHexString(String value) {
        // Null and empty input both give null rather than an empty string.
        if (null == value || 0 >= value.length())
            return null;

        if (0 != value.length() % 2)
            return null; // Must be an even number of hex characters.

        try {
            byte[] asciiBytes = new byte[value.length()/2];

            StringBuffer data = new StringBuffer(value.length()/2);
            for (int i=0,j=0; i<asciiBytes.length; i++,j+=2) {
                char c = (char) Integer.parseInt(value.substring(j, j+2), 16);
                // Only printable ASCII above a space is kept, and spaces, control bytes and bytes
                // of 128 or more are skipped, so '412043' gives 'AC'.
                if (' ' < c && 128 > c)
                    data.append(c);
            }
            return data.toString();

        } catch (NumberFormatException e) {
            // Any digit pair that is not hex, such as 'ZZ', makes the whole decode return null.
            return null;
        }
    }

    /**
     * @return Array of x509CertName DN key/value pairs
     */
    public ArrayList<X509CertificateDNMapping> getPairs() {
        return mPairs;
    }

    public ArrayList<X509CertificateDNMapping> getPairsWithKey(String key) {
        if(null == mPairs)
            return null;
        ArrayList<X509CertificateDNMapping> pairs = new ArrayList<X509CertificateDNMapping>();
        // Keys are compared exactly, so 'cn' finds nothing; no match gives an empty list, not
        // null.
        for(X509CertificateDNMapping pair : mPairs)
            if(pair.getKey().equals(key))
                pairs.add(pair);
        return pairs;
    }

    // Don't split where comma is escaped with a backslash
    private List<String> splitOnCommas(String fullName) {
        List<String> matchList = new LinkedList<String>();
        // StringTokenizer skips empty tokens, so adjacent commas produce no empty segment.
        StringTokenizer tkz = new StringTokenizer(fullName, ",");

        while (tkz.hasMoreTokens()) {
            String nextSeg = tkz.nextToken();

            // 'CN=a\,b,O=x' tokenizes to 'CN=a\', 'b' and 'O=x'. The first ends in a backslash, so
            // it is rejoined with a comma into 'CN=a\,b', keeping the backslash. A last segment
            // still ending in a backslash with nothing left to join is dropped.
            while (nextSeg != null && nextSeg.endsWith("\\")) {
                if (tkz.hasMoreTokens())
                    nextSeg = nextSeg + "," + tkz.nextToken();
                else
                    nextSeg = null;
            }

            if (nextSeg != null)
                matchList.add(nextSeg);
        }
        return matchList;
    }

    public String getShortName() {
        if(null == mPairs)
            return null;

        String retVal = null;
        String matchKey = "";
        // Priority is CN, then the first OU, then the first O. For 'O=Corp, OU=Eng, OU=Ops', O
        // sets 'Corp', the first OU replaces it with 'Eng' and sets matchKey so the second OU is
        // ignored, giving 'Eng'. A CN anywhere in the list wins and stops the scan.
        for(X509CertificateDNMapping pair : mPairs)
        {
            String key = pair.getKey();
            if(OID_COMMON_NAME.equals(key)) {
                retVal = pair.getValue();
                break;  // Found best match
            }
            if(OID_ORG_UNIT.equals(key) && !OID_ORG_UNIT.equals(matchKey)) {
                retVal = pair.getValue();
                matchKey = OID_ORG_UNIT;
                continue;
            }
            if(OID_ORG_NAME.equals(key) && null == retVal) {
                retVal = pair.getValue();
                matchKey = OID_ORG_NAME;
            }
        }

        // Null when no CN, OU or O pair is present.
        return retVal;
    }
}
