package com.tellelin.zebramdm;

import com.pelvaro.work.log.Logger;

import java.lang.reflect.Method;

/**
 * Versions that a Zebra device reports in its runtime (system) properties: the MX management
 * framework's and, by name, any other such as the patch level.
 */
public class Version {
    private static Logger logger = Logger.getLogger("zebramdm.Version");

    /** the runtime property that holds the MX management framework's version */
    static final String MXMF_VERSION_PROPERTY = "ro.symbol.mxmf.version";

    public static String getVersionMXMF() {
        return getCurrentRuntimeValue(MXMF_VERSION_PROPERTY);
    }

    /**
     * The value of a runtime property, "" when it is not set or can't be read. SystemProperties is
     * not public API, so it is reached through reflection.
     */
    public static String getCurrentRuntimeValue(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String value = (String) get.invoke(null, name);
            return value == null ? "" : value;
        } catch (Exception e) {
            logger.w("android.os.SystemProperties.get() not found");
            return "";
        }
    }
}
