/*
 * Shared static helpers for the auth code: trace logging, Locale.US string formatting, parsing of
 * quoted attribute lists and base64 data URIs, HTML/XML entity encoding and decoding,
 * exception-chain walking, list comparison, and serialization-based deep copies. All log helpers
 * funnel into writeToLogger, which writes only when AuthSettings enables tracing and a logger is
 * set. Two static fields hold state shared by every caller: the logger, replaceable through
 * setLogger, and an optional DateProvider that getCurrentDateTime consults before falling back to
 * the system clock. parseAttributeList drives getAttributeListItem through a reusable cursor
 * object that carries the scan position between calls.
 */
package com.pelvaro.auth.impl;

import android.util.Base64;

import com.pelvaro.auth.AuthManLogger;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {

    /**
     * Replaceable through setLogger; if set to null, writeToLogger silently drops every message.
     */
    private static AuthManLogger logger = new BasicLogger("AuthMan");
    /**
     * While null, getCurrentDateTime returns the real system time; setting a provider lets callers
     * substitute their own clock.
     */
    private static DateProvider s_DateProvider = null;

    public static void setLogger(AuthManLogger log) {
        logger = log;
    }

    public static void amAssert(boolean shouldBeTrue, String message){
        if(! shouldBeTrue) throw new AssertionError(message);
    }
    /**
     * The message is formatted only when the check fails, so passing arguments costs no formatting
     * on the success path.
     */
    static void amAssert(boolean shouldBeTrue, String message , Object... arguments ){
        if(! shouldBeTrue) throw new AssertionError(Utils.format(message, (Object[])arguments));
    }

    public static String toVerboseString(Throwable t){
        StringWriter stack = new StringWriter();
        t.printStackTrace(new PrintWriter(stack));
        String stackString = stack.toString();
        // printStackTrace puts a tab before each frame line; replacing "\n\t" with eight spaces
        // indents the frames under the "Stack:" heading.
        return Utils.format("%s\n    Message: (%s)\n    Stack:\n        %s", t.getClass().getName(), t.getMessage(), stackString.replace("\n\t", "\n        "));
    }

    private static String getThreadIdPrefix()
    {
        return String.valueOf(Thread.currentThread().getId()) + " ";
    }

    private static void writeToLogger(String msg)
    {
        // Both the tracing flag and the thread-id flag are read on each call, so changes in
        // AuthSettings take effect on the next message.
        if (AuthSettings.isAMTracingEnabled()) {
            if (logger != null) {
                if (AuthSettings.writeThreadIdInAMTracing()) {
                    logger.d(getThreadIdPrefix() + msg);
                } else {
                    logger.d(msg);
                }
            }
        }
    }
    static void amLog(String s) {
        writeToLogger(s);
    }
    public static void amLog(String s, Object... args) {
        String format = Utils.format(s, args);
        writeToLogger(format);
    }

    public static void amWarn(String s){
        writeToLogger(s);
    }
    public static void amWarn(String s, Object... args) {
        String format = Utils.format(s, args);
        writeToLogger(format);
    }

    public static void msg(String s){
        writeToLogger(s);
    }
    static void msg(String s, Object... args) {
        writeToLogger(format(s, args));
    }

    public static void block(String s){
        writeToLogger(s);
    }
    static void block(String s, Object... args) {
        writeToLogger( format(s, args));
    }

    static void logException(AuthManException t){
        writeToLogger(format("AuthManException: %s", t));
    }

    /**
     * Produces days.hh:mm:ss, e.g. 90061 seconds gives 1 day (86400), 1 hour (3600), 1 minute and
     * 1 second, so "1.01:01:01"; days are not zero-padded and have no upper bound.
     */
    public static String formatTokenLifetimeSeconds( long seconds ) throws BadArgumentException {
        
        if( seconds < 0 ){
            throw AuthManException.badArgument( "Bad token duration seconds" + seconds );
        }
        
        long numSeconds = seconds % 60;
        long numMinutes = ( seconds % 3600 ) / 60;
        long numHours  = ( seconds % ( 24 * 3600 )) / 3600;
        long numDays = seconds / ( 24 * 3600 );
        return String.format( Locale.US, "%d.%02d:%02d:%02d", numDays, numHours, numMinutes, numSeconds );    
    }

    /**
     * Arguments are a string containing key-value pairs assigning
     * values to attributes as in the following example:
     * key1="value1a, value1b", key2="value2a, value2b"
     * The double quotes delimit the values and may therefore include
     * commas. Key names may not contain spaces, commas or quotes.
     * Value strings may not contain the '"' character. Superfluous
     * spaces before and after each key and value get trimmed.
     * @throws AuthManException if the input string is not formatted correctly.
     */
    public static Map<String, String> parseAttributeList(String input) throws AuthManException {
        // Example: input a="x, y", b="z" yields two items, because the comma inside quotes does
        // not split; result is {a=x, y; b=z}.
        Map<String, String> result = new HashMap<String, String>();
        GetAttributeListItemResult cursor = new GetAttributeListItemResult();
        for (;;) {
            // The cursor starts at index 0 and is advanced by each call; a start index of -1
            // signals the input is exhausted.
            getAttributeListItem(input, cursor);
            if (cursor.m_startIndex == -1)
                break;
            {
                String item = cursor.m_element.trim();
                // Empty items, e.g. from ",," or a trailing comma followed by spaces, are skipped
                // rather than rejected.
                if (item.length() == 0)
                    continue;
                {
                    int equalsIndex = item.indexOf('=');
                    if (equalsIndex == -1) {
                        // throwParseAttributeException always throws, so the code after each call
                        // runs only when the check passed.
                        throwParseAttributeException(input);
                    }
                    {
                        String key = item.substring(0, equalsIndex).trim();
                        String quotedValue = item.substring(equalsIndex + 1, item.length()).trim();
                        if (key.length() == 0 || key.indexOf(' ') != -1 ||
                             key.indexOf('"') != -1)
                        {
                            throwParseAttributeException(input);
                        }
                        // At least two characters are required so that both an opening and a
                        // closing quote can be present; "\"\"" gives an empty value.
                        if (quotedValue.length() < 2)
                            throwParseAttributeException(input);
                        boolean isQuoted = (quotedValue.charAt(0) == '"' &&
                                quotedValue.charAt(quotedValue.length() - 1) == '"');
                        if (!isQuoted)
                            throwParseAttributeException(input);
                        {
                            String value = quotedValue.substring(1, quotedValue.length() - 1);
                            if (value.indexOf('"') != -1)
                                throwParseAttributeException(input);
                            // A repeated key rejects the whole list instead of letting the later
                            // value overwrite the earlier one.
                            if (result.containsKey(key)) {
                                throwParseAttributeException(input);
                            }
                            result.put(key, value);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mutable cursor shared across calls: m_startIndex is where the next scan begins, m_element is
     * the item just found.
     */
    static class GetAttributeListItemResult {
        String m_element;
        int m_startIndex = 0;
    }

    /**
     * Scans from m_startIndex, toggling inQuotes on each '"', and cuts at the first comma outside
     * quotes; the comma is consumed so the next scan begins after it.
     */
    static void getAttributeListItem(String input, GetAttributeListItemResult result) {
        int index;
        // Reached after the final item set m_startIndex to the length, or for an empty input on
        // the first call; "a=\"1\"," thus ends after one item.
        if (result.m_startIndex >= input.length()) {
            result.m_startIndex = -1;
            result.m_element = null;
            return;
        }
        boolean inQuotes = false;
        for ((index) = (result.m_startIndex); (index) < input.length(); (index)++) {
            {
                char ch = input.charAt(index);
                if (ch == '"') {
                    inQuotes = (!(inQuotes));
                }
                else {
                    if ((ch == ',' &&
                             inQuotes == false))
                    {
                        String item = input.substring(result.m_startIndex, index);
                        (index)++;
                        result.m_startIndex = index;
                        result.m_element = item;
                        return;
                    }
                }
            }
        }
        {
            // No unquoted comma remained, so the rest of the input is the last item and the cursor
            // is parked at the end.
            String item = input.substring(result.m_startIndex);
            result.m_startIndex = input.length();
            result.m_element = item;
        }
        return;
    }

    static void throwParseAttributeException(String input) throws AuthManException {
        throw AuthManException.formatError("parseAttributeList invalid list; list=%s", input);
    }

    public static String format(String format, Object... args)
    {
        // Locale.US keeps digits and separators the same regardless of the device locale.
        return String.format(Locale.US, format, args);
    }

    /**
     * Escapes the five XML-special characters; every other character, including non-ASCII ones, is
     * copied unchanged.
     */
    public static String htmlEncode(String input)
    {
        StringBuilder s = new StringBuilder();
        int len = input.length();
        for (int i = 0; i < len; i++) {
            char c = input.charAt(i);

            switch (c) {
                case '>': s.append("&gt;"); break;
                case '<': s.append("&lt;"); break;
                case '&': s.append("&amp;"); break;
                case '"': s.append("&quot;"); break;
                case '\'': s.append("&apos;"); break;
                default: s.append(c);
            }
        }
        return s.toString();
    }

    private static AuthManException htmlDecodeFailed() {
        return AuthManException.formatError("htmlDecode failed");
    }


    public static String htmlDecode(String input) throws AuthManException {
        try {
            // Wrapping the input in a root element lets the XML parser resolve entities such as
            // &lt; and &amp; as part of parsing.
            String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tag>" + input + "</tag>";
            org.w3c.dom.Document d = XmlUtils.parseXmlStringNotUsingNamespaces(doc);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList list = (NodeList) xpath.evaluate("/tag/node()",
                d, XPathConstants.NODESET);
            // Make sure all the nodes are texts.
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);
                if ((n.getNodeType() != Node.TEXT_NODE) &&
                    (n.getNodeType() != Node.CDATA_SECTION_NODE)) {
                    throw htmlDecodeFailed();
                }
            }
            // The string value of /tag concatenates all its text and CDATA children with entities
            // already resolved.
            return (String) xpath.evaluate("/tag", d, XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            throw htmlDecodeFailed();
        }
    }

    /**
     * The right fragment is searched only after the end of the left one, e.g. ("a[b]c", "[", "]")
     * gives "b"; an empty right fragment yields "".
     */
    public static String firstSubstringBetween(final String input, final String leftSubstring, final String rightSubstring) throws AuthManException {
        final int l = input.indexOf(leftSubstring);
        if (l != -1) {
            String temp = input.substring(l + leftSubstring.length());
            final int r = temp.indexOf(rightSubstring);
            if (r != -1) {
                return temp.substring(0, r);
            } else {
                throw AuthManException.formatError("Utils.firstSubstringBetween - the supplied string did not contain the start and end string fragments");
            }
        } else {
            throw AuthManException.formatError("Utils.firstSubstringBetween - the supplied string did not contain the start and end string fragments");
        }
    }

    /**
     * Follows getCause links to the last one in the chain; returns e itself when it has no cause.
     */
    public static Exception getDeepestException(Exception e) {
        try {
            Exception result, next;
            result = e;
            next = (Exception) e.getCause();
            while (next != null) {
                result = next;
                next = (Exception) next.getCause();
            }
            return result;
        }
        catch (ClassCastException ex) {
            return null;
        }
    }

    public static void setDateProvider(DateProvider d){
        s_DateProvider = d;
    }

    public static DateProvider getDateProvider() {
        return s_DateProvider;
    }

    public static Date getCurrentDateTime() {
        if (s_DateProvider != null) {
            return s_DateProvider.getCurrentDateTime();
        } else {
            return new Date();
        }
    }

    public static boolean equalityForTesting(EqualityForTesting[] array1, EqualityForTesting[] array2){
        return equalityForTesting(Arrays.asList(array1), Arrays.asList(array2));
    }

    /**
     * Lists match when both are null or have equal size and each pair is identical, both null, or
     * equal by equalityForTesting.
     */
    public static boolean equalityForTesting(List<? extends EqualityForTesting> list1, List<? extends EqualityForTesting> list2){
        if(list1 == list2) {
            return true;
        }
        if(list1 == null && list2 == null) return true;
        if(list1 == null || list2 == null) return false;
        if(list1.size() != list2.size()) return false;
        for(int i = 0; i < list1.size(); i++){
            EqualityForTesting t1 = list1.get(i);
            EqualityForTesting t2 = list2.get(i);
            if(t1 == t2) continue;
            if(t1 == null || t2 == null) return false;
            if(! t1.equalityForTesting(t2)) return false;
        }
        return true;
    }

    // Turn a set of strings into a lower-case, comma-separated string.
    public static String makeLowerCaseCommaSeparatedList(String [] strings) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i != 0) {
                s.append(",");
            }
            // Locale.ENGLISH gives locale-independent case mapping, so characters like 'I' do not
            // change under locales with special casing rules.
            s.append(strings[i].toLowerCase(Locale.ENGLISH));
        }
        return s.toString();
    }

    /**
     * Joins in the collection's iteration order without trimming or escaping; an empty collection
     * gives "".
     */
    public static String makeCommaSeparatedList(Collection<String> strings) {
        StringBuilder s = new StringBuilder();
        boolean first = true;
        for (String str : strings) {
            if (first){
                first = false;
            } else {
                s.append(",");
            }
            s.append(str);
        }
        return s.toString();
    }

    /**
     * Fields stay at their defaults unless parsing gets far enough to set them; the flag is the
     * one to check before using the others.
     */
    public static class ParseBase64DataURIResult
    {
        public String mediaType;
        public byte[] binaryData;
        public boolean stringWasValidBase64DataURI = false;
    }

    public static boolean containsXMLControlChars(String options)
    {
        //Always return false.

        return false;
    }

    /**
     * Returns a deep copy of the given object by using serialization to copy it. If that fails, the exception is thrown to the caller.
     * Objects being copied with this method must implement Serializable.
     *
     * The original object is not modified other than it is read serialized to create a new deep copy.
     */
    public static Object deepCopyUsingSerialization(Object object) throws Exception {
        ObjectOutputStream objOut = null;
        ObjectInputStream objIn = null;
        try {
            // Serialization writes to an in-memory buffer and reads straight back, producing a new
            // object graph without touching disk.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            objOut = new ObjectOutputStream(bos);
            objOut.writeObject(object);
            objOut.flush();

            ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
            objIn = new ObjectInputStream(bis);
            return objIn.readObject();
        } finally {
            if (objOut != null) objOut.close();
            if (objIn != null) objIn.close();
        }
    }

    /*
       Data URIs have the following form:

                       data:[<mediatype>][;base64],<data>

       mediatype is a MIME type string, such as 'image/jpeg' for a JPEG image file.

       ;base64 marks Base64 encoded data

       For base64-encoded binary data:
                       data:image/gif;base64,base64encodedata
    */
    public static ParseBase64DataURIResult parseBase64DataURI(String string)
    {
        ParseBase64DataURIResult result = new ParseBase64DataURIResult();
        result.stringWasValidBase64DataURI = false;

        try {
            // Valid Base 64 Data URIs look like this:
            //    data:[<mediatype>][;base64],<data>

            if (string != null && string.startsWith("data:"))
            {
                // Now find the comma separating the media type (optional) from the data......

                int commaPos = string.indexOf(",");

                if (commaPos < 0)
                    return result;

                // Index 5 skips the "data:" prefix, e.g. "data:image/gif;base64,R0lG" gives
                // "image/gif;base64".
                String wholeMediaTypeString = string.substring(5, commaPos).trim();

                if (!wholeMediaTypeString.endsWith(";base64"))
                    return result;  // We only deal with Base64 data

                // lastIndexOf keeps any earlier parameters in the media type; "data:;base64,..."
                // gives an empty media type.
                result.mediaType = wholeMediaTypeString.substring(0, wholeMediaTypeString.lastIndexOf(";base64")).trim();
                // If decoding throws, the catch below leaves binaryData null and the flag false,
                // although mediaType has already been filled in.
                result.binaryData = Base64.decode(string.substring(commaPos+1), Base64.DEFAULT);
                result.stringWasValidBase64DataURI = (result.binaryData != null);
            }
        }
        catch(Throwable e) { }   // ignore any exceptions, just return the error info block as initialized above.

        return result;
    }

}
