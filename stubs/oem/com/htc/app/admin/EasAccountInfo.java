/*
 * Stand-in for com.htc.app.admin.EasAccountInfo (the HTC device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.htc.app.admin;


public class EasAccountInfo {
    private static final String KEY = "EasAccountInfo";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    EasAccountInfo() {
    }

    public EasAccountInfo(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, boolean arg6) {
        values.put("arg0", arg0);
        values.put("arg1", arg1);
        values.put("arg2", arg2);
        values.put("arg3", arg3);
        values.put("arg4", arg4);
        values.put("arg5", arg5);
        values.put("arg6", arg6);
    }
}
