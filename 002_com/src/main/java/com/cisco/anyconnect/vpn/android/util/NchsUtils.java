package com.cisco.anyconnect.vpn.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.aidl.NCHSState;
import com.cisco.android.nchs.aidl.NativeComponentInfo;
import com.cisco.android.nchs.permissions.Prerequisites;

import java.util.List;

/**
 * The util class which manipulates the NCHS feature.
 */
public final class NchsUtils
{
   private final static String ENTITY_NAME = "NchsUtils";

   private NchsUtils()
   {
      throw new IllegalAccessError("this class cannot be instantiated");
   }

   /**
    * Return whether the network component of the given package is installed.
    *
    * @param mNchs The instance of the NCHS
    * @param pkg The package name of the network component
    * @return true if the component is installed; otherwise false
    */
   public static boolean isNativeComponentInstalled(INetworkComponentHostService mNchs, String pkg)
   {
      // Null arguments throw, while a RemoteException returns false.
      if (null == mNchs || null == pkg)
      {
         throw new IllegalArgumentException("Unexpected null inputs");
      }

      NCHSReturnCodeParcel res;

      // just use the system level interface to check whether component is installed.
      try
      {
         res = mNchs.IsNetworkComponentInstalled(pkg);
      }
      catch (RemoteException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "Remote Exception occurred in NCHS aidl call.", e);
         return false;
      }

      // Only RESULT_OPERATION_COMPLETED counts as installed; every other code returns false.
      if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == res.getCode())
      {
         return true;
      }

      return false;
   }

   /**
    * Return whether NCHS feature is supported on this device or not.
    * Class which own the NCHS instance should check the device support first.
    *
    * @param mNchs The instance of the NCHS
    * @return true if the NCHS feature is supported; otherwise false
    */
   public static boolean isDeviceSupported(INetworkComponentHostService mNchs)
   {
      // Null throws, while a RemoteException or any code other than RESULT_OPERATION_COMPLETED
      // returns false.
      if (null == mNchs)
      {
         throw new IllegalArgumentException("Unexpected null inputs");
      }

      NCHSReturnCodeParcel response;

      try
      {
         response = mNchs.IsDeviceSupported();
      }
      catch (RemoteException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
            "Remote Exception occurred in NCHS aidl call.", e);
         return false;
      }

      if (NCHSReturnCode.RESULT_OPERATION_COMPLETED == response.getCode())
      {
         return true;
      }

      return false;
   }

   /**
    * This method is a client API to allow the VPN service to flag
    * the NCHS manager and specify if VPN status should always be
    * displayed.  The NCHS may choose to implement this feature.
    *
    * @param mNchs A handle to the NCHS API.
    */
   public static void SetDisplayNotification(INetworkComponentHostService mNchs, Context context, String
      notif, boolean value)
   {
      // Unlike the query methods, a null NCHS is only logged here and the method returns.
      if (null == mNchs)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null NCHS");
         return;
      }

      try
      {
         // A failure code or RemoteException is only logged, and the caller is not told.
         NCHSReturnCode res = mNchs.SetDisplayNotifications(context.getPackageName(), notif, value).getCode();
         if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != res)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to SetDisplayNotifications: "
               + res);
         }
      }
      catch (RemoteException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "got RemoteException trying to " +
            "SetDisplayNotifications", e);
      }
   }


   /**
    * Binds to the NCHS and asks it to shut down, unbinding afterwards.
    */
   public static void ShutdownService(final Context context, final String message)
   {
      if (null == context)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ShutdownService: no context");
         return;
      }

      // The connection unbinds itself on every path after a single ShutdownService request, so the
      // binding does not outlive that request.
      ServiceConnection nchsConnection = new ServiceConnection()
      {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service)
         {
            INetworkComponentHostService mInterface = INetworkComponentHostService.Stub.
               asInterface(service);
            if (null == mInterface)
            {
               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                  "failed to get NCHS interface.");

               // Unbinds before returning so that a failed interface lookup does not leave the
               // service bound.
               context.unbindService(this);
               return;
            }
            try
            {
               NCHSReturnCode res = mInterface.ShutdownService(context.getPackageName(), message).getCode();
               if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != res)
               {
                  AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to shutdown NCHS:" +
                     " " + res);
               }
            }
            catch (RemoteException e)
            {
               AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "got RemoteException trying" +
                  " to shutdown NCHS", e);
            }
            finally
            {
               // Unbinds whether the call completed, returned another code or threw.
               context.unbindService(this);
            }
         }

         @Override
         public void onServiceDisconnected(ComponentName name)
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "lost NCHS service");

            context.unbindService(this);
         }
      };

      // bindService is asynchronous, so the shutdown request runs later in onServiceConnected,
      // after this method has returned. BIND_AUTO_CREATE starts the service if it is not running.
      boolean bound = context.bindService(new Intent(context, NetworkComponentHostService.class),
         nchsConnection, Context.BIND_AUTO_CREATE);

      if (!bound)
      {
         // A bind failure is only logged, and the caller gets no result.
         AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "failed to bind to NCHS service");
      }
   }

   /**
    * Returns the NCHS state of this app's network component, or IDLE if it is not found.
    */
   private static NCHSState getNativeComponentState(Context context, INetworkComponentHostService nchsInterface)
   {
      // Matches on this app's package name. A missing entry and a RemoteException both end in
      // IDLE, and both log the "Did not find" error.
      List<NativeComponentInfo> components;
      try
      {
         components = nchsInterface.GetAllComponentInfo();
         // find the component of this package
         for (final NativeComponentInfo component : components)
         {
            if (component.getPackageName().equals(context.getPackageName()))
            {
               return component.getState();
            }
         }
      }
      catch (RemoteException e)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, e.toString());
      }

      AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Did not find NativeComponentInfo for " +
         context.getPackageName());
      return NCHSState.IDLE;
   }


   /**
    * Hides the notification when the component is ACTIVE with HAVE_AVF_PRIVS, or IDLE with no
    * on-demand request pending. A null interface leaves the setting unchanged.
    */
   public static void AdjustVpnNotificationDisplay(Context context, INetworkComponentHostService nchsInterface, Prerequisites.Permissions permissions, boolean isOnDemandPending)
   {
      if (null == nchsInterface)
      {
         AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Unexpected null NCHS");
         return;
      }

      NCHSState state = getNativeComponentState(context, nchsInterface);

      if (NCHSState.ACTIVE == state && Prerequisites.Permissions.HAVE_AVF_PRIVS == permissions)
      {
         // tell the NCHS not to display the notification
         NchsUtils.SetDisplayNotification(nchsInterface, context, "AnyConnect", false);
      }
      else if (NCHSState.IDLE == state && !isOnDemandPending)
      {
         // tell the NCHS not to display the notification while idle and nothing is pending
         NchsUtils.SetDisplayNotification(nchsInterface, context, "AnyConnect", false);
      }
      else
      {
         // Covers every other combination, including ACTIVE without AVF privileges and any other
         // state.
         NchsUtils.SetDisplayNotification(nchsInterface, context, "AnyConnect", true);
      }
   }
}
