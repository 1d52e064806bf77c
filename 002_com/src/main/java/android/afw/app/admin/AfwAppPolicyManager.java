package android.afw.app.admin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client-side wrapper around the policy manager service exposed by the AfW app.
 */

public class AfwAppPolicyManager {
	/**
	 * The policy flag values below are passed to the service unchanged. A value of 0 selects ALLOW
	 * for copy paste and REDACT for notifications.
	 */
	public static final int COPY_PASTE_ALLOW = 0x00000000;
	public static final int COPY_PASTE_DISALLOW = 0x00020000;
	public static final int COPY_PASTE_WITHIN_PROFILE = 0x00010000;

	public static final int NOTIFICATION_REDACT = 0x00000000;
	public static final int NOTIFICATION_FULL = 0x00010000;

	/**
	 * Accepted by setPasswordQuality and returned by getPasswordQuality. The getter returns -1,
	 * which is not one of these values, when the service is not connected.
	 */
	public static final int PASSWORD_QUALITY_UNSPECIFIED = 0x0;
	public static final int PASSWORD_QUALITY_SOMETHING = 0x00010000;
	public static final int PASSWORD_QUALITY_NUMERIC = 0x00020000;
	public static final int PASSWORD_QUALITY_ALPHABETIC = 0x00040000;
	public static final int PASSWORD_QUALITY_ALPHANUMERIC = 0x00050000;
	public static final int PASSWORD_QUALITY_COMPLEX = 0x00060000;

	public static final String KEY_RESTRICTIONS_PENDING = "restrictions_pending";
	private static final String TAG = "AfwAppPolicyManager";
	private static AfwAppPolicyManager sInstance;
	/**
	 * Reported to the bound service on every accepted connection through setMdmLibVersion.
	 */
	public final static int MDM_LIB_VERSION = 2;
	// Base64 (no wrap) encoding of the signing certificate expected from the
	// bound AfW app package
	private static String sProdSignature = "MIIDxTCCAq2gAwIBAgIJAMKu/QG9SRJeMA0GCSqGSIb3DQEBBQUAMHkxCzAJBgNVBAYTAlVTMRMwEQYDVQQIDApDYWxpZm9ybmlhMRYwFAYDVQQHDA1Nb3VudGFpbiBWaWV3MRQwEgYDVQQKDAtHb29nbGUgSW5jLjEQMA4GA1UECwwHQW5kcm9pZDEVMBMGA1UEAwwMYXZlbmdlcl9jb3JlMB4XDTE0MTAxNjA2MjE0NVoXDTQyMDMwMzA2MjE0NVoweTELMAkGA1UEBhMCVVMxEzARBgNVBAgMCkNhbGlmb3JuaWExFjAUBgNVBAcMDU1vdW50YWluIFZpZXcxFDASBgNVBAoMC0dvb2dsZSBJbmMuMRAwDgYDVQQLDAdBbmRyb2lkMRUwEwYDVQQDDAxhdmVuZ2VyX2NvcmUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCkt+BZuQ7g2p5U+UQoM7GNfloSFt2d8nY4HMNleQgoTFGZkXQWAXhJh9E10cJVpAf0ReR07HuS0VyihjKRFPLjaWPtlz+u021hcAOikjCk1JSLjiLCl09Jo4xORDMLbHeC3LtzZqactEfIrgM8TQN9EwzlvNIsTJuO+ORcD2VOucbCAvqs+j8QluEYwMw1ddcafr/SLALRpBB1clWPaMemd8UCCY7CG2pRNagM1/Cs2CkXHIFtIOX2BoZI4i9qAkI1X4W62NHlpX9Sj/sPtmwYIdQBf0Oai1KICoUfNqWnVprvULIILm2eCc8g0mIBub7dT9yw2Q8fyyuAps3vfN8/AgMBAAGjUDBOMB0GA1UdDgQWBBSUek8jo9og1r6zgI6RiEahF0ilmzAfBgNVHSMEGDAWgBSUek8jo9og1r6zgI6RiEahF0ilmzAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQBdvDJqlKlQlDHl3CvtvOu41rN1AUGlFhNsmRT/HH+KQrV5ukflDpAagmB8pZbPjsBIbC9zTwrZA6daszkgqu4/438DAGuHemYl/yOPxbi1jbxw5P+0vHQpS36cYBoWVP/kZF7ko8aNf9Mva5vXKzh6MqIW1ydRVcH0DC2G128vnI1FnFGd+sa45pqys++sA+zV8xTWdH6fWRO7XKLothL8srFXFrLDHuw8HjgKBunP1H0QEvZTHV6x83JOZT5eOAF4c7AjKTcEBj6MBQc+TMxfkputnGFpZoO1zpXDW/ZXYPkoGcUCwxvwELsT3D+6TvheUC0fo46mOCMAPX4QuZDE";
	private static Object INSTANCE_LOCK = new Object();
	private Context mContext;
	private IAfwAppPolicyManagerService mService;
	private static final Object MDM_CONNECTION_LOCK = new Object();
	private boolean mIsMdmConnected = false;
	private boolean mIsBound = false;
	/**
	 * These values are defined here but not used by any method in this class.
	 */
	public static final int SERVER_TYPE_EXCHANGE = 0x00010000;
	public static final int SERVER_TYPE_LOTUS = 0x00020000;
	// States for Contacts sharing

	public static int CONTACTS_SHARING_ALLOW = 0x00000000;
	public static int CONTACTS_SHARING_DISALLOW = 0x00010000;
	public static int CONTACTS_SHARING_NAME_AND_NUMBER = 0x00020000;

	private AfwAppPolicyManager(Context context) {
		// Only the application context is kept, so a singleton that outlives the caller does not
		// hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Returns the single shared instance. Only the context passed on the first call is used, and
	 * later context arguments are ignored.
	 */
	public static AfwAppPolicyManager getInstance(Context context) {
		synchronized (INSTANCE_LOCK) {
			if (sInstance == null) {
				sInstance = new AfwAppPolicyManager(context);
			}
		}
		return sInstance;
	}

	private static final String AFW_APP_PKG_NAME = "com.google.android.apps.work.core";

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			synchronized (MDM_CONNECTION_LOCK) {
				// The signature check runs before mService is assigned, so a package that fails it
				// never becomes the service used by any API call. mService stays null, every API
				// method falls back to its not-connected default, and the connection stays bound
				// with mIsMdmConnected false.
				if (isSignatureValid(className.getPackageName())) {
					mIsMdmConnected = true;
					mService = IAfwAppPolicyManagerService.Stub.asInterface(service);
					Intent intent = new Intent("afwapp.intent.action.ACTION_MDM_CONNECTED");
					mContext.sendBroadcast(intent);
					try {
						// This runs while MDM_CONNECTION_LOCK is held, and setMdmLibVersion takes
						// the same lock again. Java monitors are reentrant, so the nested
						// synchronized block does not block. The connected broadcast goes out
						// before the version is reported, so listeners may call in before the
						// service has received it.
						setMdmLibVersion(MDM_LIB_VERSION);
					} catch (AfwAppPolicyManagerException e) {
						// A failure to report the library version is only printed. The connection
						// stays marked as connected.
						e.printStackTrace();
					}
				} else {
					// The bound service is not signed with the expected certificate
					Intent intent = new Intent("afwapp.intent.action.ACTION_MDM_CONNECT_ERROR");
					// Listeners tell a signature rejection apart by this extra, which is always -1
					// on this path.
					intent.putExtra("afwapp.intent.extra.CONNECT_ERROR", -1);
					mContext.sendBroadcast(intent);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			synchronized (MDM_CONNECTION_LOCK) {
				mIsMdmConnected = false;
				mService = null;
				Intent intent = new Intent("afwapp.intent.action.ACTION_MDM_DISCONNECTED");
				mContext.sendBroadcast(intent);
			}
		}
	};

	private boolean isSignatureValid(String packageName) {
		PackageManager pm = mContext.getPackageManager();
		boolean thisSigMatches = true;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Exactly one signing certificate is required. A package with no signatures or with
			// several is rejected, even if one of several would match.
			if (packageInfo.signatures == null || packageInfo.signatures.length != 1) {
				return false;
			}
			Signature packageSignature = packageInfo.signatures[0];
			byte[] packageSignAsByteArray = packageSignature.toByteArray();
			// The whole certificate is Base64-encoded without line breaks so it can be compared as
			// a string with sProdSignature. Changing the encoding flags here would make every
			// comparison fail.
			String validPackageSignAsString = new String(Base64.encodeToString(packageSignAsByteArray, Base64.NO_WRAP));
			if (!TextUtils.equals(sProdSignature, validPackageSignAsString)) {
				thisSigMatches = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A package that is not installed counts as an invalid signature, not as an error.
			return false;
		}
		return thisSigMatches;
	}

	public boolean isMdmConnected() {
		synchronized (MDM_CONNECTION_LOCK) {
			return mIsMdmConnected;
		}
	}

	public void bindMdmClient() {
		synchronized (MDM_CONNECTION_LOCK) {
			// mIsMdmConnected is only set once onServiceConnected accepts the signature. Calls
			// made before that point, or after a rejected signature, each reach bindService.
			if (!mIsMdmConnected) {
				// The action string is the AIDL interface's class name, and setPackage makes the
				// intent explicit to AFW_APP_PKG_NAME. Only a service in that package can be
				// bound, and its signature is still checked on connect.
				Intent intent = new Intent(IAfwAppPolicyManagerService.class.getName());
				intent.setPackage(AFW_APP_PKG_NAME);
				mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE) || mIsBound;
			}
		}
	}

	public void unbindMdmClient() {
		synchronized (MDM_CONNECTION_LOCK) {
			if (mIsBound) {
				// The flag is cleared before unbinding so that isMdmConnected reports false from
				// here on.
				boolean wasConnected = mIsMdmConnected;
				mIsMdmConnected = false;
				mService = null;
				mIsBound = false;
				mContext.unbindService(mConnection);
				// This is the same disconnected broadcast that onServiceDisconnected sends, so
				// listeners get one event type for either path.
				if (wasConnected) {
					Intent intent = new Intent("afwapp.intent.action.ACTION_MDM_DISCONNECTED");
					mContext.sendBroadcast(intent);
				}
			}
		}
	}

	/********** API functions for the AfwApp container provisioning Manager ********/
	public boolean isContainerProvisioned() throws AfwAppPolicyManagerException {
		// Every service call below follows the same pattern. A fresh error-code holder is passed
		// to the service and checked right after the call, and a nonzero code is thrown as an
		// exception. A RemoteException is printed and swallowed, and the method returns its
		// default value. The same default is returned when mService is null, so false here can
		// mean "not provisioned", "not connected" or "remote call failed".
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean isProvisioned = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					isProvisioned = mService.isContainerProvisioned(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return isProvisioned;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached when the service is not connected or the remote call failed.
		return false;
	}

	public void startProvisioning(String packageName, int passwordQuality, int passwordMinimumLength, Bundle options)
			throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.startProvisioning(packageName, passwordQuality, passwordMinimumLength, options,
							afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean addEnterpriseAppSignatureToWhitelist(AfwAppEnterpriseAppInfo[] appInfo)
			throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean isAdded = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					isAdded = mService.addEnterpriseAppSignatureToWhitelist(appInfo, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return isAdded;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public AfwAppEnterpriseAppInfo[] getEnterpriseAppSignatureWhitelist() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppEnterpriseAppInfo[] appInfo = null;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					appInfo = mService.getEnterpriseAppSignatureWhitelist(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return appInfo;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A null result means not connected or remote failure, not an empty whitelist.
		return null;
	}

	public boolean removeEnterpriseAppSignatureFromWhitelist(String pkgName) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean isRemoved = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					isRemoved = mService.removeEnterpriseAppSignatureFromWhitelist(pkgName, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return isRemoved;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Determine whether the current password the user has set is sufficient to
	 * meet the policy requirements.
	 *
	 * @return Returns true if the password meets the current requirements,
	 *         else false.
	 *
	 */
	public boolean isActivePasswordSufficient() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean isSufficient = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					isSufficient = mService.isActivePasswordSufficient(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return isSufficient;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Asks the service to prompt the user to set a new password.
	 *
	 */
	public void promptForNewPassword() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.promptForNewPassword(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the Admin to reset the lock password to "password".
	 *
	 * @return Returns true if the pwd/lock has been reset, false
	 *         otherwise.
	 *
	 */
	public boolean resetPassword(String password) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean isReset = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					isReset = mService.resetPassword(password, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return isReset;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Set the minimum required password quality.
	 *
	 * @param passwordQuality
	 *            The new desired minimum
	 *            password quality. May be one of:
	 *            {@link #PASSWORD_QUALITY_UNSPECIFIED},
	 *            {@link #PASSWORD_QUALITY_SOMETHING},
	 *            {@link #PASSWORD_QUALITY_NUMERIC},
	 *            {@link #PASSWORD_QUALITY_ALPHABETIC},
	 *            {@link #PASSWORD_QUALITY_ALPHANUMERIC} or
	 *            {@link #PASSWORD_QUALITY_COMPLEX}
	 *
	 */
	public void setPasswordQuality(int passwordQuality) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setPasswordQuality(passwordQuality, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieve the current minimum password quality.
	 *
	 * @return Returns one of {@link #PASSWORD_QUALITY_UNSPECIFIED},
	 *         {@link #PASSWORD_QUALITY_SOMETHING},
	 *         {@link #PASSWORD_QUALITY_NUMERIC},
	 *         {@link #PASSWORD_QUALITY_ALPHABETIC},
	 *         {@link #PASSWORD_QUALITY_ALPHANUMERIC} or
	 *         {@link #PASSWORD_QUALITY_COMPLEX}, or -1 if the service is
	 *         not connected.
	 *
	 */
	public int getPasswordQuality() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					// This initial value is always overwritten by the remote call. The -1 callers
					// actually see comes from the return statements after the lock.
					int passwordQuality = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					passwordQuality = mService.getPasswordQuality(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return passwordQuality;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Sets the minimum password length.
	 *
	 * @param passwordMinimumLength
	 *            The new desired minimum password length.
	 *
	 */
	public void setPasswordMinimumLength(int passwordMinimumLength) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setPasswordMinimumLength(passwordMinimumLength, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieve the current minimum length for the lock password.
	 *
	 * @return Returns the minimum length of the lock password, or -1 if the
	 *         service is not connected.
	 *
	 */
	public int getPasswordMinimumLength() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int passwordMinimumLength = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					passwordMinimumLength = mService.getPasswordMinimumLength(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return passwordMinimumLength;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Set how many passwords from the past can't be re-used for the lock
	 * password.
	 *
	 * @param passwordHistoryLength
	 *            The length of the list of recent passwords that can't be
	 *            reused.
	 *
	 */
	public void setPasswordHistoryLength(int passwordHistoryLength) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setPasswordHistoryLength(passwordHistoryLength, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Determine how many passwords from the past can't be re-used for the
	 * lock password.
	 *
	 * @return Returns the length of the list of recent passwords that can't be
	 *         reused, or -1 if the service is not connected.
	 *
	 */
	public int getPasswordHistoryLength() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int passwordHistoryLength = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					passwordHistoryLength = mService.getPasswordHistoryLength(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return passwordHistoryLength;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Set the length of time in milliseconds for which the lock
	 * password, pin or pattern is valid. After this time interval expires,
	 * the user is asked to change his password/pin/pattern.
	 *
	 * @param expiration
	 *            The interval in milliseconds.
	 *
	 */
	public void setPasswordExpirationTimeout(long expiration) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setPasswordExpirationTimeout(expiration, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Determine how long the password/pin/pattern is valid for in
	 * milliseconds.
	 *
	 * @return The interval in milliseconds, or -1 if the service is not
	 *         connected.
	 *
	 */
	public long getPasswordExpirationTimeout() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					// A -1 result cannot be told apart from a service that actually stores -1.
					long expirationTimeout = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					expirationTimeout = mService.getPasswordExpirationTimeout(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return expirationTimeout;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Set the maximum number of consecutive failed password attempts before
	 * the data is wiped.
	 *
	 * @param num
	 *            The number of failed password attempts at which we wipe the
	 *            data.
	 *
	 */
	public void setMaximumFailedPasswordsForWipe(int num) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setMaximumFailedPasswordsForWipe(num, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Retrieve the maximum number of consecutive failed password attempts
	 * before the data is wiped.
	 *
	 * @return The number of failed password attempts at which point the data
	 *         is wiped, or -1 if the service is not connected.
	 *
	 */
	public int getMaximumFailedPasswordsForWipe() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int maximumFailedPasswordsForWipe = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					maximumFailedPasswordsForWipe =
									mService.getMaximumFailedPasswordsForWipe(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return maximumFailedPasswordsForWipe;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Set the maximum time to lock, with a value in milliseconds.
	 *
	 * @param timeMs
	 *            The max time in milliseconds to lock.
	 *
	 */
	public void setMaximumTimeToLock(long timeMs) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setMaximumTimeToLock(timeMs, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the maximum time to lock, with a value in milliseconds.
	 *
	 * @return The max time in milliseconds to lock, or -1 if the service is
	 *         not connected.
	 *
	 */
	public long getMaximumTimeToLock() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					long maximumTimeToLock = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					maximumTimeToLock = mService.getMaximumTimeToLock(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return maximumTimeToLock;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Make the device lock immediately.
	 *
	 */
	public void lockNow() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.lockNow(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void throwExceptionIfError(AfwAppPolicyManagerErrorCode errorCode) throws AfwAppPolicyManagerException {
		// A null holder or an error code of 0 means success. Any other value becomes an
		// AfwAppPolicyManagerException carrying that code.
		if ((null != errorCode) && (errorCode.getErrorCode() != 0)) {
			throw new AfwAppPolicyManagerException(errorCode.getErrorCode());
		}

	}

	/**
	 * Sets the global copy paste policy.
	 *
	 * @param flag
	 *            - The flag should be one of the
	 *            AfwAppPolicyManager#COPY_PASTE_ALLOW,
	 *            AfwAppPolicyManager#COPY_PASTE_DISALLOW, or
	 *            AfwAppPolicyManager#COPY_PASTE_WITHIN_PROFILE
	 *
	 */

	public void setCopyPastePolicy(int flag) throws AfwAppPolicyManagerException {
		try {
			// Like the other service calls, this one takes MDM_CONNECTION_LOCK.
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setCopyPastePolicy(flag, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Query for the existing copy paste policy.
	 *
	 * @return policy
	 */

	public int getCopyPastePolicy() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int policy = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					policy = mService.getCopyPastePolicy(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return policy;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Set the notification policy for the work profile
	 *
	 * @param flag
	 *            possible values
	 *            {@link #NOTIFICATION_REDACT},{@link #NOTIFICATION_FULL}
	 */
	public void setNotificationPolicy(int flag) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setNotificationPolicy(flag, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Query for the existing notification policy for the work profile.
	 *
	 * @return flags
	 */

	public int getNotificationPolicy() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int flags = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					flags = mService.getNotificationPolicy(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return flags;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Set the IME whitelist.
	 *
	 * @param strSet
	 *            Array of list of IMEs which should be whitelisted.
	 */

	public void setIMEWhitelist(String[] strSet) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setIMEWhitelist(strSet, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the IME whitelist.
	 *
	 * @return array of IMEs which are whitelisted
	 */

	public String[] getIMEWhitelist() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					String[] strSet = null;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					strSet = mService.getIMEWhitelist(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return strSet;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A null result means not connected or remote failure, not an empty whitelist.
		return null;
	}

	/**
	 * For the given package, set the specified restrictions. Restrictions to be
	 * applied are represented by an extras Bundle.
	 *
	 * @param packageName
	 *            The package that needs to be updated with restrictions
	 * @param settings
	 *            Bundle containing the restrictions
	 */

	public void setApplicationRestrictions(String packageName, Bundle settings) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setApplicationRestrictions(packageName, settings, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the given package, retrieve the currently set restrictions.
	 *
	 * @param packageName
	 *            The package to get restrictions for
	 */

	public Bundle getApplicationRestrictions(String packageName) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					Bundle options = null;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					options = mService.getApplicationRestrictions(packageName, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return options;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A null result means not connected or remote failure, not an empty set of restrictions.
		return null;
	}

	/**
	 * Disable/enable screenshots.
	 *
	 * @param isEnabled
	 *            Use {@code true} to enable screenshots.
	 */

	public void setScreenshotsEnabled(boolean isEnabled) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setScreenshotsEnabled(isEnabled, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the status of screenshots.
	 *
	 * @return true if screen shot is enabled.
	 */

	public boolean getScreenshotsEnabled() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean isEnabled = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					isEnabled = mService.getScreenshotsEnabled(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return isEnabled;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// False here also covers not connected and remote failure, not only disabled screenshots.
		return false;
	}

	/**
	 * Disable/Enable contacts sharing for the work profile
	 *
	 * @param policy
	 *            CONTACTS_SHARING_DISALLOW or CONTACTS_SHARING_ALLOW or
	 *            CONTACTS_SHARING_NAME_AND_NUMBER
	 *
	 */

	public void setContactSharingPolicy(int policy) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setContactSharingPolicy(policy, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the status of contacts sharing for the work profile.
	 *
	 * @return mode depending on the policy set. CONTACTS_SHARING_ALLOW or
	 *         CONTACTS_SHARING_DISALLOW or CONTACTS_SHARING_NAME_AND_NUMBER
	 */

	public int getContactSharingPolicy() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int mode = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mode = mService.getContactSharingPolicy(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return mode;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Asks the service to wipe the managed data.
	 *
	 */

	public void wipeData() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.wipeData(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by the Device Admin to install the given Ca cert in the work
	 * profile.
	 *
	 * @param certBuffer
	 *            Byte array containing the certificate to be installed
	 */
	public boolean installCaCert(byte[] certBuffer) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					boolean ret = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					ret = mService.installCaCert(certBuffer, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return ret;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Called by the Device Admin to uninstall a given Ca cert from the work
	 * profile.
	 *
	 * @param certBuffer
	 *            Byte array containing the certificate to be uninstalled
	 */
	public boolean uninstallCaCert(byte[] certBuffer) throws AfwAppPolicyManagerException {
		synchronized (MDM_CONNECTION_LOCK) {
			if (mService != null) {
				try {
					boolean ret = false;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					// The certificate is sent as raw bytes, and the service's by-bytes variant
					// handles the lookup.
					ret = mService.uninstallCaCertByBytes(certBuffer, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return ret;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Return all installed trusted ca certificates in the profile.
	 *
	 * @return list of byte array containing all the cacerts installed in the
	 *         work profile.
	 */
	public List<byte[]> getInstalledCaCerts() throws AfwAppPolicyManagerException {
		synchronized (MDM_CONNECTION_LOCK) {
			if (mService != null) {
				try {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					String[] aliasesArray = mService.getInstalledCaCerts(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					// A null alias array gives null, which callers can tell apart from an empty
					// list when the service returns no aliases.
					if (aliasesArray == null) {
						return null;
					}

					// Sized to the alias count, but the final list can be shorter because null
					// certificates are skipped.
					List<byte[]> certificates = new ArrayList<byte[]>(aliasesArray.length);

					for (String alias : aliasesArray) {
						// The same error holder is reused for every per-alias call. This is safe
						// because each call is checked right away, so a nonzero code left from an
						// earlier call would already have thrown.
						byte[] cert =
										mService.getInstalledCaCert(alias, afwAppManagerErrorCode);
						// An error for any single alias throws and discards the certificates
						// collected so far.
						throwExceptionIfError(afwAppManagerErrorCode);
						if (cert == null) {
							Log.e(TAG, "getInstalledCaCerts: null cert is found.");
							continue;
						}
						certificates.add(cert);
					}
					// The list contains only non-null certificates, in the order of the aliases
					// the service returned.
					return certificates;
				} catch (RemoteException e) {
					// A RemoteException part-way through the loop also discards the partial list,
					// and the method returns null.
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Called by a device admin to remove all the installed(user installed)
	 * trust ca certs in the profile.
	 *
	 * @return true if operation is successful or false otherwise.
	 */
	public boolean uninstallAllUserCaCerts() throws AfwAppPolicyManagerException {
		synchronized (MDM_CONNECTION_LOCK) {
			if (mService != null) {
				try {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					// True means the service reported success. False also covers the not-connected
					// and remote-failure cases.
					boolean ret = mService.uninstallAllUserCaCerts(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return ret;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Called by an application to check if an ca cert is installed or not.
	 *
	 * @param certBuffer
	 *            Byte array containing the certificate
	 * @return true if given cert has already been installed, false otherwise.
	 */
	public boolean hasCaCertInstalled(byte[] certBuffer) throws AfwAppPolicyManagerException {
		synchronized (MDM_CONNECTION_LOCK) {
			if (mService != null) {
				try {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					// False is returned both when the certificate is absent and when the service
					// cannot be reached.
					boolean ret = mService.hasCaCertInstalled(certBuffer, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return ret;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Called by a device admin to install a certificate and corresponding
	 * private key.
	 *
	 * @param alias
	 *            The private key alias under which to install the certificate.
	 * @param privKey
	 *            The private key to install.
	 * @param cert
	 *            The certificate to install.
	 * @return true if the keys were installed, false otherwise.
	 */
	public boolean installKeyPair(PrivateKey privKey, Certificate cert, String alias)
									throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					// Both conversions happen before the remote call, so a key or certificate that
					// cannot be encoded never reaches the service.
					PemWriter pemWriter = new PemWriter();
					byte[] pemEncodedCertificate = pemWriter.convertToPem(cert);
					// The key is exported as PKCS#8 bytes using a KeyFactory for the key's own
					// algorithm. This throws if no factory exists for that algorithm, or if the
					// key cannot be expressed as a PKCS#8 spec, for example when its material is
					// not exportable.
					KeyFactory keyFact = KeyFactory.getInstance(privKey.getAlgorithm());
					PKCS8EncodedKeySpec keySpec = keyFact.getKeySpec(privKey, PKCS8EncodedKeySpec.class);
					byte[] privateKey = keySpec.getEncoded();

					boolean ret = mService.installKeyPair(privateKey, pemEncodedCertificate, alias,
									afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return ret;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			// Encoding failures are logged and turned into a false return, not an
			// AfwAppPolicyManagerException. Only errors reported by the service are thrown.
			Log.w(TAG, "Failed to obtain private key material", e);
		} catch (InvalidKeySpecException e) {
			Log.w(TAG, "Failed to obtain private key material", e);
		} catch (CertificateException e) {
			Log.w(TAG, "Could not pem-encode certificate", e);
		} catch (IOException e) {
			Log.w(TAG, "Could not pem-encode certificate", e);
		}
		return false;
	}

	/**
	 * Query the API version of the afw app.
	 *
	 * @return the version, or -1 if the service is not connected.
	 */

	public int getAfwAppApiVersion() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					int version = -1;
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					// The -1 default is also what callers see when the service is unreachable, so
					// it cannot serve as a real version number.
					version = mService.getAfwAppApiVersion(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
					return version;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Pass the extension information to the AfwApp.
	 *
	 * @param extensionConfig
	 */

	public void setExtension(AfwAppExtensionInfo extensionConfig) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setExtension(extensionConfig, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passing the configuration params to the AfwApp.
	 *
	 * @param extensionPackageName
	 *            = Package name of the app setting the configurable params
	 *
	 * @param extensionConfig
	 *            = The config params in the form of a bundle
	 */

	public void setExtensionConfiguration(String extensionPackageName, Bundle extensionConfig)
									throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setExtensionConfiguration(extensionPackageName, extensionConfig, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pass a reason for blocking the Afw App.
	 *
	 * @param strReason
	 */

	public void blockAfwApp(String strReason) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.blockAfwApp(strReason, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unblock the Afw App.
	 *
	 */

	public void unblockAfwApp() throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.unblockAfwApp(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finish provisioning
	 *
	 * @param afwAppEnterpriseAppInfo
	 */
	public void finishProvisioning(AfwAppEnterpriseAppInfo afwAppEnterpriseAppInfo[]) throws
									AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.finishProvisioning(afwAppEnterpriseAppInfo, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns pfd for the file containing logs.
	 *
	 */
	public ParcelFileDescriptor getLogs() throws AfwAppPolicyManagerException {
		// Stays null when the service is not connected or the remote call fails, so callers must
		// handle a null descriptor.
		ParcelFileDescriptor afwAppPfd = null;
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					afwAppPfd = mService.getLogs(afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return afwAppPfd;
	}

	/**
	 * Called only from onServiceConnected, so the service learns MDM_LIB_VERSION on each accepted
	 * connection.
	 */
	private void setMdmLibVersion(int mdmLibVersion) throws AfwAppPolicyManagerException {
		try {
			synchronized (MDM_CONNECTION_LOCK) {
				if (mService != null) {
					AfwAppPolicyManagerErrorCode afwAppManagerErrorCode = new AfwAppPolicyManagerErrorCode();
					mService.setMdmLibVersion(mdmLibVersion, afwAppManagerErrorCode);
					throwExceptionIfError(afwAppManagerErrorCode);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
