/*
 * Prompts the user for credentials in a modal dialog and hands back what was typed. A credential
 * type code chooses which fields appear. buildFormInterface turns it into three sparse maps, keyed
 * by 1-based field index, holding hint text, initial text and whether each field is masked, and
 * wraps them in a FormInterface that UIBuilder renders. The instance methods run the dialog on the
 * UI thread through the IUIActivityCallback, then read the outcome that the dialog callbacks left
 * in m_userInputMap or m_errCode. They throw DeliveryServicesException when m_errCode is no longer
 * StatusSuccess, as after a cancel or when no dialog could be shown. collectUserInputOnUIThread
 * builds the same form but shows it directly and reports through the caller's UIBuilderCallback.
 */
package com.pelvaro.work.authmanager.gui.credentialsgatherer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.pelvaro.work.IUIActivityCallback;
import com.pelvaro.work.IUIActivityThreadRunnable;
import com.pelvaro.work.authmanager.storefront.AuthCustomArgs;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.tellelin.R;

import java.util.HashMap;

public class CredentialsGatherer
{
    /**
     * Credential type codes; each one selects the hints, masked fields and initial text built
     * below, and a code not handled in a builder's switch leaves that builder's map empty.
     */
    public static final int              COLLECT_USERNAME                    = 1;

    public static final int              COLLECT_PASSWORD                    = 2;


    public static final int              COLLECT_RSAPASSCODE                 = 3;

    public static final int              COLLECT_RSAPASSOWRDPASSCODE         = 4;

    public static final int              COLLECT_CHANGEPASSWORD              = 5;

    public static final int              COLLECT_NEWPIN                      = 6;

    public static final int              COLLECT_NEXTTOKENCODE               = 7;

    public static final int              COLLECT_SINGLELINE                  = 8;

    public static final int              COLLECT_PIN                         = 9;

    public static final int              COLLECT_USERNAMEPASSWORD            = 10;

    public static final int              COLLECT_USERNAME_PASSWORD_DOMAIN    = 11;

    public static final int              COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN    = 12;
    public static final int              COLLECT_USERNAME_DOMAIN_SECURITYTOKEN    = 13;
    
    public static final int              COLLECT_OFFLINEPASSWORD   		 = 14;

    public static final int              COLLECT_OFFLINEPASSWORD_CHANGE      = 15;

    public static final int              COLLECT_GTA_EMAIL                   = 16;

    /**
     * Result map keys for fields 1 to 4, which UIBuilder assigns by field position whenever it is
     * not keying fields by their tags.
     */
    public static final String           COLLECT_FIRST_EDIT_TEXT             = "CollectFirstEditText";
    public static final String           COLLECT_SECOND_EDIT_TEXT            = "CollectSecondEditText";
    public static final String           COLLECT_THIRD_EDIT_TEXT             = "CollectThirdEditText";
    public static final String           COLLECT_FOURTH_EDIT_TEXT            = "CollectFourthEditText";

    /**
     * Supplies the visible activity and the UI-thread runner; when null, collectUserInput fails
     * with StatusErrorSilentAuthFailed without showing anything.
     */
    private IUIActivityCallback          m_uiCallback                        = null;

    /**
     * Outcome of the latest collectUserInput call; it is reset to StatusSuccess at the start of
     * that call and changed by the cancel callback or by the no-activity branches.
     */
    private AsyncTaskStatus              m_errCode                           = AsyncTaskStatus.StatusSuccess;

    /**
     * Set by the positive-button callback to the map UIBuilder filled; it is not cleared between
     * calls, so it keeps the previous answer until a new one is stored.
     */
    private HashMap<String, String>      m_userInputMap                      = null;
    private AuthCustomArgs               m_customAuthArgs                    = null;

    /**
     * Optional string resource ids; a null title id gives an empty title unless initialTextValue
     * supplies one, and null button ids let UIBuilder use its OK and Cancel defaults.
     */
    private Integer                      m_titleId;
    private Integer                      m_positiveButtonTextId;
    private Integer                      m_negativeButtonTextId;


    public CredentialsGatherer(IUIActivityCallback uiCallback, Integer resTitleId, Integer resPositiveButtonTextId,Integer resNegativeButtonTextId)
    {
        super();
               
        this.m_uiCallback = uiCallback;
          
        this.m_titleId = resTitleId;
        this.m_positiveButtonTextId = resPositiveButtonTextId;
        this.m_negativeButtonTextId = resNegativeButtonTextId;
        

    }


    
    /**
     * Shows one masked passcode field and returns its text as a char array. headingText is passed
     * as the field hint and replaces the default passcode hint when it is non-empty. resCapId is
     * resolved as the caption string. Throws DeliveryServicesException if no dialog can be shown
     * or the user cancels.
     */
    public char[] collectRsaPasscode(int resCapId, String headingText, boolean bDisplayAlert) throws DeliveryServicesException
    {
        HashMap<String, String> userInput = null;

        // COLLECT_USERNAME serves here as the field count: its value 1 makes UIBuilder build a
        // single field. The null initial text lets the title come from m_titleId.
        userInput = collectUserInput(CredentialsGatherer.COLLECT_USERNAME,
            headingText,
            null,
            CredentialsGatherer.COLLECT_RSAPASSCODE,
            resCapId,
            bDisplayAlert);

        // The single field's text is stored under the first-field key when UIBuilder keys fields
        // by position.
        return userInput.get(COLLECT_FIRST_EDIT_TEXT).toCharArray();
    }
    
    /**
     * Builds the three index maps once and captures them in an anonymous FormInterface, which
     * UIBuilder queries with indexes starting at 1. The field count is passed through unchanged
     * and does not depend on how many entries the maps hold.
     */
    private static FormInterface buildFormInterface(final Context act, final String formTitle, final int iNumEditText,
        String secretTextHint, String initialTextValue, final int iCollectCredentialType)
    {
        final SparseBooleanArray secretCredentialMap = buildSecretMap(iCollectCredentialType);
        final SparseArray<String> credentialHintMap = buildHintMap(act, secretTextHint, iCollectCredentialType);
        final SparseArray<String> initTextMap = buildInitTextMap(act, initialTextValue, iCollectCredentialType);

        return new FormInterface()
        {
            public String getDialogTitle()
            {
                return formTitle;
            }

            public int getNumInputFields()
            {
                return iNumEditText;
            }

            // Returns null when no initial value exists for the index, and UIBuilder takes null as
            // leaving the field's text alone.
            public String getInputTextInitialValue(int ndx)
            {
                if (initTextMap == null)
                {
                    return null;
                }

                if (initTextMap.get(ndx) == null)
                {
                    return null;
                }
                else
                {
                    return initTextMap.get(ndx);
                }

            }

            // A SparseBooleanArray answers false for an absent key, so an index with no entry is
            // shown as plain text.
            public boolean isInputTextSecret(int ndx)
            {
                return secretCredentialMap.get(ndx);
            }

            // Returns the hint for the index, or null when none was added; UIBuilder trims this
            // value, so every index it decorates needs an entry.
            public String getLabelDataText(int ndx)
            {
                if (credentialHintMap == null)
                {
                    return null;
                }

                if (credentialHintMap.get(ndx) == null)
                {
                    return null;
                }
                else
                {
                    return credentialHintMap.get(ndx);
                }
            }

            public String getCredentialID(int ndx)
            {
                return null;
            }

            // With a null error string, UIBuilder falls back to getDialogTitle for the dialog
            // title.
            public String getErrorString()
            {
                return null;
            }
        };
    }

    /**
     * Maps field indexes to hint strings for the given type. For COLLECT_PASSWORD,
     * COLLECT_RSAPASSCODE and the last field of the three passcode combination types, a non-empty
     * secretTextHint replaces the default resource string; all other fields use resource strings.
     * For example, COLLECT_USERNAME_DOMAIN_SECURITYTOKEN with hint "Token" gives 1 = user name
     * hint, 2 = domain hint, 3 = "Token".
     */
    private static SparseArray<String> buildHintMap(Context act, String secretTextHint, int iCollectCredentialType)
    {
        Resources res = act.getResources();
        final SparseArray<String> credentialHintMap = new SparseArray<String>();

        switch (iCollectCredentialType)
        {
            case CredentialsGatherer.COLLECT_USERNAME:

                // Adding hint for username
                credentialHintMap.put(1, res.getString(R.string.userNameHint));
                break;

            case CredentialsGatherer.COLLECT_PASSWORD:

                // Adding hint for Domain Password
                if (!TextUtils.isEmpty(secretTextHint))
                {
                    credentialHintMap.put(1, secretTextHint);
                }
                else
                {
                    credentialHintMap.put(1, res.getString(R.string.strPassword));
                }
                break;

            case CredentialsGatherer.COLLECT_RSAPASSCODE:

                // Adding hint for PASSCODE

                if (!TextUtils.isEmpty(secretTextHint))
                {
                    credentialHintMap.put(1, secretTextHint);
                }
                else
                {
                    credentialHintMap.put(1, res.getString(R.string.strPasscode));
                }
                break;

            case CredentialsGatherer.COLLECT_RSAPASSOWRDPASSCODE:

                // Adding hint for Domain Password
                credentialHintMap.put(1, res.getString(R.string.strPassword));  // Domain Password

                // Adding hint for PASSCODE
                if (!TextUtils.isEmpty(secretTextHint))
                {
                    credentialHintMap.put(2, secretTextHint);
                }
                else
                {
                    credentialHintMap.put(2, res.getString(R.string.strPasscode));  // RSA Passcode;
                }
                break;

            case CredentialsGatherer.COLLECT_CHANGEPASSWORD:

                // Adding hint for Old Password
                credentialHintMap.put(1, res.getString(R.string.oldPasswordHint));

                // Adding hint for New Password
                credentialHintMap.put(2, res.getString(R.string.newPasswordHint));

                // Adding hint for Confirm New Password
                credentialHintMap.put(3, res.getString(R.string.confirmNewPasswordHint));
                break;

            case CredentialsGatherer.COLLECT_NEWPIN:

                // Adding hint for New PIN
                credentialHintMap.put(1, res.getString(R.string.newPin));

                // Adding hint for Confirm New PIN
                credentialHintMap.put(2, res.getString(R.string.confirmNewPin));
                break;

            case CredentialsGatherer.COLLECT_NEXTTOKENCODE:

                // Adding hint for NEXTTOKENCODE
                credentialHintMap.put(1, res.getString(R.string.tokenCodeHint));
                break;

            // An empty hint still fills index 1, so the field has a non-null value for UIBuilder
            // to trim.
            case CredentialsGatherer.COLLECT_SINGLELINE:

                credentialHintMap.put(1, "");
                break;

            case CredentialsGatherer.COLLECT_PIN:

                credentialHintMap.put(1, res.getString(R.string.hintRSAPin));
                break;

            case CredentialsGatherer.COLLECT_USERNAMEPASSWORD:

                credentialHintMap.put(1, res.getString(R.string.userNameHint));
                credentialHintMap.put(2, res.getString(R.string.strPassword));
                break;

            case CredentialsGatherer.COLLECT_USERNAME_PASSWORD_DOMAIN:

                credentialHintMap.put(1, res.getString(R.string.userNameHint));
                credentialHintMap.put(2, res.getString(R.string.strPassword));
                credentialHintMap.put(3, res.getString(R.string.domainHint));
                break;

            case CredentialsGatherer.COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN:

                credentialHintMap.put(1, res.getString(R.string.userNameHint));
                credentialHintMap.put(2, res.getString(R.string.strPassword));
                credentialHintMap.put(3, res.getString(R.string.domainHint));

                // Adding hint for PASSCODE
                if (!TextUtils.isEmpty(secretTextHint))
                {
                    credentialHintMap.put(4, secretTextHint);
                }
                else
                {
                    credentialHintMap.put(4, res.getString(R.string.strPasscode));  // RSA Passcode;
                }
                break;
            case CredentialsGatherer.COLLECT_USERNAME_DOMAIN_SECURITYTOKEN:

            	credentialHintMap.put(1, res.getString(R.string.userNameHint));
          
            	credentialHintMap.put(2, res.getString(R.string.domainHint));

                // Adding hint for PASSCODE
                if (!TextUtils.isEmpty(secretTextHint))
                {
                    credentialHintMap.put(3, secretTextHint);
                }
                else
                {
                    credentialHintMap.put(3, res.getString(R.string.strPasscode));  // RSA Passcode;
                }
                break;
            case CredentialsGatherer.COLLECT_OFFLINEPASSWORD:
                // Adding hint for Domain Password
                credentialHintMap.put(1, res.getString(R.string.strPassword));

                credentialHintMap.put(2, res.getString(R.string.strReEnterOfflinePassword));
                break;
                
            case CredentialsGatherer.COLLECT_OFFLINEPASSWORD_CHANGE:
                // Adding hint for Old Password
                credentialHintMap.put(1, res.getString(R.string.oldOfflinePasswordHint));

                // Adding hint for New Password
                credentialHintMap.put(2, res.getString(R.string.newOfflinePasswordHint));

                // Adding hint for Confirm New Password
                credentialHintMap.put(3, res.getString(R.string.confirmOfflineNewPasswordHint));
                break;

            case CredentialsGatherer.COLLECT_GTA_EMAIL:
                credentialHintMap.put(1, "");
                break;

        }

        // A type with no case returns an empty map, which leaves every hint null.
        return credentialHintMap;
    }
    
    /**
     * Only the password-and-passcode type gets initial text, placed in field 1; every other type
     * returns an empty map, so no field is prefilled.
     */
    private static SparseArray<String> buildInitTextMap(Context act, String initialTextValue, int iCollectCredentialType)
    {
        final SparseArray<String> initTextMap = new SparseArray<String>();
        // Currently only hook up the initial text incase of Domain Password

        switch (iCollectCredentialType)
        {
            // Both callers in this class pass "", so field 1 is set to empty text rather than left
            // untouched.
            case CredentialsGatherer.COLLECT_RSAPASSOWRDPASSCODE:

                // Initial text for domain password
                if (initialTextValue != null)
                {
                    initTextMap.put(1, initialTextValue);
                }

                break;

            default:
                // do nothing now
        }

        return initTextMap;
    }
    
    /**
     * Marks which field indexes are masked as passwords. Indexes left out read as false, so a type
     * with no case shows every field as plain text. Single-field types such as COLLECT_SINGLELINE
     * and COLLECT_PIN are masked.
     */
    private static SparseBooleanArray buildSecretMap(int iCollectCredentialType)
    {
        final SparseBooleanArray secretCredentialMap = new SparseBooleanArray();

        switch (iCollectCredentialType)
        {
            case CredentialsGatherer.COLLECT_USERNAME:
            case CredentialsGatherer.COLLECT_GTA_EMAIL:

            	secretCredentialMap.put(1, false); // Not Secret, plain text

                break;

            case CredentialsGatherer.COLLECT_PASSWORD:
            case CredentialsGatherer.COLLECT_RSAPASSCODE:
            case CredentialsGatherer.COLLECT_NEXTTOKENCODE:
            case CredentialsGatherer.COLLECT_SINGLELINE:
            case CredentialsGatherer.COLLECT_PIN:

            	secretCredentialMap.put(1, true); // Secret, so treat like password

                break;

            case CredentialsGatherer.COLLECT_RSAPASSOWRDPASSCODE:
            case CredentialsGatherer.COLLECT_NEWPIN:

            	secretCredentialMap.put(1, true); // Secret, so treat like password
            	secretCredentialMap.put(2, true); // Secret, so treat like
                                          // password
                break;

            case CredentialsGatherer.COLLECT_CHANGEPASSWORD:

            	secretCredentialMap.put(1, true); // Secret, so treat like password
            	secretCredentialMap.put(2, true); // Secret, so treat like password
            	secretCredentialMap.put(3, true); // Secret, so treat like password

                break;

            case CredentialsGatherer.COLLECT_USERNAMEPASSWORD:

            	secretCredentialMap.put(1, false); // Not Secret, plain text
            	secretCredentialMap.put(2, true); // Secret, so treat like
                // password
                break;

            case CredentialsGatherer.COLLECT_USERNAME_PASSWORD_DOMAIN:

            	secretCredentialMap.put(1, false);
            	secretCredentialMap.put(2, true);
            	secretCredentialMap.put(3, false);

                break;

            case CredentialsGatherer.COLLECT_USERNAME_PASSWORD_DOMAIN_SECURITYTOKEN:

                secretCredentialMap.put(1, false);
                secretCredentialMap.put(2, true);
                secretCredentialMap.put(3, false);
                secretCredentialMap.put(4, true);

                break;
            case CredentialsGatherer.COLLECT_USERNAME_DOMAIN_SECURITYTOKEN:

            	secretCredentialMap.put(1, false);
            	secretCredentialMap.put(2, false);
            	secretCredentialMap.put(3, true);

            	break;
            case CredentialsGatherer.COLLECT_OFFLINEPASSWORD:

            	secretCredentialMap.put(1, true); // Secret, so treat like password
            	secretCredentialMap.put(2, true); // Secret, so treat like password

			break;

            case CredentialsGatherer.COLLECT_OFFLINEPASSWORD_CHANGE:

				secretCredentialMap.put(1, true); // Secret, so treat like password
				secretCredentialMap.put(2, true); // Secret, so treat like password
				secretCredentialMap.put(3, true); // Secret, so treat like password
 		break;

                        
        }
        return secretCredentialMap;
    }

    /**
     * Shows the form on the UI thread and returns the map of field texts. numInputFields picks the
     * layout. initialTextValue doubles as the dialog title when non-empty. caption may be a string
     * resource id or a string. The form itself always receives "" as initial text.
     */
    private HashMap<String, String> collectUserInput(int numInputFields, String secretTextHint, String initialTextValue, int iCollectCredentialType, Object caption, boolean bDisplayAlert)
        throws DeliveryServicesException
    {
        // Reset first, so that a cancel from an earlier call does not make this call throw.
        m_errCode = AsyncTaskStatus.StatusSuccess;
        if (m_uiCallback != null)
        {
            // Attempt to display the dialog:
            final Activity topActivity = m_uiCallback.getVisibleActivity();

            // A missing or finishing activity cannot host the dialog, so the call fails without
            // prompting.
            if (topActivity != null && !topActivity.isFinishing())
            {
                // The dialog runs inside this runnable. The positive and cancel callbacks store
                // their outcome in this object's fields before calling
                // notifyBackgroundThreadOnCompletion, and the checks below read those fields after
                // runOnUiThread returns.
                m_uiCallback.runOnUiThread(new IUIActivityThreadRunnable () {

                    public void run(IUIActivityCallback uiActivityCallback, final IUIActivityThreadRunnableCallback callback)
                    {
                    	Resources res = topActivity.getResources();
                    	// Title order: a non-empty initialTextValue first, then the m_titleId
                    	// string, then an empty title.
                    	String strTitle = initialTextValue;

                    	if (TextUtils.isEmpty(strTitle))
                    	{
                    		if (null != m_titleId)
                    		{
                    			strTitle = res.getString(m_titleId);
                    		}
                    		else
                    		{
                    			strTitle = "";
                    		}
                    	}

                    	String msgPositiveButton = null;
                    	String msgNegativeButton = null;

                    	
                    	if (null != m_positiveButtonTextId)
                    	{
                    		msgPositiveButton = res.getString(m_positiveButtonTextId);
                    	}
                    	
                    	if (null != m_negativeButtonTextId)
                    	{
                    		msgNegativeButton = res.getString(m_negativeButtonTextId);
                    	}
                    	
                        // An Integer caption is resolved as a string resource and a String is used
                        // as is; any other type gives no caption, which UIBuilder hides.
                        String captionText = null;
                        
                        if (caption instanceof Integer)
                        {
	                        if (null != caption)
	                        {
	                        	captionText = res.getString((Integer)caption);
	                        }
                        }
                        else if (caption instanceof String)
                        {
                        	captionText = (String) caption;
                        }

                        // Passing "" for initial text gives an empty field 1 for the RSA password
                        // and passcode type.
                        FormInterface form = buildFormInterface(topActivity, strTitle, numInputFields, secretTextHint, "", iCollectCredentialType);

                        UIBuilder uiBuilder = new UIBuilder(
                            form,
                            captionText,
                            msgPositiveButton,
                            msgNegativeButton,
                            topActivity, new UIBuilderCallback () {

                                // The map is UIBuilder's own instance, handed over by reference.
                                public void onPositiveButton(HashMap<String, String> map)
                                {
                                    m_userInputMap = map;
                                    callback.notifyBackgroundThreadOnCompletion();
                                
                                }

                                // Covers both the negative button and a dialog cancel; the status
                                // set here becomes a thrown DeliveryServicesException.
                                public void onCancel()
                                {
                                    m_errCode = AsyncTaskStatus.StatusUserCancelled;
                                    callback.notifyBackgroundThreadOnCompletion();
                                }
                            
                            },
                            bDisplayAlert, m_customAuthArgs);

                        uiBuilder.displayForm();

                    }
                });
            }
            else
            {
                m_errCode = AsyncTaskStatus.StatusErrorSilentAuthFailed;
            }

        }
        else
        {
            m_errCode = AsyncTaskStatus.StatusErrorSilentAuthFailed;
        }

        // Any status other than success, whether from a cancel or from the missing-activity
        // branches, becomes an exception carrying that status.
        if (m_errCode != AsyncTaskStatus.StatusSuccess)
        {
            throw new DeliveryServicesException(m_errCode);
        }
        return m_userInputMap;
    }
    
    /**
     * Static form of collectUserInput for callers that already hold an activity. It builds and
     * shows the dialog at once and returns without waiting, so results arrive only through the
     * supplied UIBuilderCallback. The title always comes from titleResId, null button ids give the
     * defaults, and authCustomArgs is passed to UIBuilder.
     */
    public static void collectUserInputOnUIThread(final Activity topActivity, int titleResId, int numInputFields, String secretTextHint, String initialTextValue, int iCollectCredentialType, Object caption, boolean bDisplayAlert, Integer positiveButtonTextId,Integer negativeButtonTextId
    		,UIBuilderCallback callback, AuthCustomArgs authCustomArgs)
        
    {
        
    	Resources res = topActivity.getResources();
    	String strTitle = res.getString(titleResId);
       
    	String msgPositiveButton = null;
    	String msgNegativeButton = null;
    	
    	if (null != positiveButtonTextId)
    	{
    		msgPositiveButton = res.getString(positiveButtonTextId);
    	}
    	
    	if (null != negativeButtonTextId)
    	{
    		msgNegativeButton = res.getString(negativeButtonTextId);
    	}
    	
        String captionText = null;
    
        if (caption instanceof Integer)
        {
            if (null != caption)
            {
            	captionText = res.getString((Integer)caption);
            }
        }
        else if (caption instanceof String)
        {
        	captionText = (String) caption;
        }

        // As in collectUserInput, the form is built with "" as initial text.
        FormInterface form = buildFormInterface(topActivity, strTitle, numInputFields, secretTextHint, "", iCollectCredentialType);

        UIBuilder uiBuilder = new UIBuilder(
            form,
            captionText,
            msgPositiveButton,
            msgNegativeButton,
            topActivity, 
            callback,
            bDisplayAlert, authCustomArgs);

        uiBuilder.displayForm();
    }

    /**
     * Asks for an email address in one plain-text field, with a caption from a string resource and
     * no alert icon, and returns the text. Throws DeliveryServicesException on cancel or when no
     * dialog can be shown.
     */
    public String collectGTAEmail() throws DeliveryServicesException
    {
        HashMap<String, String> userInput = null;
        // With an empty initialTextValue the title comes from m_titleId. The empty hint argument
        // has no effect, because the email type always sets its own empty hint.
        userInput = this.collectUserInput(CredentialsGatherer.COLLECT_USERNAME, "", "", CredentialsGatherer.COLLECT_GTA_EMAIL, R.string.strGTAEmailAcceptHint, false);
        return userInput.get(COLLECT_FIRST_EDIT_TEXT);
    }

}
