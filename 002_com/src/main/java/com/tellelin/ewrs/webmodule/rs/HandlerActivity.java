/*
 * Base activity that routes Message objects through a Handler and finishes itself on AM_CLOSE, so
 * other threads can close it by posting a message instead of calling finish. It also tracks
 * whether the activity is between onStart and onStop, and maps the back action to finish.
 */
package com.tellelin.ewrs.webmodule.rs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.tellelin.ewrs.ewlog;

public class HandlerActivity extends Activity implements Handler.Callback {
	public static final int AM_CLOSE		= -1;
	/**
	 * Base for subclass message codes; MessageActivity uses AM_USER + 1.
	 */
	public static final int AM_USER			= 100;

	private Handler handler = null;
	private boolean is_started = false;
	
	public HandlerActivity() {
		// The Handler binds to the looper of the constructing thread and dispatches to this
		// activity's handleMessage.
		handler = new Handler(this);
	}
	
	public HandlerActivity(Handler.Callback hcb) {
		handler = new Handler(hcb);
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public boolean isStarted() {
		return is_started;
	}
	
	public boolean sendMessage(int what) {
		return handler.sendEmptyMessage(what);
	}
	
	public boolean sendCloseMessage() {
		return handler.sendEmptyMessage(AM_CLOSE);
	}
	
	public boolean sendMessageAtTime(int what, long uptimeMillis) {
		return handler.sendEmptyMessageAtTime(what, uptimeMillis);
	}
	
	public boolean sendMessage(Message msg) {
		return handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		is_started = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		is_started = false;
	}

	public boolean handleMessage(Message msg) {
		if (msg.what == AM_CLOSE) {
			ewlog.trace("Receive message AM_CLOSE.");
			finish();
		}
		// Returning false lets the Handler's own handleMessage run as well, even after finish.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;

		// Below API 5 the platform has no onBackPressed dispatch, so the back key calls it
		// directly here.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (Integer.parseInt(Build.VERSION.SDK) < 5)) {
			onBackPressed();
			b = true;
		} else
			b = super.onKeyDown(keyCode, event);

		return b;
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
}
