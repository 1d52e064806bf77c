package com.pelvaro.work.support.GTA;

import android.content.Context;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.worx.sdk.CtxLog;

import java.io.File;

/**
 * Helper class for all GTA operations
 */
public class GTAHelper {

    private static final String FILE_ZIP_LOGS = "Logs.zip";
    private static final String GTA_LOGS_DIRECTORY = ".gtalogs";
    private static final Logger m_Logger = Logger.getLogger(GTAHelper.class);

    /**
     * Preferences (file, key) that may hold the chat site's address (scheme, host and port); absent
     * means the fixed site.
     */
    public static final String CHAT_SITE_PREFS = "gtaChatSite";
    public static final String CHAT_SITE_KEY = "address";

    /**
     * A fixed chat-site URL on the chat site set in the preferences (its path kept).
     */
    public static String onChatSite(Context context, String url) {
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        String site = context.getSharedPreferences(CHAT_SITE_PREFS, Context.MODE_PRIVATE).getString(CHAT_SITE_KEY, url.substring(0, pathStart));
        return site + url.substring(pathStart);
    }

    /**
     * Upload all the zipped logs files
     *
     * @param taskContext - {@link DSClientExecutionContext} instance
     * @param m_cookie    - cookie used for the calls to the server
     * @return Status true on successful upload otherwise false
     * @throws DeliveryServicesException
     */
    public static boolean uploadLogs(DSClientExecutionContext taskContext, String m_cookie) throws DeliveryServicesException {

        // Order matters: token, staging request, zip, then upload. Cancellation is checked between
        // steps, so a cancel stops before the next network call.
        taskContext.throwIfCancelled();
        GTASessionClient gtaClient = new GTASessionClient(m_cookie);
        String sessionToken = gtaClient.getAuthenticityToken(taskContext);
        taskContext.throwIfCancelled();
        String logDirectoryPath = getLogDirectoryPath(taskContext.getApplicationContext());
        File logDirectory = new File(logDirectoryPath);

        // If the log directory cannot be created, this returns false after only the token request.
        if (logDirectory.exists() || logDirectory.mkdirs()) {
            String zipPath = logDirectoryPath + "/" + FILE_ZIP_LOGS;
            gtaClient.sendUploadStartingRequest(taskContext, sessionToken);
            taskContext.throwIfCancelled();

            // A missing zip returns false even though the staging request has already been sent.
            File zipFile = CtxLog.zipLogFiles(zipPath);

            if ((zipFile != null) && zipFile.exists()) {
                taskContext.throwIfCancelled();
                // sendUploadRequest deletes the zip afterwards, so each attempt zips the logs
                // again.
                gtaClient.sendUploadRequest(taskContext, zipFile.getAbsolutePath(), sessionToken);
                return true;
            } else {
                m_Logger.e("Could not collect log files");
            }
        }

        return false;
    }

    private static String getLogDirectoryPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + GTA_LOGS_DIRECTORY;
    }
}
