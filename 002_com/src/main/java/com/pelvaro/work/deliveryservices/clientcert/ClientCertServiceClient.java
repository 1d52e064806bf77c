/*
 * Requests a client certificate from the configured server by POSTing a form that carries a
 * freshly generated random password and an optional label, asking for a PKCS#12 body in return.
 * getClientCert builds the request parameters, sends the form through the inherited post, and
 * accepts only a success status with HTTP 200. It then reads the body into a ClientCertResult
 * along with the password, the label and an ID from getCertHash. Failures surface as
 * DeliveryServicesException, and any received response is consumed in the finally block.
 */
package com.pelvaro.work.deliveryservices.clientcert;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.Result;
import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.DeliveryServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DSHttpResponse;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.io.IOUtils;

public class ClientCertServiceClient extends DeliveryServiceClient
{
    private static final Logger m_logger = Logger.getLogger(ClientCertServiceClient.class);

    /**
     * Starts with '&' because the label field is only ever appended after the key field.
     */
    private static final String LABEL = "&label=";
    private static final String KEY = "key=";

    /**
     * Size of the random password source and of the fallback certificate ID; 32 bytes
     * Base64-encode to 44 characters.
     */
    private static final int RANDOM_BYTES = 32;

    public ClientCertServiceClient(final String serverAddress,
            final ISFAuthHandler authController,
            final HttpRequestParameters httpRequestParams)
    {
        super(serverAddress, authController, httpRequestParams);
    }

    /**
     * Never returns null: it either returns a populated result or throws.
     */
    public ClientCertResult getClientCert(final DSClientExecutionContext clientExecutionContext, final String label)
        throws DeliveryServicesException
    {
        ClientCertResult clientCertResult = null;
        DSHttpResponse httpResponse = null;
        try {
            // The server address is used as the endpoint as is, with no path appended.
            URL requestURL = new URL(m_serverAddress);
            HttpRequestParameters httpParams = null;
            if (m_httpRequestParameters == null) {
                httpParams = new HttpRequestParameters();
            } else {
                httpParams = new HttpRequestParameters(m_httpRequestParameters);
            }
            httpParams.setAcceptType("application/pkcs-12");
            httpParams.setContentType("application/x-www-form-urlencoded");
            byte[] randomBytes = new byte[RANDOM_BYTES];
            // If WorxCrypto cannot fill the buffer, SecureRandom.getSeed supplies the same number
            // of bytes instead.
            if (false == WorxCrypto.fillWithRandom(randomBytes)) {
                randomBytes = SecureRandom.getSeed(RANDOM_BYTES);
            }
            // The URL-safe alphabet uses '-' and '_' in place of '+' and '/', because getEntity
            // puts the key into the form body without encoding it; NO_WRAP keeps the password on
            // one line.
            String password = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP);

            String stringEntity = getEntity(label, password);
            httpResponse = post(clientExecutionContext, requestURL, httpParams,
                    stringEntity);
            // The two failure cases are reported differently: a success response whose code is not
            // 200 counts as an endpoint service fault, while a non-success response maps to
            // StatusErrorOther.
            if (httpResponse.isSuccess()) {
                int httpStatus = httpResponse.getStatusCode();
                if (httpStatus != 200) {
                    // unexpected response. treat this error as fault in Endpoint service
                    m_logger.e("Received unexpected HTTP " + httpStatus + " response");
                    throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedEndpointServiceResponse);
                }
            } else {
                // True error
                m_logger.e("Received unexpected status " + httpResponse.getStatus());
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
            }

            m_logger.d("Received 200 response");
            InputStream inputStream = httpResponse.getContent();
            byte[] blob = IOUtils.toByteArray(inputStream);
            inputStream.close();

            // A null or empty body is rejected, so a result never lacks certificate bytes.
            if (blob != null && (blob.length > 0)) {
                clientCertResult = new ClientCertResult();
                clientCertResult.mCertBlob = blob;
                clientCertResult.mCertType = "Blob";

                clientCertResult.mLabel = label;

                // We use SHA-256 hash if WorxCrypto supports hashing.
                // Otherwise we fall back on SHA-1.
                clientCertResult.mCertificateID = getCertHash(blob);

                // The password returned with the blob is the same one that was sent in the
                // request.
                clientCertResult.mPassword = password.toCharArray();

                return clientCertResult;
            } else {
                m_logger.e("empty cert blob");
                throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorUnexpectedEndpointServiceResponse);
            }

        } catch (MalformedURLException e) {
            // These catches only map I/O and URL failures through Result.getErrorCode; a
            // DeliveryServicesException thrown in the try block passes through them unchanged.
            throw new DeliveryServicesException(Result.getErrorCode(e));
        } catch (IOException e) {
            m_logger.w("Received IO exception");
            e.printStackTrace();
            throw new DeliveryServicesException(Result.getErrorCode(e));
        } finally {
            if (httpResponse != null) {
                httpResponse.consume();
            }
        }
    }

    private String getEntity(final String label, final String key)
    {
        // Builds the form body "key=<password>", plus "&label=<label>" when the label is
        // non-empty. For example, label "work" gives "key=abc&label=work". The label is
        // percent-encoded before it is appended.
        String stringEntity = KEY + key;
        if (!TextUtils.isEmpty(label)) {
            stringEntity += LABEL + Uri.encode(label);
        }
        return stringEntity;
    }

    /**
     * Returns a Base64 ID (standard alphabet, with padding) of the blob: WorxCrypto's 256-bit hash
     * when it returns bytes, otherwise a SHA-1 digest, whose 20 bytes encode to 28 characters.
     */
    private String getCertHash(byte[] certBlob)
    {
        byte[] certIdBytes = WorxCrypto.performHash(256, certBlob);

        byte[] randomBytes;
        String hashString = null;

        if (certIdBytes != null) {
            hashString = Base64.encodeToString(certIdBytes, Base64.NO_WRAP);
        } else {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                hashString = Base64.encodeToString(digest.digest(certBlob), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                m_logger.w("SHA-1 algorithm not found " + e.getMessage());
                // If SHA-1 is unavailable the ID is made from random bytes instead, so it differs
                // on every call for the same certificate.
                randomBytes = new byte[RANDOM_BYTES];
                if (false == WorxCrypto.fillWithRandom(randomBytes)) {
                    randomBytes = SecureRandom.getSeed(RANDOM_BYTES);
                }
                hashString = Base64.encodeToString(randomBytes, Base64.NO_WRAP);
            }
        }
        return hashString;
    }
}
