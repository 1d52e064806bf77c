package com.pelvaro.work.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers: read a stream whole, copy one stream into another, close without throwing.
 */
public class CtxIoUtils {
    private static final int BUFFER_SIZE = 8192;

    /** Reads the stream to its end as UTF-8 text; the stream is left open. */
    public static String toString(InputStream inputStream) throws IOException {
        return new String(toByteArray(inputStream), StandardCharsets.UTF_8);
    }

    /** Reads the stream to its end; the stream is left open. */
    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(inputStream, out);
        return out.toByteArray();
    }

    /** Copies everything left in the input to the output and returns the number of bytes. */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }

    /** Closes the stream if there is one, ignoring an error on close. */
    public static void closeStreamQuietly(Closeable stream) {
        if (stream == null)
            return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
