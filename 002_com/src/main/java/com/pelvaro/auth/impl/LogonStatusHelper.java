package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AccessDeniedException;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Helpers for determining the logon status of a store.
 *
 */
public class LogonStatusHelper
{
    /**
     * Retrieves the logon status for a given store, this does not send a
     * request to StoreFront, results are retrieved from a local cache. Useful
     * as a quick check to see if we need to log on. Results should be verified
     * through a call to verifyLogonStatusForStore() to ensure they are up to
     * date.
     *
     * Note the result is not the logon state for the whole system.
     *
     * @param storeId
     *
     * @param connectivity
     *            The logon status depends on the connectivity mode. So we can
     *            specify it here. Direct means do not check gateway credentials
     *            for example.
     *
     */
    public static AuthMan.LogonStatus getCachedLogonStatusForStore(
            AuthManDependencies authManDependencies,
            String storeId,
            Route.Connectivity connectivity)
    {
        // This is also the result when connectivity is neither DIRECT nor GATEWAY, since no branch
        // below assigns it then.
        AuthMan.LogonStatus status = AuthMan.LogonStatus.LoggedOff;

        StoreConfiguration store;
        try
        {
            store = authManDependencies.getClientDependencies()
                                       .getStore(storeId);
            if (store == null)
            {
                Utils.amLog(
                        "getCachedLogonStatusForStore could not find store %s returns LoggedOff",
                        storeId);
                return AuthMan.LogonStatus.LoggedOff;
            }
        }
        catch (AuthManException e1)
        {
            // A failed store lookup is treated the same as an unknown store: LoggedOff.
            return AuthMan.LogonStatus.LoggedOff;
        }

        // A quick check actually if we already have the primary token cached
        // then we probably do not need to do anymore work to determine if this
        // store is logged in.
        TokenCaches tokenCaches = authManDependencies.getTokenCaches();

        boolean hasPrimaryTokenByStoreId = tokenCaches.hasPrimaryToken(storeId);

        AMUrl tokenServiceUrl = store.getTokenServiceUrl();

        if (tokenServiceUrl == null)
        {
            Utils.amWarn(
                    "getCachedLogonStatusForStore is being used with a NULL token service URL. Check data supplied in the StoreConfiguration.");
        }

        boolean hasPrimaryTokenByUrl = tokenCaches
                .hasPrimaryToken(tokenServiceUrl);

        // A primary token cached under either the store id or the token service URL is enough. The
        // URL key lets stores that share a token service share a logon.
        boolean hasPrimaryToken = hasPrimaryTokenByStoreId
                || hasPrimaryTokenByUrl;

        boolean hasGatewaySessionByStoreId = tokenCaches
                .hasGatewaySession(storeId);

        boolean hasGatewaySessionByCommonGatewayLogon = tokenCaches
                .hasGatewaySession(store.getPreferredGateway());

        // The same rule applies to gateways: a session under the store id or under the store's
        // preferred gateway counts.
        boolean hasGatewaySession = hasGatewaySessionByStoreId
                || hasGatewaySessionByCommonGatewayLogon;

        Utils.amLog(
                "getCachedLogonStatusForStore for store(%s) has cached data hasPrimaryTokenByStoreId(%s) hasPrimaryTokenByServiceUrl(%s) hasGatewaySessionByStoreId(%s) hasGatewayByCommonGatewayLogon(%s) ",
                storeId,
                hasPrimaryTokenByStoreId,
                hasPrimaryTokenByUrl,
                hasGatewaySessionByStoreId,
                hasGatewaySessionByCommonGatewayLogon);

        try
        {
            // Do we have a known route to the resource, if we have then switch
            // on that.
            if (connectivity == null)
            {
                // GetRouteForResource will throw if the network suddenly gets
                // switched off in the middle of the test.
                Route resourceRoute = authManDependencies.getConnectivitySupport()
                        .getRouteForResource(store);
                // A null route leaves connectivity null, so both direct and gateway logons are
                // checked below.
                if (resourceRoute != null)
                {
                    connectivity = resourceRoute.getConnectivity();
                }
            }
        }
        catch (AuthManException ex)
        {
            // no route found to resource so check both direct and gateway
            // logon below.
        }

        // With no known route, either a primary token or a gateway session counts as logged on.
        if (connectivity == null)
        {
            // if you don't have a route then we need to check for both direct
            // and gateway logon.
            status = (hasPrimaryToken || hasGatewaySession)
                    ? AuthMan.LogonStatus.LoggedOn
                    : AuthMan.LogonStatus.LoggedOff;
        }
        else if (connectivity == Route.Connectivity.DIRECT)
        {

            status = hasPrimaryToken
                    ? AuthMan.LogonStatus.LoggedOn
                    : AuthMan.LogonStatus.LoggedOff;
        }
        else if (connectivity == Route.Connectivity.GATEWAY)
        {
            status = hasGatewaySession
                    ? AuthMan.LogonStatus.LoggedOn
                    : AuthMan.LogonStatus.LoggedOff;
        }

        Utils.amLog("getCachedLogonStatusForStore for store %s returns %s",
                storeId, status);

        return status;
    }

    /**
     * Without a connectivity argument, the route is looked up and connectivity falls back to
     * checking both.
     */
    public static AuthMan.LogonStatus getCachedLogonStatusForStore(
            AuthManDependencies authManDependencies,
            String storeId)
    {
        return getCachedLogonStatusForStore(authManDependencies, storeId, null);
    }

    /// <summary>
    /// Sends a request to the token validation service of the store to verify
    /// whether the user is logged in. returns the status as
    /// LogonStatus.LoggedOn, LogonStatus.LoggedOff or
    /// LogonStatus.ServerUnreachable
    ///
    /// Note the result is not the logon state for the whole system.
    /// </summary>
    /// <param name="authManDependencies"></param>
    /// <param name="thisAuthManObject"></param>
    /// <param name="storeId"></param>
    /// <returns></returns>
    public static AuthMan.LogonStatus verifyLogonStatusForStore(
            AuthManDependencies authManDependencies,
            AuthMan    thisAuthManObject,
            String storeId)
    {
        // Only the cached check is free. A store that passes it costs one HTTP round trip to the
        // token validation service.
        Utils.amLog("verifyLogonStatusForStore starts for store %s", storeId);

        // if we don't have a cached logon, we can’t be logged on.
        if (LogonStatusHelper.getCachedLogonStatusForStore(authManDependencies,
                storeId) == AuthMan.LogonStatus.LoggedOff)
        {
            AuthMan.LogonStatus status = AuthMan.LogonStatus.LoggedOff;

            Utils.amLog("verifyLogonStatusForStore for store %s returns %s",
                    storeId, status);
            return status;
        }

        AuthMan.LogonStatus status;

        try
        {
            // we have cached a logon here but we are not yet sure if its valid,
            // so expensive network call to the validationservice endpoint on
            // the store.

            // create a new request params object that disallows logon and ui
            StoreConfiguration store = authManDependencies.getClientDependencies()
                    .getStore(storeId);

            AuthManRequestParams requestParams = new AuthManRequestParams();

            requestParams.setStoreId(storeId);
            // With logon and UI both disallowed, an expired logon surfaces as an exception or a
            // non-200 status instead of prompting the user.
            requestParams.setAllowLogon(false); // extra check to prevent logon.
            requestParams.setAllowUI(false); // extra check to prevent ui
            requestParams.setAlwaysAllowGatewayToStoreSSOn(true);
            AMUrl tokenValidationServiceUrl = store
                    .getTokenValidationServiceUrl();

            if (tokenValidationServiceUrl == null)
            {
                Utils.amWarn(
                        "verifyLogonStatusForStore is being used with a NULL token validation service URL. Check data supplied in the StoreConfiguration.");

                return AuthMan.LogonStatus.LoggedOff;
            }

            HttpGet tokenValidationRequest = new HttpGet(
                    tokenValidationServiceUrl.getCanonicalURL());

            // Headers specified by the client are always added.
            AuthHttpUtils.addHeaderMapToRequest(
                    authManDependencies.getClientDependencies()
                            .getExtraHeadersForAuthRequests(storeId),
                    tokenValidationRequest);

            tokenValidationRequest.setHeader("Accept", "*/*");

            // wrap up request with auth meta data information and send it.
            HttpResponse resp = thisAuthManObject.createRequest(
                    tokenValidationRequest, requestParams).execute();

            // Need to consume the response to avoid connection leaks.
            AuthHttpUtils.consumeResponse(resp);

            // we queried the path with no logon and no ui and got a good
            // response? then we have a user.
            Boolean isLoggedOn = resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK;

            status = isLoggedOn == true ? AuthMan.LogonStatus.LoggedOn
                    : AuthMan.LogonStatus.LoggedOff;
        }
        catch (NetworkException netEx)
        {
            Utils.amLog(
                    "verifyLogonStatusForStore caught NetworkException - ServerUnreachable: %s",
                    netEx.getMessage());

            // there was an actual network error, connectivity etc so this must
            // be marked as server unreachable.
            status = AuthMan.LogonStatus.ServerUnreachable;
        }
        catch (AccessDeniedException authEx)
        {
            Utils.amLog(
                    "verifyLogonStatusForStore caught AccessDeniedException - LoggedOff");

            status = AuthMan.LogonStatus.LoggedOff;
        }
        // logon would have needed interaction, which we did not allow.
        catch (InteractionNotAllowedException ex)
        {
            Utils.amLog(
                    "verifyLogonStatusForStore caught InteractionNotAllowedException - LoggedOff");
            status = AuthMan.LogonStatus.LoggedOff;
        }
        // Simple user not logged on exception.
        catch (PrimaryAuthException ex)
        {

            Utils.amLog(
                    "verifyLogonStatusForStore caught PrimaryAuthException - LoggedOff");
            status = AuthMan.LogonStatus.LoggedOff;
        }
        // General wrapper around some other kind of failure.
        catch (AuthManException ex)
        {
            Utils.amLog(
                    "verifyLogonStatusForStore caught AuthManException - LoggedOff - Exception %s",
                    ex);
            status = AuthMan.LogonStatus.LoggedOff;
        }
        catch (Throwable ex)
        {
            Utils.amLog(
                    "verifyLogonStatusForStore caught throwable '%s' - LoggedOff - '%s' ",
                    ex.getClass().getCanonicalName(), ex.getMessage());

            status = AuthMan.LogonStatus.LoggedOff;
        }

        Utils.amLog("verifyLogonStatusForStore for store %s returns %s", storeId,
                status);

        return status;
    }
}
