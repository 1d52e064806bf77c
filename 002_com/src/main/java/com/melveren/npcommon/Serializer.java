package com.melveren.npcommon;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

//!Static class with helpers to (de)serialize data from/to stream
/*!
    use this class to readXXX and writeXXX data from/to stream
*/
public class Serializer {

    /**
     * Returned for a zero length prefix, so every empty read shares this one instance.
     */
    private static final String EMPTYSTRING = "";
    private static final String UTF8 = "UTF-8";
    private static final byte[] EMPTYBYTES = new byte[0];
    private static final int[] EMPTYINTARRAY = new int[0];
    /**
     * Largest piece readChunked takes per read call, so its buffer grows with the bytes actually
     * received.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private Serializer() {
        // static class: do not initialise
    }

    /**
     * return the serialized size of the passed string compatible with writeString().
     * <pre>
     * stringlen* !String.isEmpty  = 4+nbytes
     * else = 4
     * </pre>
     *
     * @param s the string to serialize
     * @return the serialized size of the passed string compatible with writeString().
     */
    public static int getStringSerializedSize(String s) {
        // Null and empty both cost only the 4-byte length prefix.
        if (s == null || s.length() == 0) {
            return 4;
        }

        int length;

        try {
            length = s.getBytes(UTF8).length;
        } catch (UnsupportedEncodingException ex) {
            return 4;
        }

        return 4 + length;
    }

    /**
     * write a sting in a ByteArrayOutputStream
     *
     * @param dos the output stream
     * @param s the string to write
     */
    public static void writeString(ByteArrayOutputStream dos, String s) {
        try {
            byte[] encoded_string = s.getBytes(UTF8);
            writeInt4(dos, encoded_string.length);
            dos.write(encoded_string, 0, encoded_string.length);
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * write a bytes array in a ByteArrayOutputStream
     *
     * @param dos the output stream
     * @param bytes the bytes array to write
     */
    public static void writeBytes(ByteArrayOutputStream dos, byte[] bytes) {
        writeInt4(dos, bytes.length);
        dos.write(bytes, 0, bytes.length);
    }

    /**
     * write an array of integers in a ByteArrayOutputStream
     *
     * @param dos the output stream
     * @param ints the array of int to write
     */
    public static void writeIntArray(ByteArrayOutputStream dos, int[] ints) {
        // The prefix counts elements, not bytes: 3 ints take 4 + 3*4 = 16 bytes.
        writeInt4(dos, ints.length);
        for (int val : ints) {
            writeInt4(dos, val);
        }
    }

    /**
     * read the next byte.
     *
     * @param dis the InputStream to get byte from
     * @return an int between 0 and 255
     * @throws com.melveren.npcommon.NPIOException
     */
    public static int readByte(InputStream dis) throws NPIOException {
        int val = 0;
        try {
            val = dis.read();
        } catch (EOFException ex) {
            NPSocketAbortException.rethrow(ex);
        } catch (IOException e) {
            NPIOException.rethrow(e);
        }

        if (val == -1) {
            throw new NPSocketAbortException("premature end of stream");
        }

        return val;
    }

    /**
     * read 4 signed bytes.
     *
     * @param dis the inputstream to read bytes from
     * @return a signed integer
     * @throws com.melveren.npcommon.NPIOException
     */
    public static int readInt4(InputStream dis) throws NPIOException {
        // Java evaluates the operands left to right, so the first byte read is the most
        // significant. The top byte shifted by 24 lands on the sign bit: FF FF FF FE gives -2.
        return (readByte(dis) << 24) | (readByte(dis) << 16) | (readByte(dis) << 8) | readByte(dis);
    }

    /**
     * read 8 unsigned bytes.
     *
     * @param dis the InputStream to read bytes from
     * @return an unsigned long
     * @throws com.melveren.npcommon.NPIOException
     */
    public static long readUInt8(InputStream dis) throws NPIOException {
        // The long casts must come before the shift. An int shift uses only the low 5 bits of the
        // count, so << 56 would act as << 24.
        long mlsb = (long) readByte(dis) << 56 | (long) readByte(dis) << 48 | (long) readByte(dis) << 40 | (long) readByte(dis) << 32;
        long mmsb = (long) readByte(dis) << 24 | (long) readByte(dis) << 16 | (long) readByte(dis) << 8 | readByte(dis);
        // The 64 bits are returned as they are, so a first byte of 0x80 or more gives a negative
        // long.
        return (mlsb | mmsb);
    }

    /**
     * read 4 unsigned bytes.
     *
     * @param dis the inputStream to read bytes from
     * @return an unsigned integer as a long (cannot turn it back again)
     * @throws com.melveren.npcommon.NPIOException
     */
    public static long readUInt4(InputStream dis) throws NPIOException {
        // The long casts keep the result in 0..4294967295. In int arithmetic a first byte of 0x80
        // or more would go negative.
        return ((long) readByte(dis) << 24)
                | ((long) readByte(dis) << 16)
                | ((long) readByte(dis) << 8)
                | (long) readByte(dis);
    }

    /**
     * read 2 unsigned bytes.
     *
     * @param dis the inputStream
     * @return an integer between 0 and 0xFFFF
     * @throws com.melveren.npcommon.NPIOException
     */
    public static int readUInt2(InputStream dis) throws NPIOException {
        return (readByte(dis) << 8)
                | readByte(dis);
    }

    /**
     * parse 4 unsigned byte from buffer. array must have 4 bytes or more.
     *
     * @param barray the array to read
     * @return a long containing an unsigned integer
     */
    public static long readUInt4(byte[] barray) {
        // Only indexes 0..3 are read; any further bytes are ignored.
        if (barray.length < 4) {
            throw new RuntimeException("not enough data");
        }
        // The low two terms stay int but are never negative (at most 0xFFFF), so widening them to
        // long adds no sign bits.
        return ((long) ((int) barray[0] & 0xff))<<24 | ((long) ((int) barray[1] & 0xff))<<16
                 |  ((int) barray[2] & 0xff) <<8 |  ((int) barray[3] & 0xff) ;
    }

    /**
     * read 3 signed bytes.
     *
     * @param dis the inputStream to read bytes from
     * @return an integer with 3 bytes read
     * @throws com.melveren.npcommon.NPIOException
     */
    public static int readInt3(InputStream dis) throws NPIOException {
        // Three bytes fill only 24 bits, so the result is always in 0..16777215 and never
        // negative.
        return ( readByte(dis) << 16) | ( readByte(dis) << 8) | readByte(dis);
    }

    /**
     * parse 3 unsigned bytes from buffer. array must have 3 bytes or more.
     *
     * @param barray the array to read
     * @return an integer with the 3 bytes read
     */
    public static int readInt3(byte[] barray) {
        if (barray.length < 3) {
            throw new RuntimeException("not enough data");
        }
        // The & 0xff strips the sign Java gives each byte: (byte)0x80 is -128 and would otherwise
        // set every high bit.
        return ( (int) barray[0] & 0xff)  << 16 | ((int) barray[1] & 0xff)<<8 |  ( (int) barray[2] & 0xff);
    }

    /**
     * read a UTF-8 String prefixed by its 4 bytes length.
     *
     * @param dis the inputStream to read String from
     * @return the deserialized String
     * @throws com.melveren.npcommon.NPIOException
     */
    public static String readString(InputStream dis) throws NPIOException {
        int len = readInt4(dis);
        if (len == 0) {
            return EMPTYSTRING;
        }
        // Checked before any reading, so a bad prefix consumes only its own 4 bytes.
        if (len < 0) {
            throw new NPIOException("negative string size");
        }

        byte[] inp = readChunked(dis, len);

        try {
            return new String(inp, UTF8);
        } catch (UnsupportedEncodingException ex) {
            return EMPTYSTRING;
        }
    }

    /**
     * Reads exactly len bytes in pieces of up to READ_CHUNK_SIZE. Memory follows the data that
     * actually arrives, so a large prefix on a short stream fails before much is allocated.
     */
    private static byte[] readChunked(InputStream dis, int len) throws NPIOException {
        int chunkSize = Math.min(len, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = -1;
            try {
                n = dis.read(chunk, 0, Math.min(remaining, chunk.length));
            } catch (IOException e) {
                NPIOException.rethrow(e);
            }
            // Zero is treated like end of stream so the loop cannot spin when no progress is made.
            if (n <= 0) {
                throw new NPSocketAbortException("error when reading");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * read a UTF-8 String prefixed by its 4 bytes length.
     *
     * @param dis the inputStream to read String from
     * @param max_string_len the maximum accepted size in bytes
     * @return the deserialized String
     * @throws com.melveren.npcommon.NPIOException
     */
    public static String readString(InputStream dis, int max_string_len) throws NPIOException {
        int len = readInt4(dis);
        if (len == 0) {
            return EMPTYSTRING;
        }
        if (len < 0) {
            throw new NPIOException("negative string size");
        }
        // NB: by recreating the max_string_len test here,
        // I ensure that max_string_len cannot be exceeded
        if (len > max_string_len) {
            throw new NPIOException("string size too large");
        }

        byte[] inp = readChunked(dis, len);
        try {
            return new String(inp, UTF8);
        } catch (UnsupportedEncodingException ex) {
            return EMPTYSTRING;
        }
    }

    /**
     * Read bytes array.
     *
     * @param max_array_len the maximum accepted array size
     * @param dis the inputStream to read from
     * @return the deserialized array
     * @throws com.melveren.npcommon.NPIOException
     */
    public static byte[] readBytes(InputStream dis, int max_array_len) throws NPIOException {        
        int len = readInt4(dis);
        if (len == 0) {
            return EMPTYBYTES;
        }
        if (len < 0) {
            throw new NPIOException("negative bytes array size");
        }
        // NB: by recreating the max_array_len test here,
        // I ensure that max_array_len cannot be exceeded
        if (len > max_array_len) {
            throw new NPIOException("bytes array size too large");
        }

        return readChunked(dis, len);
    }

    /**
     * Read array of integer.
     *
     * @param max_array_len the maximum accepted array size
     * @param dis the inputStream to read from
     * @return the deserialized array
     * @throws com.melveren.npcommon.NPIOException
     */
    public static int[] readIntArray(InputStream dis, int max_array_len) throws NPIOException {
        int len = readInt4(dis);
        if (len == 0) {
            return EMPTYINTARRAY;
        }
        if (len < 0) {
            throw new NPIOException("negative int array size");
        }
        // NB: by recreating the max_array_len test here,
        // I ensure that max_array_len cannot be exceeded
        if (len > max_array_len) {
            throw new NPIOException("int array size too large");
        }

        int result[] = new int[len];
        for (int i = 0; i < len; i++) {
            result[i] = readInt4(dis);
        }

        return result;
    }

    /**
     * write 4 signed bytes only to the output stream.
     *
     * @param dos the output stream
     * @param n a signed integer
     */
    public static void writeInt4(ByteArrayOutputStream dos, int n) {
        // we write 4 bytes in network order
        dos.write((n >> 24) & 0xFF);
        dos.write((n >> 16) & 0xFF);
        dos.write((n >> 8) & 0xFF);
        dos.write(n & 0xFF);
    }

    /**
     * write 4 unsigned bytes.
     *
     * @param dos the output stream
     * @param n an usnigned integer as a long
     * @throws java.io.IOException
     */
    public static void writeUInt4(OutputStream dos, long n) throws IOException {
        // we write 4 bytes in network order
        dos.write((byte) ((n >> 24) & 0xFF));
        dos.write((byte) ((n >> 16) & 0xFF));
        dos.write((byte) ((n >> 8) & 0xFF));
        dos.write((byte) (n & 0xFF));
    }

    /**
     * write 8 unsigned bytes.
     *
     * @param dos the output stream
     * @param n an usnigned integer as a long
     */
    public static void writeUInt8(ByteArrayOutputStream dos, long n) {
        // we write 8 bytes in network order
        dos.write((byte) ((n >> 56) & 0xFF));
        dos.write((byte) ((n >> 48) & 0xFF));
        dos.write((byte) ((n >> 40) & 0xFF));
        dos.write((byte) ((n >> 32) & 0xFF));
        dos.write((byte) ((n >> 24) & 0xFF));
        dos.write((byte) ((n >> 16) & 0xFF));
        dos.write((byte) ((n >> 8) & 0xFF));
        dos.write((byte) (n & 0xFF));
    }

    /**
     * write 4 unsigned bytes.
     *
     * @param dos the output stream
     * @param n an usnigned integer as a long
     */
    public static void writeUInt4(ByteArrayOutputStream dos, long n) {
        // we write 4 bytes in network order
        dos.write((byte) ((n >> 24) & 0xFF));
        dos.write((byte) ((n >> 16) & 0xFF));
        dos.write((byte) ((n >> 8) & 0xFF));
        dos.write((byte) (n & 0xFF));
    }

    /**
     * write 2 unsigned bytes.
     *
     * @param dos the output stream
     * @param n an unsigned integer whose 2 lsb bytes are written
     */
    public static void writeUInt2(ByteArrayOutputStream dos, int n) {
        // we write 2 bytes in network order
        dos.write((byte) ((n >> 8) & 0xFF));
        dos.write((byte) (n & 0xFF));
    }

    /**
     * write 3 unsigned bytes. Throws an IOException if the integer is >16777215
     * It will not write and return immediately with the output buffer unchanged.
     * <pre>
     * if (n<0 or n>16777215) not writing anything and throw IOException.
     * else write the 3 bytes (unsigned)
     * </pre>
     *
     * @param dos the output stream
     * @param n an integer for wich the 3 lsb bytes will be written
     * @throws java.io.IOException
     */
    public static void writeInt3(OutputStream dos, int n) throws IOException {
        // The bound is 255 + 255*256 + 255*65536 = 16777215, the largest 3-byte value. The check
        // runs before any write, so the stream is left unchanged on error.
        if (n < 0 || n > 255 + 255 * 256 + 255 * 65536) {
            throw new IOException("WriteInt3: overflow");
        }
        dos.write((byte) ((n >> 16) & 0xFF));
        dos.write((byte) ((n >> 8) & 0xFF));
        dos.write((byte) (n & 0xFF));
    }
}
