package com.pelvaro.mdx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the domains that the server says must not go through the tunnel (client property
 * TUNNEL_EXCLUDE_DOMAINS) and the addresses they resolve to. The domains are kept in the
 * preferences; the addresses are looked up on a background thread by schedule().
 */
public class TunnelWhitelistResolver {
    private static final String TAG = "TunnelWhitelistResolver";
    private static final String PREFS = "TunnelWhitelist";
    private static final String KEY_DOMAINS = "domains";
    // A lookup done less than this long ago is reused unless the caller forces a new one.
    private static final long RESOLVE_INTERVAL_MS = 60L * 60L * 1000L;

    private static final Set<String> sDomains = new LinkedHashSet<String>();
    private static final Set<String> sIps = new LinkedHashSet<String>();
    private static Context sContext;
    private static boolean sLoaded;
    private static long sLastResolved;
    private static Thread sResolver;

    /** Replaces the list of domains; the string holds them split by commas, semicolons or blanks. */
    public static void updateWhitelist(String domains) {
        Set<String> parsed = parse(domains);
        synchronized (TunnelWhitelistResolver.class) {
            sLoaded = true;
            if (parsed.equals(sDomains)) {
                return;
            }
            sDomains.clear();
            sDomains.addAll(parsed);
            sIps.clear();
            sLastResolved = 0;
            if (sContext != null) {
                sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_DOMAINS, TextUtils.join(",", parsed)).apply();
            }
        }
        if (sContext != null) {
            schedule(sContext, true);
        }
    }

    /** Starts a background lookup of the domains' addresses, unless a recent one is still valid. */
    public static void schedule(Context context, boolean force) {
        final Set<String> domains;
        synchronized (TunnelWhitelistResolver.class) {
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            load();
            if (sResolver != null && sResolver.isAlive()) {
                return;
            }
            if (!force && System.currentTimeMillis() - sLastResolved < RESOLVE_INTERVAL_MS) {
                return;
            }
            domains = new LinkedHashSet<String>(sDomains);
            sResolver = new Thread(new Runnable() {
                @Override
                public void run() {
                    resolve(domains);
                }
            }, TAG);
            sResolver.setDaemon(true);
            sResolver.start();
        }
    }

    public static synchronized Set<String> getWhitelistDomains() {
        load();
        return Collections.unmodifiableSet(new LinkedHashSet<String>(sDomains));
    }

    public static synchronized Set<String> getWhitelistIps() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(sIps));
    }

    private static void load() {
        if (sLoaded || sContext == null) {
            return;
        }
        sLoaded = true;
        SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sDomains.addAll(parse(prefs.getString(KEY_DOMAINS, null)));
    }

    private static void resolve(Set<String> domains) {
        Set<String> ips = new LinkedHashSet<String>();
        for (String domain : domains) {
            // A wildcard entry ("*.example.com") names no single host to look up.
            if (domain.startsWith("*")) {
                continue;
            }
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    ips.add(address.getHostAddress());
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot resolve " + domain + ": " + e.getMessage());
            }
        }
        synchronized (TunnelWhitelistResolver.class) {
            if (domains.equals(sDomains)) {
                sIps.clear();
                sIps.addAll(ips);
                sLastResolved = System.currentTimeMillis();
            }
        }
    }

    private static Set<String> parse(String domains) {
        Set<String> parsed = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(domains)) {
            for (String domain : domains.split("[,;\\s]+")) {
                if (!domain.isEmpty()) {
                    parsed.add(domain.toLowerCase());
                }
            }
        }
        return parsed;
    }
}
