package com.cisco.anyconnect.vpn.android.util;

import java.lang.reflect.Method;

/**
 * Utility class to wrap calls for Android system properties. These functions utilize Android API
 * calls that are marked as hidden and therefore not supported by Android.
 *
 */
public class SystemPropertyUtil
{
    private final static String ENTITY_NAME = "SystemPropertyUtil";

    public final static String VPN_STATUS_VALUE_CONNECTED    = "ok";
    public final static String VPN_STATUS                    = "vpn.status";

    /**
     * Reads an Android system property through the hidden SystemProperties.get(String). A null key
     * throws IllegalArgumentException. Any reflection failure is logged and yields an empty string
     * instead.
     */
    public static String get( String key ) throws IllegalArgumentException
    {
        if ( null == key )
        {
            throw new IllegalArgumentException( "Invalid null key" );
        }

        String value = "";

        try
        {
            @SuppressWarnings( "rawtypes" )
            // Retrieve the SystemProperties class
            Class propertyClass = Class.forName( "android.os.SystemProperties" );
            
            // Get the 'get' method for the SystemProperties class
            @SuppressWarnings( "unchecked" )
            Method method = propertyClass.getMethod( "get", String.class );
            
            // Invoke the 'get' method
            value = (String)method.invoke( propertyClass, new String( key ) );
        }
        catch ( Exception e )
        {
            // The key is logged so that a failed lookup can be traced to its property.
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to get system property \"" + key + "\"", e);
        }

        return value;
    }

    /*
     * Returns true if the property was set, false if it was not.
     */
    public static boolean set( String key, String value ) throws IllegalArgumentException
    {
        if ( null == key )
        {
            throw new IllegalArgumentException( "Invalid null key" );
        }

        // Becomes true only when invoke returns without throwing. It does not confirm the value by
        // reading it back.
        boolean ret = false;

        try
        {
            Class<?> propertyClass;
            propertyClass = Class.forName( "android.os.SystemProperties" );
            
            Method method = propertyClass.getMethod( "set", String.class, String.class );
            
            // A null value makes new String throw inside the try, so that case is logged and
            // reported as false.
            method.invoke( propertyClass, new String( key ), new String( value ) );

            ret = true;
        }
        catch ( Exception e )
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to set system property \"" + key + "\"", e);
        }

        return ret;
    }
}
