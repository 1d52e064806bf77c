/*
 * Encodes and decodes tunnel-management messages. Each message is one type byte followed by fields
 * that depend on the request type and on whether the inherited isClient flag marks this side as
 * client or server. The setRequest and setResponse methods fill the fields for one message kind
 * and choose requestType. toByteArray then writes them, getMaxDataSize counts the same layout, and
 * fromByteArray parses a received payload back into the fields. Tunnel ids travel as a single
 * byte, with -1 sent as 0xFF and mapped back on reading, and two private validators check their
 * range.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.TunnelRequestType;
import com.melveren.npcommon.TunnelStatusEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class TunnelServiceHandler extends ServiceDataHandler {
    /**
     * -1 means no id assigned; on the wire it becomes byte 0xFF (-1 & 0xFF = 255), which the
     * decoder turns back into -1.
     */
    private int tunnelId = -1;
    /**
     * Every setter resets this to UNEXPECTED except setRequestFreeTunnel, which stores the
     * caller's reason; only FREE_REQ and ASK_RESP_EXT carry it, as a 4-byte integer.
     */
    private TunnelStatusEnumeration reasonForClose = TunnelStatusEnumeration.UNEXPECTED;
    private String tunnelName;
    private TunnelRequestType requestType; //may store either request or response side
    /**
     * userName and password are set only by setRequestNewTunnelAuth or by decoding ASK_REQ_AUTH,
     * and stay null otherwise.
     */
    private String userName;
    private String password;
    /**
     * Sent only in ASK_REQ_AUTH, as a 4-byte 1 or 0.
     */
    private boolean zip = true;


    /**
     * Leaves requestType null, so a setter or fromByteArray must run before toByteArray,
     * getMaxDataSize or dump switch on it.
     */
    public TunnelServiceHandler() {
        super(ServicesEnumeration.TUNNEL_MANAGEMENT);
    }

    public TunnelServiceHandler(String tunnelName) {
        this();

        this.tunnelName = tunnelName;
        this.requestType = TunnelRequestType.ASK_REQ;
    }

    public String getTunnelName() {
        return tunnelName;
    }

    public void setTunnelName(String tunnelName) {
        this.tunnelName = tunnelName;
    }

    public int getId() {
        return tunnelId;
    }

    /**
     * The 0..254 check runs only when this side is not a client; a client may store any value
     * here, including -1.
     */
    public void setId(int id) throws NPException {
        if (!isClient) {
            validateTunnelId(id);
        }

        this.tunnelId = id;
    }

    public TunnelStatusEnumeration getReasonForClose() {
        return reasonForClose;
    }

    public void setReasonForClose(TunnelStatusEnumeration reasonForClose) {
        this.reasonForClose = reasonForClose;
    }

    public TunnelRequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(TunnelRequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * A client encodes this as type byte and name only; a server also writes the id byte, here
     * 0xFF for -1.
     */
    public void setRequestNewTunnel(String name) throws NPException {
        setTunnelName(name);
        this.tunnelId = -1;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_REQ);
    }

    /**
     * Unlike setId, the id is stored without any range check.
     */
    public void setRequestNewTunnel(String name, int tunnelId) throws NPException {
        setTunnelName(name);
        this.tunnelId = tunnelId;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_REQ);
    }

    /**
     * Nulls become empty strings so that encoding and getMaxDataSize have real strings to measure
     * and write; only the server branch of toByteArray encodes ASK_REQ_AUTH.
     */
    public void setRequestNewTunnelAuth(String name, int tunnelId, String userName, String password, boolean zip) throws NPException {
        setTunnelName(name);
        this.tunnelId = tunnelId;
        this.userName = (userName == null) ? "" : userName;
        this.password = (password == null) ? "" : password;
        this.zip = zip;

        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_REQ_AUTH);
    }

    /**
     * The id is checked before any field changes, so a rejected id leaves the handler as it was.
     */
    public void setResponseNewTunnel(int id) throws NPException {
        validateResponseTunnelId(id);
        this.tunnelId = id;
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setRequestType(TunnelRequestType.ASK_RESP);
    }

    /**
     * setId runs first, so on the server side an out-of-range id throws before name, reason or
     * type change.
     */
    public void setRequestFreeTunnel(int id, String name, TunnelStatusEnumeration reasonForClose) throws NPException {
        setId(id);
        setTunnelName(name);
        setReasonForClose(reasonForClose);
        setRequestType(TunnelRequestType.FREE_REQ);
    }

    /**
     * The name is cleared because the FREE_RESP layout carries only the id and a zero status byte.
     */
    public void setResponseFreeTunnel(int id) throws NPException {
        setId(id);
        setReasonForClose(TunnelStatusEnumeration.UNEXPECTED);
        setTunnelName(null);
        setRequestType(TunnelRequestType.FREE_RESP);
    }

    @Override
    public byte[] toByteArray() throws NPException {
        // 64 is only the starting capacity; the stream grows as bytes are written.
        ByteArrayOutputStream output = new ByteArrayOutputStream(64);

        // Layouts differ by sender: a client's ASK_REQ has no id byte, only the client branch
        // writes ASK_RESP_EXT, and only the server branch writes ASK_REQ_AUTH.
        if (this.isClient) //we are clients
        {
            switch (requestType) {
                case ASK_REQ:
                    output.write((byte) (requestType.getId() & 0xFF));
                    Serializer.writeString(output, tunnelName);
                    break;
                case ASK_RESP:
                    validateResponseTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    // write(int) keeps the low 8 bits, so -1 goes out as 0xFF; the check above
                    // caps ids at 254, so no real id shares that byte.
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    break;
                case FREE_REQ:
                    validateTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    Serializer.writeInt4(output, reasonForClose.getId());
                    break;
                case FREE_RESP:
                    validateTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    // Status byte; both decoder branches reject any value other than 0.
                    output.write(0);
                    break;
                case ASK_RESP_EXT:
                    validateResponseTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    Serializer.writeInt4(output, reasonForClose.getId());
                    break;
                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        } else //we are servers
        {
            switch (requestType) {
                case ASK_REQ:
                    output.write((byte) (requestType.getId() & 0xFF));
                    // The server's ASK_REQ carries the id byte, unlike the client form, and the id
                    // is not range-checked here.
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    break;
                case ASK_RESP:
                    validateResponseTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    break;
                case FREE_REQ:
                    validateTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    Serializer.writeInt4(output, reasonForClose.getId());
                    break;
                case FREE_RESP:
                    validateTunnelId(tunnelId);
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    output.write(0);
                    break;
                case ASK_REQ_AUTH:
                    output.write((byte) (requestType.getId() & 0xFF));
                    output.write(tunnelId & 0xFF);
                    Serializer.writeString(output, tunnelName);
                    Serializer.writeString(output, userName);


                    // The password goes out as a 4-byte length then raw bytes from the platform
                    // default charset; the length counts bytes, not characters, so for "abc" this
                    // writes 3 and then 3 bytes. An empty password writes only the length 0.
                    byte[] passBuf = password.getBytes();
                    int len = passBuf.length;
                    Serializer.writeInt4(output, len);
                    if (len > 0) {
                        output.write(passBuf, 0, passBuf.length);
                    }

                    // zip is sent as a 4-byte integer, 1 for true and 0 for false.
                    Serializer.writeInt4(output, zip ? 1 : 0);

                    break;
                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        }


        return output.toByteArray();
    }

    @Override
    public void fromByteArray(Header header, byte[] data) throws NPException {
        // The branch is picked by this side's role because the layouts depend on the sender; for
        // example a server reads ASK_REQ as a name with no id byte, matching the client encoder.
        ByteArrayInputStream input = new ByteArrayInputStream(data);

        // The first byte selects the request type, and with it the layout of everything that
        // follows.
        this.requestType = TunnelRequestType.fromId(input.read());

        if (isClient) {
            switch (this.requestType) {
                case ASK_RESP: {
                    int id = input.read();
                    // read() yields 0..255, so byte 0xFF is mapped back to -1 to undo the & 0xFF
                    // applied when writing.
                    if (id == 0xFF)
                        id = -1;

                    validateResponseTunnelId(id);
                    this.tunnelId = id;

                    this.tunnelName = Serializer.readString(input);
                }
                break;
                case FREE_REQ: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;

                    validateTunnelId(id);
                    this.tunnelId = id;

                    this.tunnelName = Serializer.readString(input);

                    int reason = Serializer.readInt4(input);
                    this.reasonForClose = TunnelStatusEnumeration.fromId(reason);
                }
                break;
                case FREE_RESP: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;
                    validateTunnelId(id);
                    this.tunnelId = id;
                    // The trailing status byte must be 0, the value both encoder branches write
                    // for FREE_RESP.
                    if (input.read() != 0) {
                        throw new InvalidPacketDataException("Invalid status");
                    }
                }
                break;
                case ASK_REQ_AUTH: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;
                    validateTunnelId(id);
                    this.tunnelId = id;

                    this.tunnelName = Serializer.readString(input);
                    this.userName = Serializer.readString(input);
                    this.password = Serializer.readString(input);
                    // The 4-byte zip field counts as true when nonzero.
                    this.zip = ((int) Serializer.readUInt4(input) != 0);
                }
                break;
                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        } else {
            switch (this.requestType) {
                // A client's ASK_REQ has no id byte, so only the name follows and tunnelId keeps
                // its current value.
                case ASK_REQ:
                    this.tunnelName = Serializer.readString(input);
                    break;
                case ASK_RESP: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;

                    validateResponseTunnelId(id);
                    this.tunnelId = id;

                    this.tunnelName = Serializer.readString(input);
                }
                break;
                case FREE_REQ: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;

                    validateTunnelId(id);
                    this.tunnelId = id;

                    this.tunnelName = Serializer.readString(input);

                    int reason = Serializer.readInt4(input);
                    this.reasonForClose = TunnelStatusEnumeration.fromId(reason);
                }
                break;
                case FREE_RESP: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;
                    validateTunnelId(id);
                    this.tunnelId = id;
                    if (input.read() != 0) {
                        throw new InvalidPacketDataException("Invalid status");
                    }
                }
                break;
                case ASK_RESP_EXT: {
                    int id = input.read();
                    if (id == 0xFF)
                        id = -1;

                    validateResponseTunnelId(id);
                    this.tunnelId = id;

                    this.tunnelName = Serializer.readString(input);

                    int reason = Serializer.readInt4(input);
                    this.reasonForClose = TunnelStatusEnumeration.fromId(reason);
                }
                break;
                // This layout has no id byte: name, user name, a 4-byte password length, the
                // password bytes, then the 4-byte zip flag.
                case ASK_REQ_AUTH: {
                    this.tunnelName = Serializer.readString(input);
                    this.userName = Serializer.readString(input);

                    long passLen = Serializer.readUInt4(input);
                    // A length larger than the bytes left is rejected before any array is
                    // allocated, so a field of 0xFFFFFFFF throws instead of requesting a huge
                    // buffer; passing this check also means the int casts below cannot overflow,
                    // since available() is an int.
                    if (passLen > input.available()) {
                        throw new InvalidPacketDataException("Invalid password length: " + passLen);
                    }
                    if (passLen > 0) {
                        byte[] passBuf = new byte[(int) passLen];
                        input.read(passBuf, 0, (int) passLen);
                        // Decoded with the platform default charset, the same one getBytes uses
                        // when encoding.
                        this.password = new String(passBuf);
                    } else {
                        this.password = "";
                    }

                    this.zip = ((int) Serializer.readUInt4(input) != 0);
                }
                break;
                default:
                    throw new InvalidPacketDataException("Invalid tunnel request type");
            }
        }
    }

    /**
     * Allows -1..254: -1 (sent as 0xFF) is accepted for responses, and 255 is excluded because
     * that byte already stands for -1.
     */
    private static void validateResponseTunnelId(int id) throws InvalidPacketDataException {
        if (id < -1 || id > 0xFE) {
            throw new InvalidPacketDataException("Invalid response tunnel id:" + id);
        }
    }

    /**
     * Allows 0..254 for ids that must be non-negative, as in free requests and responses and
     * server-side setId.
     */
    private static void validateTunnelId(int id) throws InvalidPacketDataException {
        if (id < 0 || id > 0xFE) {
            throw new InvalidPacketDataException("Invalid tunnel id: " + id);
        }
    }

    @Override
    public StringBuffer dump(StringBuffer buffer) {
        super.dump(buffer);
        buffer.append("{type=").append(requestType);
        buffer.append(",id=").append(getId());
        buffer.append(",name=").append(getTunnelName());
        if (userName != null) {
            buffer.append(",user name=").append(userName);
        }
        if (requestType == TunnelRequestType.ASK_REQ_AUTH) {
            buffer.append(",compress=").append(zip ? 1 : 0);
        }

        buffer.append(",close=").append(reasonForClose).append("}");

        return buffer;
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        // Counts the same fields toByteArray writes, starting with 1 for the type byte; FREE_RESP,
        // for example, is 1 + id byte + status byte = 3.
        int len = 1;
        switch (requestType) {
            case ASK_REQ:
                // A server's ASK_REQ adds the id byte that a client's omits.
                len += (isClient ? 0 : 1) + Serializer.getStringSerializedSize(tunnelName);
                break;
            case ASK_RESP:
                len += 1 + Serializer.getStringSerializedSize(tunnelName);
                break;
            case FREE_REQ:
                len += 1 + Serializer.getStringSerializedSize(tunnelName) + 4;
                break;
            case FREE_RESP:
                len += 1 + 1;
                break;
            case ASK_RESP_EXT:
                len += 1 + Serializer.getStringSerializedSize(tunnelName) + 4;
                break;
            case ASK_REQ_AUTH:

                len += 1 // tunnel id
                        + Serializer.getStringSerializedSize(tunnelName)
                        + Serializer.getStringSerializedSize(userName);

                // Password size is counted in encoded bytes from getBytes, as toByteArray writes
                // them; null or empty adds nothing.
                int passLen = 0;
                if (password != null && password.length() != 0) {
                    byte[] passBuf = password.getBytes();
                    passLen = passBuf.length;
                }

                // The two 4s are the password length field and the zip flag; with password "abc"
                // and string sizes n for the name and u for the user, the total is 1 + 1 + n + u +
                // 4 + 4 + 3.
                len += 4 + 4 + passLen;
                break;
            default:
                throw new InvalidPacketDataException("Invalid tunnel request type");
        }

        return len;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Null unless an auth request was set or decoded; dump never prints it.
     */
    public String getPassword() {
        return password;
    }

    public boolean getZip() {
        return zip;
    }

}
