/*
 * Test activity that implements FingerprintAuthFragment's callback interface, with every callback
 * left as a no-op.
 */
package com.pelvaro.work.common.activities;

import com.pelvaro.work.fingerprint.FingerprintAuthFragment;

public class TestWorxHomeCustomizedActivity extends TestWorxHomeActivity implements FingerprintAuthFragment.ITouchFragmentCallbacks{
    @Override
    public void onPinRetrieved() {

    }

    @Override
    public void navigateToPreviousView() {

    }

    @Override
    public void resetRSAKeyAfterAuth() {

    }
}
