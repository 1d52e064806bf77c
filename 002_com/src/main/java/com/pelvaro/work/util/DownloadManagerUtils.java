/*
 * Hands a download to the system DownloadManager. It builds a request for the URL, copies the
 * optional cookie, user agent, content disposition and MIME type onto it, and enqueues it for the
 * public Downloads folder with a completion notification. The user sees a toast when the download
 * starts, and a different toast on failure when external storage is not mounted.
 */
package com.pelvaro.work.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;

public class DownloadManagerUtils {
    private static final Logger m_logger = Logger.getLogger(DownloadManagerUtils.class);
    private static final String HEADER_COOKIE = "Cookie";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    
    public static void enqueue(Context context,
                               String url,
                               String mimetype,
                               String userAgent,
                               String contentDisposition,
                               String cookies) {
        final Uri uri = Uri.parse(url);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        // Each optional value is added only when non-empty, so null or "" leaves that header or
        // type unset.
        if (!TextUtils.isEmpty(cookies)) {
            request.addRequestHeader(HEADER_COOKIE, cookies);
        }
        if (!TextUtils.isEmpty(mimetype)) {
            request.setMimeType(mimetype);
        }
        if (!TextUtils.isEmpty(userAgent)) {
            request.addRequestHeader(HEADER_USER_AGENT, userAgent);
        }
        if (!TextUtils.isEmpty(contentDisposition)) {
            request.addRequestHeader(HEADER_CONTENT_DISPOSITION, contentDisposition);
        }
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        try {
            // The file name is guessed from the URL, content disposition and MIME type. This call
            // can throw IllegalStateException when the external directory cannot be used, which
            // the catch below handles.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil
                    .guessFileName(url, contentDisposition, mimetype));
            request.setVisibleInDownloadsUi(true);
            final DownloadManager manager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            // If the service is unavailable, nothing is enqueued and no toast is shown.
            if (manager != null) {
                m_logger.d("Enqueing download for url=" + url);
                Toast.makeText(context,
                        context.getString(R.string.startingDownloadToast),
                        Toast.LENGTH_SHORT).show();
                manager.enqueue(request);
            }
        }  catch (IllegalStateException e) {
            m_logger.e("Download manager failed to download for url=" + url);
            // Only unmounted external storage gets a user-facing message; any other cause only
            // reaches the log and the stack trace.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
                Toast.makeText(context, 
                               context.getString(R.string.downloadNoSDCard), 
                               Toast.LENGTH_SHORT).show();
            } else {
                e.printStackTrace();
            }
        }
    }
}
