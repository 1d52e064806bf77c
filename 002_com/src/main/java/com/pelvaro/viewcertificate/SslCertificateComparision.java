/*
 * Compares two SslCertificate objects by saving each into a Bundle with SslCertificate.saveState
 * and checking that both hold the same keys. For each key, byte arrays are compared by content and
 * strings with equals. Values of any other type are skipped.
 */
package com.pelvaro.viewcertificate;

import android.net.http.SslCertificate;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

public class SslCertificateComparision {
	public static boolean certificateEquals(SslCertificate cert1, SslCertificate cert2){
		Bundle in = SslCertificate.saveState(cert1);
		Bundle in2 = SslCertificate.saveState(cert2);
		
	    Set<String> allKeys = in.keySet();
	    boolean differ    = false;

	    // do we have the same fields?
	    differ = !allKeys.equals(in2.keySet());
	    
       if ( !differ ) {
            // compare values and types for all keys
            Iterator<String> keys = allKeys.iterator();
            while (keys.hasNext()) {
                String k = keys.next();
                Object v  = in.get(k);
                Object v2 = in2.get(k);
                if ( v != null && v2 != null ) {
                    // Arrays.equals is needed because equals on arrays only checks identity, so
                    // two equal encodings held in separate arrays would count as different.
                    if (v instanceof byte[] && v2 instanceof byte[] ) {
                        differ = !Arrays.equals( (byte[])v, (byte[])v2 );
                    } else if( v instanceof String && v2 instanceof String){
                        differ = !v.equals( v2 );	
                    } else {
                        // differ is still false here, because any earlier mismatch breaks the
                        // loop.
                        continue;
                    }
                } else if ( v == null && v2 == null ) {
                    // A key whose value is null in both bundles counts as a match.
                    differ = false;
                } else {
                    differ = true;
                }
                if ( differ )
                    break;
            }
        }

	    if ( !differ )
            return true;
	    
		return false;
	}

}
