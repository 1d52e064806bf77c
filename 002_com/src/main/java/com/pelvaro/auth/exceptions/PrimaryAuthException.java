/*
 * Carries a primary authentication failure as an ErrorCode and, for gateway cookie errors, both
 * the raw NSC_VPNERR cookie text and its parsed VpnErrorCookieCode. The one- and two-argument
 * constructors store no cookie and set the cookie code to Unknown, while the three-argument
 * constructor parses the cookie once through toVpnErrorCode. All fields are final, so each
 * instance keeps the values it was built with.
 */
package com.pelvaro.auth.exceptions;

/**
 * Signifies a primary authentication failure.
 *
 */
public class PrimaryAuthException extends AuthManException
{
  private static final long serialVersionUID = 4451693035858114711L;

  /**
   * With no code given, the error defaults to Other, so getErrorCode never returns null from this
   * constructor.
   */
  public PrimaryAuthException(final String details)
  {
    super(details);
    m_error = ErrorCode.Other;
    m_vpnErrorCookieString = null;
    m_vpnErrorCode = VpnErrorCookieCode.Unknown;
  }

  public PrimaryAuthException(final String details, final ErrorCode error)
  {
    super(details);
    m_error = error;
    m_vpnErrorCookieString = null;
    m_vpnErrorCode = VpnErrorCookieCode.Unknown;
  }

  /**
   * The cookie is parsed here rather than in the getter, so for example " 4011 " is trimmed to
   * 4011 and stored as AccountDisabled.
   */
  public PrimaryAuthException(final String details, ErrorCode errorCode, final String vpnErrCookie)
  {
    super(details);
    m_error = errorCode;
    m_vpnErrorCookieString = vpnErrCookie;
    m_vpnErrorCode = VpnErrorCookieCode.toVpnErrorCode(vpnErrCookie);

  }

  public enum ErrorCode
  {
    Other,
    BadGatewaySessionCredentials,
    UnsuitableProtocol,
    InvalidGatewaySession,
    GatewayOutOfLicenses,
    /**
     * Use the vpnErrorCookieCode to find exact error
     */
    GatewayVPNErrorCookieCode
  }

  /**
   * Numeric codes carried in the NSC_VPNERR cookie.
   */
  public enum VpnErrorCookieCode
  {
    InvalidCredentials(4001), LoginNotPermitted(4002), ServerTimeout(4003), SystemError(4004),
    SocketErrorToAuthServer(4005), UsernameBadFormat(4006), PasswordBadFormat(4007), PaswordMismatch(4008),
    UserNotFound(4009), RestrictedLoginHours(4010), AccountDisabled(4011), PasswordExpired(4012),
    NoDialInPermission(4013), ErrorChangingPassword(4014), AccountLocked(4015), Unknown(-9999999);

    private int numVal;

    VpnErrorCookieCode(int numVal)
    {
      this.numVal = numVal;
    }

    public int getValue()
    {
      return numVal;
    }

    /**
     * Leading and trailing spaces are trimmed before parsing; a null value goes to
     * Integer.parseInt, which throws NumberFormatException, so it ends up as Unknown too.
     */
    public static VpnErrorCookieCode toVpnErrorCode(final String vpnerr)
    {
      int matchValue;
      try
      {
        // expect numeric error now
        matchValue = Integer.parseInt(vpnerr != null ? vpnerr.trim() : vpnerr);
        // Linear search over all constants; a number that parses but matches no listed code, such
        // as 4016, falls through to Unknown.
        for (VpnErrorCookieCode codeRecord : VpnErrorCookieCode.values())
        {
          if (codeRecord.getValue() == matchValue)
            return codeRecord;
        }
        return Unknown;
      }
      catch (NumberFormatException ex)
      {
        return Unknown;
      }
    }
  }

  // member data

  private final ErrorCode m_error;

  /**
   * The value of the NSC_VPNERR cookie, or null if not set. See {@link VpnErrorCookieCode} for the known values.
   */
  private final String m_vpnErrorCookieString;

  private final VpnErrorCookieCode m_vpnErrorCode;

  public ErrorCode getErrorCode()
  {
    return m_error;
  }

  public String getVpnErrorCookieString()
  {
    return m_vpnErrorCookieString;
  }

  public VpnErrorCookieCode getVpnErrorCookieCode()
  {
    return m_vpnErrorCode;
  }

}
