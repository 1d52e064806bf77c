/*
 * Installs a native component through a bound host service and reports the outcome to a callback.
 * InstallNativeComponents reports the start, then starts and binds the service; when the
 * connection arrives, onServiceConnected runs installNativeComponents. That method checks device
 * support and device info, removes any installed component, copies a helper binary plus an archive
 * and its signature out of assets, and hands the two copied paths to InstallNativeComponentTask.
 * The task calls the service's install and records this package's version code as a property. The
 * outcomes end in returnResult, which deletes the copied files, unbinds, broadcasts on success and
 * calls InstallEndCB; the static UpdateNeeded and getAvailableBuildVersion compare that stored
 * property with the current version code.
 */
package com.cisco.anyconnect.vpn.android.service.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// **************************************************************************

public class NativeComponentInstaller
{
  //**************************************************************************
  // Private Constants
  //**************************************************************************
      private static final String ENTITY_NAME = "NativeComponentInstaller";

  //***************************************************************************
  // Public Data Types
  //***************************************************************************

  public static enum ReturnCode
  {
    /**
     * The only value for which returnResult sends the install-complete broadcast.
     */
    SUCCESS,
    /**
     * installNativeComponents returns this when InstallNativeComponentTask will deliver the
     * result; onServiceConnected then only logs and does not call returnResult.
     */
    ASYNC_COMPLETION, // Not to be used in calling back to the consumer
    /**
     * Comes from a non-completed IsDeviceSupported check, or from the install call reporting
     * RESULT_PRECONDITIONS_NOT_MET.
     */
    DEVICE_NOT_SUPPORTED,
    /**
     * Comes from IsDeviceInfoAvailable reporting anything but completed, or throwing a
     * RemoteException.
     */
    DEVICE_INFO_NOT_AVAILABLE,
    ERROR,
    /**
     * Given only when a component was reported installed and the uninstall call itself returned
     * RESULT_OPERATION_ACCESS_APP_DATA.
     */
    ERROR_ACCESS_DATA,
    /**
     * Given only by the background task, when the install call reports RESULT_OPERATION_TIMED_OUT.
     */
    ERROR_TIMED_OUT
  }

  //***************************************************************************
  // Private Data Members
  //***************************************************************************

  /** Application context */
  private Context mContext;
  /** Reference to get results from the NCHS */
  private INetworkComponentHostService mNCHService;
  /** Holds reference to result callback */
  private IInstallNativeComponentsCB mCB;
  /** Cached path to signed native component archive */
  private String mNativeComponentArchivePath = null;
  /** Cached path to signature to native component archive */
  private String mNativeComponentSignaturePath = null;
  /** Used to examine and return results from binder remote call */
  private AsyncTask<String, Void, ReturnCode> mInstallerTask;
  /**
   * Binding callbacks that drive the install. The platform delivers them on the main thread, so
   * the synchronous checks in installNativeComponents run there, while the install call itself
   * runs in the task.
   */
  private	ServiceConnection mNCHSConnection = new ServiceConnection()
                                              {
                                                @Override
                                                public void onServiceConnected(ComponentName name, IBinder binder)
                                                  {
                                                    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");

                                                    // For a null binder asInterface yields null, and
                                                    // that case ends the attempt with ERROR.
                                                    mNCHService =  INetworkComponentHostService.Stub.asInterface(binder);

                                                    if ( mNCHService == null )
                                                      {
                                                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Stub.asInterface() failed.");
                                                        returnResult(ReturnCode.ERROR);
                                                        return;
                                                      }

                                                    // Maps the synchronous outcome. ASYNC_COMPLETION
                                                    // defers to the task. DEVICE_NOT_SUPPORTED,
                                                    // DEVICE_INFO_NOT_AVAILABLE and ERROR_ACCESS_DATA
                                                    // pass through unchanged, and any other code is
                                                    // reported as ERROR.
                                                    ReturnCode rc = installNativeComponents();
                                                    if (ReturnCode.ASYNC_COMPLETION == rc)
                                                      {
                                                        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME,
                                                                          "Install completing asynchronously by InstallNativeComponentTask.");
                                                      }
                                                    else if (ReturnCode.DEVICE_NOT_SUPPORTED == rc)
                                                      {
                                                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device not supported.");
                                                        returnResult(rc);
                                                      }
                                                    else if (ReturnCode.DEVICE_INFO_NOT_AVAILABLE == rc)
                                                      {
                                                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME,"No device info available");
                                                        returnResult(rc);
                                                      }
                                                    else if (ReturnCode.ERROR_ACCESS_DATA == rc)
                                                      {
                                                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Cannot access app data.");
                                                        returnResult(rc);
                                                      }
                                                    else
                                                      {
                                                        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to install native component.");
                                                        returnResult(ReturnCode.ERROR);
                                                      }
                                                  } // onServiceConnected

                                                @Override
                                                public void onServiceDisconnected(ComponentName name)
                                                  {
                                                    AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceDisconnected");
                                                    // Clearing the reference before returnResult makes
                                                    // cleanup skip unbindService for a connection that
                                                    // is already gone.
                                                    mNCHService = null;
                                                    returnResult(ReturnCode.ERROR);
                                                  } // onServiceDisconnected
                                              }; // ServiceConnection


//***************************************************************************

  public NativeComponentInstaller(Context context, IInstallNativeComponentsCB resultCB)
  {
    // mCB is called without a null check in InstallNativeComponents and returnResult, so a
    // non-null callback is a precondition.
    mContext = context;
    mCB = resultCB;
  } // NativeComponentInstaller

//***************************************************************************

  public void InstallNativeComponents()
  {
    // Sends a translated start message before any service work, so InstallStartCB precedes any
    // InstallEndCB of this attempt.
    mCB.InstallStartCB(UITranslator.getString(2131427589));
    // Returns at once; the result arrives later through mNCHSConnection or
    // InstallNativeComponentTask.
    startAndBindNCHS();
  } // InstallNativeComponents

  //***************************************************************************
  private void startAndBindNCHS()
  {

    // startService returns null when no matching service is found. Starting the service as well as
    // binding means the service is not destroyed merely because cleanup later unbinds.
    final ComponentName startNCHSReturnCode = mContext.startService(new Intent(mContext, NetworkComponentHostService.class));

    if ( startNCHSReturnCode == null )
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to start NCHS service");
        returnResult(ReturnCode.ERROR);
        return;
      }

    // The action is the AIDL interface name and the class is set explicitly, so the bind targets
    // that service inside this package.
    final Intent serviceIntent = new Intent(INetworkComponentHostService.class.getName());
    serviceIntent.setClassName(mContext, NetworkComponentHostService.class.getName());

    // BIND_AUTO_CREATE creates the service if needed. On a false return no connection callback
    // will follow, so the failure must be reported here.
    boolean bindReturnStatus = mContext.bindService(serviceIntent, mNCHSConnection, Context.BIND_AUTO_CREATE);

    if (!bindReturnStatus)
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to bind to NCHS service");
        returnResult(ReturnCode.ERROR);
      }
  } // startAndBindNCHS

//***************************************************************************

  private ReturnCode installNativeComponents()
  {
    // Both codes start as RESULT_OPERATION_ERROR, so a RemoteException leaves a defined value.
    // defaultResult is reused: it first holds the device-info code, then the installed-check code.
    NCHSReturnCode result = NCHSReturnCode.RESULT_OPERATION_ERROR;
    NCHSReturnCode defaultResult = NCHSReturnCode.RESULT_OPERATION_ERROR;

    // Check if the device is in list supported by native component.

    try
      {
        // If this call throws, the method logs the error and goes on to the device-info check
        // instead of returning DEVICE_NOT_SUPPORTED.
        result = mNCHService.IsDeviceSupported().getCode();

        if(!NCHSReturnCode.RESULT_OPERATION_COMPLETED.equals(result))
          {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported");
            return ReturnCode.DEVICE_NOT_SUPPORTED;
          }

      }
      catch(RemoteException e)
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
      }
    
    try
    {
      // Reaching the next step requires RESULT_OPERATION_COMPLETED here, so defaultResult is
      // COMPLETED when the installed check starts.
      defaultResult = mNCHService.IsDeviceInfoAvailable().getCode();
      if(!NCHSReturnCode.RESULT_OPERATION_COMPLETED.equals(defaultResult))
        {
          return ReturnCode.DEVICE_INFO_NOT_AVAILABLE;
        }
    }
    catch ( RemoteException e )
    {
      AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "got exception trying to determine device info presence", e);
      return ReturnCode.DEVICE_INFO_NOT_AVAILABLE;
    }

    // Check if the package is already installed.
    // If the check fails, the device info result is kept.

    try
      {
       // Because defaultResult is already COMPLETED, a RemoteException here makes the code treat
       // the component as installed. The uninstall below is then attempted, and its failure
       // returns an error.
       defaultResult = mNCHService.IsNetworkComponentInstalled(mContext.getPackageName()).getCode();
      }
      catch(RemoteException e)
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
      }

    //Handling for RESULT_OPERATION_ERROR & RESULT_DEVICE_STATE_NOT_MET

    if (!defaultResult.equals(NCHSReturnCode.RESULT_OPERATION_FAILED))
    {

     // Uninstall the native components.

      AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Uninstalling AnyConnect native components");

      // The uninstall is skipped only when the installed check returned RESULT_OPERATION_FAILED;
      // COMPLETED, ERROR and any other code attempt it. result is reset so a throwing uninstall
      // counts as not completed.
      result = NCHSReturnCode.RESULT_OPERATION_ERROR;
      try
      {
        result = mNCHService.UninstallNetworkComponent(mContext.getPackageName()).getCode();

      }
      catch(RemoteException e)
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
      }
      finally
      {
         // A failed uninstall aborts only when the component was reported installed. Example:
         // defaultResult RESULT_OPERATION_ERROR and an uninstall returning FAILED skips this
         // block, and the install goes on to copy files.
         if (defaultResult.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED))
             {
               if (!result.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED))
               {
                 AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Uninstall of native component failed.");
                 // Here defaultResult is COMPLETED, so only the uninstall's own code can select
                 // ERROR_ACCESS_DATA; any other uninstall failure returns ERROR.
                 if(NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA ==  defaultResult ||
                			 NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA ==  result ){
                   return ReturnCode.ERROR_ACCESS_DATA;
                 }
                 return ReturnCode.ERROR;
               }
             }
     }
   }

   // Copy the needed binaries
   try
   {
     // Copies the listed helper binary from assets into the bin directory and marks it executable.
     // Any exception, including InterruptedException, aborts with ERROR before the archive is
     // copied.
     installBinaries(new String[] { "busybox" });
   }
   catch (Exception e)
   {
     AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to install binaries", e);
     return ReturnCode.ERROR;
   }

   // Copy the file to a directory that the native component can access.
   try
   {
     // Choose between the pie and the non-pie Agent archive.
     if (Prerequisites.usePieDynamicExecutable(mContext))
       {
         // The PIE check picks the archive variant. Both branches copy a matching archive and
         // signature pair, each kept under its asset file name in the files directory.
         AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "installing pie Agent");
         // The copied paths are stored in fields so that returnResult's cleanup can delete them
         // whatever the outcome.
         mNativeComponentArchivePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie.zip");
         mNativeComponentSignaturePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie.sign");
       }

     else
       {
         AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "installing non-pie Agent");
         mNativeComponentArchivePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component.zip");
         mNativeComponentSignaturePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component.sign");
       }
   }
   catch (IOException e)
   {
     AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to copy native component file.", e);
     return ReturnCode.ERROR;
   }

   // Verify that the files were successfully copied to the default directories.
   if ( null == mNativeComponentArchivePath ||
        null == mNativeComponentSignaturePath )
     {
       // copyAssetToFilesDir returns null without throwing when closing its streams fails, so this
       // check covers copies that ended that way.
       AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to copy native component file.");
       return ReturnCode.ERROR;
     }

   // Install a new version of the native component asynchronously
   if ( mInstallerTask != null &&
           ! mInstallerTask.isCancelled() &&
             ( AsyncTask.Status.PENDING == mInstallerTask.getStatus() ||
                   AsyncTask.Status.RUNNING == mInstallerTask.getStatus() ))
     {
       // Task is currently running, do nothing until it completes.
       return ReturnCode.ASYNC_COMPLETION;
     }

   // If a previous task is still pending or running and was not cancelled, the code above returns
   // ASYNC_COMPLETION without starting a second install. Otherwise the archive and signature paths
   // are passed in that order, since doInBackground reads params[0] as the archive and params[1]
   // as the signature.
   mInstallerTask = new InstallNativeComponentTask().execute(
                         mNativeComponentArchivePath,
                             mNativeComponentSignaturePath);

   // The result is returned by onPostExecute once
   // the installation completes.
   return ReturnCode.ASYNC_COMPLETION;

  } // installNativeComponents

//***************************************************************************

  public void cancelInstall()
  {
    // cancel(true) may interrupt the background thread. A cancelled task never reaches
    // onPostExecute; cleanup and InstallEndCB run from onCancelled instead.
    if (mInstallerTask != null  && mInstallerTask.cancel(true))
      AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Cancelled Native Component Install.");
  } // cancelInstall

//***************************************************************************
// Private Classes
//***************************************************************************

  private class InstallNativeComponentTask extends AsyncTask<String, Void, ReturnCode>
  {
    /** Install native components to the default path. Return a value based on the Install result. */

    @Override
    protected ReturnCode doInBackground(String... params)
    {
      // Starting from ERROR means a wrong argument count, or a RemoteException from the install
      // call, yields ERROR.
      ReturnCode returnCode = ReturnCode.ERROR;

      AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Installing AnyConnect native components");

      // Exactly two parameters are expected: the archive path, then the signature path.
      if ( 2 != params.length )
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Invalid number of arguments");
      }
      else
      {

        String signedNativeComponentArchivePath = params[0];
        String nativeComponentArchiveSigPath = params[1];

        NCHSReturnCode installNetworkComponentReturnCode;

        try
        {
          // A blocking remote call made off the main thread. It passes this package's name, both
          // copied paths and this process's uid.
          installNetworkComponentReturnCode = mNCHService.InstallNetworkComponent(mContext.getPackageName(), signedNativeComponentArchivePath, nativeComponentArchiveSigPath, android.os.Process.myUid()).getCode();

          // Maps the service code: PRECONDITIONS_NOT_MET gives DEVICE_NOT_SUPPORTED, TIMED_OUT
          // gives ERROR_TIMED_OUT, any other code except COMPLETED gives ERROR, and COMPLETED goes
          // on to record the version.
          if (installNetworkComponentReturnCode.equals(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET))
          {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device not supported.");
            returnCode = ReturnCode.DEVICE_NOT_SUPPORTED;
          }
          else if (installNetworkComponentReturnCode.equals(NCHSReturnCode.RESULT_OPERATION_TIMED_OUT))
            {
              AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "InstallNetworkComponent timed out.");
              returnCode = ReturnCode.ERROR_TIMED_OUT;
            }
          else if (!installNetworkComponentReturnCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED))
          {
            AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "InstallNetworkComponent failed. NCHSReturnCode: " + installNetworkComponentReturnCode.name());
            returnCode = ReturnCode.ERROR;
          }

          else
          {
            // The version property is written only after a completed install.
            NCHSReturnCode setNetworkComponentReturnCode;

            try
            {
              // getAvailableBuildVersion reads the same version code of this app's package, which
              // each release raises. UpdateNeeded later compares it with the value stored here
              // under vpnagentver.
              String resNativeComponentVersion = String.valueOf(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
              AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Set native component version: " + resNativeComponentVersion);
              // The value is the decimal versionCode, so a versionCode of 1234 is stored as
              // "1234". getAvailableBuildVersion produces the same format.
              setNetworkComponentReturnCode = mNCHService.SetNetworkComponentProperty(mContext.getPackageName(), "vpnagentver", resNativeComponentVersion).getCode();

              // A failed property write turns an otherwise completed install into ERROR.
              if ( ! setNetworkComponentReturnCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED))
              {
                returnCode = ReturnCode.ERROR;
              }
              else
                {
                  returnCode = ReturnCode.SUCCESS;
                }

            }
            catch (RemoteException e)
            {
              // A RemoteException here leaves returnCode at ERROR even though the install call
              // completed.
              AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
            }
            catch (PackageManager.NameNotFoundException e)
            {
              AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package not found.", e);
              // The component itself was installed; only the version is not set.
              returnCode = ReturnCode.SUCCESS;
            }

          }

        }
        catch(RemoteException e)
        {
          AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
        }

      }

      // Unless the task was cancelled, this value reaches onPostExecute on the main thread.
      return returnCode;

    } // doInBackground

//***************************************************************************

    @Override
    protected void onPostExecute(ReturnCode returnCode)
    {
      // SUCCESS, DEVICE_NOT_SUPPORTED and ERROR_TIMED_OUT pass through; any other code is reported
      // as ERROR.
      switch(returnCode)
        {
        case SUCCESS:
          AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Successfully installed native components.");
          returnResult(returnCode);
          break;
        case DEVICE_NOT_SUPPORTED:
          AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device not supported.");
          returnResult(returnCode);
          break;
        case ERROR_TIMED_OUT:
          AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Operation timed out");
          returnResult(returnCode);
          break;
        default:
          AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Failed to install native component.");
          returnResult(ReturnCode.ERROR);
          break;
        }

    } // onPostExecute

    @Override
    protected void onCancelled()
    {
      AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Native component install cancelled.");
      // Cancellation is reported as ERROR, and returnResult still deletes the copied files and
      // unbinds.
      returnResult(ReturnCode.ERROR);
    } // onCancelled

  } // class InstallNativeComponentTask

//***************************************************************************
// Private Methods
//***************************************************************************

    /** Copy the specified file in the asset directory to the application's private directory
    *
    * @param assetPath path of the file being copied
    * @return path of the newly copied file, null on error
    * @throws IOException
    * @throws FileNotFoundException
    */
   private String copyAssetToFilesDir(String assetPath) throws IOException, FileNotFoundException
   {
     // A null asset path yields null without touching any file.
     if ( null == assetPath )
       {
         return null;
       }

     // Get file name from path
     String fileName = assetPath.substring(assetPath.lastIndexOf("/") + 1);
     // The destination is the files directory plus the last path segment. For example,
     // ".../vpnagentd/anyconnect_native_component.sign" becomes
     // "<filesDir>/anyconnect_native_component.sign".
     String destPath = mContext.getFilesDir().getAbsolutePath() + "/" + fileName;

     AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Copying " + assetPath + " to " + destPath);

     InputStream in = null;
     OutputStream out = null;
     try
       {
         in = mContext.getAssets().open(assetPath);
         // openFileOutput takes a bare name in the files directory, so it writes the same file
         // that destPath names. Without append mode it replaces any earlier copy.
         out = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
         copyFile(in, out);
         return destPath;
       }
       finally
       {
         try
           {
             if ( in != null )
               in.close();
             if ( out != null )
               {
                 // Flushed before closing so that buffered bytes reach the file.
                 out.flush();
                 out.close();
               }
           }
         catch (IOException e)
           {
             // Report the error and fail the copy.
             AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, e.getMessage());
             // A return inside finally overrides the try's return destPath and discards any
             // exception the try was propagating. A close failure therefore reaches the caller
             // only as null.
             return null;
           }
       }
   } // copyAssetToFilesDir

   //************************************************************************
   
   /**
    * Copy the files.
    *
    * @return false if OutputStream.write throws IndexOutOfBoundsException
    */
   private boolean copyFile(InputStream in, OutputStream out) throws IOException
   {
     // Copies in 1 KB chunks until the end of the input.
     byte[] buffer = new byte[1024];

     while (true)
       {
         // read may return fewer bytes than the buffer holds, so only that count is written. For
         // example, a 2500-byte asset is read as 1024, 1024 and 452 bytes, then -1.
         int endIndex = in.read(buffer);

         if (endIndex == -1)
           {
             break;
           }

         try
           {
             // IOExceptions from read or write propagate to the caller; only
             // IndexOutOfBoundsException is turned into a false return.
             out.write(buffer, 0, endIndex);
           }
         catch ( IndexOutOfBoundsException e )
           {
             AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "OutputStream.write failed.", e);
             return false;
           }
       }

     return true;
   } // copyFile

//***************************************************************************

  private void returnResult(ReturnCode rc)
  {	  
    // Cleanup runs before the callback, so the copied files are deleted and the service unbound by
    // the time InstallEndCB runs.
    cleanup();
    
    if (ReturnCode.SUCCESS == rc)
    	{
    		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Succesfully installed necessary components");
    		Intent appInstallCompleteIntent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE");
    		mContext.sendBroadcast(appInstallCompleteIntent);
    	}
    
    // Every call, successful or not, ends with InstallEndCB carrying the given code.
    mCB.InstallEndCB(rc);
  } // returnResult

//**************************************************************************

  private void installBinaries(String [] binaries) throws IOException, InterruptedException
  {
    // The bin directory comes from Globals, and each binary keeps its asset file name there.
    final File dstDir = Globals.GetBinDir( mContext );
  
    for ( String binary : binaries )
      {
        // The source is the native assets bin path plus a separator and the binary name.
        final String path = Globals.getNativeAssetsBinPath() + File.separator + binary;
        final String toPath = dstDir.toString() + File.separator + binary;
        FileUtils.CopyFileFromAssets( mContext, path, toPath );
        // Marked executable so the copied binary can be run from the bin directory.
        FileUtils.SetExecutable( toPath, true );
      }
  } // installBinaries

  //**************************************************************************

  private void cleanup()
  {
    try
      {
        // Removes the copied archive and signature. The result of delete is ignored, and the path
        // fields are not reset.
        if ( null != mNativeComponentArchivePath )
          {
            new File(mNativeComponentArchivePath).delete();           
          }

        if ( null != mNativeComponentSignaturePath )
          {
            new File(mNativeComponentSignaturePath).delete();
          }
      }
    catch ( SecurityException e)
      {
        AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Delete not allowed.", e);
      }

    // Unbinds only while a service reference is held; after onServiceDisconnected the reference is
    // null and the unbind is skipped. An IllegalArgumentException, thrown when not bound, is only
    // logged.
    if (mNCHService != null)
      {
        try
          {
            mContext.unbindService(mNCHSConnection);
          }
        catch ( IllegalArgumentException e )
          {
            AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Not bound to NCHS.", e);
          }
      }
  } // cleanup
  
  //**************************************************************************


  public static boolean UpdateNeeded(INetworkComponentHostService nchsService, String packageName, String availableVersion)
  {

    // A null available version means no update is reported.
    if (null == availableVersion)
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null availableVersion string");
        return false;
      }

    String installedVersion = "";
    // The service writes the stored property into this parcel's builder rather than returning it.
    StringBuilderParcel version = new StringBuilderParcel();
    try
      {
        // Only a RemoteException ends the check early, with false. Otherwise the text is read from
        // the parcel below.
        nchsService.GetNetworkComponentProperty(packageName, "vpnagentver", version);
      }
    catch ( RemoteException e )
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
        return false;
      }

    // The comparison is by text, not by number. For example, available "1234" against stored
    // "1233" gives true, and identical strings give false.
    installedVersion = version.getStringBuilder().toString();

    AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "AnyConnect native component available version: " + availableVersion +
                          " installed version: " + installedVersion);

    // An update is needed whenever the installed version differs from the available one.

    if (!availableVersion.equals(installedVersion))
      return true;
    else
      return false;

  } // UpdateNeeded

  //**************************************************************************

  public final static String getAvailableBuildVersion(Context context)
  {
    // Converts the package's versionCode to a decimal string, the same format the install task
    // stores under vpnagentver.
    try
      {
        // Returns null when the package is not found, which UpdateNeeded treats as no update
        // needed.
        return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
      }
    catch (PackageManager.NameNotFoundException e)
      {
        AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Package not found.", e);
        return null;
      }
  } // getAvailableBuildVersion

  //**************************************************************************
}

// **************************************************************************
