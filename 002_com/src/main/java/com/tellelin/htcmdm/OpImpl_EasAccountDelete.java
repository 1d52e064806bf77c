/*
 * Removes an Exchange ActiveSync account, identified only by its email address, as a one-shot
 * device-management operation. The email setter works only before performance, and
 * checkWhetherReadyToPerform requires the address. Each pushAlongInner call starts the native
 * deleteEasAccount once and returns until a low-level result is available. It then maps rawResult
 * to accountRemoved or an errorCondition and ends the operation; later calls end it as failed.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_EasAccountDelete;
import com.tellelin.htcmdm.opresult.OpResult_EasAccountDelete;

class OpImpl_EasAccountDelete extends OpImpl
                              implements Op_EasAccountDelete, OpResult_EasAccountDelete
{
    //
    // SETTER METHODS, CONFIG-RELATED
    //

    @Override
    public final boolean checkWhetherReadyToPerform()
    {
        // The setter stores only non-empty strings, so non-null here means an address was actually
        // given.
        return (null != emailAddress);
    }

    @Override
    public final void   setParm_EmailAddress(String v)
    {
        // Outside the pre-performance status, or for a null or empty value, the address stays
        // unchanged and the attempt is logged as an error on loggerOtherThread.
        if (isInPrePerformanceStatus() &&
            ! ((null == v) || (v.isEmpty())))
        {
            emailAddress = v;
            return;
        }

        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountDelete set-parm-EmailAddress, current status " +
                status.toString() +
                ", ea [" + v + "]");
    }

    //
    // POLITE PAUSE
    // - shadows super().perform(), returning more-specific type
    //

    @Override
    public final OpResult_EasAccountDelete
    perform()
    {
        return (OpResult_EasAccountDelete) super.perform();
    }

    //
    // PUSH-ALONG
    //

    @Override
    public final void
    pushAlongInner()
    {
        // Once a result has been interpreted, any further push-along ends the operation as failed
        // and does not delete again.
        if (processedLowLevelOperationResult)
        {
            endOperation(false);// cannot perform multiple times
            return;
        }

        initiateLowLevelOperationIfNotDoneAlready();

        // Returning without endOperation leaves the operation running, and the next push-along
        // checks again.
        if (! lowLevelOperationResultIsAvailable()) return;

        // With simulation support on, no code is read, so the outcome is accountRemoved as it
        // stands: false unless setResultInjected_AccountRemoved changed it.
        if (! mdmExec.prefs.supportSimulationOfHtcMdmApi)
        {
            mdmExec.logger.i("interpreting result of exchange-active-sync-acct-delete");
            mdmExec.logger.i(
                "contacted HtcIfDevicePolicyManager to exchange-active-sync-acct-delete, result [" +
                    rawResult + "]");
            mdmExec.logger.d(
                "  will check against condition 'DPM_ERROR_REMOVE_EAS_ACCOUNT_SUCCESS'  [2]");
            mdmExec.logger.d(
                "  will check against condition 'DPM_ERROR_EAS_ACCT_DELETE_FAILED'      [-203]");

            // Only code 2 counts as success, and -203 and every other value leave accountRemoved
            // false. An unlisted code such as -9 becomes
            // "exchange_active_sync_acct_delete_failed_with_uncategorized_other_error_-9".
            if (2 == rawResult)
            {
                mdmExec.logger.i("exchange-active-sync-acct-delete operation succeeded");
                accountRemoved = true;
            }
            else if (-203 == rawResult)
            {
                mdmExec.logger.e("exchange-active-sync-acct-delete operation failed");
                errorCondition = "exchange_active_sync_acct_delete_failed";
            }
            else
            {
                mdmExec.logger.e(
                   "exchange-active-sync-acct-delete operation failed, unknown result [" +
                       rawResult + "]");
                errorCondition =
                    "exchange_active_sync_acct_delete_failed_with_uncategorized_other_error_" +
                        rawResult;
            }
        }

        // Set before endOperation, so the early-return branch at the top of this method catches
        // any repeat call.
        processedLowLevelOperationResult = true;
        endOperation(accountRemoved);
    }

    //
    // GETTER METHODS, RESULT-RELATED
    //

    @Override
    public final boolean    getResult_AccountRemoved()
    {
        return accountRemoved;
    }
    @Override
    public final String     getResult_ErrorCondition()
    {
        return errorCondition;
    }

    //
    // DEV-TEST-INJECTORS - result-related
    //

    public final void       setResultInjected_AccountRemoved(boolean v)
    {
        // The injectors set result fields directly, without any status check.
        accountRemoved = v;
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

        logger.i(indentString + "  email address   :  " + emailAddress);
        logger.i(indentString + "  rawResult       :  " + rawResult);
        logger.i(indentString + "  error-condition :  " + errorCondition);
        // acct-deleted is printed only when no error was recorded.
        if (null == errorCondition)
        {
            logger.i(indentString + "  acct-deleted    :  " + accountRemoved);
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
        try
        {
            mdmExec.logger.i(
                "initiating low-level native exchange-active-sync-acct-delete operation");
            // If starting the delete throws, the exception is logged and passed on.
            mdmExec.realHtcMdmIface.deleteEasAccount(emailAddress);
        }
        catch (Exception e)
        {
            mdmExec.logger.e(
                "problems initiating low-level native exchange-active-sync-acct-delete operation", e);
            throw e;
        }
    }

    OpImpl_EasAccountDelete(ZpHtcMdmExecutor e)
    {
        super(e);
    }

    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------

    // configuration
    String  emailAddress       = null;

    // operation-progress
    boolean processedLowLevelOperationResult = false;

    // Low-level-Op-Result
    public int rawResult    = -98764;

    // result
    boolean accountRemoved  = false;
    /**
     * Null means no failure was recorded. In this class only the failure branches of
     * pushAlongInner and its injector assign it.
     */
    String  errorCondition  = null;
}
