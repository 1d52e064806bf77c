package com.pelvaro.work.deliveryservices.accountservice.results;

import com.pelvaro.work.Constants;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;

import java.net.URL;

import com.pelvaro.work.certificatehandling.keymanager.X509CtxKeyManager;

/**
 * What probing an address found: the server's type (gateway or store server), the account
 * service's address, the gateway logon's result and the key manager that the probe used.
 */
public class DSAccountServiceDetectionResult {
    public Constants.ServerType serverType = Constants.ServerType.UNKNOWN;
    public URL accountServiceAddress;
    public AgAuthResult agAuthResult;
    public X509CtxKeyManager keyManager;
}
