package com.pelvaro.auth.impl;

import com.pelvaro.sdk.ssl.CitrixSSLException;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Classifies a failed HTTP request by searching its cause chain for known exception types.
 * determineNetworkFailure always returns a result with a cause and a message set.
 */
public final class NetworkExceptionCauseAnalyser
{
    /** Limit on the depth of the exception cause chain
     */
    public static final int MAX_EXCEPTION_CAUSE_CHAIN_DEPTH = 10;
    
    /**
     * Describes the cause of the HTTP network communications failure
     */
    public enum NetworkFailureCause 
    {
        /** 
         * No recognised SSL related exception was found, so some form of network failure is assumed.
         * This could cover a wide range of potential conditions, so beware of assuming much from this.
         */
        NetworkFailure,
        
        /** The server certificate was rejected by a trust store
         */
        ServerCertificateRejected,
        
        /** A client certificate was presented and the CitrixSSLException in the cause chain
         * reports the status of an expired certificate.
         */
        ClientCertificateExpired,
        
        /** Some general type of problem on the client authenticating the server certificate (i.e. like a 
         * certificate expiration sort of problem). No more specific failure cause could be determined.
         */
        SSLFailure
    };

    public static class NetworkFailureResult
    {
        private NetworkFailureCause m_cause;
        private Exception m_httpRequestException;
        private String m_causeMessage;
        private boolean m_clientCertificateSupplied;
        private SSLException m_sslException;
        private CertificateException m_serverCertificateException;
        
        
        public NetworkFailureCause getFailureCause()                { return m_cause; } 
        public String              getCauseMessage()                { return m_causeMessage; }
        public Exception           getHttpRequestException()        { return m_httpRequestException; }
        public boolean             getClientCertificateUsed()       { return m_clientCertificateSupplied; }
        public SSLException        getSSLException()                { return m_sslException; }
        public CertificateException getServerCertificateException() { return m_serverCertificateException; }
    };

    
    
    /**
     * Determines the cause of some HTTP request failure 
     * @param httpRequestException - The top-level exception thrown during the HTTP communications. No
     * assumptions are made regarding the cause of the problem; it is determined
     * by a crawl of the cause chain.
     */
    static public NetworkFailureResult determineNetworkFailure(Exception httpRequestException, boolean clientCertificateSupplied)
    {
        NetworkFailureResult result = new NetworkFailureResult();
        result.m_httpRequestException = httpRequestException;
        result.m_clientCertificateSupplied = clientCertificateSupplied;
        result.m_causeMessage = "";
        
        // The order of checks sets priority. A CertificateException anywhere in the chain wins,
        // even if an SSLException is also present. The client certificate check only runs once an
        // SSLException has been found.
        if (isServerCertificateProblem(httpRequestException, result))
        {
            /* It was definitely caused by a server cert problem */
            return result;
        }
        else if (isSSLSecurityFailure(httpRequestException, result))
        {
            // isSSLSecurityFailure has already set the cause to SSLFailure and stored the
            // SSLException. A match here overwrites both with the expired-client-certificate
            // details.
            if(isClientCertificateProblem(httpRequestException, clientCertificateSupplied, result))
            {   
                // Already have the reason
                return result;
            }
            else
            {
                /* We can't determine a more specific cause, so create a general purpose report message. */
                result.m_cause = NetworkFailureCause.SSLFailure;
                // Reached with an SSLException known to be in the chain, so the "could not find"
                // fallback message is not produced from this path.
                result.m_causeMessage = createGeneralTrustFailureMessage(httpRequestException);
                return result;
            }
        }
        else
        {
            // It could be anything, so can't really be very specific.
            result.m_cause = NetworkFailureCause.NetworkFailure;
            // Only the top-level exception's type and message are reported here. Nothing deeper in
            // the chain is described.
            result.m_causeMessage = createNetworkFailureMessage(httpRequestException);
            return result;
        }
    }    

    /**
     * Returns true only when a client certificate was supplied and the CitrixSSLException carries
     * the expired status. On false, result is left unchanged.
     */
    private static boolean isClientCertificateProblem(Exception httpRequestException, boolean clientCertificateSupplied, NetworkFailureResult result)
    {
        final CitrixSSLException citrixSSLException = getCitrixSSLExceptionFromCauseChain(httpRequestException);
        if(clientCertificateSupplied && citrixSSLException != null)
        {
            boolean result1 = false;
            
            // Check for an expired certificate.
            final int expiredStatusCode = 52;
            // This is the only status recognised. Any other status falls back to the general
            // SSLFailure report.
            if(citrixSSLException.getRelatedSslsdkStatus() == expiredStatusCode)
            {
                // CitrixSSLException is stored in an SSLException field, so it is itself an
                // SSLException and is also found by the SSLException walker.
                result.m_sslException = citrixSSLException;
                result.m_cause = NetworkFailureCause.ClientCertificateExpired;
                result.m_causeMessage = "The CitrixSSLException in the exception chain has a status code of " + expiredStatusCode + " indicating an expired client certificate";
                result1 = true;
            }

            return result1;
        }
        else
            return false;   // not the relevant error to do with client certs and/or SSL. There's no point making a guess.
    }
    
    /**
     * Builds a descriptive message for a general SSL failure
     */
    private static String createGeneralTrustFailureMessage(Exception httpRequestException)
    {
        // A CitrixSSLException status is preferred over a plain SSLException's message, because it
        // is the more specific report.
        CitrixSSLException citrixSSLException = getCitrixSSLExceptionFromCauseChain(httpRequestException);
        if(citrixSSLException != null)
            return String.format("The CitrixSSLException in the exception getCause chain gave error code: %s", citrixSSLException.getRelatedSslsdkStatus());
        
        SSLException sslException = getSSLExceptionFromCauseChain(httpRequestException);
        if(sslException != null)
            return String.format("The SSLException in the exception getCause chain had type (%s) and message (%s)", sslException.getClass().getCanonicalName(), sslException.getMessage());
        
        return String.format("Internal Error. Could not find an SSL exception!?");
    }
    
    private static String createNetworkFailureMessage(Exception httpRequestException)
    {
        return String.format("The exception cause chain did not contain any recognised SSL related exceptions. Assuming some form of network related failure. Exception type is '%s' Original Message: '%s'", httpRequestException.getClass().getCanonicalName(), httpRequestException.getMessage());
    }

    /**
     * Sets fields on result only when a CertificateException is found. The message always
     * attributes it to the server certificate.
     */
    private static boolean isServerCertificateProblem(Exception httpRequestException, NetworkFailureResult result)
    {
        final CertificateException certificateException = getCertificateExceptionFromCauseChain(httpRequestException);
        final boolean result1 = certificateException != null;
        if(result1)
        {
            result.m_cause = NetworkFailureCause.ServerCertificateRejected;
            result.m_serverCertificateException = certificateException;
            result.m_causeMessage = "The server certificate is not trusted. The cause of the exception was a java.security.cert.CertificateException. It is inferred that was thrown from an application or default Android provided X509TrustManager.";
        }
        
        return result1;
    }
    
    private static boolean isSSLSecurityFailure(Throwable t, NetworkFailureResult result)
    {
        final SSLException sslException = getSSLExceptionFromCauseChain(t);
        final boolean result1 = sslException != null;
        if(result1)
        {
            result.m_sslException = sslException;
            result.m_cause = NetworkFailureCause.SSLFailure;
        }
        
        return result1;
    }
    
    /**
     * One walker per exception type, created once and shared by all calls. Each returns the first
     * exception of its type in the chain, or null.
     */
    private static ExceptionChainWalker<CertificateException> s_CertificateExceptionWalker = new ExceptionChainWalker<CertificateException>(CertificateException.class );
    
    /** Helper func to get an exception off the chain
     * @return  standard java.security.cert.CertificateException from the cause chain, if present; otherwise null.
     */
    public static CertificateException getCertificateExceptionFromCauseChain(Throwable top)
    {
        return s_CertificateExceptionWalker.getFirstException(top);
    }

    private static ExceptionChainWalker<CitrixSSLException> s_CitrixSSLExceptionWalker = new ExceptionChainWalker<CitrixSSLException>(CitrixSSLException.class );
    
    /** Helper func to get an exception off the chain
     * @param top - Top exception 
     * @return  com.pelvaro.sdk.ssl.CitrixSSLException from the cause chain, if present; otherwise null.
     */
    public static CitrixSSLException getCitrixSSLExceptionFromCauseChain(Throwable top)
    {
        return s_CitrixSSLExceptionWalker.getFirstException(top);
    }
    
    
    private static ExceptionChainWalker<SSLException> s_SSLExceptionWalker = new ExceptionChainWalker<SSLException>(SSLException.class );
    
    /** Helper func to get an exception off the chain
     * @param top - Top exception
     * @return  standard javax.net.ssl.SSLException from the cause chain, if present; otherwise null.
     */
    public static SSLException getSSLExceptionFromCauseChain(Throwable top)
    {
        return s_SSLExceptionWalker.getFirstException(top);
    }
    
    
    
}
