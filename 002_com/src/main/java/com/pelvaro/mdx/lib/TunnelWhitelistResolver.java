package com.pelvaro.mdx.lib;

import android.content.Context;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The domains that the managed apps' tunnel leaves out (the server's client property
 * TUNNEL_EXCLUDE_DOMAINS: names separated by commas, semicolons or blanks) and their addresses.
 * schedule resolves the names on a background thread; now = true resolves again even if done
 * before.
 */
public final class TunnelWhitelistResolver {

    private static final Set<String> s_domains = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static final Set<String> s_ips = Collections.synchronizedSet(new LinkedHashSet<String>());
    private static volatile boolean s_resolved = false;

    private TunnelWhitelistResolver() {
    }

    /** Replaces the domains (null or empty clears them); the addresses are resolved again. */
    public static void updateWhitelist(String domains) {
        Set<String> parsed = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(domains)) {
            for (String domain : domains.split("[,;\\s]+")) {
                if (!domain.isEmpty()) {
                    parsed.add(domain.toLowerCase());
                }
            }
        }
        synchronized (s_domains) {
            s_domains.clear();
            s_domains.addAll(parsed);
        }
        s_resolved = false;
    }

    public static void schedule(Context context, boolean now) {
        if (s_resolved && !now) {
            return;
        }
        Thread resolver = new Thread(new Runnable() {
            @Override
            public void run() {
                resolve();
            }
        }, "TunnelWhitelistResolver");
        resolver.setDaemon(true);
        resolver.start();
    }

    /** Resolves every domain; names that do not resolve add no address. */
    static void resolve() {
        Set<String> ips = new LinkedHashSet<String>();
        for (String domain : getWhitelistDomains()) {
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    ips.add(address.getHostAddress());
                }
            } catch (UnknownHostException e) {
                // not resolvable now: left out until the next schedule
            }
        }
        synchronized (s_ips) {
            s_ips.clear();
            s_ips.addAll(ips);
        }
        s_resolved = true;
    }

    public static Set<String> getWhitelistDomains() {
        synchronized (s_domains) {
            return new LinkedHashSet<String>(s_domains);
        }
    }

    public static Set<String> getWhitelistIps() {
        synchronized (s_ips) {
            return new LinkedHashSet<String>(s_ips);
        }
    }
}
