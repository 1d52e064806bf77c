package com.pelvaro.sdk.ssl;

/**
 * A callback that the TLS SDK asks to choose the client certificate during a handshake. The factory
 * hands it to the SDK's policy unchanged.
 */
public interface ClientCertificateSelector
{
}
