package com.pelvaro.auth.exceptions;

import com.pelvaro.auth.impl.NetworkExceptionCauseAnalyser;
import com.pelvaro.auth.impl.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Base AuthMan exception.
 *
 */
public class AuthManException extends Exception
{
  private static final long serialVersionUID = 3391274129624705067L;

  /**
   * Construct an exception with a raw message string.
   *
   * @param string
   *          a message string
   */
  protected AuthManException(final String string)
  {
    super(string);
  }

  protected AuthManException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Each instance starts with an empty list; getInfo adds the "Extra info" section only when
   * something was added.
   */
  private List<String> m_additionalInfo = new ArrayList<String>();

  /**
   * Adds some additional information to the exception.
   * <p>
   * <b>Note:</b> Use this anywhere there is useful <i>unstable</i> information in the error that is not suitable for
   * use with string based localisation. NB: Unstable data is dynamic data derived from runtime fields that may not be
   * known at compile time so should not be viewed as localisation key.
   *
   * @param information
   *          value with details
   */
  public void addInfo(final String information)
  {
    m_additionalInfo.add(information);
  }

  /**
   * Adds some additional information to the exception.
   * <p>
   * As for {@link AuthManException#addInfo(String)}, but provides for a formatted message.
   *
   * @param format
   *          - format string
   * @param args
   *          - format arguments
   */
  public void addInfo(final String format, final Object... args)
  {
    addInfo(Utils.format(format, args));
  }

  /**
   * Example: message "x" with infos "a" and "b" gives "x\n    Extra info:\n        a\n        b".
   */
  public String getInfo()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append(getMessage());

    if (m_additionalInfo.size() > 0)
    {
      builder.append("\n    Extra info:");

      for (final String s : m_additionalInfo)
      {
        builder.append("\n        ");
        builder.append(s);
      }
    }

    return builder.toString();
  }

  public String toVerboseString()
  {
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    printStackTrace(pw);
    final String stack = sw.toString();
    // Stack frames are re-indented from a tab to eight spaces so they line up with the extra info
    // lines from getInfo.
    final String stackAsString = stack.replace("\n\t", "\n        ");
    return Utils.format("%s\n    Stack:\n        %s", getInfo(), stackAsString);
  }

  /**
   * Null is skipped so factories can pass an optional cause. initCause throws
   * IllegalStateException if a cause was already set, so call this at most once, and only on
   * exceptions built without a cause.
   */
  void setInnerException(final Throwable inner)
  {
    if (inner != null)
      initCause(inner);
  }

  /**
   * Generates a system error with a raw error message.
   * <p>
   * A system error is generally reserved for <i>unexpected</i> errors, e.g. unexpected system error conditions.
   *
   * @param message
   *          message string
   */
  public static SystemException systemError(final String message)
  {
    // With a null first argument, overload resolution picks systemError(Throwable, String) before
    // the varargs form, so the message is not treated as a format string.
    return systemError(null, message);
  }

  /**
   * Generates a system error, with a formatted error message, as per AuthManException#systemError.
   *
   * @param format
   *          - format string
   * @param args
   *          - format arguments
   */
  static public SystemException systemError(final String format, final Object... args)
  {
    return systemError(null, Utils.format(format, args));
  }

  /**
   * Every system error logs its full stack as part of construction. The stack shows where the
   * exception was created here, not where it is later thrown.
   */
  public static SystemException systemError(final Throwable e, final String message)
  {
    final SystemException se = new SystemException(message);
    se.setInnerException(e);

    Utils.amLog("AuthManException.systemError: %s", se.toVerboseString());

    return se;
  }

  /**
   * Generates an exception informing the user that the request was aborted.
   *
   * @return a new exception object.
   */
  public static AuthManException operationAborted()
  {
    return operationAborted("The operation was cancelled programatically");
  }

  /**
   * Generates an exception informing the user that the request was aborted.
   *
   * @param message
   *          A message describing the abort.
   * @return a new exception object.
   */
  public static AuthManException operationAborted(final String message)
  {
    // Only the fact of the abort is logged; the message is not.
    Utils.amLog("AuthManException.operationAborted");

    return new OperationAbortedException(message);
  }

  /**
   * Generates a temporary failure exception object.
   *
   * @param message
   *          A message describing the failure.
   */
  public static TemporaryFailureException temporaryFailure(final String message)
  {
    Utils.amLog("AuthManException.temporaryFailure: %s", message);

    return new TemporaryFailureException(message);
  }

  /**
   * Generates a protocol error exception object.
   *
   * @param format
   *          A message format string describing the finding.
   * @param args
   *          Optional format parameters
   */
  public static AuthManException protocolError(final String format, final Object... args)
  {
    return protocolError(Utils.format(format, args));
  }

  public static AuthManException protocolError(final String message)
  {
    Utils.amLog("AuthManException.protocolError: %s", message);

    return new ProtocolException(message);
  }

  /**
   * Exceeding the authentication loop limit is reported as a protocol error.
   */
  public static AuthManException maxAuthLoopAttemptsExceeded()
  {
    return protocolError("The maximum allowed attempts using the authentication loop has been exceeded");
  }

  public static CancelledByUserException cancelledByUser(final String where)
  {
    Utils.amLog("AuthManException.cancelledByUser: %s", where);
    return new CancelledByUserException(where);
  }

  public static SessionExpiredException sessionExpired(final String errorInfo)
  {
    Utils.amLog("AuthManException.cancelledByUser: %s", errorInfo);
    return new SessionExpiredException(errorInfo);
  }

  public static AuthManException authServiceError(final String format, final Object... args)
  {
    final String details = Utils.format(format, args);
    Utils.amLog("AuthManException.authServiceError: %s", details);
    return new PrimaryAuthException(details);
  }

  public static AuthManException gatewayErrorFromVpnCookie(final String vpnErrCookie)
  {
    // The detail shows both the raw cookie text and its decoded VpnErrorCookieCode; text that does
    // not parse decodes as Unknown.
    final String details =
      String.format(
      // CHECKSTYLE:OFF line length
          "The gateway response contained an NSC_VPNERR cookie with value '%s' (%s)",
          vpnErrCookie, PrimaryAuthException.VpnErrorCookieCode.toVpnErrorCode(vpnErrCookie));
    // CHECKSTYLE:ON
    Utils.amLog("AuthManException.gatewayErrorFromVpnCookie: %s", details);
    return new PrimaryAuthException(details, PrimaryAuthException.ErrorCode.GatewayVPNErrorCookieCode, vpnErrCookie);
  }

  public static AuthManException logonNotAllowed()
  {
    final String details = "A logon was required, but the request flags disallowed logon";
    Utils.amLog("AuthManException.logonNotAllowed: %s", details);
    return new PrimaryAuthException(details);
  }

  public static AuthManException noSuitableLogonProtocol()
  {
    // CHECKSTYLE:OFF
    final String details = "None of the logon protocols offered by the Authentication Service were both supported and allowed";
    // CHECKSTYLE:ON
    Utils.amLog("AuthManException.noSuitableLogonProtocol: %s", details);
    return new PrimaryAuthException(details);
  }

  public static AuthManException primaryAuthError(final PrimaryAuthException.ErrorCode errorCode)
  {
    final String details = Utils.format("Primary authentication error: %s", errorCode);
    Utils.amLog("AuthManException.primaryAuthError: %s", details);
    return new PrimaryAuthException(details, errorCode);
  }

  public static AuthManException outOfLicenses()
  {
    final String details = "The server is out of licenses";
    Utils.amLog("AuthManException.primaryAuthError: %s", details);
    return new PrimaryAuthException(details, PrimaryAuthException.ErrorCode.GatewayOutOfLicenses);
  }

  /**
   * Generates an exception for a failed certificate authentication to the gateway.
   *
   * @return a new exception object.
   */
  public static AuthManException noKeyManagerForCertificateAuth()
  {
    final String details = "Certificate auth to gateway failed.";
    Utils.amLog("AuthManException.noKeyManagerForCertificateAuth: %s", details);
    return new NoKeyManagerException(details);
  }

  public static FormatException formatError(final String format, final Object... args)
  {
    return formatError(null, format, args);
  }

  public static FormatException formatError(final Exception e, final String format, final Object... args)
  {
    return formatError(e, Utils.format(format, args));
  }

  public static FormatException formatError(final Exception e, final String message)
  {
    Utils.amLog("AuthManException.formatError: %s", message);

    final FormatException fe = new FormatException(message);
    fe.setInnerException(e);
    return fe;
  }

  /**
   * Converts an exception to an AuthManException subtype according to the analysed network failure cause.
   * 
   * @param exception
   *          the exception caught - must not be null
   * @param unitTesting
   *          passed on to the network failure analysis
   * @param urlDebugTarget
   *          added as extra info to the result
   * @return the converted exception
   */
  static public AuthManException networkIOError(final Exception exception, final boolean unitTesting, final String urlDebugTarget)
  {
    // Fails fast here, before the analyser receives a null.
    if (null == exception)
    {
      throw new NullPointerException("AuthManException.networkIOError given null exception.");
    }

    AuthManException amException;
    final NetworkExceptionCauseAnalyser.NetworkFailureResult result =
        NetworkExceptionCauseAnalyser.determineNetworkFailure(exception, unitTesting);
    final String details = result.getCauseMessage();
    // Each analysed cause maps to its own subtype. The SSL and certificate branches also pass on
    // the specific SSL exception found by the analyser.
    switch (result.getFailureCause())
    {
    case ServerCertificateRejected:
      amException = new ServerCertificateException(details, exception, result.getServerCertificateException());
      break;
    case ClientCertificateExpired:
      amException = new ClientCertificateException(details, exception, result.getSSLException());
      break;
    case SSLFailure:
      amException = new SSLFailureException(details, exception, result.getSSLException());
      break;
    case NetworkFailure:
      amException = new NetworkException(details, exception);
      break;
    default:
      Utils.amLog("###### Unhandled NetworkFailureCause case! #####");
      // This is built directly rather than through systemError, so it skips systemError's verbose
      // stack log; the line above is the only log.
      amException = new SystemException("Unhandled NetworkFailureCause case " + result.getFailureCause().toString());
      break;
    }
    // where target resource is
    amException.addInfo(urlDebugTarget);

    return amException;

  }

  /**
   * Generates a network exception for a failure reading a network entity.
   *
   * @param e
   *          The exception caught.
   * @param message
   *          Message string
   * @return a new exception object.
   */
  static public AuthManException networkEntityReadError(final Exception e, final String message)
  {
    Utils.amLog("AuthManException.networkEntityReadError caught exception: %s", message);

    final NetworkException networkSdkEx = new NetworkException("NetworkException: " + message);
    networkSdkEx.setInnerException(e);

    return networkSdkEx;
  }

  /**
   * Creates a proxy error exception
   *
   * @param request
   *          Request that attempted to use the proxy
   * @param responseCode
   *          Code returned by proxy
   * @return An exception that represent the error result.
   */
  public static AuthManException httpProxyError(final HttpUriRequest request, final int responseCode)
  {
    // request must not be null, because its URI is read to build the message.
    final String errMessage = Utils.format("An HTTP proxy reported error %s while accessing '%s'", responseCode, request.getURI());

    Utils.amLog("AuthManException.httpProxyError: %s", errMessage);

    return new NetworkException("IOException: " + errMessage);
  }

  /**
   * Generates an exception representing lack of user interaction (when user was required and the request did not allow
   * that).
   */
  public static AuthManException interactionNotAllowed()
  {
    final String message = "User interaction was required, but the request flags disallowed logon";
    Utils.amLog("AuthManException.interactionNotAllowed: %s", message);

    return new InteractionNotAllowedException(message);
  }

  public static AuthManException accessDenied(final String where)
  {
    Utils.amLog("AuthManException.accessDenied: %s", where);
    return new AccessDeniedException(where);
  }

  /**
   * Generates an illegal argument exception.
   *
   * @param message
   *          A message describing the bad argument
   */
  public static BadArgumentException badArgument(final String message)
  {
    Utils.amLog("AuthManException.illegalArgument: %s", message);

    return new BadArgumentException(message);
  }

  /**
   * Creates network error that can be correlated to client not having any connectivity.
   *
   * @param rootCause
   *          The root cause for the exception. This can be null.
   * @param message
   *          Raw message string
   * @return A network error
   */
  public static NetworkException noConnectivity(final Exception rootCause, final String message)
  {
    Utils.amLog("AuthManException.noConnectivity: %s", message);

    // rootCause may be null; setInnerException then leaves no cause.
    final NetworkException nt = new NetworkException(message);
    nt.setInnerException(rootCause);
    return nt;
  }

  public static NetworkException noConnectivity(final String message)
  {
    Utils.amLog("AuthManException.noConnectivity: %s", message);

    return new NetworkException(message);
  }

}
