/*
 * Encodes and decodes the security service's packet payload, which is a one-byte command code
 * followed by fields chosen by that code. A handler built from a SecurityCommand copies that
 * command's code, options, return code, data and callback, and toByteArray writes that single
 * command. fromByteArray reads any number of back-to-back commands from a buffer and appends one
 * SecurityCommand per command to cmdList. As it reads, it overwrites the handler's own fields, so
 * each field keeps the last value read for it. getMaxDataSize measures the size by serializing the
 * current command.
 */
package com.melveren.npcommon.services;

import com.melveren.npcommon.Header;
import com.melveren.npcommon.InvalidPacketDataException;
import com.melveren.npcommon.NPException;
import com.melveren.npcommon.Serializer;
import com.melveren.npcommon.ServicesEnumeration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SecurityServiceHandler extends ServiceDataHandler {
    public static final int WIPE_REQUEST 						= 0x00;
    public static final int LOCK_REQUEST 						= 0x02;
    public static final int SCRIPT_KEY 							= 0x04;
    public static final int CORP_WIPE_REQUEST 					= 0x05;
    public static final int SD_CARD_WIPE_REQUEST 				= 0x07;
    public static final int ZSA_CERTIFICATE 					= 0x09;
    public static final int CONTAINER_LOCK_REQUEST 				= 0x0a;
    public static final int CONTAINER_UNLOCK_REQUEST			= 0x0c;
    public static final int CONTAINER_PWDRESET_REQUEST			= 0x0e;
    public static final int CONTAINER_KNOX_ATT_REQUEST          = 0x10;
    public static final int SHARED_DEVICE_STATUS                = 0x12;
    public static final int UNENROLL                            = 0x13;
    public static final int COPE_CONTAINER_LOCK_REQUEST         = 0x14;
    public static final int INTEGRITY_CHECK                     = 0x16;

    public static final int WIPE_ANSWER 						= 0x01;
    public static final int LOCK_ANSWER 						= 0x03;
    public static final int CORP_WIPE_ANSWER 					= 0x06;
    public static final int SD_CARD_WIPE_ANSWER 				= 0x08;
    public static final int CONTAINER_LOCK_ANSWER 				= 0x0b;
    public static final int CONTAINER_UNLOCK_ANSWER				= 0x0d;
    public static final int CONTAINER_PWDRESET_ANSWER			= 0x0f;
    public static final int CONTAINER_KNOX_ATT_ANSWER           = 0x11;
    public static final int COPE_CONTAINER_LOCK_ANSWER          = 0x15;
    
    public static final int CONTAINER_LOCK_ERROR_NO_API			= 0x01;
    public static final int CONTAINER_LOCK_ERROR_NO_CONTAINER	= 0x02;
    public static final int CONTAINER_LOCK_ERROR_UNKNOWN		= 0x03;
    public static final int CONTAINER_LOCK_ERROR_PASSWORD       = 0x04;
    public static final int CONTAINER_LOCK_ERROR_SUCCESS	    = 0x00;
    
    /**
     * Every code from 0 up to this value passes the range checks. Codes that no switch case lists,
     * such as UNENROLL or CORP_WIPE_REQUEST, are written and read as the code byte alone.
     */
    public static final int MAX_CMD_CODE 					    = 0x16;

    /**
     * Only fromByteArray fills this list, and nothing clears it, so decoding twice with one
     * handler adds the second buffer's commands after the first buffer's.
     */
    private List<SecurityCommand> cmdList = new ArrayList<SecurityCommand>();
    private int commandCode;
    private int options;
    private long returnCode;
    private String data;

    public SecurityServiceHandler() {
        super(ServicesEnumeration.SECURITY);
    }

    /**
     * The callback is copied too, so a response to this command can be routed back through
     * serviceResponseCallback.
     */
    public SecurityServiceHandler(final SecurityCommand command) {
        this();
        commandCode = command.getCommandCode();
        options = command.getOptions();
        returnCode = command.getReturnCode();
        data = command.getData();
        serviceResponseCallback = command.getCallback();
    }

    public List<SecurityCommand> getCmdList() {
        return cmdList;
    }

    @Override
    public byte[] toByteArray() throws NPException {
        // The check keeps the code within one byte before the cast below. Without it, a value of
        // 0x116 would be written as 0x16.
        if (commandCode<0 || commandCode>MAX_CMD_CODE)
            throw new NPException("Command code ("+commandCode+") is incorrect");

        ByteArrayOutputStream baos = new ByteArrayOutputStream(64);

        // The code byte comes first because fromByteArray reads it to choose which fields follow.
        baos.write((byte)commandCode);
        switch (commandCode) {
            case WIPE_REQUEST:
                // Only the low 8 bits of options are written; for example, 0x1FF goes out as 0xFF.
                baos.write((byte)options);
                break;

            case WIPE_ANSWER:
            case LOCK_ANSWER:
            case CONTAINER_LOCK_ANSWER:
            case COPE_CONTAINER_LOCK_ANSWER:
            case CONTAINER_UNLOCK_ANSWER:
            case CONTAINER_PWDRESET_ANSWER:
                // The return code is written as four bytes through Serializer.writeUInt4, and the
                // matching read uses readUInt4.
                Serializer.writeUInt4(baos, returnCode);
                break;

            case LOCK_REQUEST:
            case CONTAINER_LOCK_REQUEST:
            case COPE_CONTAINER_LOCK_REQUEST:
            case CONTAINER_UNLOCK_REQUEST:
            case CONTAINER_PWDRESET_REQUEST:
            case SCRIPT_KEY:
            case ZSA_CERTIFICATE:
            case SHARED_DEVICE_STATUS:
            case CONTAINER_KNOX_ATT_REQUEST:
                baos.write((byte)options);
                // The options byte always comes before the string, which matches the order read in
                // fromByteArray.
                Serializer.writeString(baos, data);
                break;

            case CONTAINER_KNOX_ATT_ANSWER:
                Serializer.writeUInt4(baos, returnCode);
                Serializer.writeString(baos, data);
                break;

            // INTEGRITY_CHECK uses the same layout as CONTAINER_KNOX_ATT_ANSWER, and the decoder
            // handles both in one case.
            case INTEGRITY_CHECK:
                Serializer.writeUInt4(baos, returnCode);
                Serializer.writeString(baos, data);
                break;
                
            default:
        }

        return baos.toByteArray();
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        try {
            // The size is found by building the whole payload, and an invalid command code is
            // reported as InvalidPacketDataException.
            return toByteArray().length;
        } catch (NPException error) {
            throw new InvalidPacketDataException(error);
        }
    }

    @Override
    public void fromByteArray(Header header, byte[] reference) throws NPException {
        ByteArrayInputStream bais = new ByteArrayInputStream(reference);

        for (;;) {
            // read returns -1 only at the end of the buffer, so the loop ends cleanly only when
            // the last command has been read in full.
            int command = bais.read();
            if (command==-1)
                break;
            commandCode = command;
            // read yields 0 to 255, so in practice only codes above 0x16 throw here. Commands
            // decoded before the bad code stay in cmdList.
            if (commandCode<0 || commandCode>MAX_CMD_CODE)
                throw new NPException("Command code ("+commandCode+") is incorrect");

            SecurityCommand cmd = new SecurityCommand(commandCode);
            switch (commandCode) {
                case WIPE_REQUEST:
                    // The assignment stores the value in the handler field and in the new command
                    // at once.
                    cmd.setOptions(options = Serializer.readByte(bais));
                    break;

                case WIPE_ANSWER:
                case LOCK_ANSWER:
                case CONTAINER_LOCK_ANSWER:
                case CONTAINER_UNLOCK_ANSWER:
                case CONTAINER_PWDRESET_ANSWER:
                case COPE_CONTAINER_LOCK_ANSWER:
                    cmd.setReturnCode(returnCode = Serializer.readUInt4(bais));
                    break;

                case LOCK_REQUEST:
                case CONTAINER_LOCK_REQUEST:
                case CONTAINER_UNLOCK_REQUEST:
                case CONTAINER_PWDRESET_REQUEST:
                case COPE_CONTAINER_LOCK_REQUEST:
                case SCRIPT_KEY:
                case ZSA_CERTIFICATE:
                case SHARED_DEVICE_STATUS:
                case CONTAINER_KNOX_ATT_REQUEST:
                    cmd.setOptions(options = Serializer.readByte(bais));
                    cmd.setData(data = Serializer.readString(bais));
                    break;

                case CONTAINER_KNOX_ATT_ANSWER:
                case INTEGRITY_CHECK:
                    cmd.setReturnCode(returnCode = Serializer.readUInt4(bais));
                    cmd.setData(data = Serializer.readString(bais));
                    break;
                    
                // A command with no listed fields consumes only its code byte, and the next byte
                // is read as the next command code.
                default:
            }
            // Every decoded command is added, including those that carry only a code byte.
            cmdList.add(cmd);
        }
    }
}
