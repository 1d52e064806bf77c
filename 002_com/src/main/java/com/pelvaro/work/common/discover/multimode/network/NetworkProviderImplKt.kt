/*
 * Holds the shared 20000 ms connect and read timeout used by NetworkProviderImpl.
 */
@file:JvmName("NetworkProviderImplKt")

package com.pelvaro.work.common.discover.multimode.network

internal const val CONNECT_TIMEOUT_MS = 20000
