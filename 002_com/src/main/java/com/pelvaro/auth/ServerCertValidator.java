package com.pelvaro.auth;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Supplied by the host application for each store: decides whether a server's certificate chain is
 * trusted. Each method throws CertificateException to refuse the chain.
 */
public interface ServerCertValidator
{
  void validate(String host, int port, X509Certificate[] chain, String authType) throws CertificateException;

  void validate(String host, X509Certificate[] chain, String authType, Socket socket) throws CertificateException;
}
