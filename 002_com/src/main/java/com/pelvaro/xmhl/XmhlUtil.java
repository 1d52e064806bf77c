package com.pelvaro.xmhl;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

/**
 * Defines utilities to use within the XMHL library.
 *
 */
public class XmhlUtil {

	/** The Constant TAG. */
	private static final String TAG = XmhlUtil.class.getSimpleName();

    /** The Constant for date time delimiter. */
	private static final String DATE_TIME_DELIMITER = "\\.";

	/** The Constant for time delimiter. */
	private static final String TIME_DELIMITER = "\\:";
	
	/**
	 * Convert the token lifetime String to seconds.
	 *
	 * @param tokenDuration the token duration in the form days.hours:minutes:seconds
	 * @return the duration in seconds, or INVALID_ATHENA_TOKEN_DURATION if the
	 *         String is empty or invalid
	 */
	public static long convertTokenLifetimeToSeconds(final String tokenDuration) {
		
		// Null and empty input both return the invalid marker instead of throwing.
		if (TextUtils.isEmpty(tokenDuration)) {
			Log.w(TAG, "Received an empty Athena token duration String.");
			return XMHLConstants.INVALID_ATHENA_TOKEN_DURATION;
		}
		
		try {
		    // The delimiters are regular expressions, hence the escaped dot and colon. Input
		    // without a day part, such as "02:03:04", or with a trailing dot, such as "1.", gives
		    // one element and is rejected.
		    String[] dateTimeValues = tokenDuration.split(DATE_TIME_DELIMITER);
		    long days;
		    long hours;
		    long minutes;
		    long seconds;
		    
		    if (dateTimeValues.length != 2) {
		        Log.w(TAG, "Invalid Athena token duration String: " + tokenDuration);
		        return XMHLConstants.INVALID_ATHENA_TOKEN_DURATION;

		    }
		    
		    String[] timeValues = dateTimeValues[1].split(TIME_DELIMITER);
		    if (timeValues.length != 3) {
                Log.w(TAG, "Invalid Athena token duration String: " + tokenDuration);
                return XMHLConstants.INVALID_ATHENA_TOKEN_DURATION;

		    }
		    
		    // parseLong accepts a leading sign, so "-1" parses and is rejected only by the range
		    // check below. Spaces or other text throw NumberFormatException.
		    days = Long.parseLong(dateTimeValues[0]); 
		    hours = Long.parseLong(timeValues[0]);
		    minutes = Long.parseLong(timeValues[1]);
		    seconds = Long.parseLong(timeValues[2]);
		    
		    // The upper bounds cap the total at 99.23:59:59, which is 8,639,999 seconds, so the
		    // sum cannot overflow.
		    if (days < 0 || days > 99 || 
		        hours < 0 || hours > 23 || 
		        minutes < 0 || minutes > 59 ||
		        seconds < 0 || seconds > 59 ) {
                Log.w(TAG, "Invalid Athena token duration String: " + tokenDuration);
                return XMHLConstants.INVALID_ATHENA_TOKEN_DURATION;
		    }
		    
	        // Example: "1.02:03:04" gives 86400 + 7200 + 180 + 4 = 93784 seconds.
	        long totalDurationInSeconds = TimeUnit.DAYS.toSeconds(days) + 
	                TimeUnit.HOURS.toSeconds(hours) +
	                TimeUnit.MINUTES.toSeconds(minutes) + 
	                seconds;
			return totalDurationInSeconds;
		} catch (final NumberFormatException | PatternSyntaxException e) {
			Log.e(TAG, "Error while parsing the Athena token duration for String: " + tokenDuration, e);
			return XMHLConstants.INVALID_ATHENA_TOKEN_DURATION;
		}

	}
}
