/*
 * Declares profile queries: listing profiles for an app, finding a managed app, pinned-key maps,
 * certificate revoke and fetch, client properties, enrollment checks and wiping apps, with small
 * value holders for profile and app identity.
 */
package com.pelvaro.mdx.agent.interfaces;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

public interface IMDXProfile
{
    /**
     * A plain holder whose public fields are set by the constructor and stay mutable; equals is
     * not overridden, so two instances with equal fields are still different map keys.
     */
    public static class ProfileID
    {
        public int profileId;
        public String name;
        public String address;
        public int profileHash;

        public ProfileID( int profileId, String name, String address, int profileHash )
        {
            this.profileId = profileId;
            this.name = name;
            this.address = address;
            this.profileHash = profileHash;
        }
    }

    // Profiles
    ArrayList<ProfileID> enumProfiles(Context ctx, AppID app_id);

    /** The first managed app that matches app_id's package and filters, or null. */
    MDXApplication findMDXApplication(Context ctx, AppID app_id);

    MDXProfileInfo getProfileInfo( int profile_id );

    boolean    isAccountConfigured( Context ctx );

    boolean    isMDMInstallingApp( Context ctx, String pkg_name );

    boolean    isMDMUnenrolling();

    /**
     * The two pinned-key methods return the keys as byte arrays or as lists of strings.
     */
    Map<String, byte[]> getPinnedKeys();
    Map<String, ArrayList<String>> getPinnedKeysPKToArrayList();
    boolean getIsCertPinned(Context ctx);

    // Certificates
    void    revokeCertificate( Context ctx, int profile_id, String cert_label );
    Bundle getAGCertificate(Context ctx, int profile_id );
    Bundle revokeAGCertificate(Context ctx, int profile_id, String cert_id );

    // Client Profile
    int getProfileId(Context ctx);

    int getProfileHash(Context ctx, int profile_id);

    /**
     * Returns the username as raw bytes rather than a String.
     */
    byte[] getUsername(Context ctx);
    ArrayList<String> getGateways(Context context, int profileId);

	Map<String,String> getClientProperties( Context ctx, int profile_id );

    String getServerType(Context context);

    boolean isMDMEnrolled(Context ctx);
    void wipeAllApps( Context ctx, int profile_id );

    /**
     * Like ProfileID, this has mutable public fields and identity-based equality.
     */
    public static class AppID
    {
        public int profileId;
        public int profileHash;
        public String pkgName;
        public String resourceId;
        public Integer[] hashes;
    	
        public AppID(int profile_id, int profile_hash, String pkg_name, String resource_id, Integer[] app_hashes)
        {
            profileId = profile_id;
            profileHash = profile_hash;
            pkgName = pkg_name;
            resourceId = resource_id;
            // Stores the caller's array reference without copying it, so later changes to that
            // array show through hashes.
            hashes = app_hashes;
        }
    }
}
