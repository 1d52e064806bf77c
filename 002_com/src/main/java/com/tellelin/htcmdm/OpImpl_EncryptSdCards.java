/*
 * Asks the HTC device policy interface to encrypt the SD cards and reports whether encryption
 * became active. When simulation is supported, pushAlongInner goes through the shared low-level
 * operation path and ends with its success flag. Otherwise it calls encryptSDcards synchronously
 * within a single push-along, maps the returned code to encryptionIsActive or errorCondition, and
 * ends the operation. The getters, injectors and dumpResultsInner read the same result fields.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_EncryptSdCards;
import com.tellelin.htcmdm.opresult.OpResult_EncryptSdCards;

class OpImpl_EncryptSdCards extends OpImpl
                            implements Op_EncryptSdCards, OpResult_EncryptSdCards
{
    //
    // SETTER METHODS - none
    //

    @Override
    public final boolean checkWhetherReadyToPerform()
    {
    	// this instance has no configuration parameters to set
        return true;
    }

    //
    // POLITE PAUSE
    // - shadows super().perform(), returning more-specific type
    //

    @Override
    public final OpResult_EncryptSdCards
    perform()
    {
        return (OpResult_EncryptSdCards) super.perform();
    }

    //
    // PUSH-ALONG
    // - when simulating, goes through the normal low-level path
    // - otherwise calls the MDM interface directly and synchronously
    //

    @Override
    public final void
    pushAlongInner()
    {
        // In simulation, the outcome comes only from lowLevelOperationSucceeded(); rawResult and
        // the result fields are not set on this path.
        if (mdmExec.prefs.supportSimulationOfHtcMdmApi)
        {
            // This flag covers only the simulated path; the direct path below ends the operation
            // within the same call.
            if (processedLowLevelSimulatedOperationResult)
            {
                endOperation(false);// cannot perform multiple times
                return;
            }

            initiateLowLevelOperationIfNotDoneAlready();

            if (! lowLevelOperationResultIsAvailable()) return;

            processedLowLevelSimulatedOperationResult = true;
            endOperation(lowLevelOperationSucceeded());
            return;
        }
        else if (null == mdmExec.realHtcMdmIface)
        {
            // With no real interface, the method returns without ending the operation, so it stays
            // open for a later push-along.
            return;
        }

        try
        {
            mdmExec.logger.i("now encrypting SD cards");
            // Unlike the asynchronous operations, rawResult is assigned here from the synchronous
            // return value.
            rawResult = mdmExec.realHtcMdmIface.encryptSDcards();
            mdmExec.logger.i("contacted HtcIfDevicePolicyManager to encrypt SD cards, result [" + rawResult + "]");
            mdmExec.logger.d("  will check against condition 'SD_ENCRYPTION_STATUS_ACTIVE'             [2]");
            mdmExec.logger.d("  will check against condition 'SD_ENCRYPTION_STATUS_NO_SDCARD'          [0]");
            mdmExec.logger.d("  will check against condition 'SD_ENCRYPTION_STATUS_PASSWORD_REQUIRED'  [1]");
            // Code 2 means active; 0 and 1 get named errors. Any other code is appended, so a
            // result of 7 gives "encrypt_sd_card_failed_with_unknown_status_7".
            if (2 == rawResult)
            {
                mdmExec.logger.i("SD card encryption status is now active");
                encryptionIsActive = true;
            }
            else if (0 == rawResult)
            {
                mdmExec.logger.e("could not encrypt SD cards, claim is that no SD card found");
                errorCondition = "encrypt_sd_card_failed_with_missing_sd_card";
            }
            else if (1 == rawResult)
            {
                mdmExec.logger.e("could not encrypt SD cards, claim is that password is required");
                errorCondition = "encrypt_sd_card_failed_with_demand_for_password";
            }
            else
            {
                mdmExec.logger.e("could not encrypt SD cards, unknown result [" + rawResult + "]");
                errorCondition = "encrypt_sd_card_failed_with_unknown_status_" + rawResult;
            }

            // The operation ends as successful only if encryptionIsActive is true, either from
            // code 2 here or from an earlier injected value.
            endOperation(encryptionIsActive);
        }
        catch (Exception e)
        {
            // On an exception, errorCondition stays null, so dumpResultsInner still prints
            // encrypt-active, with its current value, false unless injected.
            mdmExec.logger.e("there were problems encrypting SD cards");
            mdmExec.logger.e("", e);
            endOperation(false);
        }
    }

    //
    // GETTER METHODS, RESULT-RELATED
    //

    @Override
    public final boolean    getResult_EncryptionIsActive()
    {
        return encryptionIsActive;
    }
    @Override
    public final String     getResult_ErrorCondition()
    {
        return errorCondition;
    }

    //
    // DEV-TEST-INJECTORS - result-related
    //

    public final void       setResultInjected_EncryptionIsActive(boolean v)
    {
        encryptionIsActive = v;
    }
    public final void       setResultInjected_ErrorCondition(String v)
    {
        errorCondition = v;
    }

    //
    // DUMP
    //

    @Override
    protected final void
    dumpResultsInner(String indentString, Logger logger, boolean dumpVerbosely)
    {

        logger.i(indentString + "  rawResult       :  " + rawResult);
        logger.i(indentString + "  error-condition :  " + errorCondition);
        if (null == errorCondition)
        {
            logger.i(indentString + "  encrypt-active  :  " + encryptionIsActive);
        }
    }

    //
    // INITIATING PASS-ON-TO-MDM
    //
    	
    	@Override
        protected final void
        initiateLowLevelWork_Native()
          throws Exception
        {
            throw new Exception("not implemented *** because not used ***");
        }

    OpImpl_EncryptSdCards(ZpHtcMdmExecutor e)
    {
        super(e);
    }

    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------

    // configuration
    // -------------------- none

    // operation-progress
    boolean processedLowLevelSimulatedOperationResult    = false;
    
    // Low-level-Op-Result
    public int rawResult    = -98764;

    // result
    boolean encryptionIsActive  = false;
    /**
     * errorCondition is null on success and on the exception path; it is set only for a recognised
     * failure code.
     */
    String  errorCondition  = null;
}
