/*
 * Bridges a WebView's file-upload requests to a host that starts a picker activity, then feeds the
 * picked result back to the page. The array-based onShowFileChooser path and the single-Uri
 * openFileChooser overloads both ask the callbacks to start an activity with request code 99. Each
 * keeps the page's callback only when that start succeeds. The host must then pass its activity
 * result to onActivityResult, which answers and clears whichever stored callback is pending.
 * Static helpers build the picker and capture intents a host can launch.
 */
package com.pelvaro.work.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;

/**
 * Extends the default WebChromeClient
 */
public class WebChromeClientBase extends WebChromeClient {
    private static final Logger m_logger = Logger.getLogger(WebChromeClientBase.class);

    protected ValueCallback<Uri> m_uploadFile;
    private IWebChromeClientCallbacks mCallbacks;
    private  final static String ACCEPT_ALL_FILES="*/*";
    /**
     * Pending callback from onShowFileChooser; onActivityResult checks it before m_uploadFile, so
     * it wins if both are set.
     */
    ValueCallback<Uri[]> mOnShowFileChooserCallback;

    public interface IWebChromeClientCallbacks {
        void onProgressChanged(WebView view, int newProgress);
        boolean startFileChooserActivityForResult(String[] acceptTypes, String Capture, int requestCode);
    }

    public WebChromeClientBase(IWebChromeClientCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * After this, progress and chooser requests are no longer forwarded: onShowFileChooser returns
     * false and openFileChooser answers null at once.
     */
    public void unregisterCallback() {
        mCallbacks = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mCallbacks != null) {
            mCallbacks.onProgressChanged(view, newProgress);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only code 99, the one passed to startFileChooserActivityForResult below, is handled.
        // Each callback is set to null after it is answered so it fires once.
        if (requestCode == 99) {
            if (mOnShowFileChooserCallback != null) {
                Uri[] results = null;
                // A cancelled pick, or a result without a data string, delivers null to the page,
                // which ends its pending upload.
                if (resultCode == Activity.RESULT_OK) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mOnShowFileChooserCallback.onReceiveValue(results);
                mOnShowFileChooserCallback = null;
            } else if (m_uploadFile != null) {
                Uri result = null;
                if (resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }
                m_uploadFile.onReceiveValue(result);
                m_uploadFile = null;
            }
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
        m_logger.d("openFileChooser - acceptType = " + acceptType);
        openFileChooser(uploadFile, acceptType, null);
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        boolean ret = false;
        String[] acceptTypes = { acceptType };

        if (mCallbacks != null) {
            ret = mCallbacks.startFileChooserActivityForResult(acceptTypes,
                                                               capture,
                                                               99);
        }
        if (ret) {
            m_uploadFile = uploadFile;
        } else {
            // With no activity started, the callback is answered with null right away so the page
            // is not left waiting.
            uploadFile.onReceiveValue((Uri) null);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        openFileChooser(uploadFile, "");
    }

    public static Intent getFileChooserIntent(Context context, String[] acceptTypes, String Capture) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (acceptTypes != null && acceptTypes.length > 0) {
            if (acceptTypes.length == 1) {
                intent.setType(TextUtils.isEmpty(acceptTypes[0]) ? ACCEPT_ALL_FILES : acceptTypes[0]);
            } else {
                intent.setType(ACCEPT_ALL_FILES);
                intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            }
        } else {
            intent.setType(ACCEPT_ALL_FILES);
        }

        return Intent.createChooser(intent, context.getString(R.string.filePickerPrompt));

    }

    public static Intent getImageCaptureIntent(Context context) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    public static Intent getVideoCaptureIntent(Context context) {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        boolean ret = false;

        if (mCallbacks != null) {
            ret = mCallbacks.startFileChooserActivityForResult(fileChooserParams.getAcceptTypes(), null, 99);
        }
        if (ret) {
            mOnShowFileChooserCallback = filePathCallback;
        }

        // Returning false tells the WebView the callback was not kept and will not be invoked.
        return ret;
    }
}
