/*
 * Caches the app's version name and code read from PackageManager. getVersionString(Context)
 * initializes lazily, while the other getters return "1.0" and 0 until initialize has run.
 */
package com.pelvaro.work;

import android.content.Context;
import android.content.pm.PackageManager;

public class VERSION {

	private static String m_versionString = "1.0";
    private static int m_versionCode;
    private static boolean m_initialized = false;

    public synchronized static void initialize(Context context)
    {
    	try
    	{
    		String packageName = context.getApplicationInfo().packageName;
    		m_versionString = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            m_versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    	}
        catch (PackageManager.NameNotFoundException ex)
        {
            // intentional empty catch block
        }
        // Set even when the package lookup fails, so the failure isn't retried and the defaults
        // stay in place.
        m_initialized = true;
    }
    
    public static String getVersionString(Context context)
    {
        // The flag is read without locking. A race only repeats the synchronized lookup, which
        // writes the same values.
        if(!m_initialized)
            initialize(context);        	
        return m_versionString;
    }
    
    public static String getVersionString()
    {
        return m_versionString;
    }

    public static int getVersionCode() {
        return m_versionCode;
    }
}
