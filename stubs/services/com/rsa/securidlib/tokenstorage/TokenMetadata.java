// Stand-in for the soft-token SDK's token description (com.rsa.securidlib, not served by any registry).
package com.rsa.securidlib.tokenstorage;

/** An imported token: its serial number, expiry (ms since the epoch) and type. */
public class TokenMetadata {
    private final String m_serialNumber;
    private final long m_expirationDate;
    private final int m_type;

    public TokenMetadata(String serialNumber, long expirationDate, int type) {
        m_serialNumber = serialNumber;
        m_expirationDate = expirationDate;
        m_type = type;
    }

    public String getSerialNumber() {
        return m_serialNumber;
    }

    public long getExpirationDate() {
        return m_expirationDate;
    }

    public int getType() {
        return m_type;
    }
}
