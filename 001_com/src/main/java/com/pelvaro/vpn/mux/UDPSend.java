/*
 * Routes each outgoing UDP packet by its tunnel mode. Some DNS A queries are answered at once,
 * local DNS is resolved through a resolver, other local traffic goes over protected direct
 * connections, and fragments are gathered into datagrams bound for the gateway. Packets arrive
 * through process, which dispatches to the command adapter and then processUDP. Results leave
 * either as the returned command or later through CommandStageAdapter.send, which tags output port
 * 1 and calls postProcess. The local DNS server address is kept in a static field shared by all
 * instances, and the default Lookup resolver is rebuilt only when that address changes.
 */
package com.pelvaro.vpn.mux;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Opcode;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import com.pelvaro.vpn.commandprocessor.SISOCommandProcessor;
import com.pelvaro.vpn.commandprocessor.StageAdapter;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.CommandAdapter;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.DataPacket;
import com.pelvaro.vpn.commands.UDPDatagram;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.dns.ReverseDnsCache;
import com.pelvaro.vpn.dns.SimpleResolver;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.vpn.service.ConnectionParameters;
import com.pelvaro.vpn.service.DnsTrafficPolicy;
import com.pelvaro.vpn.service.VpnConstants;
import com.pelvaro.vpn.stackdriver.ConnectionStack;
import com.pelvaro.vpn.util.RouteHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class UDPSend extends SISOCommandProcessor {

  private final static VpnLogger m_logger = VpnLogger.getLogger("Mux");

  // Partially reassembled datagrams, keyed by IP identification
  private static ConcurrentHashMap<Integer, UDPDatagram> fragmentedDatagrams = new ConcurrentHashMap<Integer, UDPDatagram>(32);
  private SimpleResolver mDnsResolver;
  /**
   * Zero means no local DNS server has been recorded; initializeResolver and updateResolver
   * compare against this value to decide whether the resolver must be rebuilt.
   */
  private static int sLocalDnsServer;
  /**
   * Pool of up to 100 reusable datagrams; callers clear each acquired object themselves because
   * the pool hooks below do nothing.
   */
  ObjectPool<UDPDatagram> udpDatagramPool = null;
  private final CommandAdapter adapter;
  /**
   * Stage adapter on output port 1, handed to tasks that run later (DnsResponder,
   * ProtectUdpConnection) so they can push replies downstream.
   */
  private CommandStageAdapter mAdapter;
  private ConnectionParameters mConnParams;
  /**
   * When set, A-record queries bound for the gateway skip DNSConnectionThread and travel as
   * ordinary datagrams.
   */
  private boolean mTruncateFlag;
  /**
   * Maps a host name to a list of integer IPv4 addresses; only the first entry is used to answer
   * an A query.
   */
  private HashMap<String, List<Integer>> mExcludeHash;

  public UDPSend(ConnectionParameters params, boolean isTruncateFlagSet, HashMap<String, List<Integer>> excludeHash){

    udpDatagramPool = new ObjectPool<UDPDatagram>(100, true) {

      @Override
      public PoolableObject create() {
        return new UDPDatagram();
      }

      @Override
      public void onAcquire(PoolableObject element) {
      }

      @Override
      public void onRelease(PoolableObject element) {
      }

    };

    adapter = new UDPSendCommandAdapter();
    this.mAdapter = new CommandStageAdapter(1);
    this.mConnParams = params;
    this.mTruncateFlag = isTruncateFlagSet;
    this.mExcludeHash = excludeHash;
  }

  /**
   * Gives DNS A shortcuts first priority; otherwise mode 0 goes local, 1 to the gateway and 2 to
   * both, and an unknown mode returns null.
   */
  Command processUDP(UDPPacket udpPacket) {
    Command command = null;
    // Special case for DNS A records
    if (udpPacket.getDestPort() == VpnConstants.DNS_PORT && ((DNSPacket) udpPacket).isARecord()) {
      byte[] byteIP = null;
      String query = ((DNSPacket)udpPacket).getName();
      // A query for the server's own FQDN gets the configured server address; otherwise a name
      // listed in the exclude map gets its first address.
      if(mConnParams.serverFQDN.equals(query))
        byteIP = RouteHelper.ipTobyte(mConnParams.server);
      else if(null != mExcludeHash) {
        List<Integer> excludedips = mExcludeHash.get(query);
        if(null != excludedips && ! excludedips.isEmpty()) {
          // Converts the stored int to a long, then to an InetAddress, to obtain the 4-byte
          // address for the answer.
          byteIP = RouteHelper.intToInet(RouteHelper.intTolong(excludedips.get(0))).getAddress();
        }
      }
      if(null != byteIP) {
        m_logger.d("DNS response " + query);
        DNSPacket packet = new DNSPacket();
        command = packet;
        byte rspData[] = DNSPacket.createDnsResponseOK(udpPacket, byteIP);
        // The reply travels in reverse: its source is the query's destination IP and its
        // destination is the address in CitrixVpnService.iip, with source and destination ports
        // swapped.
        packet.formDNSResponse(udpPacket.getDestIPAddress(), (int)RouteHelper.ipToLong(CitrixVpnService.iip.getHostAddress()), 
                               udpPacket.getDestPort(), udpPacket.getSourcePort(),
                               rspData.length, rspData);
        packet.setOutport(1);
        // The query is released only after createDnsResponseOK has built the reply bytes from it.
        udpPacket.release();
        return command;
      }
    } 

    // In mode 0 nothing is returned downstream, so the packet is released right after tunnelLocal.
    if (udpPacket.isTunMode() == 0) {
      tunnelLocal(udpPacket);
      udpPacket.release();
    } else {
      if (1 == udpPacket.isTunMode()) {
        command = tunnelToAG(udpPacket);
      } else if (2 == udpPacket.isTunMode()) {
        command = tunnelBoth(udpPacket);
      } else {
        m_logger.i("Unknown UDP packet tunnel mode " + udpPacket.isTunMode());
      }
    }

    return command;
  }

  /**
   * This function provides real local dns server and
   * new dns server values
   * @param newDns
   * @return int
   */
  private int getLocalDns(boolean newDns) {
    // Stays 0 when no service instance exists, which callers treat as no DNS server.
    int dnsIp = 0;
    CitrixVpnService vpnService = CitrixVpnService.getInstance();
    if (vpnService != null) {
      if (newDns)
        dnsIp = vpnService.getNewDnsServer();
      else
        dnsIp = vpnService.getRealDnsServer();
    }
    return dnsIp;
  }

  /**
   * Only DNS-port packets are handled here; any other packet yields null.
   */
  private Command tunnelBoth(UDPPacket udpPacket) {
    m_logger.i("Tunnel both");
    Command cmd = null;
    if (udpPacket.getDestPort() == VpnConstants.DNS_PORT) {
      // With no real local DNS, the query goes only to the gateway. Its transaction ID is dropped
      // from the policy map so DnsResponder's empty-reply check no longer finds it.
      if (getLocalDns(false) == 0) {
        cmd = tunnelToAG(udpPacket);
        DnsTrafficPolicy.DNSTransactionIDMap
        .remove(((DNSPacket) udpPacket).getTransactionID());
      } else {
        // With a local DNS server, the query is resolved locally and also forwarded to the
        // gateway.
        tunnelLocal(udpPacket);
        cmd = tunnelToAG(udpPacket);
      }
    }
    return cmd;
  }

  private Command tunnelToAG(UDPPacket udpPacket) {
    m_logger.i("Tunnel to AG");
    Command ret = null;
    // A-record queries without the truncate flag go to DNSConnectionThread on port 1, and no
    // command is returned.
    if (udpPacket.getDestPort() == VpnConstants.DNS_PORT && ((DNSPacket) udpPacket).isARecord() && !mTruncateFlag)
      processTask(new DNSConnectionThread(udpPacket, mConnParams, 1));
    else {
      UDPDatagram udpDatagram = fragmentedDatagrams.get(udpPacket
          .getIPId());
      // Bit 0x01 is the more-fragments flag; zero means a final fragment or an unfragmented
      // packet.
      if ((udpPacket.getFragmentFlag() & 0x01) == 0) {
        // Last fragment or non-fragmented
        if (udpDatagram == null) {
          // Non-fragmented

          // Take object from pool
          UDPDatagram udpData = udpDatagramPool.acquire();
          // A pooled object may still hold packets from an earlier use.
          udpData.clear();

          udpData.add(udpPacket);

          udpData.setOutport(1);

          ret = udpData;
        } else {
          udpDatagram.add(udpPacket);
          udpDatagram.setOutport(1);
          // Removing the entry on the final fragment lets a later datagram with the same IP id
          // start fresh.
          fragmentedDatagrams.remove(udpPacket.getIPId());
          ret = udpDatagram;
        }
      } else {
        // Not last fragment
        if (udpDatagram == null) {
          // Take object from pool
          UDPDatagram udpData = udpDatagramPool.acquire();
          udpData.clear();

          udpData.add(udpPacket);
          // Example: three fragments with IP id 7. The first creates this entry, the second is
          // appended, and the third (flag 0) is appended, removed and returned.
          fragmentedDatagrams.put(udpPacket.getIPId(),
              udpData);
        } else {
          udpDatagram.add(udpPacket);
        }
      }
    }
    return ret;
  }
  /**
   * Always returns null; any DNS reply or protected-connection traffic is produced later through
   * mAdapter.
   */
  private Command tunnelLocal(UDPPacket udpPacket){
    m_logger.i("Tunnel local");
    // tunnelling local
    if (udpPacket.getDestPort() == VpnConstants.DNS_PORT) {
      // Subtracts the 8-byte UDP header to get the DNS payload length.
      int len = udpPacket.getUDPPacketByteLength() - 8;
      byte[] data = udpPacket.getData();
      int dataOffset = udpPacket.getUdpDataoffset();
      // Keeps the copy inside the buffer. For example, data length 100, offset 28 and len 80 is
      // dropped because 28 > 100 - 80.
      if (data == null || len < 0 || dataOffset < 0 || dataOffset > data.length - len) {
        m_logger.w("Dropping DNS packet with invalid UDP length " + len);
        return null;
      }
      byte[] pkt = new byte[len];
      System.arraycopy(data,dataOffset,pkt,0,len);

      Message query;
      try {
        query = new Message(pkt);
        // Destination port then source port are passed into the srcPort and destPort parameters,
        // so the reply goes from port 53 back to the client's port.
        processTask(new DnsResponder(query, udpPacket.getSourceIPAddress(), 
                                     udpPacket.getDestPort(), udpPacket.getSourcePort(), mAdapter));
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      int offset = udpPacket.getUdpDataoffset();
      int dstIp = udpPacket.getDestIPAddress();
      DataPacket packet = new DataPacket();
      // The payload runs from the UDP data offset to the end of the IP packet.
      packet.setData(udpPacket.getData(), offset, 
                     udpPacket.getIPPacketLength()-offset, DataPacket.DATA_UNCOMP);

      // An existing protected connection for this source port is reused; otherwise a new direct
      // UDP stack is built.
      ProtectUdpConnection udpConn = ProtectUdpConnection.CheckUdpProtectedConnection(udpPacket.getSourcePort());

      if(udpConn == null) {
        ConnectionStack udpConnStack = ConnectionStack.getConnectionStack(ConnectionStack.ConnectionType.DIRECTUDP,
                                          null, dstIp, udpPacket.getSourcePort(false), udpPacket.getDestPort(false));

        if(udpConnStack != null) {
          m_logger.i("Protected connection mode udp");
          ProtectUdpConnection protectUdpApp = new ProtectUdpConnection(mAdapter, udpPacket.getSourcePort(),
                                                              udpPacket.getDestPort(),dstIp);

          // The app is attached to both drivers before start, and only then is the first packet
          // written.
          udpConnStack.attachToDownDriver(protectUdpApp);
          udpConnStack.attachToUpDriver(protectUdpApp);
          udpConnStack.start();
          try {
            protectUdpApp.writeData(packet);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          m_logger.w("Failed - Protected connection mode udp");
        }
      } else {
        try {
          udpConn.writeData(packet);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    }

    return null;
  }

  @Override
  protected Command process(Command cmd, int channelId) {
    return cmd.dispatch(adapter);
  }

  public synchronized void setupResolver(int ip) {

    String ipStr = String.format("%d.%d.%d.%d", (ip>>24)&0xFF, (ip>>16)&0xFF, (ip>>8)&0xFF,ip&0xFF); 
    try {
      mDnsResolver = new SimpleResolver(ipStr);
      // Sets the process-wide default used by every later Lookup, including those already queued
      // in DnsResponder.
      Lookup.setDefaultResolver(mDnsResolver);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the real DNS server; if both it and the stored value are 0, nothing is set up.
   */
  public synchronized void initializeResolver() {
    int ip = getLocalDns(false);
    if (ip != sLocalDnsServer) {
      sLocalDnsServer = ip;
      m_logger.i("Setting local DNS server to: " + sLocalDnsServer);
      setupResolver(ip);
    }
  }

  /**
   * Returns true only when a new non-zero address was installed, which lets DnsResponder's retry
   * loop end.
   */
  public synchronized boolean updateResolver() {
    //Get updated Local DNS
    int ip = getLocalDns(true);

    // If this is 0 or a known DNS server, return false
    //else update
    if(ip == 0 || ip == sLocalDnsServer)
      return false;
    else {
      //New DNS server, update sLocalDnsServer and update resolver
      sLocalDnsServer = ip;
      m_logger.i("Updating local DNS server to: " + sLocalDnsServer);
      //Setupresolver with the new dns
      setupResolver(ip);
      return true;
    }
  }

  /**
   * Resolves one parsed DNS query through dnsjava Lookup and posts a wire-format reply through the
   * stage adapter.
   */
  class DnsResponder implements Runnable {

    private Message mQuery;
    private int mSrcIP;
    private int mDestPort;
    private int mSrcPort;
    private int mDestIp;
    private CommandStageAdapter mNextStage;

    /**
     * Calling initializeResolver here aligns the default resolver with the current real DNS server
     * before the task runs.
     */
    public DnsResponder(Message query, int srcIP, int srcPort, int destPort, CommandStageAdapter nextStage) {
      this.mQuery = query;
      this.mSrcIP = srcIP;
      this.mSrcPort = srcPort;
      this.mDestPort = destPort;
      this.mNextStage = nextStage;
      //initialize resolver
      initializeResolver();
    }


    @Override
    public void run() {

      Record question = mQuery.getQuestion();
      int id = mQuery.getHeader().getID();

      Name name = question.getName();
      int type = mQuery.getQuestion().getType();

      Lookup lookup = new Lookup(name, type);
      Record [] recs; 

      try{
        recs = lookup.run();

        // Retries only for a SERVFAIL with null records, and only while updateResolver installs a
        // different server; the loop stops once the address stops changing.
        while ((null == recs) && "SERVFAIL".equals(lookup.getErrorString()) && updateResolver()) {
          m_logger.i("Updated DNS resolver after getting null records for: " + name + ": "+lookup.getErrorString());
          lookup = new Lookup(name, type);
          recs = lookup.run();
        }

      } catch(Exception e){
        e.printStackTrace();
        // On an exception no reply is sent at all.
        return;
      }


      Message msg;
      // Reusing the query's ID lets the client match the reply to its request.
      msg = new Message(id);
      Header resphdr = msg.getHeader();

      // Rcode comes from the final lookup's result, mapped by toRcode.
      resphdr.setRcode(toRcode(lookup.getResult()));
      Header inhdr = mQuery.getHeader();
      resphdr.setOpcode(Opcode.QUERY);
      resphdr.setFlag(Flags.QR);
      resphdr.setFlag(Flags.RA);

      if (inhdr.getFlag(Flags.RD))
        resphdr.setFlag(Flags.RD);

      msg.addRecord(question, Section.QUESTION);

      if(null != recs){
        for (Record r : recs)
          msg.addRecord(r.withName(question.getName()), Section.ANSWER);	
      } else {
        // no reply when this transaction ID is tracked by the DNS traffic policy
        if(DnsTrafficPolicy.DNSTransactionIDMap.get(id) != null)
          return;
      }

      UDPPacket dnsResponse = new UDPPacket();
      byte rspData[] = msg.toWire();

      // The reply's source IP is CitrixVpnService.dnsip when non-zero, otherwise the local DNS
      // server.
      dnsResponse.initUDPPacket(CitrixVpnService.dnsip != 0 ? CitrixVpnService.dnsip:sLocalDnsServer, mSrcIP, 
                                mSrcPort, mDestPort, rspData.length);
      dnsResponse.setData(ByteBuffer.wrap(rspData), 0, rspData.length);
      // Checksums are computed only after the payload is set, since they cover it.
      dnsResponse.computeUDPChecksum(true);
      dnsResponse.computeIPChecksum(true);
      // The reverse cache is updated from the reply before it is sent downstream.
      ReverseDnsCache.update(dnsResponse);
      try {
        // If the send is interrupted, the reply is silently lost.
        mNextStage.send(dnsResponse);
      } catch (InterruptedException e) {
      }
    }

    /**
     * TYPE_NOT_FOUND maps to NOERROR because the name exists without records of that type;
     * HOST_NOT_FOUND maps to NXDOMAIN, and every other result to SERVFAIL.
     */
    private int toRcode(int result) {
      switch (result) {
        case Lookup.SUCCESSFUL:
        case Lookup.TYPE_NOT_FOUND:
          return Rcode.NOERROR;
        case Lookup.HOST_NOT_FOUND:
          return Rcode.NXDOMAIN;
        default:
          return Rcode.SERVFAIL;
      }
    }}

  /**
   * send is synchronized, so replies from concurrent tasks are tagged and post-processed one at a
   * time.
   */
  private class CommandStageAdapter extends StageAdapter  {
    private final int port;

    public CommandStageAdapter(int port) {
      this.port = port;
    }

    @Override
    public synchronized void send(Command cmd) throws InterruptedException {
      cmd.setOutport(port);
      postProcess(cmd);
    }

  }

  /**
   * Overrides only the UDP hook, routing every UDPPacket dispatched by process to processUDP.
   */
  private class UDPSendCommandAdapter extends CommandAdapter{

    public UDPSendCommandAdapter() {
      super();
    }

    @Override
    public Command processUDPPacket(UDPPacket cmd) {

      return processUDP(cmd);

    }
  }
}
