package com.pelvaro.work.views;

import android.graphics.Bitmap;

import com.pelvaro.work.authcontroller.AuthToUIData;
import com.pelvaro.work.authcontroller.UiToAuthData;

/**
 * <h1>IAuthView</h1>
 * <p>It is used to display user interface . For example, hide spinner, errors and fragments.</p>
 * 
 */
public interface IAuthView {

	/**
	 * @return True if the view is finishing otherwise false
	 */
	public boolean isAuthViewFinishing();
	
	/**
	 * Displays Spinner
	 */
	public void showSpinner();

	/**
	 * Hides Spinner
	 */
	public void hideSpinner();

	/**
	 * @param authUiData : Display mode of the protocol dialog
	 * @param icon : Dialog icon
	 * @param showRequestCharacter : If true, shows the icon
	 * @param loginUpperCaseFlag : If true, show text to upper case
	 * @param title : Dialog title
	 * @param showComponentInfo : If true shows security component info dialog
	 * @param summary : Summary of the dialog
	 * @param hint : Hint text in dialog
	 * @param passcodeActionFlag : It indicates the action to be taken on the passcode
	 */
	void showAlphaNumericFragment(AuthToUIData.DisplayMode authUiData, Bitmap icon, boolean showRequestCharacter, boolean loginUpperCaseFlag, 
							String title, boolean showComponentInfo, String summary, String hint, int passcodeActionFlag);
		
	/**
	 * @param authUiData : Display mode of the protocol dialog
	 * @param icon : Dialog icon
	 * @param showRequestCharacter : If true, shows the icon
	 * @param loginUpperCaseFlag : If true, show text to upper case
	 * @param title : Dialog title
	 * @param showComponentInfo : If true shows security component info dialog
	 * @param summary : Summary of the dialog
	 * @param hint : Hint text in dialog
	 * @param passcodeActionFlag : It indicates the action to be taken on the passcode
	 * @param showClearSavedPasscodeOption : If true shows clear saved passcode check box below the hint
	 */
	void showAlphaNumericFragment(AuthToUIData.DisplayMode authUiData, Bitmap icon, boolean showRequestCharacter, boolean loginUpperCaseFlag, 
							String title, boolean showComponentInfo, String summary, String hint, int passcodeActionFlag,
							final boolean showClearSavedPasscodeOption);
		
	/**
	 * @param authUiData : Display mode of the protocol dialog
	 * @param minDigits : Minimum length of numeric input
	 * @param maxDigits : Maximum length of numeric input
	 * @param title : Dialog title
	 * @param summary : Summary of the dialog
	 */
	void showNumericFragment(final AuthToUIData.DisplayMode authUiData, final int minDigits, final int maxDigits,
			final String title, final String summary);

	/**
	 * @param authUiData : Display mode of the protocol dialog
	 * @param minDigits : Minimum length of numeric input
	 * @param maxDigits : Maximum length of numeric input
	 * @param title : Dialog title
	 * @param summary : Summary of the dialog
	 * @param showRememberCredentialsCheckbox : If true shows the remember credentials check box
	 */
	void showNumericFragment(final AuthToUIData.DisplayMode authUiData, final int minDigits, final int maxDigits, final String title, final String summary,
							 final boolean showRememberCredentialsCheckbox);

	/**
	 * @param authUiData : Display mode of the protocol dialog
	 */
	public void showFingerprintFragment(final AuthToUIData.DisplayMode authUiData);

	/**
	 * @param data : Contains data to be sent to auth manager
	 */
	public void onValidationComplete(final UiToAuthData data);
	
	/**
	 * Displays error
	 */
	public void showError(int errMsgResId);
}
