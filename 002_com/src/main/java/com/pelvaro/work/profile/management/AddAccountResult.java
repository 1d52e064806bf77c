package com.pelvaro.work.profile.management;

import android.content.Intent;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;

/**
 * The outcome of adding an account: the screen to start next (after success, or the screen a
 * failure leads to), the state to resume with once an offline PIN is created, or the failure.
 */
public class AddAccountResult {
    private Intent m_resultIntent;
    private PreAccountCreationData m_preAccountCreationData;
    private DeliveryServicesException m_deliveryServicesException;

    public AddAccountResult(Intent resultIntent) {
        m_resultIntent = resultIntent;
    }

    public AddAccountResult(Intent resultIntent, DeliveryServicesException exception) {
        m_resultIntent = resultIntent;
        m_deliveryServicesException = exception;
    }

    public AddAccountResult(PreAccountCreationData preAccountCreationData) {
        m_preAccountCreationData = preAccountCreationData;
    }

    public AddAccountResult(DeliveryServicesException exception) {
        m_deliveryServicesException = exception;
    }

    public Intent getResultIntent() {
        return m_resultIntent;
    }

    public PreAccountCreationData getPreAccountCreationData() {
        return m_preAccountCreationData;
    }

    public DeliveryServicesException getDeliveryServicesException() {
        return m_deliveryServicesException;
    }

    @Override
    public String toString() {
        return "AddAccountResult{intent=" + m_resultIntent + ", pinRequired=" + (m_preAccountCreationData != null)
                + ", error=" + (m_deliveryServicesException == null ? null : m_deliveryServicesException.getErrorCode()) + "}";
    }
}
