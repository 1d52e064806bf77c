package com.pelvaro.work.customviews;

import android.view.View;

/**
 * Click callback for EditTextCustom's second icon, registered through EditTextCustom.onClick.
 */
public interface ButtonCustomListener {
    /**
     * Callback method when the button is clicked
     */
    void onClick(View view);
}
