/*
 * Classifies the server version string from WorkUtils.getServerVersion against the named release
 * constants. isTheseus is a plain prefix test. isTheseusOrNewer also parses the dotted major,
 * minor and patch numbers, so later releases count as well.
 */
package com.pelvaro.work;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;

public class ServerVersion {
    public static final String POSEIDON = "10.3.0";
    public static final String TITAN = "10.0.0";
    public static final String MIDAS = "10.1.0";
    public static final String THESEUS = "10.3.5";
    public static final String UNKNOWN = "";

    private static final Logger m_logger = Logger.getLogger(ServerVersion.class.getSimpleName());

    /**
     * Check if the server is theseus or not
     */
    public static boolean isTheseus(Context context) {
        String serverVersion = WorkUtils.getServerVersion(context);
        // Prefix match, so any string beginning with "10.3.5" counts, including one with a longer
        // patch or a build suffix.
        return serverVersion.startsWith(THESEUS);
    }

    /**
     * Check if the server is theseus or a newer version
     */
    public static boolean isTheseusOrNewer(Context context) {
        String serverVersion = WorkUtils.getServerVersion(context);
        m_logger.d("Checking if server is theseus or not :"+serverVersion);

        if (serverVersion == null || serverVersion.isEmpty()) {
            return false;
        }

        // Only 10.3.5 builds pass here. Any other 10.3.x, such as POSEIDON's "10.3.0", falls
        // through to the patch-version test below.
        if (serverVersion.startsWith(THESEUS)) {
            return true;
        }

        int majorVersion = 0;
        int minorVersion = 0;
        int patchVersion = 0;

        try {
            // Pieces are indexed without a length check: "10.3" has no third piece and "11" has no
            // second, so both throw here and end up as false.
            String[] versionPieces = serverVersion.split("\\.");
            majorVersion = Integer.parseInt(versionPieces[0].trim());
            minorVersion = Integer.parseInt(versionPieces[1].trim());
            if (majorVersion == 10 && minorVersion == 3) {
                patchVersion = Integer.parseInt(versionPieces[2].trim());
            }
        } catch (Exception e) {
            return false;
        }

        // Examples: "11.0.0" and "10.4.1" are true, and "10.3.7" is true through its patch.
        // "10.3.0" and "10.2.9" are false.
        return majorVersion > 10 || (majorVersion == 10 && minorVersion > 3)
                || (majorVersion == 10 && minorVersion == 3 && patchVersion > 5);
    }
}
