/*
 * Holds one service on an account: its kind, a StoreInfo record and the ServiceMetadata that came
 * with it. AccountRecord builds every instance with type Store.
 */
package com.pelvaro.work.deliveryservices.accountservice.parser;

import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;

public class ServiceInfo
{
    // Kinds of services an account can carry
    public enum ServiceType
    {
        Store,//SF store
        VPN,//VPN "Service"
        MerchandisingServer//MS
    }

    public ServiceType     serviceType;
    public StoreInfo       serviceRecord;
    public ServiceMetadata metadata;

    public ServiceInfo(ServiceType serviceType, StoreInfo serviceRecord, ServiceMetadata metadata)
    {
        this.serviceType = serviceType;
        this.serviceRecord = serviceRecord;
        this.metadata = metadata;
    }
}
