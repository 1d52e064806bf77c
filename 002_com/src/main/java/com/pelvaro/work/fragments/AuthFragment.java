/*
 * Abstract fragment base whose subclasses must handle async-task start, dismissal and reset
 * completion; every instance attaches a HideKeyboardOnGesture helper once its activity is created.
 */
package com.pelvaro.work.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvaro.work.UI.HideKeyboardOnGesture;

public abstract class AuthFragment extends Fragment {

    public static final String CHARLOTTE_ERROR = "charlotteError";
    public abstract void onAsyncTaskDismiss();
    public abstract void onAsyncTaskPreExecute();

    public abstract void resetFinished();
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new HideKeyboardOnGesture(this);
    }

}
