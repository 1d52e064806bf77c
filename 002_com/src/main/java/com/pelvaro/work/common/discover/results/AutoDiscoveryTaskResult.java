/*
 * Result of an auto discovery task, carrying the public m_Result plus an address type, a processed
 * address and an email domain, each stored and returned through its own accessor pair with no
 * checks or conversion.
 */
package com.pelvaro.work.common.discover.results;

import com.pelvaro.work.common.discover.AutoDiscoveryResult;
import com.pelvaro.work.common.discover.Constants;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

public class AutoDiscoveryTaskResult extends DeliveryServicesResult
{
    /**
     * Public field read and written directly by callers; no accessor guards it.
     */
    public AutoDiscoveryResult m_Result;

    private Constants.AddressType addressType;
    private String processedAddress;
    private String emailDomain;

    public void setAddressType( Constants.AddressType aType )
    {
        addressType = aType;
    }

    public Constants.AddressType getAddressType()
    {
        return addressType;
    }

    public void setProcessedAddress( String anAddress )
    {
        processedAddress = anAddress;
    }

    public String getProcessedAddress()
    {
        return processedAddress;
    }

    public void setEmailDomain( String emailDomain )
    {
        this.emailDomain = emailDomain;
    }

    public String getEmailDomain()
    {
        return emailDomain;
    }

}
