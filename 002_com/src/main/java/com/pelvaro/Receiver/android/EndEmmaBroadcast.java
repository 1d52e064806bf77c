/*
 * On a broadcast, writes code coverage data to one fixed file path and then kills the app's own
 * process. The path is set as a system property when the class loads, and onReceive uses the same
 * path.
 */
package com.pelvaro.Receiver.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class EndEmmaBroadcast extends BroadcastReceiver {
  private static final String coverageFilePath = "/sdcard/Pictures/coverage.ec";

  static {
    System.setProperty("jacoco-agent.destfile", coverageFilePath);
  }

  public EndEmmaBroadcast() {
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("CoverageTestApp", "EndEmmaBroadcast broadcast received!");
    File coverageFile = new File(coverageFilePath);
    if (coverageFile.exists()) {
      // Removing the old file first lets the later exists() log show whether this dump wrote the
      // file.
      coverageFile.delete();
    }
    try {
      Class<?> emmaRTClass = Class.forName("com.vladium.emma.rt.RT");
      Method dumpCoverageMethod = emmaRTClass.getMethod("dumpCoverageData", coverageFile.getClass(), boolean.class, boolean.class);
      dumpCoverageMethod.invoke(null, coverageFile, false, false);
      Log.d("CoverageTestApp", "Coverage file exists? " + coverageFile.exists());
      Log.d("CoverageTestApp", String.format("Generated code coverage data to %s", coverageFile.getAbsolutePath()));
    } catch (Exception e) {
      // Failures are only logged, and the process is killed either way.
      Log.d("CoverageTestApp", "Error invoking dumpCoverageData", e);
    }
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
