/*
 * Keeps a list of the active network's IPv4 DNS servers, stored as ints, and reads it again from
 * the system only when a refresh flag is set. On Wi-Fi the list comes from DHCP info. On other
 * networks it comes from link properties, read by reflection up to API level P and through the
 * public API after that. As an Observer, update marks the list stale and compares the network's
 * type and subtype with the last ones seen. On a change it asks the running VPN service to
 * restart, and only one restart request is ever made. getdns returns the current server and
 * getNewDns steps to the next one.
 */
package com.pelvaro.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.google.common.annotations.VisibleForTesting;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.conn.util.InetAddressUtils;

public class RealDnsListUpdater implements Observer {
  private static final VpnLogger m_logger = VpnLogger.getLogger("RealDnsListUpdater");
  /**
   * Entries are IPv4 addresses packed into ints; only IPv4 addresses are ever added.
   */
  private ArrayList<Integer> dnsServers = new ArrayList<Integer>();
  /**
   * The value is -1 until the first successful refresh, and each refresh resets it to 0.
   */
  private int dnsServerIndex = -1;
  /**
   * The flag is volatile because update runs on the observer's thread while lookups may run on
   * another; it starts true so the first lookup reads the system.
   */
  private volatile boolean refresh = true;
  private Context con;
  private int mNetType;
  private int mNetSubType;
  boolean mNotConnected = false;
  /**
   * Once set, this flag makes every later update skip the change check for the life of this
   * object.
   */
  private boolean mRestartInQ = false;

  public RealDnsListUpdater(Context con) {
    this.con = con;
    dnsServers.clear();
    NetworkInfo inf = findActiveInt();
    if(inf != null) {
      mNetType = inf.getType();
      mNetSubType = inf.getSubtype();
    }
    // This primes the list and clears refresh, so later lookups reuse the cache until update runs.
    getdns();
  }

  public NetworkInfo findActiveInt(){
    ConnectivityManager connectivityManager =
            (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo mNetworkInfo = connectivityManager.getActiveNetworkInfo();
    if(mNetworkInfo != null){
      // An interface that is present but not connected is reported as null, so callers handle "no
      // network" as a single case.
      if(!mNetworkInfo.isConnected()){

        //an interface is present but it is not connected.
       mNetworkInfo = null;
      }
    }
    return mNetworkInfo;
  }

  private void updateNetTypes(NetworkInfo inf){
    mNetType = inf.getType();
    mNetSubType = inf.getSubtype();
  }

  /**
   * Returns true only for disconnected to connected, or for a connected network whose type or
   * subtype differs from the stored one. Going from connected to disconnected only records
   * mNotConnected and returns false.
   */
  private boolean checkIfChangedInterface(NetworkInfo inf){
    boolean retVal = false;

    if(mNotConnected){
      if(inf == null){
        // old: not connected, new : not connected
        m_logger.i("old : not connected : ,new : not connected ");
      } else {
        // old: not connected, new : is connected
        updateNetTypes(inf);
        mNotConnected = false;
        retVal = true;
        m_logger.i("old: not connected, new : connected : " + inf.getTypeName());
      }
    } else {
      if(inf == null){
        mNotConnected = true;
        m_logger.i("old: connected , new : not connected  ");
      } else {
        if (mNetType == inf.getType()) {
          if(mNetSubType == inf.getSubtype()){
            // no change in network
          } else {
            retVal = true;
            m_logger.i("old : " + mNetSubType + " new :  " + inf.getSubtype());
          }
        }else{
          m_logger.i("network change (now):  " + inf.getTypeName());
          retVal = true;
        }
      }
    }
    return retVal;
  }

  public int getAllDnsServers() {
    if (refresh) {

      // refresh is cleared before reading, so if no network is active the list stays empty until
      // the next update.
      refresh = false;
      dnsServers.clear();
      NetworkInfo networkInfo = findActiveInt();
      if(networkInfo == null) {
        m_logger.i("Network information for active interface returned null");
        return 0;
      }
      m_logger.i("Network now is : " + networkInfo.getTypeName() + " and subtype is : " + networkInfo.getSubtypeName());
      if (networkInfo.getTypeName().equals("WIFI")) {
        WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
          DhcpInfo dhcpIfno = wifiManager.getDhcpInfo();
          if (dhcpIfno != null) {
            // DhcpInfo holds the addresses in network byte order, and they are reversed to match
            // the ints built by ipToLong.
            dnsServers.add(networkToHostOrder(dhcpIfno.dns1));
            dnsServers.add(networkToHostOrder(dhcpIfno.dns2));
          }
        }
      } else {
        ConnectivityManager connectivityManager =
            (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
          addToDnsServers(getDnsServers(connectivityManager));
        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {

          m_logger.e("Exception thrown in getAllDnsServers", e);

        }
      }

      // A refresh always restarts server selection at the first entry.
      dnsServerIndex = 0;

    }
    return dnsServers.size();
  }

  @VisibleForTesting
  public Collection<InetAddress> getDnsServers(ConnectivityManager connectivityManager)
          throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
      Object linkProperties;
      Method getDnses;
      Collection<InetAddress> dnsServerAddresses = null;
      if (connectivityManager != null) {
          // Up to API level P the link properties are reached through hidden methods by
          // reflection; the getter is called getDnses before Lollipop and getDnsServers
          // afterwards.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
              Method getActiveLinkProperties =
                      connectivityManager.getClass().getMethod("getActiveLinkProperties",
                              (Class[]) null);
              linkProperties = getActiveLinkProperties.invoke(connectivityManager,
                      (Object[]) null);
              if (linkProperties != null) {
                  getDnses =
                          linkProperties.getClass().getMethod((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                                  ? "getDnses" : "getDnsServers"),
                                  (Class[]) null);
                  dnsServerAddresses = (Collection<InetAddress>) getDnses.invoke(linkProperties,
                          (Object[]) null);
              }
          } else {
              if (connectivityManager.getActiveNetwork() != null) {
                  LinkProperties lp =
                          connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
                  if (lp != null) {
                      dnsServerAddresses = lp.getDnsServers();
                  }
              }
          }
      }

      // null means there was no manager, no link properties or no active network.
      return dnsServerAddresses;
  }

  @VisibleForTesting
  public void addToDnsServers(Collection<InetAddress> dnsServerAddresses) {
    boolean iPv6AddressFound = false;
      if (dnsServerAddresses != null
              && dnsServers.isEmpty()) {
        for (InetAddress inetAddress :  dnsServerAddresses) {
          if(inetAddress instanceof Inet6Address){
            iPv6AddressFound = true;
          }
          String hostAddress;
          try {
            // If conversion throws UnknownHostException, the raw host address string is used, and
            // the IPv4 check below decides whether it is kept.
            hostAddress = RouteHelper.getIPv4Address(inetAddress.getHostAddress());
          } catch (UnknownHostException e) {
            hostAddress = inetAddress.getHostAddress();
          }

          m_logger.d("Attempting to add DNS server address: " + hostAddress);
          if(InetAddressUtils.isIPv4Address(hostAddress)) {
            // ipToLong's result is narrowed to int, keeping the same 32 bits as the Wi-Fi path.
            dnsServers.add((int) RouteHelper.ipToLong(hostAddress));
            m_logger.d("Adding IPv4 DNS server address: " + hostAddress);
          } else {
            m_logger.w("DNS server address is not IPv4, DNS server will not be used: " + hostAddress);
          }

        }

      } else {
        m_logger.e("No active interface with valid DNS servers was found.");
      }
      if(dnsServers.isEmpty() && iPv6AddressFound){
        m_logger.e("===== Only IPv6 DNS Servers were found for this connections, IPv6 DNS servers are not currently supported. =====");
      }
  }


  public int getdns() {
    if (getAllDnsServers() <= 0) {
      m_logger.w("No DNS Servers available");

      return 0;
    }

     // dnsServerIndex is valid here because a non-empty list implies that at least one refresh set
     // the index.
     return  dnsServers.get(dnsServerIndex);
  }

  public int getNewDns() {
    // Calling this can trigger a refresh, which resets the index to 0 before stepping.
    int numDnsServers = getAllDnsServers();
    if(numDnsServers > 0) {
      if (dnsServerIndex < 0) {
        // The index stops at the last server. With three servers, successive calls with no refresh
        // return entries 1, 2, 2, and so on.
        dnsServerIndex = 0;
      } else if (dnsServerIndex < numDnsServers - 1) {
        //If we have more Dns servers to use increase DnsServerIndex;
        dnsServerIndex++;
      }

      return dnsServers.get(dnsServerIndex);
    }

    return 0;
  }

  /*
   * Reverses the byte order of the given address.
   */
  int networkToHostOrder(int ip) {
    // Swaps bytes 0 and 3 and bytes 1 and 2; for example, 0x0100A8C0 becomes 0xC0A80001. The mask
    // on the first term undoes the sign extension of >> when the high byte is 0x80 or more.
    return (((ip & 0xff000000) >> 24) & 0xff)
        + ((((ip & 0x00ff0000) >> 16) << 8) & 0xff00)
        + ((((ip & 0x0000ff00) >> 8) << 16) & 0xff0000)
        + (((ip & 0x000000ff) << 24));
  }

  /**
   * Unprotects all sockets of the running VPN service.
   */
  void removeAllProtectedSocket() {
    try {
      // unProtectAll is called on the service's shared instance; an IOException is only logged.
      CitrixVpnService.getInstance().unProtectAll();
    } catch (IOException e) {
      m_logger.e("Got exception while unprotecting sockets");
    }
  }

  /**
   * Called with an Intent on connectivity changes. The DNS list is marked for refresh and,
   * when the active network changed, a VPN restart is triggered.
   */
  @Override
  public void update(Observable observable, Object data) {

    // data must be a non-null Intent.
    Intent in = (Intent)data;
    m_logger.i(" Action : " + in.getAction());
    m_logger.i("component : " + in.getComponent());
    if(in.getAction() != null && (in.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE"))){
      //Connected changed.
      boolean ifNoNet = in.getBooleanExtra("noConnectivity", false);
      m_logger.i("network availability status : " + ifNoNet);
    }
    // Every notification marks the cache stale, even when a restart is already queued.
    refresh = true;
    long updateTime =  System.currentTimeMillis();
    m_logger.i("realDnsListUpdater::update called at : " + updateTime);
    
    // If a vpn restart is already queued, ignore this change
    if(!mRestartInQ){
      NetworkInfo networkInfo = findActiveInt();
      boolean vpnReconnectRequired = checkIfChangedInterface(networkInfo);
      if(vpnReconnectRequired) {
        m_logger.i("Vpn Restart triggerred at : " + updateTime);
        // The flag is set before disconnectVPN, so notifications that arrive while the restart
        // runs do not request a second one.
        mRestartInQ = true;
        CitrixVpnService.getInstance().disconnectVPN(VpnConstants.MSG_RESTART_VPN_SERVICE);
      }
    }
  }
}
