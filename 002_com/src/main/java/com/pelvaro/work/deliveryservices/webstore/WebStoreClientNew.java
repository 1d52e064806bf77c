package com.pelvaro.work.deliveryservices.webstore;

import android.text.TextUtils;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.profile.ProfileData;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Client of the web store of Midas and newer servers, whose addresses come from the account's
 * endpoints document (WebLaunchStore, StocktakeService) instead of a fixed path.
 */
public class WebStoreClientNew extends WebStoreClient {

    private SiteServices m_siteServices;

    public WebStoreClientNew(SiteServices siteServices, ISFAuthHandler authHandler, HttpRequestParameters httpRequestParameters) {
        super(siteServices == null ? null : siteServices.m_webLaunchStore, authHandler, httpRequestParameters);
        m_siteServices = siteServices;
    }

    public synchronized void updateSiteServices(SiteServices siteServices) {
        m_siteServices = siteServices;
        updateServerAddress(siteServices == null ? null : siteServices.m_webLaunchStore);
    }

    @Override
    public String retrieveLaunchUrl(DSClientExecutionContext executionContext) throws DeliveryServicesException {
        String launchStore = m_siteServices == null ? null : m_siteServices.m_webLaunchStore;
        if (TextUtils.isEmpty(launchStore)) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
        }
        return launchStore;
    }

    /**
     * The profile, when given, is the account whose apps are listed; the service knows it from
     * the token, so it is not sent.
     */
    public void doStockUpdate(DSClientExecutionContext executionContext, String json, ProfileData profileData)
            throws DeliveryServicesException {
        String stocktake = m_siteServices == null ? null : m_siteServices.m_stocktakeService;
        if (TextUtils.isEmpty(stocktake)) {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
        }
        try {
            postJson(executionContext, new URL(stocktake), json);
        } catch (MalformedURLException e) {
            throw new DeliveryServicesException(e);
        }
    }
}
