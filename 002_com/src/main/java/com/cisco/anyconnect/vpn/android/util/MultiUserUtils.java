/*
 * Supports Android multi-user handling by turning uids into user-free app ids, checking the
 * cross-user permission, and using reflection to reach hidden framework APIs that list other
 * users, fetch a package's info for a given user and read the current user id. The reflective
 * helpers swallow every failure and return a fallback: an empty list, null or 0. They log only
 * when the cause is not a SecurityException.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MultiUserUtils
{

   /**
    * The number Android uses to assign app Ids to new users.
    */
   public static final int ANDROID_MU_USER_RANGE = 100000;
   /**
    * The user id of the device owner.
    */
   public static final int DEVICE_OWNER = 0;
   private static final String ENTITY_NAME = "MultiUserUtils";
   public static final String INTERACT_ACROSS_USERS_PERMISSION = "android.permission.INTERACT_ACROSS_USERS_FULL";
   /**
    * Strip the user part from a uid.
    *
    * @param appId
    * @return the app id without the user offset.
    */
   public static int getUserFreeAppId(int appId)
   {
      // Removes the user offset, so uid 1010123 gives 10123 (user 10, app 10123); a uid below
      // 100000 comes back unchanged.
      return appId % ANDROID_MU_USER_RANGE;
   }
   /**
    * @return true if the app has MultiUserUtils.INTERACT_ACROSS_USERS_PERMISSION
    */
   public static boolean hasInteractAcrossUsersPermission(Context context)
   {
      return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(INTERACT_ACROSS_USERS_PERMISSION, context.getPackageName());
   }

   public static List<Integer> getAdditionalUserIds(Context context)
   {
      List<Integer> userIds = new ArrayList<>();
      try
      {
         Object userManager = context.getSystemService(Context.USER_SERVICE);
         // getUsers is looked up by name on the runtime class; any exception it throws reaches the
         // catch wrapped in an InvocationTargetException, which is why getCause is checked below.
         Method mGetUsers = userManager.getClass().getMethod("getUsers");
         List /*UserInfo*/ userInfos = (List) mGetUsers.invoke(userManager);
         Field id = Class.forName("android.content.pm.UserInfo").getField("id");
         for (Object userInfo : userInfos)
         {
            int userId = id.getInt(userInfo);
            // Skips user 0 so the list holds only the other users.
            if (userId == DEVICE_OWNER)
               continue;
            userIds.add(userId);
         }
      }
      catch (Exception e)
      {
         // A failure partway through the loop still returns the ids collected so far.
         if (!(e.getCause() instanceof SecurityException))
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getAdditionalUserIds failed", e);
         }
      }
      return userIds;
   }

   public static PackageInfo getPackageInfo(String pkg, int flags, int userId)
   {
      PackageInfo pkgInfo = null;
      try
      {
         final Class serviceManager = Class.forName("android.os.ServiceManager");
         final Method mGetService = serviceManager.getMethod("getService", String.class);
         // A null receiver works because getService is static; the result is the raw binder of the
         // package service.
         Object pkgObj = mGetService.invoke(null, "package");

         final Class stubClass = Class.forName("android.content.pm.IPackageManager$Stub");
         final Method mAsInterface = stubClass.getMethod("asInterface", IBinder.class);
         Object pkgStub = mAsInterface.invoke(null, pkgObj);

         // The three-argument lookup takes the user id, so it can query a package installed for
         // another user.
         final Method mGetPackageInfo = pkgStub.getClass().getMethod("getPackageInfo", String.class, int.class, int.class);
         pkgInfo = (PackageInfo) mGetPackageInfo.invoke(pkgStub, pkg, flags, userId);
      }
      catch (Exception e)
      {
         if (!(e.getCause() instanceof SecurityException))
         {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "getPackageInfo failed", e);
         }
      }

      return pkgInfo;
   }

   public static int myUserId()
   {
      int userId = 0;
      try
      {
         Class userHandle = Class.forName("android.os.UserHandle");
         Method myUserId = userHandle.getMethod("myUserId");
         return (int) myUserId.invoke(null);
      }
      catch (Exception e)
      {
         /* fall back to the device owner */
      }
      // Falls back to 0, which is DEVICE_OWNER.
      return userId;
   }
}
