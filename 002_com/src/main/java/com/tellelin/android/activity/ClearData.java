/*
 * Shows the clear_data layout as an untitled screen and closes it when dismiss is called.
 */
package com.tellelin.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.tellelin.R;

public class ClearData extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to run before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.clear_data);

    }
	public void dismiss(View view)
	{
		finish();
	}
}
