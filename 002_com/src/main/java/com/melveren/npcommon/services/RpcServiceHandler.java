/*
 * Encodes one RPC record from its fields and decodes a series of records into cmdList. A written
 * record is a command code byte, then for REQUEST a library path and function name, then a
 * four-byte buffer length, the buffer bytes and a continuation byte. fromByteArray reads no path
 * or name, but for ANSWER it reads a status and function return after the continuation byte. The
 * parser loops until the input ends, so one payload can hold several records, and the scalar
 * fields keep the last record's values.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Dumper;
import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RpcServiceHandler extends ServiceDataHandler{

    private int commandCode;
    private String libraryPath;
    private String functionName;
    /**
     * Written as the length field as is, while the whole buffer follows it, so the two must agree
     * for the reader to stay in step.
     */
    private long bufferLength;
    private byte[] buffer;
    private int continuation;
    private long status;
    private long functionReturn;


    private List<RpcCommand> cmdList;


    /**
     * Command codes; each must stay within 0..MAX_CMD_CODE.
     */
    public static final int REQUEST = 0;
    public static final int REQUEST_CONTINUATION = 1;
    public static final int ANSWER = 2;
    public static final int ANSWER_CONTINUATION = 3;

    public static final int MAX_CMD_CODE = 3;

    public RpcServiceHandler() {
        super(ServicesEnumeration.NPC_RPC);
        this.cmdList = new ArrayList<RpcCommand>();
    }

    /**
     * Copies one command's fields; cmdList is left empty.
     */
    public RpcServiceHandler(RpcCommand command) {
        this();
        this.commandCode = command.getCommandCode();
        this.libraryPath = command.getLibraryPath();
        this.functionName = command.getFunctionName();
        this.bufferLength = command.getBufferLength();
        this.buffer = command.getBuffer();
        this.continuation = command.getContinuation();
        this.status = command.getStatus();
        this.functionReturn = command.getFunctionReturn();
        this.serviceResponseCallback = command.getCallback();
    }

    public List<RpcCommand> getCmdList() {
        return this.cmdList;
    }

    @Override
    public byte[] toByteArray() throws NPException {
        byte[] PreparedData;
        if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
            NPException e = new NPException("Command code (" + commandCode + ") is incorrect");
            throw e;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

        baos.write((byte) commandCode);

        try {
            if (commandCode == REQUEST) {
                // A REQUEST needs a non-empty library path and function name; other codes write
                // neither field.
                if (libraryPath == null || libraryPath.length() == 0) {
                    throw new NPException("Library path is empty");
                }
                Serializer.writeString(baos, libraryPath);
                if (functionName == null || functionName.length() == 0) {
                    throw new NPException("Function name is empty");
                }
                Serializer.writeString(baos, functionName);
            }

            // Every code needs a buffer, including continuation records.
            if (buffer == null) {
                throw new NPException("Buffer is empty");
            }

            Serializer.writeUInt4(baos, this.bufferLength);
            // OutputStream.write(byte[]) declares IOException, which is why this block catches it
            // and wraps it in NPException.
            baos.write(buffer);
            baos.write((byte) continuation);

        } catch (IOException e) {
            throw new NPException(e);
        }

        PreparedData = baos.toByteArray();
        return PreparedData;
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        try {
            byte PreparedData[] = toByteArray();
            return (PreparedData.length);
        } catch (NPException e) {
            throw new InvalidPacketDataException(e);
        }
    }

    @Override
    public void fromByteArray(Header hdr, byte data[])
            throws NPException {
        ByteArrayInputStream baos = new ByteArrayInputStream(data);
        RpcCommand cmd;
        int cc;
        // read returns -1 only at end of data, which ends the loop.
        while ((cc = baos.read()) != -1) {
            commandCode = cc;
            if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
                NPException e = new NPException("Command code (" + commandCode + ") is incorrect");
                throw e;
            }

            cmd = new RpcCommand(cc);

            this.bufferLength = Serializer.readUInt4(baos);
            cmd.setBufferLength(this.bufferLength);
            // A length whose 32 bits are all ones casts to -1 and means no buffer; any other value
            // negative as an int, or larger than the remaining bytes, is rejected. So 0xFFFFFFFF
            // gives a null buffer and 0x80000000 throws.
            int bufferLengthInt = (int) this.bufferLength;
            if (bufferLengthInt != -1) {
                if (bufferLengthInt < 0 || bufferLengthInt > baos.available()) {
                    throw new NPException("Buffer length (" + this.bufferLength + ") is incorrect");
                }
                // The field keeps the latest record's buffer, the same array handed to that
                // command.
                this.buffer = new byte[bufferLengthInt];
                int readedBytes = baos.read(buffer, 0, buffer.length);
                cmd.setBuffer(buffer);
            } else {
                cmd.setBuffer(null);
            }
            continuation = baos.read();
            cmd.setContinuation(continuation);
            // Only ANSWER records carry status and function return; ANSWER_CONTINUATION records
            // end at the continuation byte.
            if (commandCode == ANSWER) {
                this.status = Serializer.readUInt4(baos);
                cmd.setStatus(status);
                this.functionReturn = Serializer.readUInt4(baos);
                cmd.setFunctionReturn(functionReturn);
            }
            cmdList.add(cmd);
        }
        return;
    }

    @Override
    public StringBuffer dump(StringBuffer strBuf) {
        strBuf.append(" commandCode: ");
        strBuf.append(commandCode);
        strBuf.append("; Library path: ");
        strBuf.append(libraryPath);
        strBuf.append("; Function name: ");
        strBuf.append(functionName);
        strBuf.append("; Buffer length: ");
        strBuf.append(bufferLength);
        if (buffer != null) {
            strBuf.append("; Buffer: ");
            strBuf.append(Dumper.dump(buffer));
        }
        strBuf.append("; Continuation: ");
        strBuf.append(continuation);
        strBuf.append("; Status: ");
        strBuf.append(status);

        return strBuf;
    }
}
