/*
 * Writes each IP packet reaching this sink back to the tunnel file descriptor, then hands the
 * command on through the base Sink processing. Only IPPacket commands are written, from offset 0
 * for getIPPacketLength bytes. The trace dump follows only a successful write, and an IOException
 * is logged without stopping the command from moving on.
 */
package com.pelvaro.vpn.service;

import android.os.ParcelFileDescriptor;

import com.pelvaro.vpn.commandprocessor.Channel;
import com.pelvaro.vpn.commandprocessor.Sink;
import com.pelvaro.vpn.commands.Command;
import com.pelvaro.vpn.commands.IPPacket;
import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.log.WiresharkTrace;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This stage writes the packet to the interface using file output stream.
 */
public class PacketWriter extends Sink {
  protected final ParcelFileDescriptor Interface;
  protected final FileOutputStream out;
  private final static VpnLogger m_logger = VpnLogger.getLogger("service");

  PacketWriter(ParcelFileDescriptor desc) {
    super(null, null);
    Interface = desc;
    out = new FileOutputStream(Interface.getFileDescriptor());
  }

  @Override
  protected Command process(Command cmd, Channel<Command> channel) {


    try {
      if(cmd instanceof IPPacket) {
        out.write(((IPPacket) cmd).getData(), 0, ((IPPacket) cmd).getIPPacketLength());
        WiresharkTrace.dump((IPPacket) cmd);
      }

    } catch (IOException e) {
      m_logger.d(e.getLocalizedMessage());
    }
    return super.process(cmd, channel);
  }


}
