/*
 * Serializes XML configuration commands for the XML_CONFIG service and parses received ones. When
 * built from an XmlConfigCommand, it copies the code, options, XML text, reference and callback.
 * toByteArray checks that the code suits the side before writing one record: answers on the client
 * side, requests on the server side. fromByteArray reads a run of records and appends each to
 * cmdList as an XmlConfigCommand, leaving the last record's values in the handler's own fields.
 * getMaxDataSize measures by serializing, so it has the same preconditions as toByteArray.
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

public class XmlConfigServiceHandler extends ServiceDataHandler {

    /**
     * The two ADVANCE codes carry an extra 4-byte reference after the XML text.
     */
    public final static int REQUEST = 0;
    public final static int ANSWER = 1;
    public final static int ANSWER_ADVANCE = 2;
    public final static int REQUEST_ADVANCE = 3;
    public final static int MAX_CMD_CODE = 3;

    private int commandCode;
    /**
     * Filled by fromByteArray, which appends to the list and never clears it.
     */
    private List<XmlConfigCommand> cmdList = new ArrayList<XmlConfigCommand>();
    private long options;
    private String xmlContent;
    private Long reference;

    public XmlConfigServiceHandler() {
        super(ServicesEnumeration.XML_CONFIG);
    }

    public XmlConfigServiceHandler(XmlConfigCommand cmd) {
        this();
        this.commandCode = cmd.getCommandCode();
        this.options = cmd.getOptions();
        this.xmlContent = cmd.getXmlContent();
        // Copies the command's callback into the inherited serviceResponseCallback field.
        this.serviceResponseCallback = cmd.getCallback();
        this.reference = cmd.getReference();
    }

    /**
     * Builds a new command from the current fields. After fromByteArray, these fields hold the
     * last record read.
     */
    public XmlConfigCommand getCommand() {
        XmlConfigCommand cmd = new XmlConfigCommand(commandCode);
        cmd.setOptions(this.options);
        cmd.setXmlContent(this.xmlContent);
        cmd.setReference(this.reference);
        return cmd;
    }

    @Override
    public Long getReference() {
        return reference;
    }

    public List<XmlConfigCommand> getCmdList() {
        return cmdList;
    }

    @Override
    public byte[] toByteArray() throws NPException {

        // The client side may send only ANSWER or ANSWER_ADVANCE. The server side may send only
        // REQUEST or REQUEST_ADVANCE, and only with non-empty XML.
        if (isClient) {
            if (commandCode != ANSWER &&
                    commandCode != ANSWER_ADVANCE) {
                throw new NPException("Command code (" + commandCode + ") is incorrect for a client side");
            }
        } else {
            if (commandCode != REQUEST &&
                    commandCode != REQUEST_ADVANCE) {
                throw new NPException("Command code (" + commandCode + ") is incorrect for a server side");
            }

            if (xmlContent == null || xmlContent.length() == 0) {
                throw new NPException("Request is empty");
            }
        }


        ByteArrayOutputStream outStream = new ByteArrayOutputStream(512);

        // The command code takes a single byte, holding its low 8 bits.
        outStream.write((byte) commandCode);

        // Options are written as an unsigned 4-byte value, followed by the XML string.
        Serializer.writeUInt4(outStream, this.options);


        Serializer.writeString(outStream, xmlContent);

        if (commandCode == REQUEST_ADVANCE || commandCode == ANSWER_ADVANCE) {
            // A null reference is written as 0 and reads back as 0, not as null.
            Serializer.writeUInt4(outStream, reference == null ? 0 : reference);
        }

        return outStream.toByteArray();
    }

    @Override
    public void fromByteArray(Header header, byte[] data) throws NPException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

        // Reads records back to back until the stream ends. For example, two concatenated REQUEST
        // records add two commands to cmdList.
        while (true) {

            int i = inputStream.read();

            // The end of the stream is checked only at the start of a record.
            if (i == -1) {
                return;
            }

            commandCode = i;
            XmlConfigCommand cmd = new XmlConfigCommand(commandCode);

            this.options = Serializer.readUInt4(inputStream);
            cmd.setOptions(this.options);

            xmlContent = Serializer.readString(inputStream);
            cmd.setXmlContent(xmlContent);

            if (commandCode == REQUEST_ADVANCE || commandCode == ANSWER_ADVANCE) {
                reference = Serializer.readUInt4(inputStream);
                cmd.setReference(reference);
            }

            cmdList.add(cmd);
        }
    }

    @Override
    public int getMaxDataSize() throws InvalidPacketDataException {
        try {
            // Serializes to measure the size, so it throws under the same conditions as
            // toByteArray, wrapped as InvalidPacketDataException.
            return toByteArray().length;
        } catch (NPException e) {
            throw new InvalidPacketDataException(e);
        }
    }

    @Override
    public StringBuffer dump(StringBuffer buffer) {
        // Requests show the options. Answers show the XML text and the same options value labelled
        // Status. Unknown codes show both the XML text and the options.
        switch (commandCode) {
            case REQUEST:
            case REQUEST_ADVANCE:
                buffer.append(" commandCode: ").append(commandCode);

                buffer.append("; Options: ").append(options);
                break;

            case ANSWER:
            case ANSWER_ADVANCE:
                buffer.append(" commandCode: ").append(commandCode);

                if (xmlContent != null) {
                    buffer.append("; Answer: ").append(xmlContent);
                }

                buffer.append("; Status: ").append(options);

                break;

            default:
                buffer.append(" commandCode: ").append(commandCode);

                if (xmlContent != null) {
                    buffer.append("; xmlContent: ").append(xmlContent);
                }

                buffer.append("; Options: ").append(options);
                break;
        }

        return buffer;
    }

}
