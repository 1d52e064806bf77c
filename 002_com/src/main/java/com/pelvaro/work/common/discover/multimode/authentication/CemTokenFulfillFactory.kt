/*
 * Builds a new CemTokenAuthRequirementsFulfill on each build call, wiring in a fresh
 * BlockingAuthenticationProvider and loggers tagged with each class's simple name.
 */
package com.pelvaro.work.common.discover.multimode.authentication

import android.content.Context
import com.pelvaro.work.authcontroller.AuthFulfillFactory
import com.pelvaro.work.authcontroller.MixedModeAuthRequirementsFulfiller
import com.pelvaro.work.common.discover.multimode.data.local.LocalTokenDataSourceImpl
import com.pelvaro.work.common.discover.multimode.repository.UserCredentialsRepositoryImpl
import com.pelvaro.work.log.Logger

/**
 * Factory to create the [CemTokenAuthRequirementsFulfill].
 */
object CemTokenFulfillFactory : AuthFulfillFactory {

    /**
     * LocalTokenDataSourceImpl and UserCredentialsRepositoryImpl are singleton objects, so every
     * fulfiller built here reads the same token cache and the same stored credentials.
     */
    override fun build(context: Context): MixedModeAuthRequirementsFulfiller =
        CemTokenAuthRequirementsFulfill(
            context,
            BlockingAuthenticationProvider(Logger.getLogger(BlockingAuthenticationProvider::class.java.simpleName)),
            LocalTokenDataSourceImpl,
            UserCredentialsRepositoryImpl,
            Logger.getLogger(CemTokenAuthRequirementsFulfill::class.java.simpleName)
        )
}
