package com.pelvaro.work.deliveryservices.discoveryservice.asynctasks.params;

import com.pelvaro.work.deliveryservices.discoveryservice.ServiceRecord;

import org.apache.http.client.HttpClient;

/**
 * The input of a service-record validation: the parsed discovery record, whose first store's
 * gateway and address are checked, and the client that checks the store's address.
 */
public class ServiceRecordValidationParams {
    public final ServiceRecord parser;
    public final HttpClient httpClient;

    public ServiceRecordValidationParams(ServiceRecord parser, HttpClient httpClient) {
        this.parser = parser;
        this.httpClient = httpClient;
    }
}
