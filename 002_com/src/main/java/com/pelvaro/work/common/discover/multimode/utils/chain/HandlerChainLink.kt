/*
 * One rule of a handler chain: a predicate decides whether the rule applies, a supplier builds the
 * handler lazily, and a log message is set through the nested Then. The predicate and supplier
 * must both be set before use.
 */
package com.pelvaro.work.common.discover.multimode.utils.chain

@ChainMarker
class HandlerChainLink<Param, R : Any> {

    val then = Then()

    lateinit var handlerSupplier: () -> Handler<Param, R>

    lateinit var predicate: (Param) -> Boolean

    fun by(supplier: () -> Handler<Param, R>) {
        this.handlerSupplier = supplier
    }

    fun whenever(predicate: (Param) -> Boolean) {
        this.predicate = predicate
    }

    fun always() {
        this.predicate = { true }
    }

    fun whoCanHandle(params: Param) = predicate(params)

    @ChainMarker
    inner class Then {
        lateinit var log: String
        fun log(str: String) { log = str }
    }
}
