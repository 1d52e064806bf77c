/*
 * Exposes a start entry point taking a Context, and its body does nothing.
 */
package com.pelvaro.work.interflavor;

import android.content.Context;

public class DiagnosticsStarter {
    public void start(Context context) {
    }
}
