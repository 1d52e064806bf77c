/*
 * Chooses the DNS setter: the legacy flag always selects the shell-command one. Otherwise API
 * level Prerequisites.L_API_LEVEL or higher selects the per-network one, and older levels the
 * per-interface one.
 */
package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;
import android.os.Build;

import com.cisco.android.nchs.permissions.Prerequisites;

public class DnsSetterFactory
{
   public static DnsSetter getInstance(Context context, boolean useLegacyDnsSetter)
   {
      if (useLegacyDnsSetter)
      {
         return new NativeDnsSetter(context);
      }
      else if(Build.VERSION.SDK_INT >= Prerequisites.L_API_LEVEL)
      {
         return new Android50DnsSetter(context);
      }
      else
      {
         return new NMSDnsSetter(context);
      }
   }
}
