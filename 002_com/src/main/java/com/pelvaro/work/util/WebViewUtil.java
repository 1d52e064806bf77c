package com.pelvaro.work.util;

import android.webkit.WebView;

import com.pelvaro.work.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility Methods for WebView
 */
public class WebViewUtil {
    /**
     * Call hidden WebView Methods (marked @hide in code)
     * @param webViewObject The WebView Object which needs to have a hidden method called
     * @param methodToInvoke The method name to invoke
     */
    public static void callHiddenWebViewMethod(WebView webViewObject, String methodToInvoke){
        try {
            // getMethod finds only public methods, declared or inherited, and here only ones with
            // no parameters. Failures are logged and never rethrown.
            Method method = WebView.class.getMethod(methodToInvoke);
            method.invoke(webViewObject);
        } catch (NoSuchMethodException e) {
            Logger.e("callHiddenWebViewMethod", "No such method: " + methodToInvoke, e);
        } catch (IllegalAccessException e) {
            Logger.e("callHiddenWebViewMethod", "Illegal Access: " + methodToInvoke, e);
        } catch (InvocationTargetException e) {
            // This exception wraps an exception thrown by the invoked method itself.
            Logger.e("callHiddenWebViewMethod", "Invocation Target Exception: " + methodToInvoke, e);
        }
    }
}
