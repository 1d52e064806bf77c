/*
 * Holds the four values of a device status report: device id, server mode, enrollment or wipe
 * status, and the action derived from it. The values are set once in the constructor, and the
 * class has no setters.
 */
package com.pelvaro.work.common;

public class SetStatus {
    private String id = null;
    private String mode = null;
    private String status = null;
    private String action = null;

    public SetStatus(String id,
                     String mode,
                     String status,
                     String action) {
        this.id = id;
        this.mode = mode;
        this.status = status;
        this.action = action;
    }

    public String getId() {
        return id;
    }

    public String getMode() {
        return mode;
    }

    public String getStatus() {
        return status;
    }

    public String getAction() {
        return action;
    }
}
