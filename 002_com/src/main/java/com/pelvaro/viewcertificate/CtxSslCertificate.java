/*
 * Builds the content of a web page's certificate dialog. inflateCertificateView fills a layout
 * with subject, issuer and validity dates, and adds the serial and SHA-256 and SHA-1 fingerprints
 * only when an X509Certificate is given. getIcon then appends one warning line for each set error
 * flag of the SslError into that view's placeholder and picks a good or bad icon. Missing values
 * show as empty text and missing views are skipped.
 */
package com.pelvaro.viewcertificate;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The certificate view of a web page's TLS certificate: to whom and by whom it was issued, its
 * validity and, when the X.509 certificate is at hand, its serial number and fingerprints; and the
 * page's security icon with one line for each error of the connection.
 */
public final class CtxSslCertificate {

    private CtxSslCertificate() {
    }

    public static View inflateCertificateView(Context context, SslCertificate certificate, X509Certificate x509Certificate) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is chosen by whether an X.509 certificate is present, and the serial and
        // fingerprint fields below are set only in that same case.
        View view = inflater.inflate(x509Certificate != null ? R.layout.ssl_certificate
                : R.layout.ssl_certificate_without_fingerprint, null);

        SslCertificate.DName issuedTo = certificate.getIssuedTo();
        if (issuedTo != null) {
            setText(view, R.id.to_common, issuedTo.getCName());
            setText(view, R.id.to_org, issuedTo.getOName());
            setText(view, R.id.to_org_unit, issuedTo.getUName());
        }
        SslCertificate.DName issuedBy = certificate.getIssuedBy();
        if (issuedBy != null) {
            setText(view, R.id.by_common, issuedBy.getCName());
            setText(view, R.id.by_org, issuedBy.getOName());
            setText(view, R.id.by_org_unit, issuedBy.getUName());
        }
        setText(view, R.id.issued_on, formatDate(context, certificate.getValidNotBeforeDate()));
        setText(view, R.id.expires_on, formatDate(context, certificate.getValidNotAfterDate()));

        if (x509Certificate != null) {
            // BigInteger.toByteArray gives two's complement with a sign byte, so a serial whose
            // top bit is set shows a leading 00: 128 prints as "00:80".
            setText(view, R.id.serial_number, hex(x509Certificate.getSerialNumber().toByteArray()));
            setText(view, R.id.sha256_fingerprint, fingerprint(x509Certificate, "SHA-256"));
            setText(view, R.id.sha1_fingerprint, fingerprint(x509Certificate, "SHA-1"));
        }
        return view;
    }

    /**
     * Adds a line for each error of the connection (or the "valid" line when there is none) to
     * the view's placeholder and gives the matching security icon.
     */
    public static int getIcon(SslError error, Context context, View certificateView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout placeholder = certificateView.findViewById(R.id.placeholder);
        // Each pair is an SslError flag and its message string; the lines appear in this order.
        int[][] messages = {
                {SslError.SSL_UNTRUSTED, R.string.ssl_untrusted},
                {SslError.SSL_IDMISMATCH, R.string.ssl_mismatch},
                {SslError.SSL_EXPIRED, R.string.ssl_expired},
                {SslError.SSL_NOTYETVALID, R.string.ssl_not_yet_valid},
                {SslError.SSL_DATE_INVALID, R.string.ssl_date_invalid},
                {SslError.SSL_INVALID, R.string.ssl_invalid},
        };
        boolean anyError = false;
        for (int[] message : messages) {
            if (error.hasError(message[0])) {
                anyError = true;
                addLine(inflater, placeholder, R.layout.ssl_warning, R.id.warning, message[1]);
            }
        }
        // When no listed flag matched but the primary error is within 0 to SSL_MAX_ERROR−1, one
        // generic "unknown" line is shown so the connection does not read as valid.
        if (!anyError && error.getPrimaryError() >= 0 && error.getPrimaryError() < SslError.SSL_MAX_ERROR) {
            anyError = true;
            addLine(inflater, placeholder, R.layout.ssl_warning, R.id.warning, R.string.ssl_unknown);
        }
        if (!anyError)
            addLine(inflater, placeholder, R.layout.ssl_success, R.id.success, R.string.ssl_certificate_is_valid);
        return anyError ? R.drawable.ic_dialog_browser_security_bad : R.drawable.ic_dialog_browser_security_good;
    }

    private static void addLine(LayoutInflater inflater, LinearLayout placeholder, int layout, int textId, int text) {
        if (placeholder == null)
            return;
        // The line is inflated with the placeholder as parent, for its layout params, but is not
        // attached, because addView attaches it below.
        View line = inflater.inflate(layout, placeholder, false);
        // The layout's root may itself be the text view; otherwise the text view is looked up by
        // id inside it.
        TextView textView = line.getId() == textId ? (TextView) line : (TextView) line.findViewById(textId);
        textView.setText(text);
        placeholder.addView(line);
    }

    private static void setText(View view, int id, String text) {
        TextView textView = view.findViewById(id);
        if (textView != null)
            textView.setText(text != null ? text : "");
    }

    private static String formatDate(Context context, Date date) {
        if (date == null)
            return "";
        // Formats as a medium date in the locale of the context's configuration rather than the
        // default locale; a null date shows as empty text.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, context.getResources().getConfiguration().locale).format(date);
    }

    private static String fingerprint(X509Certificate certificate, String algorithm) {
        try {
            // Digests the DER encoding. An encoding or algorithm failure yields an empty field
            // instead of an exception.
            return hex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
        } catch (CertificateEncodingException | java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** Bytes as upper-case hex pairs joined by ':'. */
    private static String hex(byte[] bytes) {
        // Example: {0x0A, 0xFF} becomes "0A:FF"; the & 0xff keeps negative bytes from printing
        // sign-extended.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }
}
