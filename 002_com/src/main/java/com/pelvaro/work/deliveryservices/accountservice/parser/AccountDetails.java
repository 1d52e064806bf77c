package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.util.ArrayList;

/**
 * Describes additional services configured on an account.
 */
public class AccountDetails {

    public enum UpdaterType{
        none, citrix, citrixInstallonly, merchandisingServer
    }

    /**
     * Stores the given list and metadata references as they are; the lists are not copied.
     */
    public AccountDetails(UpdaterType updaterType, ArrayList<ServiceInfo> services, ServiceMetadata metadata){
        this.updaterType = updaterType;
        this.services = services;
        this.metadata = metadata;
    }


    /**
     * The account parser always sets this to none.
     */
    public UpdaterType updaterType;

    //Collection of Services
    public ArrayList<ServiceInfo> services;

    //List of Properties
    public ServiceMetadata metadata;
}
