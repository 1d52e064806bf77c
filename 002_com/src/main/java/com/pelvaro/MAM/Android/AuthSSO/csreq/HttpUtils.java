/*
 * Writes an Apache HTTP request or response to MITMLogger between START and END markers: the
 * status or request line, then each header. With Helper.bDebugEnabled set, header values are
 * logged and every declared field of the message's HttpParams object is read by reflection and
 * logged. Otherwise each value is replaced by "...", so only header names appear.
 */
package com.pelvaro.MAM.Android.AuthSSO.csreq;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;

import java.lang.reflect.Field;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

/**
 * This is a helper class to log the contents of an HTTP message (only used for
 * debugging purposes).
 *
 */
public class HttpUtils
{
    private static final String TAG = "MDX-MITM-HttpUtils";
    private static MITMLogger logger = MITMLogger.getLogger();

    /**
     * Prints the headers of a response.
     * 
     * @param resp
     *            the HTTP response message
     */
    public static void printHeaders( HttpResponse resp )
    {
        // Print out response
        logger.d( TAG, resp.getStatusLine().toString() );
        logger.d( TAG, "--------Response START --------" );
        logger.d( TAG, "Response status = " + resp.getStatusLine() );
        // Each header is logged on its own line, in the order getAllHeaders returns them.
        Header[] headers = resp.getAllHeaders();
        for ( Header h : headers )
        {
            // The flag is checked per header, so values appear only while debugging is enabled.
            if ( Helper.bDebugEnabled )
            {
                logger.d( TAG, "Header: " + h.getName() + " = " + h.getValue() );
            }
            else
            {
                logger.d( TAG, "Header: " + h.getName() + " = ..." );
            }

        }

        if ( Helper.bDebugEnabled )
        {
            // Print Response Param.
            HttpParams respParams = resp.getParams();
            // Only fields declared by the runtime class are listed, not inherited ones, in no
            // guaranteed order.
            Field[] fields = respParams.getClass().getDeclaredFields();
            for ( int i = 0; i < fields.length; i++ )
            {
                Field field = fields[ i ];
                // Needed to read private fields; without it field.get throws
                // IllegalAccessException.
                field.setAccessible( true );
                // Each field's read failure is caught on its own, so one failed field does not
                // stop the rest from being logged.
                try
                {
                    logger.d( TAG, "Field Name: " + field.getName() + " = " + field.get( respParams ) + "\n" );
                }
                catch( IllegalAccessException e )
                {
                    logger.e( TAG, "Illegal access", e );
                }
                catch( IllegalArgumentException e )
                {
                    logger.e( TAG, "Illegal argument", e );
                }
            }
        }

        logger.d( TAG, "--------Response END --------" );
    }

    /**
     * Prints the headers of a request.
     * 
     * @param req
     *            the HTTP request message
     */
    public static void printHeaders( HttpRequest req )
    {
        // Print out Request
        logger.d( TAG, "--------Request START--------" );

        // Logs the method, URI and protocol of the request line.
        logger.d( TAG, "Request status = " + req.getRequestLine() );
        Header[] headers = req.getAllHeaders();
        for ( Header h : headers )
        {
            if ( Helper.bDebugEnabled )
            {
                logger.d( TAG, "Header: " + h.getName() + " = " + h.getValue() );
            }
            else
            {
                logger.d( TAG, "Header: " + h.getName() + " = ..." );
            }
        }
        if ( Helper.bDebugEnabled )
        {
            // Print Request Param.
            HttpParams params = req.getParams();
            // Same reflection dump as the response overload, applied to the request's parameters.
            Field[] fields = params.getClass().getDeclaredFields();
            for ( int i = 0; i < fields.length; i++ )
            {
                Field field = fields[ i ];
                field.setAccessible( true );
                try
                {
                    logger.d( TAG, "Param: " + field.getName() + " = " + field.get( params ) + "\n" );
                }
                catch( IllegalAccessException e )
                {
                    logger.e( TAG, "Illegal access", e );
                }
                catch( IllegalArgumentException e )
                {
                    logger.e( TAG, "Illegal argument", e );
                }
            }
        }

        // Marks the end of the request dump so consecutive dumps can be told apart in the log.
        logger.d( TAG, "--------Request END--------" );
    }
}
