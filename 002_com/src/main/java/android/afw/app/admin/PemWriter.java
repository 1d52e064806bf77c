package android.afw.app.admin;

import android.util.Base64;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * Generate encoding for a certificate.
 */
class PemWriter {
    private static final int LINE_LENGTH = 64;
    private BufferedWriter mWriter;
    /**
     * One buffer per instance. convertToPem closes the writer, so a second call on the same
     * instance throws IOException.
     */
    private ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

    public PemWriter() {
        // Everything written is ASCII (headers and Base64), encoded through the platform default
        // charset.
        Writer writer = new OutputStreamWriter(mByteArrayOutputStream, Charset.defaultCharset());
        mWriter = new BufferedWriter(writer);
    }

    /**
     * Generate PEM format encoding for an X509 certificate
     * @param cert
     * @return an encoded version of certificate
     * @throws IOException
     * @throws CertificateEncodingException
     */
    public byte[] convertToPem(Certificate cert) throws IOException, CertificateEncodingException {
        try {
            mWriter.write("-----BEGIN CERTIFICATE-----");
            mWriter.newLine();
            writeEncoded(cert.getEncoded());
            mWriter.write("-----END CERTIFICATE-----");
            mWriter.newLine();
        } finally {
            // Closing flushes the BufferedWriter into the byte stream. Without it, toByteArray
            // would miss the buffered text.
            mWriter.close();
        }
        return mByteArrayOutputStream.toByteArray();
    }

    /**
     * Write base 64 encoding of a PEM certificate with line breaks every
     * 64 characters.
     * @param bytes
     * @throws IOException
     */
    private void writeEncoded(byte[] bytes) throws IOException
    {
        char[]  buf = new char[LINE_LENGTH];
        // NO_WRAP leaves line breaking to the loop below. For example, 1000 DER bytes give 1336
        // Base64 characters, which become 20 full 64-char lines plus one of 56.
        byte[]  bs = Base64.encode(bytes, Base64.NO_WRAP);
        for (int i = 0; i < bs.length; i += buf.length)
        {
            int index = 0;
            while (index != buf.length)
            {
                // Only the last chunk can be short. index then holds its length.
                if ((i + index) >= bs.length)
                {
                    break;
                }
                buf[index] = (char)bs[i + index];
                index++;
            }
            // Writes only index chars, because buf still holds stale characters from the previous
            // chunk.
            mWriter.write(buf, 0, index);
            mWriter.newLine();
        }
    }
}
