/*
 * Reads raw IP packets from the tunnel descriptor and wraps each one in a pooled packet command
 * chosen by its IP protocol: TCP, UDP, DNS (UDP to the DNS port) or ICMP. Every call to produce
 * takes one 1500-byte buffer from bufferPool and reads into it through JNIInterface. On success
 * the buffer goes to the packet through setData and the command is returned. When the read yields
 * nothing, the protocol is not handled, or an exception is thrown, the buffer is released and null
 * is returned.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;

import com.pelvaro.vpn.commandprocessor.Producer;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.DNSPacket;
import com.pelvaro.vpn.commands.ICMPPacket;
import com.pelvaro.vpn.commands.IPPacket;
import com.pelvaro.vpn.commands.TCPPacket;
import com.pelvaro.vpn.commands.UDPPacket;
import com.pelvaro.vpn.log.WiresharkTrace;
import com.pelvaro.vpn.nativeinterface.JNIInterface;
import com.pelvaro.vpn.pool.ObjectPool;
import com.pelvaro.vpn.pool.PoolableObject;
import com.pelvaro.vpn.pool.PooledByteBuffer;
import com.pelvaro.vpn.tcphandler.TcpHandler;

import java.nio.ByteBuffer;

/**
 * This is an implementation of producer which reads data from tunneling interface of XenMobile vpn.
 * This stage prepares packets by type and hands them on. It uses pools
 * to allocate/deallocate the packets of different types.
 */
public class PacketProducer extends Producer {
  WiresharkTrace wt;
  protected ParcelFileDescriptor Interface;
  private final int fd;
  /**
   * Each pool's onAcquire and onRelease hooks do nothing, so a reused packet keeps its old state
   * until produce resets it with clearOutports, setData and, for TCP and UDP, setTunMode.
   */
  private final ObjectPool<TCPPacket> tcpPool = new ObjectPool<TCPPacket>(100, true) {
    @Override
    public PoolableObject create() {
      return new TCPPacket();
    }

    @Override
    public void onAcquire(PoolableObject element) {
      //do nothing
    }

    @Override
    public void onRelease(PoolableObject element) {
      //do nothing
    }

  };

  private final ObjectPool<UDPPacket> udpPool = new ObjectPool<UDPPacket>(100, true) {
    @Override
    public PoolableObject create() {
      return new UDPPacket();
    }

    @Override
    public void onAcquire(PoolableObject element) {
      //do nothing
    }

    @Override
    public void onRelease(PoolableObject element) {
      //do nothing
    }

  };
  private final ObjectPool<DNSPacket> dnsPool = new ObjectPool<DNSPacket>(100, true) {
    @Override
    public PoolableObject create() {
      return new DNSPacket();
    }

    @Override
    public void onAcquire(PoolableObject element) {
      //do nothing
    }

    @Override
    public void onRelease(PoolableObject element) {
      //do nothing
    }

  };

  private final ObjectPool<ICMPPacket> icmpPool = new ObjectPool<ICMPPacket>(100, true) {
    @Override
    public PoolableObject create() {
      return new ICMPPacket();
    }

    @Override
    public void onAcquire(PoolableObject element) {

    }

    @Override
    public void onRelease(PoolableObject element) {

    }

  };

  private final ObjectPool<PooledByteBuffer> bufferPool = new ObjectPool<PooledByteBuffer>(100, true) {
    @Override
    public PoolableObject create() {
      // 1500 bytes matches the length cap passed to readFromInterface, so one read always fits in
      // one buffer.
      return new PooledByteBuffer(ByteBuffer.allocate(1500));
    }

    @Override
    public void onAcquire(PoolableObject element) {

    }

    @Override
    public void onRelease(PoolableObject element) {

    }

  };

  public PacketProducer(ParcelFileDescriptor desc) {
    Interface = desc;
    // The raw descriptor number is cached once, and every produce call reads from it.
    fd = Interface.getFd();
  }

  @Override
  public Command produce() {
    int length;
    Command cmd = null;
    // Allocate the buffer for a single packet.

    PooledByteBuffer buf = bufferPool.acquire();
    // The native read fills the buffer's backing array directly, so the ByteBuffer's position and
    // limit are not moved by it; the limit is set by hand below.
    ByteBuffer packet = buf.getBuf();


    // The packet has arrived, process it.
    length = JNIInterface.readFromInterface(fd, packet.array(), 1500, 5000000);
    try {
      if (length > 0) {

        // The limit restricts later absolute reads to the bytes actually received; for example, a
        // 60-byte read makes index 60 and beyond unreadable.
        packet.limit(length);
        // Byte 9 of an IPv4 header is the protocol field: 6 is TCP, 17 is UDP and 1 is ICMP.
        byte proto = packet.get(9);

        switch (proto) {
          case 6: {
            TCPPacket tcpCmd = tcpPool.acquire();
            cmd = tcpCmd;
            cmd.setTunMode(1);
            cmd.clearOutports();
            tcpCmd.setData(buf);
            tcpCmd.getIPPacketLength();
            cmd.setOutport(2);
            // Masking with SYN plus ACK and comparing to SYN alone matches only an opening SYN
            // with ACK clear, so SYN-ACK replies get no timestamp.
            if ((tcpCmd.getFlags() & (TcpHandler._TCP_SYN + TcpHandler._TCP_ACK)) == TcpHandler._TCP_SYN) {
              tcpCmd.setTimeStamp(System.currentTimeMillis());
            }
            WiresharkTrace.dump((IPPacket) cmd);
            return cmd;
          }
          case 17: {
            // Offset 22 is the UDP destination port when the IPv4 header is exactly 20 bytes long
            // (20 bytes of IP header plus 2 bytes of source port).
            UDPPacket udpCmd;
//Checking for DNS packet
            if (packet.getShort(22) == VpnConstants.DNS_PORT) { //byte 11 and 12 of UDP header will give you destination port. 0x35=53
              cmd = dnsPool.acquire();
            } else {
              cmd = udpPool.acquire();
            }
            cmd.setTunMode(1);
            cmd.clearOutports();
            // The cast covers both pools, because the policy code treats a DNS packet as a
            // UDPPacket.
            udpCmd = (UDPPacket) cmd;
            udpCmd.setData(buf);
            cmd.setOutport(1);
            WiresharkTrace.dump((IPPacket) udpCmd);
            return cmd;
          }
          // ICMP packets get no tunnel mode and no outport here, so after clearOutports they carry
          // only whatever tunnel mode was left from their last use.
          case 1: {
            ICMPPacket icmpPacket = icmpPool.acquire();
            cmd = icmpPacket;
            cmd.clearOutports();
            icmpPacket.setData(buf);
            WiresharkTrace.dump(icmpPacket);
            return cmd;
          }
          default:
          break;

        }
      }
    }catch (Exception e)
    {
      e.printStackTrace();
    }




    // This is reached only when no packet took ownership of the buffer, so it goes straight back
    // to the pool.
    buf.release();
    return null;
  }

}
