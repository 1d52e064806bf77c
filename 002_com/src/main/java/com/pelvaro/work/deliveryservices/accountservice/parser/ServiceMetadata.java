package com.pelvaro.work.deliveryservices.accountservice.parser;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The metadata element of an account or of one of its services in the roaming accounts document.
 */
public class ServiceMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    public ArrayList<String> plugins;
    public ArrayList<TrustSetting> trustSettings;
    public ArrayList<AccountRecordProperty> properties;

    public ServiceMetadata(ArrayList<String> plugins, ArrayList<TrustSetting> trustSettings,
                           ArrayList<AccountRecordProperty> properties) {
        this.plugins = plugins;
        this.trustSettings = trustSettings;
        this.properties = properties;
    }
}
