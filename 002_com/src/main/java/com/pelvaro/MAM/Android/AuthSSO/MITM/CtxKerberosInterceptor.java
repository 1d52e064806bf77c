/*
 * On each 401 response, either answers a PK operation challenge or reacts to a plain Negotiate
 * challenge. A PK challenge goes to PKOperations.processResponse, and the reply is attached as the
 * CTX_PKOP header, which HttpHandler turns into an Authorization header on a resent request.
 * Without one, a Negotiate challenge on a direct-mode connection with mode switching on throws
 * KerberosAuthException, which HttpHandler catches to retry in AG mode.
 */
package com.pelvaro.MAM.Android.AuthSSO.MITM;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;
import com.pelvaro.MAM.Android.AuthSSO.pkop.PKOperations;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

public class CtxKerberosInterceptor implements HttpResponseInterceptor {
    private static final String TAG = "MDX-MITM-KerberosInt";
    private static MITMLogger logger = MITMLogger.getLogger();
    private Context appContext = null;
    
    public CtxKerberosInterceptor(Context context) {
        appContext = context;
    }
    
    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
            logger.d(TAG, "Got 401 response, start PK processing");            
            String challenge = PKOperations.getPKOpChallenge(response);
            String negotiateScheme = "Negotiate";
            // No PKOp challenge: look for a Negotiate challenge
            if (TextUtils.isEmpty(challenge)) {
                Header[] headers = response.getHeaders("www-authenticate");
                    for (Header header : headers) {
                        // Matches only a header whose whole value is exactly Negotiate,
                        // case-sensitive; a value with a token after the scheme does not match.
                        if (header.getValue().equals(negotiateScheme)) {
                            // Reads the mode-switching flag and connection that
                            // HttpHandler.processRequest copies into the context it sends with.
                            Boolean  modeSwitching = (Boolean) context.getAttribute(HttpConstants.HTTP_MODESWITCHING);
                            boolean modeIsDirect = ((Connection)context.getAttribute(HttpConstants.HTTP_WRAPPEDSOCKET)).isMode(HttpConstants.CONNMODE_DIRECT);
                            if (modeIsDirect && modeSwitching) {
                                HttpEntity entity = response.getEntity();
                                // Drains the body before throwing so no unread bytes remain on the
                                // connection.
                                if (entity != null)
                                    entity.consumeContent();
                                logger.d(TAG,"Fallback to securebrowse");
                                throw new KerberosAuthException();
                            }                            
                            // Only the first Negotiate header is examined. With no match, or no
                            // switch, the 401 passes on with no header added.
                            break;
                        }
                    }
                
                return;
            }            
            challenge = PKOperations.processResponse(challenge, context, appContext);
            // An empty reply leaves CTX_PKOP unset, which ends HttpHandler's resend loop and
            // returns this 401 to the client.
            if (!TextUtils.isEmpty(challenge)) {
                response.addHeader(HttpConstants.CTX_PKOP, challenge);
            } else {
                logger.d(TAG, "Respose blob is empty or null");
            }
        }
    }

}
