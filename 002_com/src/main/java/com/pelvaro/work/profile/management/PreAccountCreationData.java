/*
 * Carries the state of one account creation from the delivery-service calls to the writing of the
 * account row. Four parts are fixed by the constructor and can't be replaced. The other four start
 * null and are filled only through their setters, so a reader must allow null until the matching
 * step has run. AddAccountTask gets the object from a ProfileCreationException and passes it to
 * its callback for the offline-PIN step.
 */
package com.pelvaro.work.profile.management;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.work.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.deliveryservices.devicemanagement.results.DSDeviceRegistrationResult;
import com.pelvaro.work.deliveryservices.utilities.DSHttpClient;
import com.pelvaro.work.profile.deliveryservices.StorefrontInformation;

/**
 * Everything the delivery-service calls of an account creation gathered before the account row
 * is written. It lets the creation stop (when the user must first create an offline PIN) and
 * resume later with the same state.
 */
public class PreAccountCreationData {
    /**
     * Kept as the reference that was passed in, so later changes made through the AccountInputData
     * setters, such as the address or user name, are seen through this field too.
     */
    private final AccountInputData m_accountInputData;
    /**
     * Final, like the next two fields: set once by the constructor and never replaced.
     */
    private final DSHttpClient m_httpClient;
    private final AgAuthResult m_agAuthResult;
    private final StorefrontInformation m_storefrontInformation;
    /**
     * Null until setAccountInfo is called; the next three fields likewise stay null until their
     * own setters run.
     */
    private AccountInfo m_accountInfo;
    private AccountServicesClient m_accountServicesClient;
    private DSDeviceRegistrationResult m_deviceRegistrationResult;
    private GatewayInfo.GatewayType m_gatewayType;

    /**
     * No argument is checked for null; each getter returns exactly what was passed here.
     */
    public PreAccountCreationData(AccountInputData accountInputData, DSHttpClient httpClient,
                                  AgAuthResult agAuthResult, StorefrontInformation storefrontInformation) {
        m_accountInputData = accountInputData;
        m_httpClient = httpClient;
        m_agAuthResult = agAuthResult;
        m_storefrontInformation = storefrontInformation;
    }

    public AccountInputData getAccountInputData() {
        return m_accountInputData;
    }

    public DSHttpClient getHttpClient() {
        return m_httpClient;
    }

    public AgAuthResult getAgAuthResult() {
        return m_agAuthResult;
    }

    public StorefrontInformation getStorefrontInformation() {
        return m_storefrontInformation;
    }

    public AccountInfo getAccountInfo() {
        return m_accountInfo;
    }

    public void setAccountInfo(AccountInfo accountInfo) {
        m_accountInfo = accountInfo;
    }

    public AccountServicesClient getAccountServiceClient() {
        return m_accountServicesClient;
    }

    public void setAccountServiceClient(AccountServicesClient accountServicesClient) {
        m_accountServicesClient = accountServicesClient;
    }

    public DSDeviceRegistrationResult getDSDeviceRegistrationResult() {
        return m_deviceRegistrationResult;
    }

    public void setDSDeviceRegistrationResult(DSDeviceRegistrationResult deviceRegistrationResult) {
        m_deviceRegistrationResult = deviceRegistrationResult;
    }

    public GatewayInfo.GatewayType getGatewayType() {
        return m_gatewayType;
    }

    public void setGatewayType(GatewayInfo.GatewayType gatewayType) {
        m_gatewayType = gatewayType;
    }
}
