/*
 * Lazily builds one process-wide HTC MDM executor and reads the MDM interface version from it,
 * with all static state guarded by a single lock object. Both public entry points call loadOnce
 * first, so whichever runs first does the setup and every later call only reads the cached fields
 * under the same lock. The executor is kept only if it starts without entering an error state and
 * then reports a non-empty version; otherwise the cached executor stays null.
 */
package com.tellelin.htcmdm;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.tellelin.htcmdm.opresult.OpResult_GetHtcMdmIfaceVersion;

public class HtcMdmExecutorLoader
{
    /**
     * Lock for every static field below; loadOnce and both getters take it, so a reader never sees
     * fields from a setup that is still running.
     */
    static Object syncObj;

    static
    { syncObj = new Object(); }

    static Logger logger = Logger.getLogger("htcmdm.HtcMdmExecutorLoader");

    /**
     * Becomes true at the start of the first loadOnce, before any work, so a failed setup is not
     * attempted again while these static fields live.
     */
    static        boolean                         checkDone                         = false;
    static        ZpHtcMdmExecutorPreferences     htcMdmExecutorPrefs               = null;
    static        boolean                         haveFullHtcMdmIfaceAvailable      = false;
    /**
     * The started executor, or null when the HTC API check failed, the executor could not start,
     * or its version could not be read.
     */
    static        IZpHtcMdmExecutor               htcMdmExecutor                    = null;
    static        String                          htcMdmVersion                     = null;
    /**
     * When true, load returns null even if an executor was started; getVersion does not look at
     * it.
     */
    static        boolean                         versionIsTooNew                   = false;

    // -- sets up the executor and fetches the HTC MDM version once; later calls return immediately
    private static void loadOnce(Context applicationContext)
    {
        synchronized (syncObj)
        {
            if (checkDone) return;
            // Set before the checks, so an exception or failure further down still leaves setup
            // marked done.
            checkDone=true;

            if (HtcMdmApiCheck.checkForHtcAPI()) haveFullHtcMdmIfaceAvailable = true;

            ZpHtcMdmExecutorPreferences ourPrefs = new ZpHtcMdmExecutorPreferences();
            ourPrefs.fileBasedInteractionTestDirName = "/sdcard/Download";
            ourPrefs.purgeFileBasedInteractionTestDirAtStartup = false;
            ourPrefs.supportSimulationOfHtcMdmApi = false;
            ourPrefs.hashSecretsInLog = true;

            // With simulation switched off just above, the executor is built only when
            // HtcMdmApiCheck.checkForHtcAPI() returned true.
            if (haveFullHtcMdmIfaceAvailable || (ourPrefs.supportSimulationOfHtcMdmApi))
            {
                try
                {
                    logger.i("NFW:  starting HTC MDM executor, have real HTC executor = " + Boolean.toString(haveFullHtcMdmIfaceAvailable) + ", want simulation = " + Boolean.toString(ourPrefs.supportSimulationOfHtcMdmApi));
                    ZpHtcMdmExecutor executor = new ZpHtcMdmExecutor(ourPrefs);
                    // The constructor can leave the executor in an error state; startExecutor is
                    // then skipped and htcMdmExecutor stays null.
                    if (!executor.isInErrorState())
                    {
                        try
                        {
                            executor.startExecutor(applicationContext);
                            // The field is assigned only after a clean start, so an exception from
                            // startExecutor leaves it null.
                            if (executor.isInErrorState())
                            { logger.e("NFW:  failed to start executor, state " + executor.subState.toString()); }
                            else
                            { htcMdmExecutor=executor; }
                        }
                        catch (Exception error)
                        {
                            logger.e("NFW:  failed to start HTC MDM executor [1], with exception, state " + executor.subState.toString());
                            logger.e("", error);
                        }
                    }
                }
                catch (Exception error)
                {
                    logger.e("NFW:  failed to start HTC MDM executor [2], with exception");
                    logger.e("", error);
                }

                try
                {
                    if (htcMdmExecutor != null)
                    {
                        if (ourPrefs.supportSimulationOfHtcMdmApi)
                        { htcMdmVersion="0.0.1"; }
                        else
                        {
                            OpResult_GetHtcMdmIfaceVersion versionResult;
                            versionResult = htcMdmExecutor.createOp_GetHtcMdmIfaceVersion().perform();
                            // A null or empty version counts as failure and is thrown into the
                            // catch below, which drops the executor.
                            if (versionResult.getResult_Version()==null || versionResult.getResult_Version().isEmpty())
                            { throw new Exception("could not fetch HTC MDM version"); }
                            htcMdmVersion=versionResult.getResult_Version();
                        }
                    }
                } catch (Exception error)
                {
                    // Dropping the executor here makes load return null whenever the version
                    // cannot be read, and htcMdmVersion also stays null.
                    htcMdmExecutor = null;
                    logger.e("NFW:  failed to fetch HTC MDM version, with exception");
                    logger.e("", error);
                }
            }
        }
    }


    public static IZpHtcMdmExecutor load(Context applicationContext)
    {
        loadOnce(applicationContext);
        synchronized (syncObj)
        { return (versionIsTooNew) ? (null) : (htcMdmExecutor); }
    }

    public static String getVersion(Context applicationContext)
    {
        // Returns null whenever setup produced no version, for example when no executor was
        // started.
        loadOnce(applicationContext);
        synchronized (syncObj)
        { return (htcMdmVersion); }
    }
}
