package com.pelvaro.work.enrollment;

/**
 * This interface is to provide ability to the Enrollment Impl to change the behavior/UI
 * of the activity UI
 */
public interface ActivityInteraction {
    void displayError(String error);
    void deleteAccount(String username);
    boolean toggleServerField(boolean multiMode);
}
