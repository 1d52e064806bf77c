/*
 * Builds an authentication store configuration for one site from the local database: the site row,
 * its gateways, its beacons and two token service URLs. getSite is the public entry point. It
 * loads the Sites row and hands it to createStoreConfiguration, which converts the gateway and
 * beacon rows, picks a preferred gateway and a route option, and assembles the result. Static
 * state shared across calls steers that choice: a step-up gateway URL, a site-info-complete flag
 * and a one-shot gateway-route flag. Their setters must run before getSite for their values to
 * affect the configuration it builds.
 */
package com.pelvaro.work.profile;

import android.content.Context;
import android.database.Cursor;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Beacon;
import com.pelvaro.work.database.Dao.Gateway;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.AccountServicesHelper;
import com.pelvaro.work.database.helpers.BeaconHelper;
import com.pelvaro.work.database.helpers.GatewayHelper;
import com.pelvaro.work.log.Logger;
import com.tellelin.monitor.Monitor;

import java.util.Arrays;
import java.util.Collection;

public class SiteManager {
    private static final String TAG = SiteManager.class.getName();
    private static final Logger logger = Logger.getLogger(TAG);

    /**
     * Prefix for the generated store name, so store id 42 yields "Store# 42".
     */
    private static final String DEBUG_STORE_NAME = "Store# ";

    //gateway to prefer for step-up authentication
    private static String STEP_UP_GATEWAY_URL = "";
    /**
     * Set through setSiteInfoComplete; lets createStoreConfiguration derive the route from the
     * site even before FTU is complete.
     */
    private static boolean hasCompleteSiteInfo = false;
    /**
     * One-shot request for FixedViaGateway; setStoreRoute clears it only in the branch that
     * consumes it.
     */
    private static boolean useGatewayRoute = false;

    /**
     * Returns null when no Sites row has this id. BadArgumentException and FormatException from
     * building the configuration are rethrown as a system error. A non-numeric storeId makes
     * Integer.parseInt throw an unchecked NumberFormatException, which is not caught here.
     */
    public static StoreConfiguration getSite(String storeId) throws SystemException {

        //gets database object from helper
        AndroidDatabaseHelper databaseHelper = AndroidDatabaseHelper.getHelper(Monitor.getAppContext());

        StringBuilder where = new StringBuilder();
        where.append("_id");
        where.append(" = ?");
        // storeId is bound as a query argument rather than concatenated into the where clause; the
        // null projection returns every column.
        Cursor cur = databaseHelper.getReadableDatabase().query("Sites", null, where.toString(), new String[] {storeId}, null, null, null);

        StoreConfiguration config = null;

        if (cur.moveToFirst()) {

            // The id is taken from the argument, not the cursor, and refresh then fills the
            // remaining fields from the current row.
            Site site = new Site(databaseHelper);
            site.m_siteId = Integer.parseInt(storeId);
            site.refresh(cur);

            try {
                logger.d("Getting store from DB: " + site);
                config = createStoreConfiguration(databaseHelper, storeId, site);
            }
            catch (BadArgumentException e) {
                logger.e("createStoreConfiguration failed with BadArgumentException", e);
                throw AuthManException.systemError(e, "Invalid store id was supplied");
            }
            catch (FormatException e) {
                logger.e("createStoreConfiguration failed with FormatException", e);
                throw AuthManException.systemError(e, "Invalid store id was supplied");
            }
            finally {
                // The finally block closes the cursor even when conversion throws; the else branch
                // below closes it separately because it never enters this try.
                cur.close();
            }
        } else {
            logger.d("No Site found...StoreConfiguration is null ");
            cur.close();
        }

        logger.d("StoreConfiguration: " + config);
        return config;
    }

    /**
     * Order matters: gateways are built first because both the step-up override and setStoreRoute
     * read them. The preferred gateway starts as the site's default and may be null when that
     * default has no address.
     */
    private static StoreConfiguration createStoreConfiguration(AndroidDatabaseHelper databaseHelper, String storeId, Site site) throws BadArgumentException, FormatException {

        GatewayInfo[]   gateways = createGatewayConfiguration(databaseHelper, storeId);
        GatewayInfo     preferredGateway = convertGatewayToGatewayInfo(site.m_defaultGateway);

        //override the preferred gateway with the step-up gateway, if one is set

        if(STEP_UP_GATEWAY_URL != null && !STEP_UP_GATEWAY_URL.isEmpty()) {

            logger.i("createStoreConfiguration - Attempt to switch to Step Up Gateway to: " + STEP_UP_GATEWAY_URL);

            //compare the storeConfiguration gateways with the step-up gateway
            AMUrl alternateGatewayURL = new AMUrl(STEP_UP_GATEWAY_URL);
            // The first gateway whose logon URL is canonically equal to the step-up URL wins. If
            // none matches, the site's default stays preferred and the step-up URL is silently
            // ignored.
            for(GatewayInfo gatewayInfo: gateways){
                if (gatewayInfo.getLogonPointUrl().isCanonicalFormEqual(alternateGatewayURL)) {
                    logger.i("createStoreConfiguration - Switching Preferred Gateway to: " + STEP_UP_GATEWAY_URL);
                    preferredGateway = gatewayInfo;
                    break;
                }
            }
        }

        // FixedDirect is the fallback. It is kept when the site type is unknown and no FTU store
        // exists, and when setStoreRoute finds no rule that applies.
        StoreConfiguration.RouteOption routeOption = StoreConfiguration.RouteOption.FixedDirect;

        Context appCtx = Monitor.getAppContext();

        //if FTU is done or the site info is complete, choose the route from the site type
        //else the site info has not been completed yet, use the route type provided by DetectGateway
        if (WorkUtils.isFtuComplete(appCtx)) {
            routeOption = setStoreRoute(storeId, routeOption, gateways);
        } else if (hasCompleteSiteInfo) {
            routeOption = setStoreRoute(storeId, routeOption, gateways);
        } else {
            logger.d("Routing: Site type unknown!");
            // During FTU with incomplete site info, the route chosen for the FTU store is reused
            // when that store exists.
            if (AuthManagerSingleton.ftu_store != null) {
                routeOption = AuthManagerSingleton.ftu_store.getRouteOption();
                logger.d("Routing: continue using route from detectgateway, set route to " + routeOption);
            }
        }
        logger.d("ftuDone:siteInfoComplete:Routing:: " + WorkUtils.isFtuComplete(appCtx) + ":" + hasCompleteSiteInfo + ":" + routeOption);

        BeaconInfo[] beacons = createBeaconConfiguration(databaseHelper, storeId);


        // Each token URL comes from its own services lookup and falls back to a fixed default, so
        // construction here does not depend on a services row existing.
        StoreConfiguration config = new StoreConfiguration(storeId,
                DEBUG_STORE_NAME + storeId,
                gateways,
                preferredGateway,
                routeOption,
                beacons,
                new AMUrl(getTokenServiceUrl(databaseHelper, storeId)),
                new AMUrl(getTokenValidationServiceUrl(databaseHelper, storeId)));

        return config;
    }

    /**
     * The array is sized for every row, but gateways without an address convert to null and are
     * skipped. copyOf then trims to the filled count, so 3 rows with one missing address give a
     * 2-element array.
     */
    private static GatewayInfo[] createGatewayConfiguration(AndroidDatabaseHelper databaseHelper, String storeId) throws BadArgumentException, FormatException {

        Collection<Gateway> gatewaysFromDb = GatewayHelper.getAllGateways(databaseHelper, Integer.parseInt(storeId));
        GatewayInfo[] gateways = new GatewayInfo[gatewaysFromDb.size()];
        int pos = 0;

        for (Gateway gatewayFromDb : gatewaysFromDb) {
            GatewayInfo gatewayInfo = convertGatewayToGatewayInfo(gatewayFromDb);
            if (gatewayInfo != null) {
                gateways[pos++] = gatewayInfo;
            }
        }

        return Arrays.copyOf(gateways, pos);
    }


    private static GatewayInfo convertGatewayToGatewayInfo(Gateway gatewayFromDb) throws FormatException, BadArgumentException {
        GatewayInfo.AuthenticationType gatewayAuth = GatewayInfo.AuthenticationType.NONE;
        if (gatewayFromDb.m_gatewayAddress == null) {
            // no address, nothing to convert
            return null;
        }

        // Stored values 1 to 6 map to the authentication types below; any other value, including
        // 0, leaves NONE.
        switch (gatewayFromDb.m_gatewayAuth)
        {
        case 1:
            gatewayAuth = GatewayInfo.AuthenticationType.DOMAIN;
            break;
        case 2:
            gatewayAuth = GatewayInfo.AuthenticationType.RSA;
            break;
        case 3:
            gatewayAuth = GatewayInfo.AuthenticationType.DOMAIN_AND_RSA;
            break;
        case 4:
            gatewayAuth = GatewayInfo.AuthenticationType.CERT;
            break;
        case 5:
            gatewayAuth = GatewayInfo.AuthenticationType.CERT_AND_DOMAIN;
            break;
        case 6:
            gatewayAuth = GatewayInfo.AuthenticationType.CERT_AND_RSA;
            break;
        }

        GatewayInfo.GatewayType gatewayType = GatewayInfo.GatewayType.fromInt(gatewayFromDb.m_gatewayType);
        return new GatewayInfo(new AMUrl(gatewayFromDb.m_gatewayAddress), gatewayAuth, gatewayType);
    }


    /**
     * Unlike gateways, nothing is filtered here because the conversion never returns null, so the
     * result has one entry per beacon row.
     */
    private static BeaconInfo[] createBeaconConfiguration(AndroidDatabaseHelper databaseHelper, String storeId) throws FormatException {

        Collection<Beacon> beaconsFromDb = BeaconHelper.getAllBeacons(databaseHelper, Integer.parseInt(storeId));
        BeaconInfo[] beacons = new BeaconInfo[beaconsFromDb.size()];
        int pos = 0;

        for (Beacon beaconFromDb : beaconsFromDb) {
            BeaconInfo beaconInfo = convertBeaconToBeaconInfo(beaconFromDb);
            beacons[pos++] = beaconInfo;
        }

        return beacons;
    }

    private static BeaconInfo convertBeaconToBeaconInfo(Beacon beaconFromDb) throws FormatException {

        // The stored integer is used as an enum ordinal. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException, which is not caught anywhere in this code.
        com.pelvaro.work.authmanager.networklocation.Beacon.BeaconType beaconType =
                com.pelvaro.work.authmanager.networklocation.Beacon.BeaconType.values()[beaconFromDb.m_beaconType];
        BeaconInfo.BeaconType beaconInfoType;
        switch(beaconType) {
        case Internal:
            beaconInfoType = BeaconInfo.BeaconType.Internal;
            break;
        case External:
            beaconInfoType = BeaconInfo.BeaconType.External;
            break;
        // Any beacon type other than Internal or External is treated as Internal.
        default:
            beaconInfoType = BeaconInfo.BeaconType.Internal;
            break;
        }

        return new BeaconInfo(beaconInfoType, new AMUrl(beaconFromDb.m_beaconAddress));
    }

    /**
     * Any exception, including a non-numeric storeId or a failed lookup, is logged as a warning
     * and the default URL is returned. A null or empty stored value also keeps the default.
     */
    private static String getTokenValidationServiceUrl(AndroidDatabaseHelper databaseHelper, String storeId) {
        String tokenServiceValidationUrl = "http://placeholder.example/tokenvalidationplaceholder";
        try {
            SiteServices appServices = AccountServicesHelper.getAccountServices(databaseHelper, Integer.parseInt(storeId));
            if (appServices != null) {
                if ((appServices.m_tokenValidationService != null) && !appServices.m_tokenValidationService.isEmpty()) {
                    tokenServiceValidationUrl = appServices.m_tokenValidationService;
                }
            }
        } catch (Exception e) {
            logger.w("Exception when getting Token Validation Service URL. Message: "  + e.getMessage());
        }
        return tokenServiceValidationUrl;
    }

    /**
     * Mirrors getTokenValidationServiceUrl but reads the token service field, with its own default
     * and its own database lookup.
     */
    private static String getTokenServiceUrl(AndroidDatabaseHelper databaseHelper, String storeId) {
        String tokenServiceUrl = "http://placeholder.example/tokenserviceplaceholder";
        try {
            SiteServices appServices = AccountServicesHelper.getAccountServices(databaseHelper, Integer.parseInt(storeId));
            if (appServices != null) {
                if ((appServices.m_tokenService != null) && !appServices.m_tokenService.isEmpty()) {
                    tokenServiceUrl = appServices.m_tokenService;
                }
            }
        } catch (Exception e) {
            logger.w("Exception when getting Token Service URL. Message: "  + e.getMessage());
        }
        return tokenServiceUrl;
    }

    /**
     * setStepUpGateway: set a new gateway to be used as the preferred gateway
     * in the Store Configuration during Step-Up Authentication.
     */

    public static void setStepUpGateway(String url) {
        // A null or empty URL leaves any previously set step-up gateway unchanged.
        if(url != null && !url.isEmpty()) {
            logger.d("setStepUpGateway - Called with URL: " + url);
            // prepend https to url if needed
            STEP_UP_GATEWAY_URL = (url.startsWith("https://") || url.startsWith("http://")) ? url : "https://" + url;
        } else {
            logger.d("setStepUpGateway - Called with invalid Gateway URL");
        }
    }

    public static String getStepUpGateway() {
        logger.d("getStepUpGateway - Get Step Up Gateway with value: " + STEP_UP_GATEWAY_URL);
        return STEP_UP_GATEWAY_URL;
    }

    public static void clearStepUpGateway() {
        logger.d("clearStepUpGateway - Clear the Step Up Gateway");
        // The empty string is what createStoreConfiguration treats as no step-up gateway.
        STEP_UP_GATEWAY_URL = "";
    }

    public static void setSiteInfoComplete(boolean setValue) {
        hasCompleteSiteInfo = setValue;
    }

    public static synchronized void setStoreRouteToFixedViaGateway() {
        useGatewayRoute = true;
    }
    public static boolean getUseGatewayRoute() { return useGatewayRoute; }

    /**
     * Precedence is storefront server, then workspace-enabled, then plain gateways. With no
     * gateways and neither special case, the passed-in option is returned unchanged. On a
     * storefront server the one-shot gateway flag is left set for a later call.
     */
    private static StoreConfiguration.RouteOption setStoreRoute(String storeId, StoreConfiguration.RouteOption xmsRouteOption,
                                                                GatewayInfo[] gateways){

        if(WorkUtils.isX1StoreFrontServer(Integer.parseInt(storeId))) {
            logger.d("Routing: Storefront server");
            xmsRouteOption = StoreConfiguration.RouteOption.Roaming;
        } else if (WorkUtils.isWorkspaceEnabled(Monitor.getAppContext())) {
            // FixedViaGateway is chosen only when the one-shot flag is set and at least one
            // gateway exists; otherwise a workspace-enabled site goes direct even if it has
            // gateways.
            if (useGatewayRoute && gateways != null && gateways.length != 0) {
                logger.d("Routing: Mobile app aggregation enabled XMS server, setting store route to FixedViaGateway.");
                xmsRouteOption = StoreConfiguration.RouteOption.FixedViaGateway;
                //reset useGatewayRoute so router defaults back to normal behaviour.
                useGatewayRoute = false;
            } else {
                xmsRouteOption = StoreConfiguration.RouteOption.FixedDirect;
                logger.d("Routing: Mobile app aggregation enabled XMS server, setting store route to Direct.");
            }
        } else if(gateways != null && gateways.length != 0) {
            logger.d("Routing: XMS server");
            xmsRouteOption = StoreConfiguration.RouteOption.FixedViaGateway;
        }
        return xmsRouteOption;
    }

}
