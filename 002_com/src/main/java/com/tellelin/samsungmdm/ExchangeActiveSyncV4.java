/*
 * Wraps ExchangeAccountPolicy.removePendingAccount so that any exception is logged with the server
 * name instead of thrown, letting callers continue their loops.
 */
package com.tellelin.samsungmdm;

import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

public class ExchangeActiveSyncV4 {
    private static Logger logger = Logger.getLogger("samsungmdm.ExchangeActiveSyncV4");

    public static void removePendingAccount(ExchangeAccountPolicy eas, String emailAddress, String user, String domain, String server) {
        try {
            eas.removePendingAccount(emailAddress, user, domain, server);
        } catch (Exception e) {
            logger.w("Could not remove pending EAS account for " + server, e);
        }

    }
}
