package com.pelvaro.work.deliveryservices.accountservice.results;

import java.net.URL;

/**
 * The account service address that a gateway's /AGServices/discover answered.
 */
public class AGAccountServiceUrlResult {
    public URL m_AccountServiceAddress;
}
