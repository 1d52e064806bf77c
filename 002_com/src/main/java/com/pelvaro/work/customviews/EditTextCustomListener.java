package com.pelvaro.work.customviews;

import android.text.Editable;

/**
 * Text-change events of the field inside EditTextCustom and PasswordTextCustom, forwarded as a
 * TextWatcher would receive them.
 */
public interface EditTextCustomListener {

    void beforeTextChanged(CharSequence s, int start, int count, int after);

    void onTextChanged(CharSequence s, int start, int before, int count);

    void afterTextChanged(Editable s);
}
