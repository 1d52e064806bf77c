/*
 * An immutable TermsAndConditions value holding a base URL, a user, and absolute and plain file
 * paths, all fixed at construction and possibly null.
 */
package com.pelvaro.work.authmanager.terms;

public class RequiredTermsAndConditions implements

        TermsAndConditions {
    private final String baseUrl;
    private final String user;
    private final String absolutePath;
    private final String path;

    public RequiredTermsAndConditions(String baseUrl, String user, String absolutePath, String path) {
        this.baseUrl = baseUrl;
        this.user = user;
        this.absolutePath = absolutePath;
        this.path = path;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public String getPath() {
        return path;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUser() {
        return user;
    }

    /**
     * Always true, and final so subclasses cannot change the answer.
     */
    @Override
    public final boolean isRevisionRequired() {
        return true;
    }

}
