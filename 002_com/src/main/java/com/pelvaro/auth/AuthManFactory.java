/*
 * Builds an AuthMan from a context, a configuration and the host's dependencies, creating a fresh
 * object graph on each call.
 */
package com.pelvaro.auth;

import android.content.Context;

import com.pelvaro.auth.impl.AMClientDependenciesValidator;
import com.pelvaro.auth.impl.AuthManImpl;
import com.pelvaro.auth.impl.ConnectivitySupportImpl;
import com.pelvaro.auth.impl.network.NetworkLocationManagerFactoryImpl;

public class AuthManFactory {
    private AuthManFactory() {

    }

    public static AuthMan create(Context context, AuthManConfiguration configuration, AMClientDependencies clientDependencies) {
        // The dependencies are wrapped once, and that single wrapper goes to the network factory,
        // the connectivity support and AuthManImpl, so all of them use it.
        AMClientDependenciesValidator clientDependenciesWrapper = new AMClientDependenciesValidator(clientDependencies);
        NetworkLocationManagerFactoryImpl networkLocationManagerFactory = new NetworkLocationManagerFactoryImpl(context, clientDependenciesWrapper);
        ConnectivitySupportImpl connectivitySupport = new ConnectivitySupportImpl(clientDependenciesWrapper, networkLocationManagerFactory);

        return new AuthManImpl(context, configuration, clientDependenciesWrapper, connectivitySupport);
    }
}
