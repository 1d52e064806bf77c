/*
 * Static helpers with no shared mutable state. They cover pattern checks for e-mail, IP and
 * user-principal strings, integer parsing that falls back instead of throwing, and a short random
 * identifier. They also cover address-to-URL normalization, UTF-8 and big-endian byte conversions,
 * the local Bluetooth name, a tablet-dependent strip layout, and a customer-environment test. The
 * byte converters work in pairs: what convertIntToByteArray or convertLongToByteArray produces,
 * the matching reader turns back into the same number.
 */
package com.pelvaro.work;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.widget.RelativeLayout;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.R;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Uses matches, so the whole string must fit the pattern, not just a part of it.
     */
    private static boolean patternMatches(final String string, final Pattern pattern) {
        final Matcher m = pattern.matcher(string);
        return m.matches();
    }

    public static final int INT_SIZE_IN_BYTES = 4;
    public static final int LONG_SIZE_IN_BYTES = 8;
    private static final int MITM_ID_LENGTH = 32;

    public static boolean isEmailAddress(final String emailAddressString) {
        return patternMatches(emailAddressString, Patterns.EMAIL_ADDRESS);
    }

    public static boolean isIPAddress(final String ipAddressString) {
        return patternMatches(ipAddressString, Patterns.IP_ADDRESS);
    }

    /**
     * Null, empty, non-numeric or out-of-range text returns defaultValue; for example "42" gives
     * 42, while "3000000000" overflows int and gives the default.
     */
    public static int getInt(final String value, final int defaultValue) {
        try {
            if (!TextUtils.isEmpty(value)) {
                return Integer.parseInt(value);
            }
        } catch (final NumberFormatException ignoredException) {
        }

        return defaultValue;
    }

    // user@domain.tld, with a top-level domain of at least two letters
    private static final Pattern upnPattern = Pattern.compile("[^\\s@]+@([^\\s@\\.]+\\.)+[a-zA-Z][a-zA-Z][a-zA-Z]*"
    );

    public static boolean isUPN(final String value) {
        return patternMatches(value, upnPattern);
    }

    /**
     * Null or non-numeric input returns false, because Integer.parseInt throws
     * NumberFormatException for both; "0" and "-3" are false and "7" is true.
     */
    public static boolean isPositiveNumber(final String value) {
        final boolean isPositive;

        try {
            isPositive = Integer.parseInt(value) > 0;
        } catch (final NumberFormatException ignoredException) {
            return false;
        }
        return isPositive;
    }

    public static boolean isInteger(final String value) {
        if (value == null) {
            return false;
        }
        try {
            Integer.parseInt(value);
            return true;
        } catch (final NumberFormatException ignoredException) {
            return false;
        }
    }

    /**
     * Fills 32 bytes with WorxCrypto.fillWithRandom, or takes SecureRandom.getSeed when that
     * reports failure, then encodes them as URL-safe Base64 without line breaks. The 32 bytes
     * encode to 44 characters, of which the first 15 are returned.
     */
    public static String getMITMId() {
        final byte[] bytes = new byte[MITM_ID_LENGTH];

        final String
                base64IdRaw = Base64.encodeToString(WorxCrypto.fillWithRandom(bytes) ? bytes : SecureRandom.getSeed(MITM_ID_LENGTH), Base64.NO_WRAP | Base64.URL_SAFE);
        String base64IdWithoutCRLF = base64IdRaw.substring(0, 15);

        return base64IdWithoutCRLF;
    }

    public static URL addressToUrl(String addressString) throws MalformedURLException {
        if (!addressString.startsWith("http://") && !addressString.startsWith("https://")) {
            addressString = "https://" + addressString;
        }
        final URL addressUrl = new URL(addressString);

        return addressUrl;
    }

    public static byte[] getByteArrayFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 50 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
        byte[] bitmapdata = stream.toByteArray();

        return bitmapdata;
    }

    public static byte[] convertStringToBytes(String data) {
        if (null == data) {
            return null;
        }
        Charset utf8Charset = Charset.forName("UTF-8");
        return data.getBytes(utf8Charset);
    }

    public static String convertBytesToString(byte[] data){
        // Both null and an empty array give null, so an empty string converted to bytes and back
        // comes out as null.
        if (null == data || 0 == data.length) {
            return null;
        }
        Charset utf8Charset = Charset.forName("UTF-8");
        return new String(data, utf8Charset);
    }

    public static byte[] convertIntToByteArray(int i) {
        // ByteBuffer is big-endian by default, so 258 becomes {0, 0, 1, 2}.
        ByteBuffer byteBuffer = ByteBuffer.allocate(INT_SIZE_IN_BYTES);
        byteBuffer.putInt(i);

        return byteBuffer.array();
    }

    public static int convertByteArrayToInt(byte[] data, int defaultValue){
        // Anything but exactly four bytes, such as a three-byte array, yields defaultValue.
        if (null == data || INT_SIZE_IN_BYTES != data.length) {
            return defaultValue;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        return buffer.getInt();
    }

    public static byte[] convertLongToByteArray(long l) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(LONG_SIZE_IN_BYTES);
        byteBuffer.putLong(l);

        return byteBuffer.array();
    }

    public static long convertByteArrayToLong(byte[] data, long defaultValue){
        // Needs exactly eight bytes, read big-endian as convertLongToByteArray writes them; other
        // lengths give defaultValue.
        if (null == data || LONG_SIZE_IN_BYTES != data.length) {
            return defaultValue;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        return buffer.getLong();
    }

    public static String getLocalBluetoothName() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return null;
        }

        return mBluetoothAdapter.getName();
    }

    /**
     * Adding a white strip on tablets
     * @param relativeLayoutId  relative layout Id
     */

    public static void setupGreyStripIfTablet(Activity activity, int relativeLayoutId){
        final RelativeLayout rlSolidStrip = (RelativeLayout) activity.findViewById(relativeLayoutId);
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        // Display size in pixels, used for the strip's height on tablets and for its width
        // otherwise.
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Tablets get a fixed width from solid_stripe_width, the full display height and a white
        // background; other devices get the display width and a transparent background, and keep
        // their height.
        if(activity.getResources().getBoolean(R.bool.is_tablet)){
            int breadth = activity.getResources().getDimensionPixelSize(R.dimen.solid_stripe_width);
            rlSolidStrip.getLayoutParams().width = breadth;
            rlSolidStrip.getLayoutParams().height = height;
            int colorWhite = activity.getResources().getColor(R.color.white);
            rlSolidStrip.setBackgroundColor(colorWhite);
        } else{
            rlSolidStrip.getLayoutParams().width = width;
            rlSolidStrip.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        }
    }

    /**
     * Check if server is in NonFedRamp.
     * We will assume a server to be NonFedRamp server if customer_environment is missing and also
     * if it is not US_GOVERNMENT.
     * @return true if server is NonFedRamp.
     */
    public static boolean isCustomerNonFedRamp(Context context) {
        String customerEnvironment = WorkUtils.getCustomerEnvironment(context);
        // Compared case-insensitively, so "US_Government" is not NonFedRamp, while null or any
        // other value is.
        return (customerEnvironment == null || !customerEnvironment.toLowerCase()
                .equals("us_government".toLowerCase()));
    }
}
