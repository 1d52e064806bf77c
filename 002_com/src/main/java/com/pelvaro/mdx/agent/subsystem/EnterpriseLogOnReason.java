package com.pelvaro.mdx.agent.subsystem;

/**
 * Reasons for an enterprise logon.
 *
 */
public class EnterpriseLogOnReason {

    /**
     * Plain int constants rather than an enum, so callers can pass values other than these two.
     */
    public static final int NO_REASON = 0;

    public static final int CLOCK_ROLLBACK = 1;

}
