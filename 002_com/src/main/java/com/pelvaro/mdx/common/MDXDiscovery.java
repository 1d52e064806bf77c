package com.pelvaro.mdx.common;

import android.content.Context;
import android.content.pm.ProviderInfo;

/**
 * Finds the agent's MDX content provider. The agent's provider answers under
 * "com.pelvaro.work.MDXProvider" and, for older clients, "mdxmdm"; the first one that the
 * package manager resolves is kept until it stops resolving.
 */
public class MDXDiscovery {
    private static final String[] AUTHORITIES = { "com.pelvaro.work.MDXProvider", "mdxmdm" };

    private static String sAuthority = AUTHORITIES[0];
    private static String sProvider;

    /** Keeps the current authority when it still resolves, else moves to the first one that does. */
    public static synchronized void confirmOrMigrateProvider(Context context) {
        if (resolve(context, sAuthority)) {
            return;
        }
        for (String authority : AUTHORITIES) {
            if (resolve(context, authority)) {
                return;
            }
        }
    }

    public static synchronized String getUriAuthority() {
        return sAuthority;
    }

    /** The package and class of the provider found last, or the authority when none was found. */
    public static synchronized String getProvider() {
        return sProvider != null ? sProvider : sAuthority;
    }

    private static boolean resolve(Context context, String authority) {
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        if (info == null) {
            return false;
        }
        sAuthority = authority;
        sProvider = info.packageName + "/" + info.name;
        return true;
    }
}
