/*
 * Encodes and decodes inventory service payloads as a series of records. Each record is a
 * command-code byte followed by fields whose layout depends on the code, the inherited isClient
 * flag and, for certificates, the protocol version. toByteArray writes either a request built from
 * the handler's own fields, which the command constructor sets, or, in client mode for the
 * list-based codes, one record per cmdList entry, repeating the code byte before each entry after
 * the first. fromByteArray reads records until the data runs out and appends one InventoryCommand
 * per record to cmdList. It also overwrites commandCode, and for some codes id, path and flags,
 * with the latest record's values.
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

public class InventoryServiceHandler extends ServiceDataHandler {

    /**
     * Selects the byte layout in both directions. The command constructor sets it, and
     * fromByteArray overwrites it with each record's code, so after decoding it holds the last
     * record's code.
     */
    private int commandCode;
    private long id;
    private String path;
    private int flags;
    /**
     * Written as a single request byte for CMD_APPS and the two CMD_APPS_ADV codes when isClient
     * is false, and always for CMD_FILES.
     */
    private int hashAlgo;
    /**
     * In client mode, these are the entries toByteArray serializes. fromByteArray appends decoded
     * entries to it without clearing it first, so repeated calls accumulate entries.
     */
    private List<InventoryCommand> cmdList;

    public static final int CMD_ID = 0;
    public static final int CMD_DEVINFO = 1;
    public static final int CMD_APPS = 2;
    public static final int CMD_FILES = 3;
    public static final int CMD_REG = 4;
    public static final int CMD_APPS_ADV = 5;
    public static final int CMD_APPS_ADV2 = 6;
    public static final int CMD_CERTIFICATES = 7;
    public static final int CMD_APPS_NEW = 8;
    public static final int CMD_APPS_NEW2 = 9;
    public static final int CMD_DEVINFO_NO_CALLBACK = 10;

    /**
     * Both toByteArray and fromByteArray reject codes outside 0..MAX_CMD_CODE, so a new command
     * code needs this raised and a case added to both switches.
     */
    public static final int MAX_CMD_CODE = 10;

    public static final int HASH_ALGO_NONE = 0;
    public static final int HASH_ALGO_CRC32 = 1;

    public static final int CERT_TYPE_CA = 0;
    public static final int CERT_TYPE_CLIENTCERT = 1;
    public static final int CERT_TYPE_WIFI = 2;
    public static final int CERT_TYPE_TDEMAIL = 3;
    public static final int CERT_TYPE_SAMVPN = 4;
    public static final int CERT_TYPE_SAMEMAIL = 5;
    public static final int CERT_TYPE_ANYCONNECT_VPN = 6;
    public static final int CERT_TYPE_SAMEVPN = 7;
    public static final int CERT_TYPE_AMAZONVPN = 8;

    /**
     * TYPE_FILE and TYPE_DIR describe CMD_FILES entries, while TYPE_VALUE and TYPE_KEY describe
     * CMD_REG entries. Decoding reads extra fields only for TYPE_FILE and TYPE_VALUE.
     */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIR = 1;
    public static final int TYPE_VALUE = 0;
    public static final int TYPE_KEY = 1;

    /**
     * These match the depth byte of CMD_APPS and CMD_APPS_ADV entries: 0 carries a name and a
     * directory, 1 a file path, and 255 an empty entry whose fields fromByteArray sets to null.
     */
    public static final int APPS_NAME = 0;
    public static final int APPS_FILE = 1;
    public static final int APPS_EMPTY = 255;

    /**
     * Starts with an empty list, so fromByteArray can append at once. Client-mode encoding of a
     * list-based code then writes only the code byte, or the code plus the 0xFF or 0x80 marker for
     * certificates and the CMD_APPS_NEW codes.
     */
    public InventoryServiceHandler() {
        super(ServicesEnumeration.INVENTORY);
        this.cmdList = new ArrayList<InventoryCommand>();
    }

    public InventoryServiceHandler(InventoryCommand command) {
        // Calls this() first so the list exists. The command's fields fill the request fields,
        // while cmdList stays empty.
        this();
        this.commandCode = command.getCommandCode();
        this.path = command.getPath();
        this.id = command.getId();
        this.flags = command.getFlags();
        this.hashAlgo = command.getHashAlgo();
        this.serviceResponseCallback = command.getCallback();
    }

    public void setCmdList(List<InventoryCommand> cmdList) {
        // Stores the given list itself, so later changes by the caller show up in the next
        // encoding.
        this.cmdList = cmdList;
    }

    public List<InventoryCommand> getCmdList() {
        return this.cmdList;
    }

    public int getCommandCode() {
        return commandCode;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Tests bit 0x80 of the handler's flags, the same marker toByteArray writes when a client has
     * no applications to send. For example, flags 0x81 give true and 0x01 give false. Allowed only
     * for the two CMD_APPS_NEW codes.
     */
    public boolean isEmptyAnswer() {
        if (commandCode != CMD_APPS_NEW && commandCode != CMD_APPS_NEW2) {
            throw new IllegalStateException("This method can be called only for CMD_APPS_NEW inventory command");
        }
        return (this.flags & 0x80) != 0;
    }

    @Override
    public byte[] toByteArray()
            throws NPException {
        byte[] PreparedData;
        // Checked before anything is written, so an invalid code never yields partial output.
        if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
            NPException e = new NPException("Command code (" + commandCode + ") is incorrect");
            throw e;
        }

        // 12 is only the initial capacity; the stream grows as long lists are written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(12);

        baos.write((byte) commandCode);

        switch (commandCode) {
            case CMD_ID:
                Serializer.writeUInt4(baos, this.id);
                break;

            case CMD_DEVINFO:
            case CMD_DEVINFO_NO_CALLBACK:
                // Records whether the leading code byte is still unused, so each later written
                // entry gets its own code byte. Entries with a null value are skipped, so [A,
                // B(null), C] yields code, A index, A value, code, C index, C value. If no entry
                // has a value, only the leading code is sent.
                boolean fisrtCmd = true;
                if (isClient) {
                    for (InventoryCommand cmd : cmdList) {
                        if (cmd.getDevInfoValue() != null) {
                            if (!fisrtCmd) {
                                baos.write((byte) commandCode);
                            } else {
                                fisrtCmd = false;
                            }
                            baos.write((byte) cmd.getDevInfoIndex());
                            Serializer.writeString(baos, cmd.getDevInfoValue());
                        }
                    }
                }
                break;

            case CMD_APPS:
                if (isClient) {
                    for (int i = 0; i < cmdList.size(); i++) {
                        InventoryCommand cmd = cmdList.get(i);

                        // Every entry writes its depth byte. Depth 0 adds name and directory,
                        // depth 1 adds path and hash algorithm with an empty hash, and any other
                        // depth (such as 255, an empty entry) carries the depth byte alone.
                        baos.write((byte) cmd.getDepth());
                        if (cmd.getDepth() == 0) {
                            Serializer.writeString(baos, cmd.getAppName());
                            Serializer.writeString(baos, cmd.getDir());
                        } else if (cmd.getDepth() == 1) {
                            Serializer.writeString(baos, cmd.getPath());
                            baos.write((byte) cmd.getHashAlgo());
                            Serializer.writeUInt2(baos, 0);
                        }

                        // The code byte goes between entries and not after the last one, because
                        // the leading code was written before the switch. Three entries give code,
                        // e1, code, e2, code, e3.
                        if (i != cmdList.size() - 1) {
                            baos.write((byte) commandCode);
                        }
                    }
                } else {
                    // Outside client mode, only the requested hash algorithm is sent.
                    baos.write((byte) hashAlgo);
                }
                break;

            // Sent the same way whatever isClient is: the flags byte, the hash algorithm byte,
            // then the path.
            case CMD_FILES:
                baos.write((byte) flags);
                baos.write((byte) hashAlgo);
                Serializer.writeString(baos, path);
                break;

            case CMD_REG:
                baos.write((byte) flags);
                Serializer.writeString(baos, path);
                break;

            case CMD_APPS_ADV:
            case CMD_APPS_ADV2:
                if (isClient) {
                    for (int i = 0; i < cmdList.size(); i++) {
                        InventoryCommand cmd = cmdList.get(i);

                        // As for CMD_APPS, every entry writes its depth byte.
                        baos.write((byte) cmd.getDepth());
                        if (cmd.getDepth() == 0) {
                            Serializer.writeString(baos, cmd.getAppName());
                            Serializer.writeString(baos, cmd.getDir());
                            // Compared with CMD_APPS, a depth-0 entry adds a 4-byte timestamp, and
                            // CMD_APPS_ADV2 also adds the package name and the numeric version.
                            Serializer.writeUInt4(baos, cmd.getTimeStamp());
                            if (commandCode == CMD_APPS_ADV2) {
                                Serializer.writeString(baos, cmd.getPackageName());
                                Serializer.writeUInt4(baos, cmd.getNumVersion());
                            }
                        }

                        if (cmd.getDepth() == 1) {
                            Serializer.writeString(baos, cmd.getPath());
                            Serializer.writeUInt4(baos, cmd.getTimeStamp());
                            Serializer.writeUInt4(baos, cmd.getSize());

                            Serializer.writeString(baos, cmd.getCompanyName());
                            Serializer.writeString(baos, cmd.getFileVersion());
                            Serializer.writeString(baos, cmd.getProductVersion());

                            // A hash length of 0 follows the algorithm byte, so no hash bytes are
                            // sent.
                            baos.write((byte) cmd.getHashAlgo());
                            byte zeroBuffer[] = new byte[0];
                            Serializer.writeUInt2(baos, 0);
                            baos.write(zeroBuffer, 0, 0);
                        }

                        if (i != cmdList.size() - 1) {
                            baos.write((byte) commandCode);
                        }
                    }
                } else {
                    baos.write((byte) hashAlgo);
                }
                break;

            case CMD_CERTIFICATES:
                if (isClient) {
                    int certAmount;
                    // An empty list sends a single 0xFF after the code, since write(-1) keeps the
                    // low 8 bits. The receiving side reads it as a depth other than 0 and fills in
                    // no certificate fields.
                    if ((certAmount = cmdList.size()) != 0) {
                        for (int i = 0; i != cmdList.size(); i++) {
                            InventoryCommand cmd = cmdList.get(i);
                            baos.write((byte) cmd.getDepth());
                            baos.write((byte) cmd.getCertType());
                            Serializer.writeString(baos, cmd.getCertId());
                            // The 4-byte flags appear only from protocol version 3 on.
                            // fromByteArray tests the same condition, so both ends must agree on
                            // the version or every later field shifts.
                            if (this.getShtpProtocolVersion() >= 3) {
                                Serializer.writeUInt4(baos, cmd.getFlags());
                            }
                            Serializer.writeBytes(baos, cmd.getCertFingerprint());

                            if (i != cmdList.size() - 1) {
                                baos.write((byte) commandCode);
                            }
                        }
                    } else {
                        baos.write(-1);
                    }
                }
                break;

            case CMD_APPS_NEW:
                if (isClient) {
                    // An empty list sends only the flags byte 0x80. fromByteArray treats this as
                    // an empty answer and does not turn it into an entry.
                    if (!cmdList.isEmpty()) {
                        for (int i = 0; i < cmdList.size(); i++) {
                            InventoryCommand cmd = cmdList.get(i);

                            baos.write((byte) cmd.getFlags());
                            Serializer.writeString(baos, cmd.getAppName());
                            Serializer.writeString(baos, cmd.getPackageName());
                            Serializer.writeUInt4(baos, cmd.getNumVersion());
                            Serializer.writeString(baos, cmd.getCompanyName());
                            Serializer.writeString(baos, cmd.getProductVersion());
                            Serializer.writeUInt4(baos, cmd.getTimeStamp());
                            Serializer.writeUInt4(baos, cmd.getSize());

                            if (i != cmdList.size() - 1){
                                baos.write((byte) commandCode);
                            }
                        }
                    } else {
                        baos.write(0x80);
                    }
                } else {
                    // Outside client mode, the request carries only the handler's flags byte.
                    baos.write((byte) flags);
                }

                break;

            case CMD_APPS_NEW2:
                if (isClient) {
                    if (!cmdList.isEmpty()) {
                        for (int i = 0; i < cmdList.size(); i++) {
                            InventoryCommand cmd = cmdList.get(i);

                            baos.write((byte) cmd.getFlags());
                            Serializer.writeString(baos, cmd.getAppName());
                            Serializer.writeString(baos, cmd.getPackageName());
                            Serializer.writeUInt4(baos, cmd.getNumVersion());
                            Serializer.writeString(baos, cmd.getCompanyName());
                            Serializer.writeString(baos, cmd.getProductVersion());
                            Serializer.writeUInt4(baos, cmd.getTimeStamp());
                            // Unlike CMD_APPS_NEW, the size is written with writeUInt8 and a
                            // package id string follows.
                            Serializer.writeUInt8(baos, cmd.getSize());
                            // A null package id is sent as an empty string, so the receiver always
                            // finds a string here.
                            String packageId = "";
                            if (cmd.getPackageId() != null) {
                                packageId = cmd.getPackageId();
                            }
                            Serializer.writeString(baos, packageId);

                            if (i != cmdList.size() - 1){
                                baos.write((byte) commandCode);
                            }
                        }
                    } else {
                        baos.write(0x80);
                    }
                } else {
                    baos.write((byte) flags);
                }

                break;
        }

        PreparedData = baos.toByteArray();

        return PreparedData;
    }

    @Override
    public int getMaxDataSize()
            throws InvalidPacketDataException {
        try {
            // The size is measured by encoding the whole payload, so it costs a full serialization
            // and reflects the current cmdList. An encoding error is rethrown as
            // InvalidPacketDataException.
            byte PreparedData[] = toByteArray();
            return (PreparedData.length);
        } catch (NPException e) {
            throw new InvalidPacketDataException(e);
        }

    }

    /**
     * Each record starts with its own code byte, so one buffer may hold several records and mix
     * codes. A code above MAX_CMD_CODE aborts with NPException, and entries already decoded stay
     * in cmdList.
     */
    public void fromByteArray(Header hdr, byte data[])
            throws NPException {
        // Despite its name, baos reads from data.
        ByteArrayInputStream baos = new ByteArrayInputStream(data);
        InventoryCommand cmd;

        while (true) {
            int size;
            int readedBytes;
            int i;
            byte buf[];

            // read() returns a byte as 0..255, or -1 once the data is used up, which ends the loop
            // normally.
            int cc = baos.read();
            if (cc == -1) {
                break;
            }

            commandCode = cc;
            if (commandCode < 0 || commandCode > MAX_CMD_CODE) {
                NPException e = new NPException("Command code (" + commandCode + ") is incorrect");
                throw e;
            }

            cmd = new InventoryCommand(cc);

            switch (commandCode) {
                case CMD_ID:
                    // Sets the handler's id as well as the entry's.
                    this.id = Serializer.readUInt4(baos);
                    cmd.setId(this.id);
                    break;

                case CMD_DEVINFO:
                case CMD_DEVINFO_NO_CALLBACK:
                    if (!isClient) {
                        // Java evaluates arguments left to right, so the index byte is read before
                        // the string. In client mode, the record is just the code byte.
                        cmd.setDevInfo(baos.read(), Serializer.readString(baos));
                    }
                    break;

                case CMD_APPS:
                    if (isClient) {
                        // The client side discards the one byte that toByteArray writes for this
                        // code outside client mode, the requested hash algorithm. The entry then
                        // carries only its code.
                        baos.read();
                        break;
                    }
                    int depth = baos.read();
                    cmd.setDepth(depth);
                    if (depth == 0) {
                        cmd.setAppName(Serializer.readString(baos));
                        cmd.setDir(Serializer.readString(baos));
                    } else if (depth == 1) {
                        this.path = Serializer.readString(baos);
                        cmd.setPath(this.path);
                        cmd.setHashAlgo(baos.read());
                        // A 2-byte length comes first, then up to that many bytes are read into
                        // the hash.
                        size = Serializer.readUInt2(baos);
                        buf = new byte[size];
                        readedBytes = baos.read(buf, 0, size);
                        cmd.setHash(buf);
                    } else if (depth == 255) {
                        cmd.setAppName(null);
                        cmd.setPath(null);
                        cmd.setDir(null);
                        cmd.setHashAlgo(HASH_ALGO_NONE);
                        cmd.setHash(null);
                    }
                    break;

                // Read whatever isClient is: depth, path, timestamp and type, and for TYPE_FILE
                // entries also the size, the hash algorithm and a length-prefixed hash.
                case CMD_FILES:
                    cmd.setDepth(baos.read());
                    cmd.setPath(Serializer.readString(baos));
                    cmd.setTimeStamp(Serializer.readUInt4(baos));
                    cmd.setType(baos.read());

                    if (cmd.getType() == TYPE_FILE) {
                        cmd.setSize(Serializer.readUInt4(baos));
                        cmd.setHashAlgo(baos.read());
                        size = Serializer.readUInt2(baos);
                        buf = new byte[size];
                        readedBytes = baos.read(buf, 0, size);
                        cmd.setHash(buf);
                    }
                    break;

                case CMD_REG:
                    cmd.setDepth(baos.read());
                    cmd.setType(baos.read());
                    cmd.setRegName(Serializer.readString(baos));

                    if (cmd.getType() == TYPE_VALUE) {
                        int valueType = baos.read();
                        cmd.setRegValueType(valueType);

                        // Value type 0 is a 4-byte number, and types 1 and 2 are one string stored
                        // as a one-element array. Types 3 and 9 are length-prefixed bytes, and
                        // type 4 is a 2-byte count followed by that many strings. Any other type
                        // reads nothing more for this record.
                        switch (valueType) {
                            case 0:
                                long dwordVal = Serializer.readUInt4(baos);
                                cmd.setRegDwordValue(dwordVal);
                                break;
                            case 1:
                            case 2:
                                String val = Serializer.readString(baos);
                                String valArr[] = new String[1];
                                valArr[0] = val;
                                cmd.setRegStringValues(valArr);
                                break;
                            case 3:
                            case 9:
                                // The 4-byte length is cast to int, so 0xFFFFFFFF becomes -1. It
                                // is rejected before allocation, just like any length larger than
                                // the bytes left.
                                size = (int) Serializer.readUInt4(baos);
                                if (size < 0 || size > baos.available()) {
                                    throw new NPException("Value size (" + size + ") is incorrect");
                                }
                                byte binVal[] = new byte[size];
                                readedBytes = baos.read(binVal, 0, size);
                                cmd.setRegBinaryValue(binVal);
                                break;
                            case 4:
                                size = Serializer.readUInt2(baos);
                                String vals[] = new String[size];
                                for (i = 0; i < size; i++) {
                                    vals[i] = Serializer.readString(baos);
                                }
                                cmd.setRegStringValues(vals);
                        }
                    }
                    break;


                case CMD_APPS_ADV:
                case CMD_APPS_ADV2:

                    // This mirrors CMD_APPS: the client consumes one byte, and the other side
                    // reads one entry whose depth selects the fields, with the timestamp and, for
                    // ADV2, the package data added.
                    if (isClient) {
                        /** No answer data. */
                        int r = baos.read();
                    } else {
                        depth = baos.read();
                        cmd.setDepth(depth);


                        if (depth == 0) {
                            cmd.setAppName(Serializer.readString(baos));
                            cmd.setDir(Serializer.readString(baos));
                            cmd.setTimeStamp(Serializer.readUInt4(baos));

                            if (commandCode == CMD_APPS_ADV2) {
                                cmd.setPackageName(Serializer.readString(baos));
                                cmd.setNumVersion(Serializer.readUInt4(baos));
                            }
                        } else if (depth == 1) {
                            this.path = Serializer.readString(baos);
                            cmd.setPath(this.path);
                            cmd.setTimeStamp(Serializer.readUInt4(baos));
                            cmd.setSize(Serializer.readUInt4(baos));
                            cmd.setCompanyName(Serializer.readString(baos));
                            cmd.setFileVersion(Serializer.readString(baos));
                            cmd.setProductVersion(Serializer.readString(baos));
                            cmd.setHashAlgo(baos.read());
                            size = Serializer.readUInt2(baos);
                            buf = new byte[size];
                            readedBytes = baos.read(buf, 0, size);
                            cmd.setHash(buf);
                        } else if (depth == 255) {
                            cmd.setAppName(null);
                            cmd.setPath(null);
                            cmd.setDir(null);
                            cmd.setHashAlgo(HASH_ALGO_NONE);
                            cmd.setHash(null);
                        }
                    }
                    break;

                case CMD_CERTIFICATES:
                    // Only depth 0 carries a certificate: its type, its id, flags from protocol
                    // version 3 on, and a fingerprint read with the fixed length 20. Other depths,
                    // such as the 0xFF sent for an empty list, leave only the depth set.
                    if (!isClient) {
                        depth = baos.read();
                        cmd.setDepth(depth);
                        if (cmd.getDepth() == 0) {
                            cmd.setCertType(baos.read());
                            cmd.setCertId(Serializer.readString(baos));
                            if (this.getShtpProtocolVersion() >= 3) {
                                cmd.setFlags((int)Serializer.readUInt4(baos));
                            }
                            byte[] fingerprint = Serializer.readBytes(baos, 20);
                            cmd.setCertFingerprint(fingerprint);
                        }
                    }
                    break;

                case CMD_APPS_NEW:
                    // The byte also lands in the handler's flags, so isEmptyAnswer on the handler
                    // reflects the latest record of this kind. In client mode, this byte is the
                    // whole record.
                    flags = baos.read();
                    cmd.setFlags(flags);
                    if (!isClient) {
                        // an empty answer is not added to the command list
                        if (cmd.isEmptyAnswer()) {
                            continue;
                        }
                        cmd.setAppName(Serializer.readString(baos));
                        cmd.setPackageName(Serializer.readString(baos));
                        cmd.setNumVersion(Serializer.readUInt4(baos));
                        cmd.setCompanyName(Serializer.readString(baos));
                        cmd.setProductVersion(Serializer.readString(baos));
                        cmd.setTimeStamp(Serializer.readUInt4(baos));
                        cmd.setSize(Serializer.readUInt4(baos));
                    }
                    break;

                case CMD_APPS_NEW2:
                    flags = baos.read();
                    cmd.setFlags(flags);
                    if (!isClient) {
                        if (cmd.isEmptyAnswer()) {
                            continue;
                        }
                        cmd.setAppName(Serializer.readString(baos));
                        cmd.setPackageName(Serializer.readString(baos));
                        cmd.setNumVersion(Serializer.readUInt4(baos));
                        cmd.setCompanyName(Serializer.readString(baos));
                        cmd.setProductVersion(Serializer.readString(baos));
                        cmd.setTimeStamp(Serializer.readUInt4(baos));
                        // The size is read as 8 bytes and a package id string follows, matching
                        // the CMD_APPS_NEW2 writer.
                        cmd.setSize(Serializer.readUInt8(baos));
                        String packageId = Serializer.readString(baos);
                        cmd.setPackageId(packageId);
                    }
                    break;
            }
            // Every record reaches this point except empty CMD_APPS_NEW and CMD_APPS_NEW2 answers,
            // including records that carry nothing but their code.
            this.cmdList.add(cmd);
        }
        return;

    }
}
