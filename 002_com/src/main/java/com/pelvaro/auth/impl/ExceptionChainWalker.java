/*
 * Walks a throwable's cause chain to find the first element that is an instance of a given type,
 * or a subtype of it. The walk is bounded, so very long or circular cause chains end instead of
 * looping forever.
 */
package com.pelvaro.auth.impl;

public class ExceptionChainWalker<T>
{
    public static final int MAX_EXCEPTION_CAUSE_CHAIN_DEPTH = 10;
    private final Class<T> type;

    public ExceptionChainWalker(Class<T> type)
    {
        this.type = type;
    }

    /**
     * Returns th itself if it matches. The walk checks at most 11 throwables, the original plus 10
     * causes: after moving to the 11th cause, count becomes 11 and the loop stops. It returns null
     * for a null input, an exhausted chain or a cut-off chain.
     */
    public T getFirstException(Throwable th)
    {
        int count = 0;

        while(th != null)
        {
            if(type.isAssignableFrom(th.getClass()))
            {
                // The unchecked cast holds because the isAssignableFrom check just passed.
                return (T) th;
            }

            th = th.getCause();
            count++;

            if(count > MAX_EXCEPTION_CAUSE_CHAIN_DEPTH)
            {
                Utils.amLog(
                        "ExceptionChainWalker<%s> Exception getCause() nesting is very deep " +
                        "ignoring the rest of the exception cause chain.", type.getName());
                break;
            }
        }

        return null;
    }
}
