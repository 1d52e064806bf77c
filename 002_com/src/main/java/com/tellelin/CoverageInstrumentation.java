/*
 * Test instrumentation that launches the target package's launcher activity, then listens for a
 * broadcast with a fixed end action.
 */
package com.tellelin;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvaro.Receiver.android.EndEmmaBroadcast;
import com.tellelin.android.util.Log;

/**
 * Launches the target application and registers an {@link EndEmmaBroadcast}
 * receiver for the "com.pelvaro.android.END_EMMA" action.
 */
public class CoverageInstrumentation extends Instrumentation {

  private Intent intent;
    @Override
  public void onCreate(Bundle arguments) {
        Log.d("CoverageInstrumentation", "onCreate called");
        Context context = getTargetContext();
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // NEW_TASK is needed because the start comes from instrumentation rather than an activity;
        // the package must have a launcher activity, since a null launch intent fails here.
        intent = launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // start() runs onStart on a separate thread, so intent must be set first.
        start();
  }


    @Override
  public void onStart() {
        // Blocks until the activity is running, so the receiver is registered only after launch.
        startActivitySync(intent);  
        Context context = getTargetContext();
    context.registerReceiver(new EndEmmaBroadcast(),
    		new IntentFilter("com.pelvaro.android.END_EMMA"));
  }
}
