/*
 * The constructor registers the object as the touch listener of the fragment's root view; each
 * press on a view other than an EditText hides the soft keyboard for that view's window and clears
 * the activity's focused view.
 */
package com.pelvaro.work.UI;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Hides the soft keyboard when the user touches the fragment's screen outside a text field.
 * Attach it once the fragment's view exists (onActivityCreated).
 */
public class HideKeyboardOnGesture implements View.OnTouchListener {

    private final Fragment m_fragment;

    public HideKeyboardOnGesture(Fragment fragment) {
        m_fragment = fragment;
        View root = fragment.getView();
        // Before the fragment has a view, this is null and no listener is registered, so the
        // keyboard is never hidden.
        if (root != null) {
            root.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && !(v instanceof EditText)) {
            Activity activity = m_fragment.getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                View focused = activity.getCurrentFocus();
                if (focused != null) {
                    focused.clearFocus();
                }
            }
        }
        // False leaves the touch unconsumed, so the view's own handling still runs.
        return false;
    }
}
