/*
 * Spinner that tells one registered listener about each click before normal spinner handling runs.
 * The constructors only pass their arguments to AppCompatSpinner. performClick is the single hook:
 * it calls fireClickEvent, which does nothing while no listener is set.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner implementation - raises an event when clicked
 */
public class ClickNotifyingSpinner extends AppCompatSpinner {

    public interface SpinnerClickListener {
        void onClick();
    }

    private SpinnerClickListener m_onClickListener;

    public ClickNotifyingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, popupTheme);
    }

    public ClickNotifyingSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ClickNotifyingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ClickNotifyingSpinner(Context context, int mode) {
        super(context, mode);
    }

    public ClickNotifyingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickNotifyingSpinner(Context context) {
        super(context);
    }

    // Listener registration
    public void setSpinnerClickListener(SpinnerClickListener listener) {
        // Only one listener is held; a new call replaces the previous one and null unregisters it.
        m_onClickListener = listener;
    }

    // Event handler
    protected void fireClickEvent() {
        if (m_onClickListener != null) m_onClickListener.onClick();
    }

    @Override
    public boolean performClick() {
        // The listener runs before super.performClick, so it is notified before the spinner's
        // popup opens, and the superclass's return value is passed through.
        fireClickEvent();
        return super.performClick();
    }
}
