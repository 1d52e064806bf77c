package com.tellelin.ewrs;

import com.pelvaro.work.log.Logger;

/**
 * The remote-support server's log: trace lines are debug lines of the app's log (their parts
 * joined with spaces), errors go to its error level with their stack.
 */
public class ewlog {

    private static final Logger logger = Logger.getLogger("RemoteSupport");

    public static void trace(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(part);
        }
        logger.d(line.toString());
    }

    public static void error(String message) {
        logger.e(message);
    }

    public static void error(Throwable e) {
        logger.e(String.valueOf(e.getMessage()), e);
    }
}
