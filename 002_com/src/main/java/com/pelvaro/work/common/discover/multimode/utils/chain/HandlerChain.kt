package com.pelvaro.work.common.discover.multimode.utils.chain

import com.pelvaro.work.common.discover.multimode.utils.Result
import com.pelvaro.work.log.Logger

import java.util.NoSuchElementException

/**
 *  Light implementation of a chain of handlers with external logic,
 *  keeping highly separated the configuration of the chain to making the handler work.
 */
@ChainMarker
class HandlerChain<Param, R : Any>(
    initialize: HandlerChain<Param, R>.() -> Unit
) {

    private val list = mutableListOf<HandlerChainLink<Param, R>>()

    val size: Int get() = list.size

    init {
        initialize()
    }

    /**
     * The link is added before it is configured, so links are checked in the order they were
     * declared.
     */
    fun handle(initialize: HandlerChainLink<Param, R>.() -> Unit ) {
        HandlerChainLink<Param, R>().also {
            list.add(it)
        }.apply(initialize)
    }

    /**
     *  Try to handle the input. The order that the handlers were added is respected.
     *  @param params The value that will be used by the handlers to generate the computation.
     *  @param dryRun Can allow some logic to change what will be used.
     *         By default, it does nothing.
     */
    fun handle(
        params: Param,
        logger: Logger,
        dryRun: ((Handler<Param, R>) -> Result<R>?)? = null
    ) : Result<R> {
        // Only the first link whose predicate matches runs; later links are never checked.
        list.forEach { link ->
            if ( link.whoCanHandle(params) ) {
                logger.i(link.then.log)
                val handler = link.handlerSupplier()
                // A null from dryRun falls back to the real handler, which the supplier creates
                // anew on each match.
                return dryRun?.invoke(handler)
                    ?: handler.handle(params)
            }
        }

        // Reached when no link matches; a final always() link avoids this.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
