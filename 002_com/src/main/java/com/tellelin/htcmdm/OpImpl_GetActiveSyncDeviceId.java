/*
 * Fetches the ActiveSync device ID, preferring a value the executor has already cached over asking
 * the device-management interface. pushAlongInner reads mdmExec.knownAndCachedActiveSyncId under
 * htcExecutorLock. If an ID is cached and the MDM path has not been started, the ID is copied into
 * activeSyncDeviceId and the operation ends successfully. Otherwise the native call is started
 * once, and the operation ends with lowLevelOperationSucceeded when a low-level result is
 * available.
 */
package com.tellelin.htcmdm;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.op.Op_GetActiveSyncDeviceId;
import com.tellelin.htcmdm.opresult.OpResult_GetActiveSyncDeviceId;

class OpImpl_GetActiveSyncDeviceId extends OpImpl
                                   implements Op_GetActiveSyncDeviceId, OpResult_GetActiveSyncDeviceId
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
    public final OpResult_GetActiveSyncDeviceId
    perform()
    {
        return (OpResult_GetActiveSyncDeviceId) super.perform();
    }

    //
    // PUSH-ALONG
    //

    @Override
    public final void
    pushAlongInner()
    {
        String alrKnown;

        try
        {
            // The shared cache is read while holding htcExecutorLock, and the lock is released
            // before any branch runs, so the decision below works on this one snapshot.
            mdmExec.htcExecutorLock.lock();

            alrKnown = mdmExec.knownAndCachedActiveSyncId;
        }
        finally
        {
            mdmExec.htcExecutorLock.unlock();
        }

        // For example, with an ID cached and no MDM call made yet, the first push-along ends true
        // at once. With nothing cached, the MDM branch starts and later calls no longer use the
        // cache.
        if ((null != alrKnown) && (! committedToUsingMdmFacilities))
        {
            try
            {
                mdmExec.htcExecutorLock.lock();

                activeSyncDeviceId = alrKnown;

                mdmExec.logger.i("using already-cached ActiveSync Device ID " + activeSyncDeviceId);
            }
            finally
            {
                mdmExec.htcExecutorLock.unlock();
            }

            endOperation(true);
        }
        else if (! processedLowLevelOperationResult)
        {
            // once the MDM path is taken, later push-alongs stay on it even if an id gets cached meanwhile
            committedToUsingMdmFacilities   = true;

            initiateLowLevelOperationIfNotDoneAlready();

            if (lowLevelOperationResultIsAvailable())
            {
                processedLowLevelOperationResult = true;
                // The outcome comes from lowLevelOperationSucceeded and not from
                // activeSyncDeviceId, which this branch does not assign.
                endOperation(lowLevelOperationSucceeded());
            }
        }
        else
        {
            // Reached only after a low-level result has already been processed, so a repeat call
            // ends as failed.
            endOperation(false);// cannot perform multiple times
        }
    }

    //
    // GETTER METHODS, RESULT-RELATED
    //

    @Override
    public final String     getResult_ActiveSyncDeviceId()
    {
        return activeSyncDeviceId;
    }

    //
    // DEV-TEST-INJECTORS - result-related
    //

    public final void       setResultInjected_ActiveSyncDeviceId(String v)
    {
        activeSyncDeviceId = v;
    }

    //
    // DUMP
    //

    @Override
    protected final void
    dumpResultsInner(String indentString, Logger logger, boolean dumpVerbosely)
    {

        logger.i(indentString + "  a.s.-dev-id     :  " + activeSyncDeviceId);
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
            mdmExec.logger.i("initiating low-level native get-active-sync-device-id operation");
            // The return value is not used here. A failure to start is logged and rethrown.
            mdmExec.realHtcMdmIface.getActiveSyncDeviceId();
        }
        catch (Exception e)
        {
            mdmExec.logger.e("problems initiating low-level native get-active-sync-device-id operation", e);
            throw e;
        }
    }

    OpImpl_GetActiveSyncDeviceId(ZpHtcMdmExecutor e)
    {
        super(e);
    }

    // -----------------------------------------------------------------------
    // STATE
    // -----------------------------------------------------------------------

    // configuration
    // -------------------- none

    // operation-progress
    boolean processedLowLevelOperationResult = false;
    /**
     * Stays false on the cache path, and nothing in this class clears it once it is set.
     */
    boolean committedToUsingMdmFacilities    = false;

    // Low-level-Op-Result
    // -------------------- none
    
    // Result
    public String activeSyncDeviceId = null;
}
