package com.pelvaro.work.deliveryservices.discoveryservice;

import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The discovery document of a store server: its stores (each with gateways and beacons), the
 * endpoint documents' addresses, the server id and the server's capabilities.
 */
public class ServiceRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The stores in document order. */
    public ArrayList<StoreInfo> m_stores = new ArrayList<StoreInfo>();
    public String m_endPointServiceUrl;
    public String m_authEndPointServiceUrl;
    public String m_serverId;
    /** The children of ServerCapabilities: one name and text each. */
    public ArrayList<ServiceProperty> m_features = new ArrayList<ServiceProperty>();

    /** One server capability. */
    public class ServiceProperty implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String m_key;
        private final String m_value;

        public ServiceProperty(String key, String value) {
            m_key = key;
            m_value = value;
        }

        public String getKey() {
            return m_key;
        }

        public String getValue() {
            return m_value;
        }
    }
}
