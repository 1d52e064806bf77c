package com.pelvaro.work.deliveryservices.devicemanagement;

/**
 * Thrown when a device-management action is asked for a profile that the device-management
 * service does not manage.
 */
public class ProfileNotManagedException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProfileNotManagedException() {
        super("The profile is not managed");
    }
}
