/*
 * Protected socket factory that gets its sockets from a TLSv1.2 SSLContext built with an optional
 * client-certificate KeyManager and an optional TrustManager, both held in static fields.
 * initialize must run before getInstance for those managers to be used; otherwise getInstance
 * builds a context with neither.
 */
package com.pelvaro.vpn.http;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ProtectedClientCertSSLSocketFactory extends ProtectedSocketFactory{

    private static TrustManager sTm;
	private static CtxSocketFactory sInstance = null;
    private static KeyManager sKm = null;
	   
    public static void initialize(KeyManager k, TrustManager t){
	       sKm = k;
	       sTm = t;
	       // Replaces any earlier instance, so later getInstance calls see the new managers.
	       sInstance = new ProtectedClientCertSSLSocketFactory();
	}
    
		private SocketFactory mSocketFactory;

        protected ProtectedClientCertSSLSocketFactory() {
			try {
				SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
                KeyManager[] akm = null;
                if(sKm != null){
                    akm = new KeyManager[]{sKm};
                }
                TrustManager[] atm = null;
                if(sTm != null){
                    atm = new TrustManager[]{sTm};
                }
                // Null arrays make SSLContext.init use its default key and trust managers, and the
                // null third argument selects the default SecureRandom.
                sslcontext.init(akm, atm, null);
				mSocketFactory = sslcontext.getSocketFactory();
			} catch (Exception e) {
				e.printStackTrace();
				// Any setup failure is rethrown unchecked, so initialize and getInstance can fail
				// with IllegalStateException.
				throw new IllegalStateException(e);
			}
		}

		@Override
			protected SocketFactory getSocketFactory() {
				return mSocketFactory;
			}
		
	    public static CtxSocketFactory getInstance() {
	        synchronized (ProtectedClientCertSSLSocketFactory.class) {

	            if(sInstance !=null){
	            	return sInstance;
	            }
	            else{
	            	sInstance = new ProtectedClientCertSSLSocketFactory();
	            }
	            return sInstance;
	        }

	    }
}
