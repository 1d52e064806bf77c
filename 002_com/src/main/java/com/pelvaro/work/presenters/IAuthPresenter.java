/*
 * Contract between the authentication flow and the screen that presents it. It covers showing a
 * screen, offline authentication, reading cached credentials, shared-device checkout and sending
 * online credentials.
 */
package com.pelvaro.work.presenters;

import android.content.Context;
import android.os.Messenger;

import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

public interface IAuthPresenter
{
	public void showScreen(final AuthToUIData authToUIData, boolean bSpinnerVisible, CustomDialog.CustomDialogListener dlgListener);

	/**
	 * Reports failure only by throwing DeliveryServicesException, since there is no return value
	 * to check.
	 */
	public void doOfflineAuth(DSClientExecutionContext context, String user, String password) throws DeliveryServicesException;

	public String extractCachedAdCredentials(DSClientExecutionContext context, String password) throws DeliveryServicesException;

	public void sharedDeviceCheckout();

	public void validateAndSendOnlineCredentials(AuthToUIData.DisplayMode displayMode, final String fileName, final String aliasName,
			final String password, final Context ctx, final Messenger msgr);

}
