/*
 * A DSL marker that keeps nested chain builder scopes from leaking receivers.
 */
package com.pelvaro.work.common.discover.multimode.utils.chain

@DslMarker
annotation class ChainMarker
