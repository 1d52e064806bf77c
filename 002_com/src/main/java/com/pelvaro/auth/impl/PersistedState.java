package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * A set of objects from the working memory of AuthManager required to be persisted
 *
 */
public class PersistedState implements Serializable
{
    /**
     * Changing this value makes previously persisted state fail to deserialize.
     */
    private static final long serialVersionUID = 5791359734694077490L;
    
    // Token tables
    public PrimaryTokenTable primaryTokenTable;
    public SecondaryTokenTable secondaryTokenTable;
    
    // AG session table
    public AgSessionTable agSessionTable;
    
    // AG abandoned session table - these are sessions that are still active but AuthManager no longer has handles to
    public AbandonedAgSessionTable abandonedAgSessionTable;
    
    // all web cookies
    public SerializableCookie [] cookies;
    
    // Family id's used for ID generation
    public long credsFamily;
    public long tokenFamily;
    
    // Unique identifier of next thing to be assigned an identifier
    public long sessionId;
    public long tokenId;
    
    // Mapping from URL to ProtScope
    public UrlToProtScopeMap urlToProtScopeMap;

    /**
     * Test-only field-by-field comparison, not an equals override. A null field matches only null,
     * and nested tables use their own equalityForTesting. Any new persisted field must be added
     * here too.
     */
    public boolean equalityForTesting(Object obj)
    {
        if (this == obj)
            return true;
        
        if (obj == null)
            return false;
        
        if (getClass() != obj.getClass())
            return false;
        
        PersistedState other = (PersistedState) obj;
        if (agSessionTable == null)
        {
            if (other.agSessionTable != null)
                return false;
        }
        else if (!agSessionTable.equalityForTesting(other.agSessionTable))
            return false;
        
        if (abandonedAgSessionTable == null)
        {
            if (other.abandonedAgSessionTable != null)
                return false;
        }
        else if (!abandonedAgSessionTable.equalityForTesting(other.abandonedAgSessionTable))
            return false;
        
        // Cookie arrays are compared through Utils rather than by reference.
        if (!Utils.equalityForTesting(cookies, other.cookies))
            return false;
        
        if (credsFamily != other.credsFamily)
            return false;
        
        if (primaryTokenTable == null)
        {
            if (other.primaryTokenTable != null)
                return false;
        }
        else if (!primaryTokenTable.equalityForTesting(other.primaryTokenTable))
            return false;
        
        if (secondaryTokenTable == null)
        {
            if (other.secondaryTokenTable != null)
                return false;
        }
        else if (!secondaryTokenTable.equalityForTesting(other.secondaryTokenTable))
            return false;
        
        if (sessionId != other.sessionId)
            return false;

        if (tokenFamily != other.tokenFamily)
            return false;
        
        if (tokenId != other.tokenId)
            return false;
       
        if (urlToProtScopeMap == null)
        {
            if (other.urlToProtScopeMap != null)
                return false;
        }
        else if (!urlToProtScopeMap.equalityForTesting(other.urlToProtScopeMap))
            return false;
        
        return true;
    }
    
    
}
