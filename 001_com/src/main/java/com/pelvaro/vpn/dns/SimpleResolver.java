package com.pelvaro.vpn.dns;

import java.net.UnknownHostException;

/**
 * A dnsjava resolver that asks the device's own DNS server (given as a dotted address) for the
 * names that split DNS resolves locally.
 */
public class SimpleResolver extends org.xbill.DNS.SimpleResolver {

    public SimpleResolver(String hostname) throws UnknownHostException {
        super(hostname);
    }
}
