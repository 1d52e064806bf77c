/*
 * Carries an error status together with the login result that was current when authentication
 * failed; the result can be replaced after construction.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.authmanager.storefront.LoginRet;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class DeliveryServicesAuthenticationException extends
        DeliveryServicesException {
    private LoginRet m_lastAuthResult;
    private static final long serialVersionUID = 12L;

    public DeliveryServicesAuthenticationException(AsyncTaskStatus subStatus, LoginRet ret) {
        super(subStatus);
        m_lastAuthResult = ret;
    }

    public LoginRet getLastLoginResult() {
        return m_lastAuthResult;
    }

    public void setLastAuthResult(LoginRet ret) {
        m_lastAuthResult = ret;
    }
}
