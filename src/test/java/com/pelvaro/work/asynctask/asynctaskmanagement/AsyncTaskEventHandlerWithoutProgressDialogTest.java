package com.pelvaro.work.asynctask.asynctaskmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.KeyListener;
import android.view.View;
import android.widget.EditText;

import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The spinner that the first-time-use screen shows while discovery runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncTaskEventHandlerWithoutProgressDialogTest {

    private Activity screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.background_screen);
        return activity;
    }

    @Test
    public void taskShowsSpinnerAndCancelReachesTaskOnce() {
        Activity activity = screen();
        AsyncTaskEventHandlerWithoutProgressDialog handler = new AsyncTaskEventHandlerWithoutProgressDialog(
                R.id.spinner_progress_text, activity, R.id.spinner_progress_view, R.id.container);
        final int[] cancels = {0};
        handler.onAysncTaskPreExecute(this, () -> cancels[0]++, true);

        View spinner = activity.findViewById(R.id.spinner_progress_view);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(spinner.getBackground() instanceof AnimationDrawable);
        assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());

        handler.cancelAsyncTask();
        handler.cancelAsyncTask();
        assertEquals(1, cancels[0]);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void textFieldsTakeInputAgainOnceTheTaskEnds() {
        Activity activity = screen();
        AsyncTaskEventHandlerWithoutProgressDialog handler = new AsyncTaskEventHandlerWithoutProgressDialog(
                R.id.spinner_progress_text, activity, R.id.spinner_progress_view, R.id.container);
        EditText field = activity.findViewById(R.id.hiddenEditText);
        KeyListener typing = field.getKeyListener();
        handler.onAysncTaskPreExecute(this, () -> { }, true);
        assertNull(field.getKeyListener());

        handler.dismiss();
        assertSame(typing, field.getKeyListener());
    }

    @Test(expected = IllegalArgumentException.class)
    public void screenWithoutTheSpinnerIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AsyncTaskEventHandlerWithoutProgressDialog(R.id.spinner_progress_text, activity,
                R.id.spinner_progress_view, R.id.container);
    }
}
