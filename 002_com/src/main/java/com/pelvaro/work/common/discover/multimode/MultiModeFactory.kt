/*
 * Builds the multi-mode discovery objects: a repository wired from a local data source, two remote
 * enrollment-profile sources, a blocking authentication provider and a token data source, and a
 * client that wraps that repository with a profile chain. The utils and Gson instances are created
 * on first access and then shared by every later build. Repositories, clients and deprecation
 * clients are built fresh on each call. A separate method builds the device-admin deprecation
 * client from a feature-flag agent tied to the application context.
 */
package com.pelvaro.work.common.discover.multimode

import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocketFactory
import com.pelvaro.work.authmanager.DeviceAdminDeprecationClient
import com.pelvaro.work.authmanager.DeviceAdminDeprecationClientImpl
import com.pelvaro.work.authmanager.LaunchDarklyProxy
import com.pelvaro.work.common.discover.multimode.api.ApacheApiService
import com.pelvaro.work.common.discover.multimode.api.EnrollmentProfileApiImpl
import com.pelvaro.work.common.discover.multimode.authentication.BlockingAuthenticationProvider
import com.pelvaro.work.common.discover.multimode.data.local.EmmUtilsProviderImpl
import com.pelvaro.work.common.discover.multimode.data.local.LocalMultiModeDataSource
import com.pelvaro.work.common.discover.multimode.data.local.LocalTokenDataSourceImpl
import com.pelvaro.work.common.discover.multimode.data.local.MdmSharedPrefUtilsProviderImpl
import com.pelvaro.work.common.discover.multimode.data.local.WorkUtilsProviderImpl
import com.pelvaro.work.common.discover.multimode.data.remote.BasicRemoteEnrollmentProfileDataSource
import com.pelvaro.work.common.discover.multimode.data.remote.RemoteEnrollmentProfileDataSource
import com.pelvaro.work.common.discover.multimode.data.remote.RemoteTokenEnrollmentProfileDataSource
import com.pelvaro.work.common.discover.multimode.network.NetworkProviderImpl
import com.pelvaro.work.common.discover.multimode.profile.ProfileChainFactory
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepository
import com.pelvaro.work.common.discover.multimode.repository.MultiModeRepositoryImpl
import com.pelvaro.work.common.discover.multimode.utils.MultiModeUtils
import com.pelvaro.work.featureflag.LaunchDarklyFeatureAgent
import com.pelvaro.work.log.Logger
import com.google.gson.Gson
import com.tellelin.monitor.Monitor

/**
 *  Factory class to manage [MultiModeClient] and [MultiModeRepository].
 *  They are created behind that class lively. No need to reference directly as a dependency.
 *
 * path: com.pelvaro.work.common.discover.multimode
 *
 */
object MultiModeFactory {
    /**
     * JvmStatic gives Java callers a static getter. By default, lazy initialises under a lock on
     * first access only, so every client and profile chain built here receives this same instance.
     */
    @JvmStatic
    val multiModeUtils: MultiModeUtils by lazy {
        MultiModeUtils(
            WorkUtilsProviderImpl,
            MdmSharedPrefUtilsProviderImpl(),
            Logger.getLogger(MultiModeUtils::class.java.simpleName),
        )
    }

    /**
     * Without JvmStatic, Java code reaches this shared lazy instance through the object's INSTANCE
     * field.
     */
    val gSon: Gson by lazy {
        Gson()
    }

    @JvmStatic
    fun buildRepository(): MultiModeRepository {
        // Local data source built over the work and EMM utility providers. A new one is created
        // for each repository.
        val localDataSource: LocalMultiModeDataSource =
            LocalMultiModeDataSource(
                WorkUtilsProviderImpl,
                EmmUtilsProviderImpl,
                Logger.getLogger(LocalMultiModeDataSource::class.java.simpleName)
            )
        // The basic remote source reaches the server through the legacy network provider wrapped
        // in an API service.
        val basicRemoteEnrollmentProfileDataSource: RemoteEnrollmentProfileDataSource =
            BasicRemoteEnrollmentProfileDataSource(
                ApacheApiService(
                    ApacheApiService.ApacheLegacyNetworkProvider(),
                    Logger.getLogger(ApacheApiService::class.java.simpleName)
                ),
                Logger.getLogger(BasicRemoteEnrollmentProfileDataSource::class.java.simpleName)
            )
        // The token-based remote source uses a separate network stack built on the SDK's SSL
        // socket factory.
        val remoteTokenEnrollmentProfile: RemoteEnrollmentProfileDataSource =
            RemoteTokenEnrollmentProfileDataSource(
                EnrollmentProfileApiImpl(
                    NetworkProviderImpl(
                        CitrixSSLSocketFactory.getSocketFactory(),
                        Logger.getLogger(NetworkProviderImpl::class.java.simpleName)
                    ),
                    Logger.getLogger(EnrollmentProfileApiImpl::class.java.simpleName)
                ),
                Logger.getLogger(RemoteTokenEnrollmentProfileDataSource::class.java.simpleName)
            )
        val authenticationProvider: BlockingAuthenticationProvider = BlockingAuthenticationProvider(
            Logger.getLogger(BlockingAuthenticationProvider::class.java.simpleName)
        )

        // Both remote sources share the RemoteEnrollmentProfileDataSource type. Swapping the
        // second and third arguments would still compile but would swap the basic and token roles,
        // so this order must match the constructor.
        return MultiModeRepositoryImpl(
            localDataSource,
            basicRemoteEnrollmentProfileDataSource,
            remoteTokenEnrollmentProfile,
            authenticationProvider,
            LocalTokenDataSourceImpl,
            Logger.getLogger(MultiModeRepositoryImpl::class.java.simpleName)
        )
    }

    /**
     * Factory method to create client.
     */
    @JvmStatic
    fun buildClient(): MultiModeClient {
        // Each call builds a new repository. The client and its profile chain receive this one
        // instance, so they share its state, but separate clients do not.
        val repository = buildRepository()
        return MultiModeClientImpl(
            Logger.getLogger(MultiModeClientImpl::class.java.simpleName),
            multiModeUtils,
            repository,
            ProfileChainFactory.build(repository, multiModeUtils)
        )
    }


    /**
     * Factory method to create device deprecation client.
     */
    @JvmStatic
    fun buildDeviceDeprecationClient(): DeviceAdminDeprecationClient {
        // Nothing here is cached, so each call creates a new feature agent and proxy from the
        // application context.
        val featureAgent = LaunchDarklyFeatureAgent(Monitor.getAppContext())
        val launchDarklyProxy = LaunchDarklyProxy(featureAgent)
        // The logger tag comes from the interface name, not from the implementation class as in
        // the other builders.
        return DeviceAdminDeprecationClientImpl(
            launchDarklyProxy,
            Logger.getLogger(DeviceAdminDeprecationClient::class.java.simpleName)
        )
    }
}
