/*
 * Stand-in for the separate SSO VPN app's profile service (package com.pelvaro.CitrixVPN), which
 * the agent binds to push VPN profiles. It keeps the profiles in memory by <ProfileName>: add
 * refuses a name it has (2), update and remove refuse one it lacks (3), input without a
 * <VpnProfile> with a <ProfileName> is malformed (1).
 */
package com.pelvaro.citrixvpn.mdm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelvaro.citrixvpn.IVPNService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VPNService extends Service {
    private static final Pattern PROFILE = Pattern.compile("<VpnProfile>(.*?)</VpnProfile>", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("<ProfileName>\\s*(.*?)\\s*</ProfileName>", Pattern.DOTALL);

    /** The profiles held, by name: what a test reads to see what the agent pushed. */
    public static final Map<String, String> PROFILES = new LinkedHashMap<String, String>();

    private final IVPNService.Stub mBinder = new IVPNService.Stub() {
        @Override
        public int addProfiles(String profilesXml) {
            return store(profilesXml, false);
        }

        @Override
        public int updateProfiles(String profilesXml) {
            return store(profilesXml, true);
        }

        @Override
        public int removeProfile(String profileName) {
            synchronized (PROFILES) {
                return PROFILES.remove(profileName) != null ? 0 : 3;
            }
        }

        @Override
        public int removeAllProfiles() {
            synchronized (PROFILES) {
                PROFILES.clear();
            }
            return 0;
        }
    };

    static int store(String profilesXml, boolean update) {
        if (profilesXml == null) {
            return 1;
        }
        Map<String, String> found = new LinkedHashMap<String, String>();
        Matcher profile = PROFILE.matcher(profilesXml);
        while (profile.find()) {
            Matcher name = NAME.matcher(profile.group(1));
            if (!name.find() || name.group(1).isEmpty()) {
                return 1;
            }
            found.put(name.group(1), profile.group(0));
        }
        if (found.isEmpty()) {
            return 1;
        }
        synchronized (PROFILES) {
            for (String name : found.keySet()) {
                if (PROFILES.containsKey(name) != update) {
                    return update ? 3 : 2;
                }
            }
            PROFILES.putAll(found);
        }
        return 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
