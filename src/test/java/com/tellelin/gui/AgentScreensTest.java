package com.tellelin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellelin.R;
import com.tellelin.android.activity.ClearData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The agent's small screens (M5): the server's text message and the manage-space page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgentScreensTest {

    @Test
    public void notificationShowsTheServerTextAndATouchClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class)
                .putExtra("text", "Your device will be updated tonight");
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();

        TextView text = activity.findViewById(R.id.notification_text);
        assertEquals("Your device will be updated tonight", text.getText().toString());

        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void manageSpacePageClosesOnItsButton() {
        // the system opens the application's manage-space activity from the app's storage settings
        assertEquals(ClearData.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().manageSpaceActivityName);
        ClearData activity = Robolectric.buildActivity(ClearData.class).setup().get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        Button ok = (Button) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
        ok.performClick();
        assertTrue(activity.isFinishing());
    }
}
