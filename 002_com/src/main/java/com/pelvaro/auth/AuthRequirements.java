/*
 * Carries one set of authentication requirements along with its cancel button text and a legacy
 * gateway challenge flag, all fixed at construction.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.genericforms.GenericFormsRequirement;

public class AuthRequirements {
    private final GenericFormsRequirement[] mRequirements;
    private final String mCancelButtonText;
    private final boolean mIsLegacyGatewayChallenge;

    public AuthRequirements(GenericFormsRequirement[] requirements, String cancelButtonText, boolean isLegacyGatewayChallenge) {
        // The array is stored and returned as given, so later changes the caller makes to it show
        // up here.
        mRequirements = requirements;
        mCancelButtonText = cancelButtonText;
        mIsLegacyGatewayChallenge = isLegacyGatewayChallenge;
    }

    public GenericFormsRequirement[] getRequirements() {
        return mRequirements;
    }

    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    public boolean getIsGatewayChallenge() {
        return mIsLegacyGatewayChallenge;
    }
}
