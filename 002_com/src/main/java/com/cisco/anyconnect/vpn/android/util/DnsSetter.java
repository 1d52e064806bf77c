package com.cisco.anyconnect.vpn.android.util;

import android.content.Context;

import java.util.List;

/**
 * Base for the strategies chosen by DnsSetterFactory. Subclasses keep the Context for platform
 * lookups.
 */
public abstract class DnsSetter
{
   protected final Context mContext;

   public DnsSetter(Context context)
   {
      mContext = context;
   }

   /**
    * Sets the DNS options for the VPN connection.
    *
    * @return true if DNS setup succeeded, false otherwise
    */
   public abstract boolean setDns(String tunName, String searchDomain, List<String> dnsServers);

   /**
    * Restores the DNS options set by setDns.
    *
    * @return true if DNS restoral succeeded, false otherwise
    */
   public abstract boolean restoreDns(String tunName);
}
