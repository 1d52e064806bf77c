/*
 * Runs a one-shot push-along operation that takes no parameters and exposes three results: the
 * string xyz, the flag dooFus1 and the number doofUs2. pushAlongInner starts the low-level work
 * once and ends with lowLevelOperationSucceeded when a result is available. A further push-along
 * ends the operation as failed. Results are read from public fields that the injector methods can
 * also set, and the constructor gives the operation a 300-second timeout.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_GetXYZ;
import com.tellelin.htcmdm.opresult.OpResult_GetXYZ;

class OpImpl_GetXYZ extends OpImpl
                              implements Op_GetXYZ, OpResult_GetXYZ
{
    //
    // SETTER METHODS, CONFIG-RELATED
    //

    @Override
    public final boolean checkWhetherReadyToPerform()
    {
        return true;
    }

    //
    // POLITE PAUSE
    // - shadows super().perform(), returning more-specific type
    //

    @Override
    public final OpResult_GetXYZ
    perform()
    {
        return (OpResult_GetXYZ) super.perform();
    }

    //
    // PUSH-ALONG
    //

    @Override
    public final void
    pushAlongInner()
    {
        // After the result has been processed, a repeat push-along ends the operation as failed.
        if (processedLowLevelOperationResult)
        {
            endOperation(false);// cannot perform multiple times
            return;
        }

        initiateLowLevelOperationIfNotDoneAlready();

        // With no result yet, the operation keeps running until a later call.
        if (! lowLevelOperationResultIsAvailable()) return;

        processedLowLevelOperationResult = true;
        endOperation(lowLevelOperationSucceeded());
    }

    //
    // GETTER METHODS, RESULT-RELATED
    //

    @Override
    public final String     getResult_XYZ()
    {
        return xyz;
    }
    public final boolean    getResult_dooFus1()
    {
        return dooFus1;
    }
    public final int        getResult_doofUs2()
    {
        return doofUs2;
    }

    //
    // DEV-TEST-INJECTORS - result-related
    //

    public final void       setResultInjected_XYZ(String v)
    {
        xyz = v;
    }
    public final void       setResultInjected_dooFus1(boolean v)
    {
        dooFus1 = v;
    }
    public final void       setResultInjected_doofUs2(int v)
    {
        doofUs2 = v;
    }

    //
    // DUMP
    //

    @Override
    protected final void
    dumpResultsInner(String indentString, Logger logger, boolean dumpVerbosely)
    {

        // xyz is passed through hashForLog, while the other two results are printed as they are.
        logger.i(indentString + "  xyz             :  " + hashForLog(xyz));
        logger.i(indentString + "  dooFus1         :  " + dooFus1);
        logger.i(indentString + "  doofUs2         :  " + doofUs2);
    }

    //
    // INITIATING PASS-ON-TO-MDM
    //
    @Override
    protected final void
    initiateLowLevelWork_Native()
      throws Exception
    {
        throw new Exception("not implemented");
    }

    OpImpl_GetXYZ(ZpHtcMdmExecutor e)
    {
        super(e);
        // Assigned after super(e), so this value replaces any timeoutSeconds the superclass
        // constructor set, here 300 seconds, or five minutes.
        timeoutSeconds = DEFAULT_TIMEOUT;
    }

    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------

    // default timeout for this operation (seconds)
    public static final int DEFAULT_TIMEOUT    = 300;

    // configuration
    // - none

    // operation-progress
    boolean processedLowLevelOperationResult    = false;

    // Low-level-Op-Result - none yet

    // result
    public String   xyz         = null;
    public boolean  dooFus1     = false;
    /**
     * The getters return these starting values (null, false and -1) unless something assigns the
     * fields.
     */
    public int      doofUs2     = -1;
}
