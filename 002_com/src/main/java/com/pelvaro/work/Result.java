/*
 * Holds the outcome of an operation as an AsyncTaskStatus and the exception behind it, and turns
 * that outcome into a localized message. A new instance reports StatusSuccess with no exception.
 * processException classifies a caught exception through getErrorCode and stores both values,
 * while the copyResult overloads take the pair from another Result. getErrorString then picks a
 * string resource for the stored status. For network-type statuses it first checks connectivity.
 * It returns null when the user cancelled or rejected a certificate, so callers must handle a
 * missing message.
 */
package com.pelvaro.work;

import android.content.Context;
import android.content.res.Resources;

import com.pelvaro.sdk.ssl.CitrixSSLException;
import com.pelvaro.work.certificatehandling.CertificateUtility;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.util.ConnectivityUtils;
import com.tellelin.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.xml.sax.SAXException;

/*
 * The class allows storing the result of an operation.
 */
public class Result implements Serializable
{
    /**
     * getErrorCode compares an SSL SDK exception's related status with this value; a match yields
     * SSLUnsupportedProtocol instead of the generic StatusSSLException.
     */
    public static final int SSL_PROTOCOL_ERROR = 47;
    private static final long serialVersionUID = 8831158878201749117L;

    // The exception that occurred
    public Exception exception = null;
    // Status of the operation
    public AsyncTaskStatus asyncTaskResult = AsyncTaskStatus.StatusSuccess;

    public void storeException(Exception exception) {
        this.exception = exception;
    }

    public void setStatus(AsyncTaskStatus taskstatus) {
        this.asyncTaskResult = taskstatus;
    }

    public AsyncTaskStatus getStatus() {
        return asyncTaskResult;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * Copies the exception as-is, but the status StatusDeliveryServicesUnexpectedResponse is
     * replaced by the caller's more specific errorCode. For example, copying a result with that
     * status and errorCode StatusErrorUnexpectedICAFileResponse stores
     * StatusErrorUnexpectedICAFileResponse, while a source status of StatusIOException is kept
     * unchanged.
     */
    public void copyResult (Result result, AsyncTaskStatus errorCode) {
        storeException(result.getException());
        AsyncTaskStatus resultCode = result.getStatus();
        if (resultCode == AsyncTaskStatus.StatusDeliveryServicesUnexpectedResponse) {
            setStatus(errorCode);
        } else {
            setStatus(resultCode);
        }

    }

    /**
     * Plain copy of both values with no remapping. The exception reference is shared, not cloned.
     */
    public void copyResult (Result result) {
        storeException(result.getException());
        setStatus(result.getStatus());
    }

    /**
     * Only StatusSuccess counts as success. Every other status, including StatusUserCancelled, is
     * a failure.
     */
    public boolean isSuccess() {
        AsyncTaskStatus resultCode = getStatus();
        return (resultCode == AsyncTaskStatus.StatusSuccess);
    }

    /**
     * Stores the exception and the status derived from it together. exception must be non-null,
     * since printStackTrace is called on it first.
     */
    public void processException(Exception exception) {
        exception.printStackTrace();
        storeException(exception);
        AsyncTaskStatus errorCode = getErrorCode(exception);
        setStatus(errorCode);

    }

    /**
     * Statuses for which getErrorString checks connectivity before choosing a message.
     * StatusNetworkNotAvailable is not in this set; the switch handles it directly.
     */
    public static boolean isNetworkRelatedError(AsyncTaskStatus errorCode)
    {
        return (
                errorCode == AsyncTaskStatus.StatusIOException ||
                        errorCode == AsyncTaskStatus.StatusInvalidAddress ||
                        errorCode == AsyncTaskStatus.StatusSocketTimeout ||
                        errorCode == AsyncTaskStatus.StatusMalformedUrlException ||
                        errorCode == AsyncTaskStatus.StatusUnknownHostException);
    }

    /**
     * Classifies an exception as an AsyncTaskStatus. SSL-related exceptions are tested first, then
     * the plain instanceof chain in a fixed order. An exception matching no branch keeps
     * StatusErrorOther.
     */
    public static AsyncTaskStatus getErrorCode(Exception exception) {
        AsyncTaskStatus errorCode = AsyncTaskStatus.StatusErrorOther;
        // Any exception recognized here ends up as one of the SSL statuses, whatever its class;
        // the later instanceof tests apply only to exceptions it does not recognize.
        if (CertificateUtility.isKnownSSLException(exception)) {
            // Within the recognized SSL exceptions, certificate-check failures are split off
            // first. The rest go to the SDK status test or to plain StatusSSLException.
            if (CertificateUtility.isCtxCertificateCheckException(exception)) {
                /**
                 * Distinguish a certificate mismatch (directly or as the cause)
                 * from the user rejecting the certificate.
                 */
                if (exception instanceof CertificateMismatchException
                        || ((exception.getCause() != null)
                         && (exception.getCause() instanceof CertificateMismatchException))) {
                    // A mismatch is detected on the exception itself or one level down in its
                    // cause. A mismatch nested deeper counts as a rejection.
                    errorCode = AsyncTaskStatus.StatusSSLCertificateMismatchError;
                }
                else {
                    errorCode = AsyncTaskStatus.StatusSSLCertificateRejected;
                }
            } else if (exception instanceof CitrixSSLException) {
                // Only this exception type carries the related SDK status that can signal an
                // unsupported protocol.
                CitrixSSLException ssle = (CitrixSSLException) exception;
                // If possible, return a more user friendly error
                if (ssle.getRelatedSslsdkStatus() == SSL_PROTOCOL_ERROR) {
                    errorCode = AsyncTaskStatus.SSLUnsupportedProtocol;
                } else {
                    errorCode = AsyncTaskStatus.StatusSSLException;
                }
            } else {
                errorCode = AsyncTaskStatus.StatusSSLException;
            }
        } else if (exception instanceof CertificateMismatchException) {
	// A mismatch that was not recognized as an SSL exception still maps to the same mismatch
	// status.
	errorCode = AsyncTaskStatus.StatusSSLCertificateMismatchError;
        } else if (exception instanceof MalformedURLException) {
            // MalformedURLException, UnsupportedEncodingException and UnknownHostException all
            // extend IOException, so they must be tested before the IOException branch or they
            // would collapse into StatusIOException.
            errorCode = AsyncTaskStatus.StatusMalformedUrlException;
        } else if (exception instanceof UnsupportedEncodingException) {
            // Encoding failures are deliberately reported as generic I/O errors.
            errorCode = AsyncTaskStatus.StatusIOException;
        } else if (exception instanceof UnknownHostException) {
            errorCode = AsyncTaskStatus.StatusUnknownHostException;
        } else if (exception instanceof IOException) {
            // Catches every IOException not matched above, such as socket or file errors.
            errorCode = AsyncTaskStatus.StatusIOException;
        } else if (exception instanceof SAXException) {
            errorCode = AsyncTaskStatus.StatusSAXException;
        } else if (exception instanceof ParserConfigurationException) {
            errorCode = AsyncTaskStatus.StatusParserConfigurationException;
        } else if (exception instanceof URISyntaxException) {
            errorCode = AsyncTaskStatus.StatusURISyntaxException;
        } else if (exception instanceof TransformerException) {
            // Explicitly mapped to the same value as the default, so an XML transform failure
            // reads as an unclassified error.
            errorCode = AsyncTaskStatus.StatusErrorOther;
        } else if (exception instanceof DeliveryServicesException) {
            // Delivery-service exceptions already carry their own status, which is passed through
            // unchanged.
            errorCode = ((DeliveryServicesException)exception).getErrorCode();
        } else if (exception instanceof XPathExpressionException) {
            errorCode = AsyncTaskStatus.StatusXPathException;
        } else if (exception instanceof DOMException) {
            // DOM failures share the XPath status, so both XML query and tree errors produce one
            // message.
            errorCode = AsyncTaskStatus.StatusXPathException;
        } else if (exception instanceof NumberFormatException) {
            // Same value as the default; the branch only makes the mapping explicit.
            errorCode = AsyncTaskStatus.StatusErrorOther;
        }

        return errorCode;
    }

    /**
     * Get the user-facing error message string.
     * @return null if the user cancelled or rejected the certificate
     */
    public String getErrorString(Context context) {
        String userMessage;
        // Both statuses come from a deliberate user action, so no message is shown and null is
        // returned.
        if (asyncTaskResult == AsyncTaskStatus.StatusUserCancelled ||
                asyncTaskResult == AsyncTaskStatus.StatusSSLCertificateRejected) {
            userMessage = null;
        }
        else if (isNetworkRelatedError(asyncTaskResult)) {
        	/* An IO exception could happen due to network issues, more commonly 
        	 * when network is offline. Verify if network is offline or not */
            if (!ConnectivityUtils.isOnline(context)) {
                // Network-type statuses get the offline message when the device has no connection.
                // Otherwise they get the generic network message. For example,
                // StatusUnknownHostException while offline shows noInternetConnection.
                userMessage = getErrorMessage(context, R.string.noInternetConnection);
            }
            else {
                userMessage = getErrorMessage(context, R.string.strGenericNetworkErrorMessage);
            }
        }
        else {
            // Each remaining status maps to one resource. Grouped cases share a message, and
            // anything not listed falls to default.
            switch (asyncTaskResult) {
                case StatusNetworkNotAvailable:
                    // Shows the same offline text as the connectivity check above, but without
                    // consulting ConnectivityUtils.
                    userMessage = getErrorMessage(context, R.string.noInternetConnection);
                    break;
                case StatusSSLException:
                	userMessage = getErrorMessage(context, R.string.strErrorReportMessage);
                	break;
                // A form or a credential update from the server is reported with the same
                // invalid-credentials message as bad credentials.
                case StatusBadCredentials:
                case StatusSFFormsReceived:
                case StatusSFUpdateCredentials:
                	userMessage = getErrorMessage(context, R.string.InvalidCredentialsMessage);
                	break;
                case StatusSSLProtocolException:
                	userMessage = getErrorMessage(context, R.string.strInvalidClientCert);
                	break;
                case StatusUnableToConnect:
            		userMessage = getErrorMessage(context, R.string.unableToConnectMessage);
                	break;
                case StatusApplicationRemoved:
                	userMessage = getErrorMessage(context, R.string.strApplicationRemovedMessage);
                	break;
                case StatusActiveSessionLimitReached:
                	userMessage = getErrorMessage(context, R.string.strSessionLimitReachedMessage);
                	break;
                case StatusWorkstationConnectionRefused:
                	userMessage = getErrorMessage(context, R.string.strWorkstationConnectionRefusedMessage);
                	break;
                case StatusWorkstationInMaintenance:
                	userMessage = getErrorMessage(context, R.string.strWorkstationInMaintenanceMessage);
                	break;
                // Discovery-document and unauthorized-token errors use the same unclassified-error
                // message as StatusErrorOther.
                case StatusErrorOther:
                case StatusErrorInvalidDiscoveryDocument:
                case StatusErrorUnAuthorizedTokenResponse:
                	userMessage = getErrorMessage(context, R.string.strErrorOtherMessage);
                	break;
                case StatusErrorUnauthorized:
                	userMessage = getErrorMessage(context, R.string.strErrorUnauthorizedMessage);
                	break;
                case StatusErrorForbidden:
                	userMessage = getErrorMessage(context, R.string.strErrorForbiddenMessage);
                	break;
                case StatusErrorInvalidAGCookie:
                	// An invalid gateway cookie is presented to the user as a timeout.
                	userMessage = getErrorMessage(context, R.string.strErrorTimedOutMessage);
                	break;                
                case StatusErrorResourceSubscriptionStatusInvalid:
                	userMessage = getErrorMessage(context, R.string.strResourceSubscriptionStatusInvalid);
                	break;
                case StatusErrorResourceSubscriptionStatusDenied:
                	userMessage = getErrorMessage(context, R.string.strResourceSubscriptionStatusDenied);
                	break;            	
                case StatusInvalidICAFileReceived:
                case StatusErrorUnexpectedICAFileResponse: 
                	userMessage = getErrorMessage(context, R.string.AppLauchFailureMessage);
                	break;
		   case StatusDSAuthFailed:
                	userMessage = getErrorMessage(context, R.string.strAuthFailed);
                	break;
                case StatusErrorInvalidAccountRecord:
                case StatusErrorInvalidServiceRecord:
                	userMessage = getErrorMessage(context, R.string.strAddAccountFailed);
                	break;
                case StatusErrorMAMInvalidApkFile:
                	userMessage = getErrorMessage(context, R.string.mam_error_invalidapk);
                	break;
                case StatusAGAuthenticationFailed:
                	userMessage = getErrorMessage(context, R.string.autentFailure);
                	break;
                case StatusAGUnexpectedResponse:
                	userMessage = getErrorMessage(context, R.string.failedAgAuthGenericMsg);
                	break;
                case StatusAGPreAuthEnabled:
                	userMessage = getErrorMessage(context, R.string.gatewayPreAuthErrorMessage);
                	break;
                case StatusAGLicenseExceeded:
                	userMessage = getErrorMessage(context, R.string.gatewayLicenseExceededErrorMessage);
                	break;
                case StatusAGNewPinRequired:
                	userMessage = getErrorMessage(context, R.string.newPinRequiredErrorMessage);
                	break;
                case StatusAGNextTokencodeRequired:
                	userMessage = getErrorMessage(context, R.string.nextTokencodeRequiredErrorMessage);
                	break;
                case StatusAGRSAPasscodeError:
                	userMessage = getErrorMessage(context, R.string.strRSAErrorMessage);
                	break;
                case StatusDesktopUnavailable:
                	userMessage = getErrorMessage(context, R.string.desktopUnavailableError);
                	break;
                case StatusNotLicensed:
                    userMessage = getErrorMessage(context, R.string.serverNotLicensedError);
                    break;
                case StatusProfileNotFound:
                	userMessage = getErrorMessage(context, R.string.profileNotFoundError);
                	break;
                case StatusInstallAppFromPublicStore:
                	userMessage = getErrorMessage(context, R.string.strInstallAppToRegisterWithReceiver);
                	break;
                case StatusErrorReceiverNotInstalled:
                	userMessage = getErrorMessage(context, R.string.strReceiverNotInstalled);
                	break;
                case StatusErrorEncryption:
                	userMessage = getErrorMessage(context, R.string.strEncryptionErrorBeforeInstall);
                	break;
                // Fall through to display the same message
                case StatusErrorDeviceRegistrationAddressNotFound:
                case StatusErrorDeviceRegistrationUnexpectedResponse:
                case StatusErrorDeviceRegistrationDeviceNameNotReceived:
                case StatusErrorDeviceRegistrationIDNotReceived:
                case StatusErrorDeviceRegistrationBadRequest:
                case StatusErrorDeviceRegistrationTokenHashingFailed:
                case StatusErrorDeviceRegistrationFailed:
                case StatusErrorDeviceBadState:
                	// Every device-registration failure variant shows one registration-failed
                	// message.
                	userMessage = getErrorMessage(context, R.string.dmDeviceRegistrationFailed);
                	break;

                // Fall through to display the same message
                case StatusErrorDeviceCheckUnexpectedResponse:
                case StatusErrorDeviceCheckAddressNotFound:
                case StatusErrorDeviceStateCheckFailed:
                	userMessage = getErrorMessage(context, R.string.dmDeviceCheckFailed);
                	break;

	       case StatusErrorUnexpectedServiceRecordResponse:
		   userMessage = getErrorMessage(context, R.string.strUnexpectedServiceRecordResponse);
		   break;


                case StatusErrorDeviceManagementDBInvalidState:
                	userMessage = getErrorMessage(context, R.string.dmDeviceManagementDBInvalidState);
                	break;

                    // Fall through to display the same message
                case StatusErrorDeviceUpdateBadRequest:
                case StatusErrorDeviceUpdateUnexpectedResponse:
                case StatusErrorDeviceUpdateFailed:
                	userMessage = getErrorMessage(context, R.string.dmDeviceUpdateFailed);
                	break;
                    
                case StatusErrorDeviceStatusWiped:
                case StatusErrorDeviceStatusLocked:
                	// A wiped device and a locked device show the same locked message.
                	userMessage = getErrorMessage(context, R.string.dmDeviceIsLocked);
                	break;
                case StatusMDMEnrollmentRequired:
                	userMessage = getErrorMessage(context, R.string.strMDMEnrollmentRequired);
                	break;
                case StatusADSNotReachable:
                	userMessage = getErrorMessage(context, R.string.autodiscoveryServerNotReachable);
                	break;
                case StatusADSCertificateMismatch:
                	// A certificate mismatch on the auto-discovery server reuses the not-reachable
                	// message.
                	userMessage = getErrorMessage(context, R.string.autodiscoveryServerNotReachable);
                	break;
                case StatusErrorInstallNonMarketAppsDisabled:
                	userMessage = getErrorMessage(context, R.string.installnonmarketmsg);
                	break;
                case StatusErrorResourcePolicyCheckFailed:
                	userMessage = getErrorMessage(context, R.string.strResourcePolicyCheckFailed);
                	break;
                case StatusErrorResourceDisabled:
                	userMessage = getErrorMessage(context, R.string.strResourceDisabled);
                	break;
                case StatusErrorResourceInvalidConfiguration:
                	userMessage = getErrorMessage(context, R.string.strResourceInvalidConfiguration);
                	break;
                case StatusErrorResourceNotSupported:
                	userMessage = getErrorMessage(context, R.string.strResourceNotSupported);
                	break;
                case StatusMDMNotConfiguredError:
                	userMessage = getErrorMessage(context, R.string.strErrorMDMNotConfigured);
                	break;
                case StatusMDMErrorNoDeviceRegistrationAtAppC:
                	userMessage = getErrorMessage(context, R.string.strErrorMDMErrorNoDeviceRegistrationAtAppC);
                	break;
                case StatusErrorResourceNotAllowedExcludedDevice:
                	userMessage = getErrorMessage(context, R.string.strResourceNotAllowedExcludedDevice);
                	break;
                case StatusErrorResourceNotSupportedOnPlatform:
                	userMessage = getErrorMessage(context, R.string.strResourceNotSupportedOnPlatform);
                	break;
                case StatusOfflinePasswordMaxRetriesReached:
                	userMessage = getErrorMessage(context, R.string.strOfflinePasswordMaxAttemptsReached);
                	break;
                case StatusOfflinePasswordChangeRequired:
                	userMessage = getErrorMessage(context, R.string.strWorxPinPropertiesChangedOnServer);
                	break;
                case StatusMDMUninstallFailed:
                	userMessage = getErrorMessage(context, R.string.app_uninstall_failed);
                	break;
                case StatusMDMInstallFailed:
                	userMessage = getErrorMessage(context, R.string.mam_install_failed);
                	break;
                case StatusOfflinePasswordInvalid:
                	userMessage = getErrorMessage(context, R.string.strOfflinePasswordInvalid);
                	break;
                    
                case StatusSSLCertificateMismatchError:
                	// Produced by getErrorCode for certificate mismatches, whether found through
                	// the SSL checks or directly.
                	userMessage = getErrorMessage(context, R.string.strCertificateMismatchError);
                	break;
                case StatusDataSSOInvalidSAMLResponse:
                	userMessage = getErrorMessage(context, R.string.strFmdSSOLoginFailure);
                	break;
                	
	        case StatusErrorMaxDevicesRegistrationReached:
                    userMessage = getErrorMessage(context, R.string.max_device_registration_reached);
                    break;

                case SSLUnsupportedProtocol:
                    // The unsupported-protocol status set by getErrorCode from SSL_PROTOCOL_ERROR
                    // is shown as a configuration-fetch failure.
                    userMessage = getErrorMessage(context, R.string.errorFetchingConfiguration);
                    break;

                default:
                	// Every status without its own case, including the XML and URI parse statuses
                	// from getErrorCode, shows the generic network message.
                	userMessage = getErrorMessage(context, R.string.strGenericNetworkErrorMessage);
                	break;
            }
        }

        return userMessage;
    }

    /**
     * Protected so subclasses can change how a resource id becomes text. An id missing from the
     * context's resources makes getString throw.
     */
    protected String getErrorMessage(Context context,
    		int errorResourceId)
    {
		final Resources resources = context.getResources();
		String errorMessage = resources.getString(errorResourceId);
		
		return errorMessage; 

    }

}
