/*
 * Adds an Exchange ActiveSync account through the device-management interface as a one-shot
 * operation. Callers supply the account settings through the setParm methods while the operation
 * is still pre-performance, and checkWhetherReadyToPerform gates the start on the five required
 * strings. Each pushAlongInner call starts the native addEasAccount call once and returns until a
 * low-level result is available. It then maps rawResult to accountAdded or an errorCondition
 * string and ends the operation. The getters, the dev-test injectors and dumpResultsInner all read
 * or write these same result fields.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.htc.app.admin.EasAccountInfo;
import com.tellelin.htcmdm.op.Op_EasAccountAdd;
import com.tellelin.htcmdm.opresult.OpResult_EasAccountAdd;

class OpImpl_EasAccountAdd extends OpImpl
                           implements Op_EasAccountAdd, OpResult_EasAccountAdd
{
    //
    // SETTER METHODS, CONFIG-RELATED
    //

    @Override
    public final boolean checkWhetherReadyToPerform()
    {
        // Password and useSsl are not checked, because they start as an empty string and false, so
        // an add can start without their setters ever being called. The string setters reject null
        // and empty input, so a non-null field here holds a non-empty value.
        return (
            null != displayName &&
            null != emailAddress &&
            null != serverAddress &&
            null != domainName &&
            null != userName);
    }

    @Override
    public final void   setParm_DisplayName(String v)
    {
        // A value is stored only before performance starts and only if it is non-empty. Otherwise
        // the old value stays and an error goes to loggerOtherThread. The next four setters repeat
        // this pattern.
        if (isInPrePerformanceStatus() &&
            ! ((null == v) || (v.isEmpty())))
        {
            displayName = v;
            return;
        }

        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountAdd set-parm-DisplayName, current status " +
                status.toString() +
                ", dn [" + v + "]");
    }
    @Override
    public final void   setParm_EmailAddress(String v)
    {
        if (isInPrePerformanceStatus() &&
            ! ((null == v) || (v.isEmpty())))
        {
            emailAddress = v;
            return;
        }

        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountAdd set-parm-EmailAddress, current status " +
                status.toString() +
                ", ea [" + v + "]");
    }
    @Override
    public final void   setParm_ServerAddress(String v)
    {
        if (isInPrePerformanceStatus() &&
            ! ((null == v) || (v.isEmpty())))
        {
            serverAddress = v;
            return;
        }

        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountAdd set-parm-ServerAddress, current status " +
                status.toString() +
                ", sa [" + v + "]");
    }
    @Override
    public final void   setParm_DomainName(String v)
    {
        if (isInPrePerformanceStatus() &&
            ! ((null == v) || (v.isEmpty())))
        {
            domainName = v;
            return;
        }

        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountAdd set-parm-DomainName, current status " +
                status.toString() +
                ", dn [" + v + "]");
    }
    @Override
    public final void   setParm_UserName(String v)
    {
        if (isInPrePerformanceStatus() &&
            ! ((null == v) || (v.isEmpty())))
        {
            userName = v;
            return;
        }

        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountAdd set-parm-UserName, current status " +
                status.toString() +
                ", un [" + v + "]");
    }
    @Override
    public final void   setParm_Password(String v)
    {
        // Unlike the other string setters, this one accepts an empty password and refuses only
        // null, which keeps password non-null for the isEmpty call in dumpResultsInner.
        if (isInPrePerformanceStatus() && (null != v))
        {
            password = v;
            return;
        }

        // the password itself is never written to the log
        mdmExec.loggerOtherThread.e(
            "invalid Op_EasAccountAdd set-parm-Password, current status " +
                status.toString() +
                ", pw [" + ((null == v) ? "null" : "***") + "]");
    }
    @Override
    public final void   setParm_UseSsl(boolean v)
    {
        // A rejected call leaves useSsl at its previous value, which is false unless it was set
        // earlier.
        if (! isInPrePerformanceStatus())
        {
            mdmExec.loggerOtherThread.e(
                "invalid Op_EasAccountAdd set-parm-UseSsl, current status " +
                    status.toString() +
                    ", ssl [" + v + "]");
            return;
        }

        useSsl = v;
    }

    //
    // POLITE PAUSE
    // - shadows super().perform(), returning more-specific type
    //

    @Override
    public final OpResult_EasAccountAdd
    perform()
    {
        // Narrows the inherited perform result to this operation's result type, so callers can
        // reach getResult_AccountAdded without their own cast.
        return (OpResult_EasAccountAdd) super.perform();
    }

    //
    // PUSH-ALONG
    //

    @Override
    public final void
    pushAlongInner()
    {
        // Once the result has been interpreted, a further push-along ends the operation as failed
        // and does not repeat the account add.
        if (processedLowLevelOperationResult)
        {
            endOperation(false);// cannot perform multiple times
            return;
        }

        initiateLowLevelOperationIfNotDoneAlready();

        // Until a low-level result exists, the method returns without ending the operation, so it
        // must be pushed along again to finish.
        if (! lowLevelOperationResultIsAvailable()) return;


        // With simulation support on, rawResult is not read, so accountAdded and errorCondition
        // keep what they hold: false and null unless the injector methods set them.
        if (! mdmExec.prefs.supportSimulationOfHtcMdmApi)
        {
            mdmExec.logger.i("interpreting result of exchange-active-sync-acct-add");
            mdmExec.logger.i(
                "contacted HtcIfDevicePolicyManager to exchange-active-sync-acct-add, result [" +
                    rawResult + "]");
            mdmExec.logger.d(
                "  will check against condition 'DPM_ERROR_ADD_EAS_ACCOUNT_SUCCESS'  [1]");
            mdmExec.logger.d(
                "  will check against condition 'DPM_ERROR_EAS_ACCT_ADD_FAILED'      [-201]");

            mdmExec.logger.d(
                "  will check against condition 'DPM_ERROR_EAS_ACCT_ALREADY_EXISTS'  [-202]");

            // Exactly one branch runs. Success (1) and already-exists (-202) set accountAdded,
            // only the other two branches set errorCondition, and so the two results are never
            // both set.
            if (1 == rawResult)
            {
                mdmExec.logger.i("exchange-active-sync-acct-add operation succeeded");
                accountAdded = true;
            }
            else if (-201 == rawResult)
            {
                mdmExec.logger.e("exchange-active-sync-acct-add operation failed (other reason)");
                errorCondition = "exchange_active_sync_acct_add_failed_other";
            }
            else if (-202 == rawResult)
            {
                // this is DPM_ERROR_EAS_ACCT_ALREADY_EXISTS can't change the password etc. with this result code
                //    ASSUMING SUCCESS (ASSUMING THE PASSWORD DIDN'T ACTUALLY CHANGE!) !!
                mdmExec.logger.w("exchange-active-sync-acct-add operation \"succeeded\", but account" +
                                 " setting already existed and there is no recourse to change it" +
                                 " -- password, server, etc., may have changed, no way to detect" +
                                 " this!! assuming success and identical settings!");
                accountAdded = true;
            }
            else
            {
                mdmExec.logger.e(
                   "exchange-active-sync-acct-add operation failed, unknown result [" +
                       rawResult + "]");
                // The unknown code is kept in the string, so a rawResult of -7 gives
                // "exchange_active_sync_acct_add_failed_with_uncategorized_other_error_-7".
                errorCondition =
                    "exchange_active_sync_acct_add_failed_with_uncategorized_other_error_" +
                        rawResult;
            }
        }

        // Setting this before endOperation is what sends any later push-along into the early
        // failure branch at the top of this method.
        processedLowLevelOperationResult = true;
        endOperation(accountAdded);
    }

    //
    // GETTER METHODS, RESULT-RELATED
    //

    @Override
    public final boolean    getResult_AccountAdded()
    {
        return accountAdded;
    }
    @Override
    public final String     getResult_ErrorCondition()
    {
        return errorCondition;
    }

    //
    // DEV-TEST-INJECTORS - result-related
    //

    public final void       setResultInjected_AccountAdded(boolean v)
    {
        // The injectors write result fields directly, with no status check. In this class they are
        // the only way to set a result when simulation skips reading rawResult.
        accountAdded = v;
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

        logger.i(indentString + "  display name    :  " + displayName);
        logger.i(indentString + "  email address   :  " + emailAddress);
        logger.i(indentString + "  server address  :  " + serverAddress);
        logger.i(indentString + "  domain name     :  " + domainName);
        logger.i(indentString + "  user name       :  " + userName);
        // The password is shown either as *empty* or passed through hashForLog, and is never
        // printed as given.
        logger.i(indentString + "  password        :  " +
            (password.isEmpty()
                ? "*empty*"
                : hashForLog(password) ));
        logger.i(indentString + "  use-ssl         :  " + useSsl);
        logger.i(indentString + "  rawResult       :  " + rawResult);
        logger.i(indentString + "  error-condition :  " + errorCondition);
        // acct-added is printed only when no error string was recorded; after a failure, the
        // error-condition line alone reports the outcome.
        if (null == errorCondition)
        {
            logger.i(indentString + "  acct-added      :  " + accountAdded);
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
                "initiating low-level native exchange-active-sync-acct-add operation");
            EasAccountInfo eai = new EasAccountInfo(
                displayName, emailAddress, serverAddress, domainName, userName, password, useSsl);
            // If starting the call throws, the exception is logged and rethrown, so the work fails at once.
            mdmExec.realHtcMdmIface.addEasAccount(eai);
        }
        catch (Exception e)
        {
            mdmExec.logger.e(
                "problems initiating low-level native exchange-active-sync-acct-add operation", e);
            throw e;
        }
    }

    OpImpl_EasAccountAdd(ZpHtcMdmExecutor e)
    {
        super(e);
    }

    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------

    // configuration
    String  displayName     = null;
    String  emailAddress    = null;
    String  serverAddress   = null;
    String  domainName      = null;
    String  userName        = null;
    /**
     * Starts as an empty string rather than null, so the dump can call isEmpty even if
     * setParm_Password was never used.
     */
    String  password        = "";
    boolean useSsl          = false;

    // operation-progress
    boolean processedLowLevelOperationResult = false;

    // Low-level-Op-Result
    public int rawResult    = -98764;

    // result
    boolean accountAdded    = false;
    /**
     * Stays null on success, including the already-exists case, and dumpResultsInner uses this to
     * decide whether to print acct-added.
     */
    String  errorCondition  = null;
}
