package com.pelvaro.work.profile.management.asynctasks.params;

import android.content.Context;

import com.pelvaro.work.profile.management.AccountInputData;

/**
 * The input of an add-account task: the screen that started it and what the user gave.
 */
public class AddAccountTaskParams {
    private final Context m_context;
    private final AccountInputData m_inputData;

    public AddAccountTaskParams(Context context, AccountInputData inputData) {
        m_context = context;
        m_inputData = inputData;
    }

    public Context getContext() {
        return m_context;
    }

    public AccountInputData getInputData() {
        return m_inputData;
    }
}
