/*
 * Shows the message passed in the "text" extra in a full-screen layout, and closes on any touch.
 */
package com.tellelin.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tellelin.R;

public class NotificationActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		String message = getIntent().getStringExtra("text");
		
		setContentView(R.layout.notification);
		((TextView) findViewById(R.id.notification_text)).setText(message);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch that reaches the activity finishes it and is reported as handled.
		finish();
		return true;
	}
}
