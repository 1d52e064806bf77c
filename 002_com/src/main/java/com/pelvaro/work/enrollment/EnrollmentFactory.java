/*
 * Chooses one Enrollment on first use and caches it. IDP enrollment is used when there is no
 * invitation and the enrollment type is IDP; otherwise, for the listed server modes, multi-mode or
 * default enrollment is used. The choice stays until resetEnrollment clears it, so a later change
 * in server mode or invitation takes effect only after a reset.
 */
package com.pelvaro.work.enrollment;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.discover.multimode.MultiModeFactory;
import com.pelvaro.work.log.Logger;

public class EnrollmentFactory {

	private static final Logger logger = Logger
			.getLogger(EnrollmentFactory.class.getSimpleName());

    /**
     * This is the cached choice; null means none has been made yet.
     */
    private static Enrollment enrollment = null;

    public static Enrollment getServerEnrollment(Context ctx) {

        if (enrollment == null) {
        	String serverMode = WorkUtils.getServerMode(ctx);
        	SharedPreferences fileConfig = ctx.getSharedPreferences("FileConn",
                    Context.MODE_PRIVATE);
            final String invitation = fileConfig.getString("invitation", null);
            logger.d("invitation url is " + (invitation == null ? "empty" : "not empty"));

            // An invitation in "FileConn" overrides IDP settings, so invitation-based setups never
            // get IDP enrollment.
            if (invitation == null && WorkUtils.getEnrollmentType(ctx) != null
                    && WorkUtils.isEnrollmentTypeIdp(ctx)) {
                logger.i("IDP enrollment mode");
                enrollment = new AzureEnrollment(MultiModeFactory.buildClient());
            } else if ("".equals(serverMode) || serverMode.equals("ENT")
                    || serverMode.equals("MAM")
                    || serverMode.equals("MDM")
                    || serverMode.equals("LEGACY_MAM")) {
                // check whether enrolled in EP or regular citrix enrollment
                if (MultiModeFactory.getMultiModeUtils().shouldEnrollMultiMode()) {
                    logger.i("MultiMode enrollment mode");
                    enrollment = new MultiModeEnrollment(MultiModeFactory.buildClient());
                } else {
                    logger.i("Regular enrollment mode");
                    enrollment = new DefaultEnrollment(MultiModeFactory.buildClient());
                }
            }
        }
        // This is null when the server mode matches none of the listed values; because nothing is
        // cached, the next call checks again.
        return enrollment;
    }

    /**
     * Call this after the server mode or invitation changes so the next getServerEnrollment
     * chooses again.
     */
    public static void resetEnrollment() {
        enrollment = null;
    }
}
