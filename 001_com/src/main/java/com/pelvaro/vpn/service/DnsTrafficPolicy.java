package com.pelvaro.vpn.service;

import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.VpnLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DnsTrafficPolicy is responsible for handling DNS packets
 */

public class DnsTrafficPolicy extends TrafficPolicy {
  private final static VpnLogger m_logger = VpnLogger.getLogger("SplitDNS");
  //map containing query packet Transaction ID and corresponding requested mode
  public static Map<Integer, Integer> DNSTransactionIDMap = new ConcurrentHashMap<>(10);
  private CommandAdapter adapter = new DnsTrafficPolicyCommandAdapter();
    /*
       Variables holding split DNS configuration
     */
  private boolean isTruncateFlagSet;
  private List<String> mSuffixList;
  private int mSplitDns;


  DnsTrafficPolicy(boolean isTruncateFlagSet, List<String> suffixList, int splitDns) {
    this.isTruncateFlagSet = isTruncateFlagSet;
    mSuffixList = suffixList;
    mSplitDns = splitDns;
  }

  @Override
  void classify(Command cmd) {
    // Dispatch calls back into the adapter below, so only UDP and TCP packets reach the rules in
    // this policy.
    cmd.dispatch(adapter);
  }

  private Command processTCP(TCPPacket cmd) {


    if (cmd.getDestPort() == VpnConstants.DNS_PORT) {
      //TCP DNS Packets will adhere to 'local' tunnelling mode if the truncation Flag is NOT set on the MDX else will be using 'remote' tunnelling mode
      if (isTruncateFlagSet) {
        cmd.setTunMode(1);
      } else {
        cmd.setTunMode(0);
      }
    }

    return null;
  }

  private Command processUDP(UDPPacket cmd) {
    // Only traffic to port 53 is touched; other packets keep the mode set earlier.
    if (cmd.getDestPort() == VpnConstants.DNS_PORT) {
      // This cast relies on PacketProducer drawing port-53 UDP packets from the DNS pool.
      final DNSPacket dnsPacket = (DNSPacket) cmd;
      dnsPacket.parseDomain();
      // Branch order matters. Unmanaged apps and mode 1 always go local. In mode 3, non-A queries
      // go both ways before the suffix test, so only A queries are split by suffix.
      final String hostname = dnsPacket.getName();
      /*Evaluating splitDNS value
       *
       * 1 //Set split DNS to "Local"
       * 2 //Set split DNS to "Remote"
       * 3 //Both DNS local and remote mode is enabled
       *
       */
      if (!dnsPacket.isFromMDX() || mSplitDns == 1) {
        m_logger.d("Tunneling locally as DNS packet is from unmanaged app or SplitDNS is set to local");
        dnsPacket.setTunMode(0);
      } else if (!dnsPacket.isARecord() && mSplitDns == 3) {
                /* Internal,External(TunnelMode) DNS resolution when split DNS is set to both and the
                 * query is not an A record query
                 */
        m_logger.d("Tunneling both as DNS packet is not an A record query and SplitDNS is set to both");
        dnsPacket.setTunMode(2);
        // The map is static, so IDs recorded here outlive a policy rebuilt on reconnect.
        DNSTransactionIDMap.put(dnsPacket.getTransactionID(), 2);
      } else if (mSplitDns == 2 || hasNoDomain(hostname) || onSuffixList(hostname)) {
        m_logger.d("Tunneling remotely as SplitDNS is set to remote, hostname has no domain, or hostname is on the suffix list");
        dnsPacket.setTunMode(1);
      } else {
        m_logger.d("Tunneling locally as SplitDNS is set to both and hostname is not on the suffix list");
        dnsPacket.setTunMode(0);
      }
    }
    return null;
  }

  private boolean onSuffixList(String hostname) {
    if (mSuffixList != null) {
      for (String suffix : mSuffixList) {
        // This is a plain string match: "host.example.com" ends with "example.com". A null list
        // matches nothing.
        if (hostname.endsWith(suffix)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasNoDomain(String hostname) {
    // A single label such as "intranet" has no dot, so it is sent remotely.
    return !hostname.contains(".");
  }


  private class DnsTrafficPolicyCommandAdapter extends CommandAdapter {
    @Override
    public Command processUDPPacket(UDPPacket cmd) {
      return processUDP(cmd);
    }

    @Override
    public Command processTCPPacket(TCPPacket cmd) {
      return DnsTrafficPolicy.this.processTCP(cmd);
    }
  }
}
