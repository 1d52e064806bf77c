/*
 * Holds the values set in the constructor: a delivery services result and Intent, an attempt
 * count, error and link text, flags for returning a result and switching to online mode, requested
 * and current sign-in modes, a calling package and a client-side minimum password length. No
 * method changes them afterwards; the getters only read them back.
 */
package com.pelvaro.work.authcontroller;

import android.content.Intent;

import com.pelvaro.work.activities.SignInActivity;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class UiToAuthData
{
	private DeliveryServicesResult	deliveryServicesResult;
	private Intent	deliveryServicesData;
	private int	numberOfAttemptsDone;
	private String	errorString;
	private boolean	returnResult;
	private String	mLinkText;
	private boolean	mSwitchModeToOnline;
	private SignInActivity.SignInMode	mRequestedAuthenticationType;
	private String	mCallingPackage;
	private int     mOfflinePasswordMinLength;
	private SignInActivity.SignInMode	mCurrentAuthenticationType;

	/**
	 * Parameter order differs from field order. signLinkText comes before returnResult, and
	 * currentAuthenticationType comes before clientSidePwdMinLength, which is stored as
	 * mOfflinePasswordMinLength.
	 */
	public UiToAuthData (DeliveryServicesResult deliveryServicesResult, Intent deliveryServicesData, int numberOfAttemptsDone, String errorString,
			String signLinkText, boolean returnResult, boolean switchToOnlineMode, SignInActivity.SignInMode requestModType, String callingPackage,
			SignInActivity.SignInMode currentAuthenticationType, int clientSidePwdMinLength)
	{
		this.deliveryServicesResult = deliveryServicesResult;
		this.deliveryServicesData = deliveryServicesData;
		this.numberOfAttemptsDone = numberOfAttemptsDone;
		this.errorString = errorString;
		this.mLinkText = signLinkText;
		this.returnResult = returnResult;
		this.mSwitchModeToOnline = switchToOnlineMode;
		this.mRequestedAuthenticationType = requestModType;
		this.mCallingPackage = callingPackage;
		this.mOfflinePasswordMinLength = clientSidePwdMinLength;
		this.mCurrentAuthenticationType = currentAuthenticationType;
		this.mOfflinePasswordMinLength = clientSidePwdMinLength;
	}

	public DeliveryServicesResult getDeliveryServicesResult ()
	{
		return this.deliveryServicesResult;
	}

	/**
	 * Returns the deliveryServicesData Intent passed to the constructor.
	 */
	public Intent getResultIntent ()
	{
		return this.deliveryServicesData;
	}

	public int getNumberOfAttemptsDone ()
	{
		return numberOfAttemptsDone;
	}

	public String getErrorString ()
	{
		return errorString;
	}

	public String getLinkText ()
	{
		return mLinkText;
	}

	public boolean getReturnResult ()
	{
		return returnResult;
	}

	public boolean getSwitchModeToOnline()
	{
		return mSwitchModeToOnline;
	}

	public SignInActivity.SignInMode getRequestedAuthenticationType()
	{
		return mRequestedAuthenticationType;
	}

	public String getCallingPackage()
	{
		return mCallingPackage;
	}

	public int getOfflinePasswordMinLength() {
		return mOfflinePasswordMinLength;
	}

}
