package com.pelvaro.sdk.ssl;

import javax.net.ssl.SSLException;

/**
 * A failure of the TLS SDK, with the SDK's status code when there is one (0 when there is none).
 */
public class CitrixSSLException extends SSLException
{
    private static final long serialVersionUID = 1L;

    private final int m_sslsdkStatus;

    public CitrixSSLException(String message)
    {
        this(message, null, 0);
    }

    public CitrixSSLException(Throwable cause)
    {
        this(cause == null ? null : cause.toString(), cause, 0);
    }

    public CitrixSSLException(String message, Throwable cause, int sslsdkStatus)
    {
        super(message, cause);
        m_sslsdkStatus = sslsdkStatus;
    }

    /** The SDK status code that caused this exception, or 0. */
    public int getRelatedSslsdkStatus()
    {
        return m_sslsdkStatus;
    }

    /** Throws for any status other than 0 (success). */
    public static void checkStatus(int status) throws CitrixSSLException
    {
        if (status != 0)
        {
            throw new CitrixSSLException("SSLSDK call failed (status " + status + ")", null, status);
        }
    }
}
