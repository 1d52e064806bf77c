/*
 * Plain data holder describing one application entry: a profile id, a friendly name, identifiers,
 * download and store URLs, policies, a certificate hash, a type, VPN and enabled flags, and an
 * icon. It can be built empty and filled field by field, or built all at once through the full
 * constructor. toString gives a short summary of the identifying fields.
 */
package com.pelvaro.mdx.agent.interfaces;

public class MDXApplication {
    public int profileId = -1;
    public String fName;      // Friendly name
    public String resourceId;
    public String downloadUrl;
    public String publicStoreUrl;
    public String pkgId;
    public String pkgName;
    public String policies;
    public int certificatehash;
    public byte[] icon=null; // app icon
    public int isVPNRequired;
    public int isEnabled;
    public String applicationtype="";
    
    /**
     * Leaves certificatehash, isVPNRequired and isEnabled at 0 and icon at null, sets profileId to
     * -1 and fName to null, and sets every other String field to empty.
     */
    public MDXApplication() {
        
        this.profileId = -1;
        this.fName = null;      // Friendly name
        this.resourceId = "";
        this.downloadUrl = "";
        this.publicStoreUrl = "";
        this.pkgId = "";
        this.pkgName = "";
        this.policies = "";
        this.applicationtype = "";
    }

    
/**
 * Assigns each argument unchanged with no checks, so a null argument is stored as null.
 */
public MDXApplication(int  profileId,   
                      String  fName,     
                      String  resourceId,   
                      String  downloadUrl,  
                      String  publicStoreUrl,
                      String  pkgId,  
                      String  pkgName, 
                      String  policies, 
                      int     certificatehash, 
                      String  applicationtype, 
                      int     isVPNRequired,
                      int     isEnabled, 
                      byte[]  icon)
{
    this.profileId = profileId;
    this.fName = fName;      // Friendly name
    this.resourceId = resourceId;
    this.downloadUrl = downloadUrl;
    this.publicStoreUrl = publicStoreUrl;
    this.pkgId = pkgId;
    this.pkgName = pkgName;
    this.policies = policies;
    this.certificatehash = certificatehash;
    this.applicationtype = applicationtype;
    this.isVPNRequired = isVPNRequired;
    // Stores the caller's array reference, so later writes to that array show through this object.
    this.icon = icon;
    this.isEnabled = isEnabled;
        
}
    /**
     * Joins profileId, fName, pkgName, resourceId and pkgId with colons inside braces, and a null
     * field prints as "null"; the default constructor gives "{-1:null::::}".
     */
    @Override
    public String toString() {
        String str; 
        str = "{"+profileId+":"+fName+":"+pkgName+":"+resourceId+":"+pkgId+"}";
        return str;
    }
}
