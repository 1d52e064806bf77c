package com.pelvaro.sdk.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

/**
 * A trust manager that is also given the socket of the handshake, so that it can check the peer's name.
 * The TLS layer calls checkServerTrusted(chain, authType, socket); the other forms hand on to the plain
 * X509TrustManager checks.
 */
public abstract class X509ExtendedTrustManager extends javax.net.ssl.X509ExtendedTrustManager
{
  @Override
  public abstract void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException;

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException
  {
    checkClientTrusted(chain, authType);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException
  {
    checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException
  {
    checkServerTrusted(chain, authType);
  }
}
