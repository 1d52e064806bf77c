/*
 * Builds and sends one reply packet to the remote peer over an SHTP connection. A Response is made
 * with build, or with a deprecated constructor that sends at once, and is configured through the
 * chained with* setters. It then goes out through send, or through checkCOPEandSend, which may
 * forward the reply, hold it back or combine its status first. send picks a command and handler
 * type from the service enum, fills them from the stored fields and hands a Packet to buildPacket,
 * which serializes it and posts or sends it. One static map, shared by all instances, keys pending
 * statuses by command reference.
 */
package com.tellelin.communication;

import android.content.Context;

import com.pelvaro.work.EMM.AndroidWork.cope.ProfileOwnerService;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.melveren.npcommon.Packet;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.CommandAndKey;
import com.melveren.npcommon.services.ConfigCommandHandler;
import com.melveren.npcommon.services.FileServiceHandler;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.melveren.npcommon.services.InventoryServiceHandler;
import com.melveren.npcommon.services.RegistryCommand;
import com.melveren.npcommon.services.SecurityCommand;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.melveren.npcommon.services.ShellCommand;
import com.melveren.npcommon.services.ShellServiceHandler;
import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.melveren.npcommon.services.SpConfigCommand;
import com.melveren.npcommon.services.SpConfigServiceHandler;
import com.melveren.npcommon.services.TunnelServiceHandler;
import com.melveren.npcommon.services.XmlConfigCommand;
import com.melveren.npcommon.services.XmlConfigServiceHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Response {

  /**
   * The public bit flags and send-result codes are not read inside this class;
   * COPE_STATUS_WAIT_TAG is the only one used here, as a marker value in the status map.
   */
  public static final int COPE_DO_STATUS_BIT = 0x00000008; // Bitmask for DO
  public static final int SEND_ERROR = -1;      // Send Error, No message sent
  public static final int SEND_BY_LOCAL_AGENT = 0;   // Send has been handled by Local Agent
  public static final int SEND_BY_REMOTE_AGENT = 1;  // Send command, Local Agent need to use Remote Agent
  public static final int COPE_STATUS_BIT = 0x00000010;
  /**
   * Stored in the status map as a placeholder; checkCOPEandSend compares an entry against it to
   * decide whether to park the status or send at once.
   */
  public static final int COPE_STATUS_WAIT_TAG = 0xFFFFF822; // -2014
  /**
   * Created lazily by getCopeStatusMap and shared by every Response. An entry maps a command
   * reference to the wait tag or to a parked status, and is removed when the final reply is sent.
   */
  private static Map<Long, Integer> copeStatusMap = null;
  static Logger logger = Logger.getLogger("Response");
  /**
   * Connection used for every send; its received-packet counter and request flag are also read and
   * reset in send.
   */
  private final SHTP responseShtp;
  private final ServicesEnumeration responseServiceEnum;
  /**
   * Prebuilt handlers set through the with* methods. send wraps them directly in a Packet for
   * INVENTORY, TUNNEL_MANAGEMENT and NPC_FILE, so the matching one has to be set before sending
   * those services.
   */
  private InventoryServiceHandler responseIsh = null;
  private TunnelServiceHandler responseTsh = null;
  private FileServiceHandler responseFsh = null;
  /**
   * Read by buildPacket to choose between postPacket and a direct send on the connection. The
   * inline INVENTORY path in send does not read it and always sends directly.
   */
  private boolean postPacket = false;
  /**
   * Result code copied into the reply. For REGISTRY only zero versus nonzero matters, and on the
   * personal side checkAndAddDOstatus can replace it before sending.
   */
  private int status = 0;
  /**
   * A null or 0 reference keeps checkCOPEandSend away from the status map. For SP_CONFIG, null
   * selects SpConfigCommand(1) rather than (2).
   */
  private Long reference = null;
  /**
   * Both stay -1 until set: typeSecure goes to the SecurityCommand constructor, and functionCode
   * goes to SimpleRequestCommand, where it also decides the mode.
   */
  private int typeSecure = -1;
  private int functionCode = -1;
  /**
   * Read only when an XML_CONFIG reply is forwarded in checkCOPEandSend.
   */
  @SuppressWarnings("unused")
  private String name = "";
  /**
   * Optional SECURITY payload; when null, setData is not called.
   */
  private String data = null;
  private byte[] byteBuffer = null;
  /**
   * Serialization target; buildPacket and the INVENTORY path wrap its entire contents into the
   * buffer handed to the connection.
   */
  private final ByteArrayOutputStream os = new ByteArrayOutputStream();

  // TODO: check if the buffer has to be reserved after function end
  @SuppressWarnings("unused")
  private ByteBuffer bufftemp = null;

  /**
   * Only stores the connection and the service; nothing is sent until send or checkCOPEandSend
   * runs.
   */
  private Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum) {
    responseShtp = shtpRemoteAgent;
    responseServiceEnum = serviceEnum;
  }

  /**
   * Entry point for the chained style: build, then the with* setters, then send or
   * checkCOPEandSend.
   */
  public static Response build(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum) {
    return new Response(shtpRemoteAgent, serviceEnum);
  }

  /**
   * Creates the shared map on the first call and returns that same instance on later calls.
   */
  public static Map<Long, Integer> getCopeStatusMap() {
    if (copeStatusMap == null) {
      copeStatusMap = new HashMap<Long, Integer>();
    }
    return copeStatusMap;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum, int status,
    Long reference) {
    // Each deprecated constructor sends as a side effect of construction, and calls send directly
    // rather than checkCOPEandSend.
    this(shtpRemoteAgent, serviceEnum);
    this.withStatus(status).withReference(reference).send();
  }

  /**
   * @deprecated
   */
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum, int status,
    Long reference, int functionCode) {
    this(shtpRemoteAgent, serviceEnum);
    this.withStatus(status).withFunctionCode(functionCode).withReference(reference).send();
  }

  /**
   * @deprecated
   */
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum, int status,
    Long reference, boolean postPacket) {
    this(shtpRemoteAgent, serviceEnum);
    this.withStatus(status).withReference(reference).withPostPacket(postPacket).send();
  }

  /**
   * @deprecated
   */
  // Constructor for the SecurityServiceHandler
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum, int status, int type,
    boolean postPacket, String data) {
    this(shtpRemoteAgent, serviceEnum);
    this.withStatus(status).withTypeSecure(type).withPostPacket(postPacket).withData(data).send();
  }

  /**
   * @deprecated
   */
  // Constructor for the InventoryServiceHandler
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum,
    InventoryServiceHandler ishResponse, boolean postPacket) {
    this(shtpRemoteAgent, serviceEnum);
    this.withPostPacket(postPacket).withInventoryServiceHandler(ishResponse).send();
  }

  /**
   * @deprecated
   */
  // Constructor for the TunnelServiceHandler
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum,
    TunnelServiceHandler tshResponse) {

    this(shtpRemoteAgent, serviceEnum);
    this.withTunnelServiceHandler(tshResponse).send();
  }

  /**
   * @deprecated
   */
  // Constructor for the FileServiceHandler
  @Deprecated
  public Response(SHTP shtpRemoteAgent, ServicesEnumeration serviceEnum,
    FileServiceHandler fshResponse, boolean postPacket) {

    this(shtpRemoteAgent, serviceEnum);

    this.withPostPacket(postPacket).withFileServiceHandler(fshResponse).send();
  }

  /**
   * With no bound target users the reply is simply sent. Otherwise the result depends on whether
   * isDeviceOwner reports true for this context.
   */
  public void checkCOPEandSend(Context context) {
    // Only handles the special case of Profile Owner
    if (EMMUtil.getBindDeviceAdminTargetUsers(context).size() > 0) {
      // On this side XML_CONFIG and INVENTORY replies go to ProfileOwnerService instead of the
      // connection, and every other service falls back to send after a warning.
      if (EMMUtil.isDeviceOwner(context)) {
        switch (responseServiceEnum) {
          case XML_CONFIG:
            ProfileOwnerService
              .send_XML_CONFIG_DO_ResponseInProfileOwner(context, logger, reference, status, name,
                postPacket);
            break;
          case INVENTORY:
            // With no inventory handler set, nothing is forwarded and nothing is sent.
            if (responseIsh != null) {
              ProfileOwnerService
                .send_INVENTORY_ResponseInProfileOwner(context, logger,
                  responseIsh.getCommandCode(), postPacket);
            }
            break;
          default:
            logger.w(responseServiceEnum + " not handled in COPE yet. ");
            send();
        }
      } else {
        // Personal Side
        if (reference != null && reference != 0) {
          if (getCopeStatusMap().containsKey(reference)) {
            Integer n = getCopeStatusMap().get(reference);

            // Example: if the map holds -2014 for reference 42, this status replaces the tag and
            // nothing is sent yet; a later call with reference 42 then takes the else branch.
            if (n == COPE_STATUS_WAIT_TAG) {
              // DO side is not down yet, wait for DO to be done to send the response.
              logger.d("DO side is not down yet, wait for DO to be done to send the response.");
              getCopeStatusMap().put(reference, status);
            } else {
              // DO side is done first, now sending the final status
              logger.d("DO side is done first, now sending the final status");
              // checkAndAddDOstatus replaces the status for this reference, then the entry is
              // removed, so a repeat of the same reference is treated as non-COPE and sent
              // directly.
              status = ProfileOwnerService.checkAndAddDOstatus(reference, status);
              getCopeStatusMap().remove(reference);
              send();
            }
          } else {
            // Non COPE related command ID, send it
            send();
          }
        } else {
          // No valid command ID, send it
          send();
        }
      }
    } else {
      // Regular Work Managed
      send();
    }
  }

  // Handle the setting of local variables
  public Response withInventoryServiceHandler(InventoryServiceHandler ishResponse) {
    // The handler is dereferenced at once for logging, so it must not be null.
    logger.d("response service id " + ishResponse.getServiceId());
    logger.d("response service id " + ishResponse.getCmdList().size());
    this.responseIsh = ishResponse;
    return this;
  }

  public Response withTunnelServiceHandler(TunnelServiceHandler tshResponse) {
    this.responseTsh = tshResponse;
    return this;
  }

  public Response withFileServiceHandler(FileServiceHandler fshResponse) {
    this.responseFsh = fshResponse;
    return this;
  }

  public Response withName(String name) {
    this.name = name;
    return this;
  }

  public Response withPostPacket(boolean postPacket) {
    this.postPacket = postPacket;
    return this;
  }

  public Response withStatus(int status) {
    this.status = status;
    return this;
  }

  public Response withData(String data) {
    this.data = data;
    return this;
  }

  public Response withReference(Long reference) {
    this.reference = reference;
    return this;
  }

  public Response withTypeSecure(int type) {
    this.typeSecure = type;
    return this;
  }

  public Response withFunctionCode(int code) {
    this.functionCode = code;
    return this;
  }

  public Response withBuffer(byte[] buffer) {
    this.byteBuffer = buffer;
    return this;
  }

  /**
   * Sends packet out to the server
   */
  public void send() {
    // Builds exactly one reply for responseServiceEnum. An unknown service only logs a warning,
    // and nothing is sent.
    ConfigCommandHandler cchResponse;
    RegistryCommand registryResponse;
    ArrayList<CommandAndKey> cmdList;
    int packetCounter = -1;

    // Check whether the peer asked for the received packet counter
    boolean bRecv = responseShtp.bRecvCounter.get();
    // Reading and clearing the flag here means the counter request is honoured once:
    // packetReceived becomes the packet index for this reply only.
    if (bRecv) {
      packetCounter = responseShtp.packetReceived;
      logger.d6("the ask counter was set, packetCounter ==>" + packetCounter);
      // Reset flag
      responseShtp.bRecvCounter.compareAndSet(true, false);
    }

    switch (responseServiceEnum) {
      case XML_CONFIG:

        XmlConfigCommand xccResponse;

        logger.d("XML reference " + reference);
        // The flag selects XmlConfigCommand(2) over (1); the XML content of the reply is always
        // empty.
        if (KernelService.messageXmlAdvenced) {
          xccResponse = new XmlConfigCommand(2);
        } else {
          xccResponse = new XmlConfigCommand(1);
        }

        xccResponse.setStatus(status);
        xccResponse.setReference(reference);
        xccResponse.setXmlContent("");
        XmlConfigServiceHandler xchResponse = new XmlConfigServiceHandler(xccResponse);

        buildPacket(new Packet(xchResponse), bRecv, packetCounter); // Build the packet and send it
        // Decremented after every XML_CONFIG reply built here, even when the write fails, because
        // buildPacket catches IOException itself.
        KernelService.cptXmlAndActionTDStillCurrent--;
        break;

      case INVENTORY:

        // Built inline instead of through buildPacket so that compression can be switched on in
        // the header.
        try {
          Packet kickpacket = new Packet(responseIsh);
          kickpacket.getHeader().setCompression(true);
          if (bRecv) {
            kickpacket.getHeader().askCounter();
            kickpacket.setPacketIndex(packetCounter);
          }

          kickpacket.writeUncounted(os, null);
          bufftemp = ByteBuffer.wrap(os.toByteArray());

          logger.d(kickpacket.toString());

          responseShtp.send(bufftemp, true);
        } catch (IOException e) {
          logger.d(e.toString());
        }
        break;

      case SP_CONFIG:
        SpConfigCommand spResponse;
        logger.d("SP reference " + reference);
        if (reference != null) {
          spResponse = new SpConfigCommand(2);
        } else {
          spResponse = new SpConfigCommand(1);
        }
        spResponse.setStatus(status);
        spResponse.setAnswer("");
        spResponse.setReference(reference);
        SpConfigServiceHandler spResponseHandler = new SpConfigServiceHandler(spResponse);
        buildPacket(new Packet(spResponseHandler), bRecv,
          packetCounter); // Build the packet and send it
        break;

      case REGISTRY:
        cmdList = new ArrayList<CommandAndKey>();
        CommandAndKey cak;
        // A registry reply carries no status value, only CommandAndKey(6) for 0 and (7) for any
        // other status.
        if (status == 0) {
          cak = new CommandAndKey(6);
        } else {
          cak = new CommandAndKey(7);
        }

        cmdList.add(cak);

        // Build the CCH packet
        registryResponse = new RegistryCommand(cmdList);
        cchResponse = new ConfigCommandHandler(registryResponse);
        buildPacket(new Packet(cchResponse), bRecv,
          packetCounter); // Build the packet and send it
        break;

      case TUNNEL_MANAGEMENT:
        buildPacket(new Packet(responseTsh), bRecv,
          packetCounter); // Build the packet and send it
        break;

      case NPC_FILE:
        buildPacket(new Packet(responseFsh), bRecv,
          packetCounter); // Build the packet and send it
        break;

      case NPC_SHELL:
        // The same status fills both the status and the command status.
        ShellCommand shellCommandRsp = new ShellCommand(1);

        shellCommandRsp.setStatus(status);
        shellCommandRsp.setCommandStatus(status);

        shellCommandRsp.setReference(reference);

        ShellServiceHandler shellHandlerRsp = new ShellServiceHandler(shellCommandRsp);
        buildPacket(new Packet(shellHandlerRsp), bRecv,
          packetCounter); // Build the packet and send it
        break;

      case GPS:

        GpsCommand gpsResponse = new GpsCommand(1);
        gpsResponse.setReturnCode(status);

        GpsServiceHandler gshResponse = new GpsServiceHandler(gpsResponse);

        buildPacket(new Packet(gshResponse), bRecv,
          packetCounter); // Build the packet and send it
        break;

      case SECURITY:

        // typeSecure stays -1 unless withTypeSecure was called.
        SecurityCommand securityResponse = new SecurityCommand(typeSecure);
        securityResponse.setReturnCode(status);
        if (data != null) {
          securityResponse.setData(data);
        }

        SecurityServiceHandler securityHandler = new SecurityServiceHandler(securityResponse);
        buildPacket(new Packet(securityHandler), bRecv,
          packetCounter);
        break;
      case SIMPLE_REQUEST:
        // Any other function code, including the unset -1, keeps mode 0.
        int mode = 0;
        // Function codes 5 and 10 are answered with mode 1
        if ((functionCode == 5)
          || (functionCode == 10)) {
          mode = 1;
        }
        SimpleRequestCommand src = new SimpleRequestCommand(mode);
        src.setId(reference);
        src.setFunctionCode(functionCode);
        src.setResult(status);
        src.setBuffer(byteBuffer);
        SimpleRequestServiceHandler srsh = new SimpleRequestServiceHandler(src);

        buildPacket(new Packet(srsh), bRecv, packetCounter);
        break;
      default:
        logger.w("Unknown value (" + responseServiceEnum + ")");
        break;
    }
  }

  /**
   * Shared ending for most services: when a counter was requested it marks the header and sets the
   * index, then serializes into os, logs and posts or sends. An IOException is logged at debug
   * level and the reply is dropped.
   */
  private void buildPacket(Packet packet, boolean bRecv, int packetCounter) {
    try {
      if (bRecv) {
        packet.getHeader().askCounter();
        packet.setPacketIndex(packetCounter);
      }

      packet.writeUncounted(os, null);
      bufftemp = ByteBuffer.wrap(os.toByteArray());

      logger.d(packet.toString());
      if (postPacket) {
        responseShtp.postPacket(bufftemp);
      } else {
        responseShtp.send(bufftemp, true);
      }
    } catch (IOException e) {
      logger.d(e.toString());
    }
  }
}
