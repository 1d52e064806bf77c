/*
 * Reads the HTC MDM API version string. When simulation is supported, pushAlongInner runs the
 * shared low-level path once and ends with its success flag. Otherwise it calls getEdmVersion
 * synchronously, treats a null or empty answer as a failure, and ends the operation.
 * getResult_Version substitutes a placeholder when no version was stored.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_GetHtcMdmIfaceVersion;
import com.tellelin.htcmdm.opresult.OpResult_GetHtcMdmIfaceVersion;

class OpImpl_GetHtcMdmIfaceVersion extends OpImpl
                                   implements Op_GetHtcMdmIfaceVersion, OpResult_GetHtcMdmIfaceVersion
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
    public final OpResult_GetHtcMdmIfaceVersion
    perform()
    {
        return (OpResult_GetHtcMdmIfaceVersion) super.perform();
    }
    
    //
    // PUSH-ALONG
    // - when simulating, goes through the normal low-level path
    // - otherwise queries the MDM interface directly and synchronously
    //
    
    @Override
    public final void
    pushAlongInner()
    {
        // In simulation, version is not set by this class, so getResult_Version returns the
        // placeholder unless a value was injected.
        if (mdmExec.prefs.supportSimulationOfHtcMdmApi)
        {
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
            // Without a real interface, the operation is left open rather than ended.
            return;
        }
        try
        {
            mdmExec.logger.i("now consulting HtcIfDevicePolicyManager for HTC MDM API version");
            // version is assigned before the check. An empty answer therefore stays in version
            // after the failure, and getResult_Version then returns "" rather than the
            // placeholder.
            version = mdmExec.realHtcMdmIface.getEdmVersion();
            if ((null == version) || (version.isEmpty()))
            {
                // The exception goes to the catch below, which logs it and ends the operation as
                // failed.
                throw new Exception("HtcIfDevicePolicyManager unexpected returned a null-or-empty version");
            }
            mdmExec.logger.i("consulted HtcIfDevicePolicyManager for HTC MDM API version, result [" + version + "]");
            endOperation(true);
        }
        catch (Exception e)
        {
            mdmExec.logger.e("there were problems consulting HtcIfDevicePolicyManager for HTC MDM API version", e);
            endOperation(false);
        }
    }
    
    //
    // GETTER METHODS, RESULT-RELATED
    //

    @Override
    public final String     getResult_Version()
    {
        // Only null maps to "_UNKNOWN_HTC_MDM_VERSION_"; an empty string is returned as is.
        return (null == version)
                ? "_UNKNOWN_HTC_MDM_VERSION_"
                : version;
    }
    
    //
    // DEV-TEST-INJECTORS - result-related
    //
    
    public final void       setResultInjected_Version(String v)
    {
        version = v;
    }

    //
    // DUMP
    //
    
    @Override
    protected final void
    dumpResultsInner(String indentString, Logger logger, boolean dumpVerbosely)
    {

        logger.i(indentString + "  version         :  " + version);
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
	
    OpImpl_GetHtcMdmIfaceVersion(ZpHtcMdmExecutor e)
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
    // -------------------- none

    // result
    public String version = null;
}
