/*
 * Holds the string values that identify each device enrollment mode, plus one value for a mode
 * that is not known.
 */
package com.pelvaro.work.EMM.AndroidWork;

/**
 * Android Device Enrollment Modes
 *
 */
public class EnrollmentMode {
    public static final String MODE_UNKNOWN         = "unknown";

    public static final String AW_MODE_WORK_MANAGED = "deviceOwner";
    public static final String AW_MODE_WORK_PROFILE = "profileOwner";
    public static final String AW_MODE_COSU         = "cosu";
    public static final String AW_MODE_COPE         = "cope";
    public static final String AW_MODE_PURPOSE_BUILT = "purposeBuilt";
}
