/*
 * Assembles the token authentication use case by hand as a chain: the network provider feeds the
 * token API, the API feeds the remote token data source, and that source plus the local token
 * store back the repository handed to the use case. Each getUseCase call builds a new network
 * provider, API, remote source and repository. The local token store, credentials repository and
 * work utilities are singleton objects shared by every use case built here. Each component gets
 * its own logger, tagged with its class's simple name.
 */
package com.pelvaro.work.common.discover.multimode.authentication.token

import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory
import com.pelvaro.work.common.discover.multimode.api.TokenApiImpl
import com.pelvaro.work.common.discover.multimode.data.local.LocalTokenDataSourceImpl
import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProviderImpl
import com.pelvaro.work.common.discover.multimode.data.remote.RemoteTokenDataSource
import com.pelvaro.work.common.discover.multimode.network.NetworkProviderImpl
import com.pelvaro.work.common.discover.multimode.repository.TokenAuthenticationRepository
import com.pelvaro.work.common.discover.multimode.repository.UserCredentialsRepositoryImpl
import com.pelvaro.work.log.Logger
import javax.net.ssl.SSLSocketFactory

object TokenAuthenticationUseCaseFactory {
    fun getUseCase(): TokenAuthenticationUseCase {
        // The cast throws ClassCastException if the returned factory is not an SSLSocketFactory,
        // and then none of the chain is built.
        val socketFactory = CitrixSSLSocketFactory.getSocketFactory() as SSLSocketFactory
        val networkProviderImpl =
            NetworkProviderImpl(
                socketFactory = socketFactory,
                logger = Logger.getLogger(NetworkProviderImpl::class.java.simpleName)
            )
        val tokenApiImpl =
            TokenApiImpl(
                networkProvider = networkProviderImpl,
                logger = Logger.getLogger(TokenApiImpl::class.java.simpleName)
            )
        val remoteTokenDataSource =
            RemoteTokenDataSource(
                tokenApi = tokenApiImpl,
                logger = Logger.getLogger(RemoteTokenDataSource::class.java.simpleName)
            )
        // Passing the LocalTokenDataSourceImpl object means a login response stored through one
        // use case is visible to all the others.
        val tokenAuthenticationRepository =
            TokenAuthenticationRepository(
                remoteTokenDataSource = remoteTokenDataSource,
                localTokenDataSource = LocalTokenDataSourceImpl,
                logger = Logger.getLogger(TokenAuthenticationRepository::class.java.simpleName)
            )
        return TokenAuthenticationUseCase(
            tokenAuthenticationRepository = tokenAuthenticationRepository,
            userCredentialsRepository = UserCredentialsRepositoryImpl,
            workUtilsProvider = WorkUtilsProviderImpl,
            logger = Logger.getLogger(TokenAuthenticationUseCase::class.java.simpleName)
        )
    }
}
