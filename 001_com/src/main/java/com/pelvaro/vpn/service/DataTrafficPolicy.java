package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.IPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.util.RouteHelper;

import java.util.HashMap;
import java.util.List;

/**
 * DataTrafficPolicy is responsible for handling data packets
 */
public class DataTrafficPolicy extends TrafficPolicy {

  private final static VpnLogger m_logger = VpnLogger.getLogger("SplitTunnel");
  /*
       List of IP's which need to be excluded.
    */
  private HashMap<String, List<Integer>> mExcludeHash;

  /**
   * The map is kept by reference, so later changes to it affect which packets are excluded.
   */
  DataTrafficPolicy(HashMap<String, List<Integer>> excludeHash) {
    mExcludeHash = excludeHash;
  }
    /*
        Validates if the packet needs to be excluded or not
     */

  @Override
  void classify(Command cmd) {
    if (cmd instanceof IPPacket) {
      int destIp = ((IPPacket) cmd).getDestIPAddress();
      // The first list holding the destination switches the packet to mode 0 (local) and ends the
      // search. Null lists are skipped, and packets with no match keep their mode.
      for (List<Integer> values : mExcludeHash.values()) {
        if (values != null && values.contains(destIp)) {
          cmd.setTunMode(0);
          m_logger.d("Excluded packet for : " + RouteHelper.longToIP(destIp));
          break;
        }
      }
    }
  }
}
