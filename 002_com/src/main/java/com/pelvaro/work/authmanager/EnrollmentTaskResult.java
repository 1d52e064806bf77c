/*
 * Bundles a string result map, several feature flags, an integer mode, required terms and
 * conditions and any enrollment profile failure. Instances can only be made through the nested
 * Builder, because the constructor is private: callers set the values they know with the
 * with-methods and then call build. The class and most of its accessors are package-private.
 * getResult, getEnrollmentProfileFailure and isCemAuthServer are public.
 */
package com.pelvaro.work.authmanager;

import com.pelvaro.work.authmanager.terms.RequiredTermsAndConditions;

import java.util.Map;

class EnrollmentTaskResult
{
    private final Map<String, String> result;
    private final boolean multiModeEnabled;
    private final boolean askUserForEnrollment;
    private final int mode;
    private final RequiredTermsAndConditions termsAndConditions;
    private final boolean isInvite;
    private final boolean daDeprecated;
    private final boolean workspaceEnabled;
    private final Exception enrollmentProfileFailure;
    private boolean isCemAuthServer;

    /**
     * Fields are stored as given, including null for the map, the terms or the failure.
     */
    private EnrollmentTaskResult(Map<String, String> result,
                                 boolean multiModeEnabled,
                                 boolean askUserForEnrollment,
                                 int mode,
                                 RequiredTermsAndConditions termsAndConditions,
                                 boolean isInvite,
                                 boolean daDeprecated,
                                 boolean workspaceEnabled, Exception enrollmentProfileFailure,
                                 boolean isCemAuthServer)
    {
        this.result = result;
        this.multiModeEnabled = multiModeEnabled;
        this.askUserForEnrollment = askUserForEnrollment;
        this.mode = mode;
        this.termsAndConditions = termsAndConditions;
        this.isInvite = isInvite;
        this.daDeprecated = daDeprecated;
        this.workspaceEnabled = workspaceEnabled;
        this.enrollmentProfileFailure = enrollmentProfileFailure;
        this.isCemAuthServer = isCemAuthServer;
    }

    /**
     * Returns the same map reference passed to withResult, so a caller's changes to it are visible
     * to every holder of this result.
     */
    public Map<String, String> getResult()
    {
        return result;
    }

    boolean isMultiModeEnabled()
    {
        return multiModeEnabled;
    }

    boolean isAskUserForEnrollment()
    {
        return askUserForEnrollment;
    }

    int getMode()
    {
        return mode;
    }

    RequiredTermsAndConditions getTermsAndConditions()
    {
        return termsAndConditions;
    }

    boolean isInvite()
    {
        return isInvite;
    }

    boolean isDaDeprecated()
    {
        return daDeprecated;
    }

    boolean isWorkspaceEnabled()
    {
        return workspaceEnabled;
    }

    /**
     * Null unless an exception was recorded through withEnrolmentProfileFailure.
     */
    public Exception getEnrollmentProfileFailure()
    {
        return enrollmentProfileFailure;
    }

    @Override
    public String toString() {
        // Prints the flags, mode, terms and failure but not the result map or isCemAuthServer. The
        // terms and the failure appear through their own toString, or as null.
        return "EnrollmentTaskResult{" +

                ", multiModeEnabled=" + multiModeEnabled +
                ", askUserForEnrollment=" + askUserForEnrollment +
                ", mode=" + mode +
                ", termsAndConditions=" + termsAndConditions +
                ", isInvite=" + isInvite +
                ", daDeprecated=" + daDeprecated +
                ", workspaceEnabled=" + workspaceEnabled +
                ", enrollmentProfileFailure=" + enrollmentProfileFailure +
                '}';
    }

    public boolean isCemAuthServer() {
        return isCemAuthServer;
    }

    /**
     * Fields start at Java defaults: false for flags, 0 for mode and null for references, so
     * anything not set reaches the result with those values. Each with-method returns the same
     * builder for chaining. build can be called more than once, and each call creates a new
     * EnrollmentTaskResult from the current values.
     */
    static class Builder {
        private Map<String, String> result;
        private boolean multiModeEnabled;
        private boolean askUserForEnrollment;
        private int mode;
        private RequiredTermsAndConditions termsAndConditions;
        private boolean isInvite;
        private boolean daDeprecated;
        private boolean workspaceEnabled;
        private Exception enrollmentProfileFailure;
        private boolean isCemAuthServer;

        /**
         * Passes every builder field to the private constructor in its parameter order. Several
         * booleans sit side by side, so swapping two of them here would compile and silently mix
         * up flags.
         */
        EnrollmentTaskResult build() {
            return new EnrollmentTaskResult(result, multiModeEnabled, askUserForEnrollment, mode,
                    termsAndConditions, isInvite, daDeprecated, workspaceEnabled,enrollmentProfileFailure, isCemAuthServer);
        }

        Builder withResult(Map<String, String> result) {
            this.result = result;
            return this;
        }

        Builder withMultiModeEnabled(boolean multiModeEnabled) {
            this.multiModeEnabled = multiModeEnabled;
            return this;
        }

        Builder withAskUserForEnrollment(boolean askUserForEnrollment) {
            this.askUserForEnrollment = askUserForEnrollment;
            return this;
        }

        Builder withMode(int mode) {
            this.mode = mode;
            return this;
        }

        Builder withTermsAndConditions(RequiredTermsAndConditions termsAndConditions) {
            this.termsAndConditions = termsAndConditions;
            return this;
        }

        Builder withIsInvite(boolean isInvite) {
            this.isInvite = isInvite;
            return this;
        }

        Builder withDaDeprecated(boolean daDeprecated) {
            this.daDeprecated = daDeprecated;
            return this;
        }

        Builder withWorkspaceEnabled(boolean workspaceEnabled) {
            this.workspaceEnabled = workspaceEnabled;
            return this;
        }

        /**
         * Records the exception rather than throwing it, so build still succeeds and the failure
         * is carried in the result.
         */
        Builder withEnrolmentProfileFailure(Exception e) {
            this.enrollmentProfileFailure = e;
            return this;
        }

        /**
         * Unlike the other with-methods this one is public; it sets the isCemAuthServer field.
         */
        public Builder withIsCemAuthTokenServer(boolean isCemAuthTokenServer) {
            this.isCemAuthServer = isCemAuthTokenServer;
            return this;
        }
    }
}
