/*
 * Carries an AsyncTaskStatus reason up through DeliveryServicesException, together with the
 * password rules and choices gathered while an offline password is being created, so the catching
 * code can show the rule messages and act on the flags. The constructors build on one another:
 * each later one sets one more public field. Any field a constructor does not take keeps its Java
 * default (false or null).
 */
package com.pelvaro.work.exception;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.offlinepassword.PasswordRules;

import java.util.EnumMap;

/*
 * Class specific to exceptions thrown during offline password creation.It holds the list of password rules related to the messages which needs to displayed to the user
 */
public class OfflinePasswordCreationException extends DeliveryServicesException
{
	private static final long serialVersionUID = 6524975790434726590L;
	/**
	 * Keyed by rule, with the String holding the message for that rule. The map passed in is
	 * stored as given, and nothing here checks it for null.
	 */
	public EnumMap<PasswordRules.Rules, String> mPasswordRules;
	public boolean mNewWorxPin;
	public boolean mNewPasswordCaching;
	public boolean mUserEntropyChanged = false;
	public SignInActivity.UserInputData mUserInputData;

	public OfflinePasswordCreationException(AsyncTaskStatus reason, EnumMap<PasswordRules.Rules, String> passwordRules , boolean newWorxPin, boolean newPasswordCaching)
	{
		super(reason);
		mPasswordRules = passwordRules;
		mNewWorxPin = newWorxPin;
		mNewPasswordCaching = newPasswordCaching;
	}

	public OfflinePasswordCreationException(AsyncTaskStatus reason, EnumMap<PasswordRules.Rules, String> passwordRules , boolean newWorxPin, boolean newPasswordCaching,
			boolean userEntropyChanged) {
		super(reason);
		mPasswordRules = passwordRules;
		mNewWorxPin = newWorxPin;
		mNewPasswordCaching = newPasswordCaching;
		mUserEntropyChanged = userEntropyChanged;
	}

	public OfflinePasswordCreationException(AsyncTaskStatus reason, EnumMap<PasswordRules.Rules, String> passwordRules, boolean newWorxPin, boolean newPasswordCaching,
			boolean userEntropyChanged, SignInActivity.UserInputData data)
	{
		super(reason);
		mPasswordRules = passwordRules;
		mNewWorxPin = newWorxPin;
		mNewPasswordCaching = newPasswordCaching;
		mUserEntropyChanged = userEntropyChanged;
		mUserInputData = data;
	}
}
