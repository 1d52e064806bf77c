/*
 * Shows the chat site's support portal in a web view and, once a page has finished loading,
 * uploads the device logs in the background. The launch address is built from the email and
 * unique-id intent extras plus the Wi-Fi MAC address, and its host is moved onto the configured
 * chat site. Each page-finished event calls uploadLogs, which starts at most one GTAChatActionTask
 * at a time. The task hands back its result through the three callbacks, which clear
 * m_GTAActionTask, and only success or failure set m_isLogUploaded. Leaving the screen cancels any
 * running task and loads the end-chat address before finishing.
 */
package com.pelvaro.work.support.GTA;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.ClientCertRequestHandler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTask;
import com.pelvaro.work.support.GTA.asynctasks.GTAChatActionTaskParams;
import com.pelvaro.work.util.DownloadManagerUtils;
import com.pelvaro.work.util.WifiMangerUtils;
import com.pelvaro.work.webview.WebChromeClientBase;
import com.pelvaro.work.webview.WebViewBase;
import com.pelvaro.work.webview.WebViewClientBase;
import com.tellelin.R;
import com.tellelin.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own web view client, chrome client and task callback, so page events and upload
 * results all arrive on this instance's fields.
 */
public class GTAChatActivity extends UICallbackActivity implements WebViewClientBase.IWebViewClientCallbacks, WebChromeClientBase.IWebChromeClientCallbacks, GTAChatActionTask.GTAChatActionTaskCallback {

    /**
     * Both extra keys are shared by getGTASessionLaunchIntent, which writes them, and
     * getGTALaunchURL, which reads them back, so the two always match.
     */
    private static final String KEY_GTACHAT_EMAIL = "KEY_GTACHAT_EMAIL";
    private static final String KEY_GTACHAT_UNIQUE_ID = "KEY_GTACHAT_TOKEN";
    /**
     * The three %s slots are filled in order with the encoded email, unique id and MAC address,
     * after onChatSite has already replaced the scheme, host and port.
     */
    private static final String GTA_CHAT_URL = "https://app.gotoassist.com/app_instance/support_center/portal?email=%s&ptoken=%s&question=&source[mac]=%s&source[model]=android&me_at_work=true";
    private static final Logger m_logger = Logger.getLogger(GTAChatActivity.class);

    private WebViewBase m_webView;
    private String m_address;
    /**
     * Set by both the success and the failure callback and reset only in onCreate, so a new intent
     * never causes a second upload.
     */
    private boolean m_isLogUploaded;
    /**
     * Non-null only while a task runs; each of the three task callbacks sets it back to null.
     */
    private GTAChatActionTask m_GTAActionTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force activity to be in portrait if required for this build, except on Android O.
        if (getResources().getBoolean(R.bool.portrait_only) &&
                Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        m_isLogUploaded = false;
        m_GTAActionTask = null;
        // Built before the layout is set; the web view that loads it is created at the end of
        // onCreate.
        m_address = getGTALaunchURL(getIntent());
        hideActionBar();
        setContentView(R.layout.gtachatwebview);
        // The custom back control ends the chat at once, without the confirmation dialog that
        // onBackPressed shows.
        this.findViewById(R.id.customback).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (m_GTAActionTask != null) {
                    m_GTAActionTask.onCancelled();
                }
                // The end-chat address is loaded in the same web view, so it carries the session's
                // cookies, just before the activity finishes.
                m_webView.load(GTAHelper.onChatSite(GTAChatActivity.this, GTASessionClient.GTAChatEndURL), null);
                finish();
            }
        });

        // The listener above reads m_webView only when clicked, which happens after this
        // assignment.
        m_webView = new WebViewBase((WebView) findViewById(R.id.tablet_gta_chat_webview), this, null, this, this);
        m_webView.load(m_address, null);
    }

    private String getGTALaunchURL(Intent i) {

        String gtaEmail = i.getStringExtra(KEY_GTACHAT_EMAIL);
        String gtaUniqueId = i.getStringExtra(KEY_GTACHAT_UNIQUE_ID);
        String macAddress = WifiMangerUtils.getWifiMacAddress(this);
        // A missing MAC address becomes an empty string, so source[mac] is sent empty.
        macAddress = (macAddress == null) ? "" : macAddress;
        // Each value is percent-encoded before formatting; for example, an email "a b@x" becomes
        // "a%20b%40x".
        return String.format(GTAHelper.onChatSite(this, GTA_CHAT_URL), Uri.encode(gtaEmail), Uri.encode(gtaUniqueId), Uri.encode(macAddress));

    }

    private void hideActionBar() {
        // getActionBar can return null, for example under a theme without an action bar, hence the
        // check.
        ActionBar actionBar = this.getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        m_webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        m_webView.onResume();
    }

    @Override
    public void onLowMemory() {
        m_logger.d("Browser is running on Low Memory");
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The task is cancelled before the web view is destroyed.
        if (m_GTAActionTask != null) {
            m_GTAActionTask.onCancelled();
        }
        m_webView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        CustomDialog.CustomDialogListener listener = new CustomDialog.CustomDialogListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the positive button ends the chat; any other button or cancelling the
                // dialog leaves the activity open.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (m_GTAActionTask != null) {
                        m_GTAActionTask.onCancelled();
                    }
                    m_webView.load(GTAHelper.onChatSite(GTAChatActivity.this, GTASessionClient.GTAChatEndURL), null);
                    // Calls the base class's back handling directly; calling this override again
                    // would only reopen the dialog.
                    GTAChatActivity.super.onBackPressed();
                }
            }

            @Override
            public void onDialogCanceled() {
                // Do nothing
            }
        };

        Utils.displayAlertWithOkCancelInAgent(this, getString(R.string.strGTAChatEndWarning), listener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_webView.onSaveInstanceState(outState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        m_webView.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the web view receives the file chooser's result from request code 99.
        m_webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // Update activity with the latest intent
        setIntent(intent);

        // Re-load the new gta launch url
        m_address = getGTALaunchURL(intent);
        invalidateOptionsMenu();

        // m_isLogUploaded is not reset here, so after one finished upload the new page triggers no
        // further upload.
        m_webView.load(m_address, null);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Do nothing
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        invalidateOptionsMenu();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        invalidateOptionsMenu();
        // Runs on every finished page; the guards inside uploadLogs decide whether a task actually
        // starts.
        uploadLogs(url);
    }

    private void uploadLogs(String url) {

        // Double-checked guard: the outer test avoids taking the lock once an upload is done or
        // running, and the inner test repeats it under the lock.
        if (!m_isLogUploaded && m_GTAActionTask == null) {
            synchronized (this) {
                if (!m_isLogUploaded && m_GTAActionTask == null) {
                    // The cookies for the page just loaded are what GTASessionClient sends as the
                    // Cookie header on all three requests.
                    String cookie = m_webView.getCookieManager().getCookie(url);
                    m_GTAActionTask = new GTAChatActionTask(this, getApplicationContext(), this);
                    GTAChatActionTaskParams taskParam = new GTAChatActionTaskParams();
                    taskParam.m_cookie = cookie;
                    m_GTAActionTask.execute(taskParam);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three menu callbacks return true and add no items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onGTAChatLogUploadTaskSuccess() {
        m_isLogUploaded = true;
        m_GTAActionTask = null;
    }

    @Override
    public void onGTAChatLogUploadTaskFailed() {
        // Failure also counts as uploaded, so no retry is made; the user only sees a toast.
        m_isLogUploaded = true;
        m_GTAActionTask = null;
        if (!isFinishing()) {
            Toast.makeText(this, R.string.strFaildToUploadLogsError, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onGTAChatLogUploadTaskCanceled() {
        // Cancellation leaves m_isLogUploaded false, so a later page-finished event can start a
        // new upload.
        m_GTAActionTask = null;
    }

    /**
     * The id is stored under KEY_GTACHAT_UNIQUE_ID and the email under KEY_GTACHAT_EMAIL, and
     * getGTALaunchURL reads them back from there.
     */
    public static Intent getGTASessionLaunchIntent(Context context, String gtaUniqueId, String gtaEmail) {

        Intent intent = new Intent();
        intent.setClass(context, GTAChatActivity.class);
        intent.putExtra(KEY_GTACHAT_EMAIL, gtaEmail);
        intent.putExtra(KEY_GTACHAT_UNIQUE_ID, gtaUniqueId);
        return intent;
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequestHandler handler, String host) {
        // Every client certificate request is declined, in both the handler form and the
        // ClientCertRequest form.
        handler.cancel();
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        request.cancel();
    }

    @Override
    public boolean startFileChooserActivityForResult(String[] acceptTypes, String capture, int resultCode) {
        boolean result = false;

        // While finishing, no chooser is shown and false is returned.
        if (!isFinishing()) {
            List<Intent> intentsToAdd = new ArrayList<Intent>();

            intentsToAdd.add(WebChromeClientBase.getImageCaptureIntent(this));
            intentsToAdd.add(WebChromeClientBase.getVideoCaptureIntent(this));

            Intent fileChooserIntent = WebChromeClientBase.getFileChooserIntent(this, acceptTypes, capture);
            // The image and video capture intents appear as extra choices beside the file picker.
            fileChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentsToAdd.toArray(new Parcelable[]{}));

            // The result returns through onActivityResult, which passes it to the web view.
            startActivityForResult(fileChooserIntent, 99);
            result = true;
        }
        return result;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Downloads go through the global CookieManager's cookies for that URL, so the download
        // request is sent with the same session cookies.
        String cookies = cookieManager.getCookie(url);

        DownloadManagerUtils.enqueue(getApplicationContext(), url, mimeType, userAgent, contentDisposition, cookies);
    }

}
