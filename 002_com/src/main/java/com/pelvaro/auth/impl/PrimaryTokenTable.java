package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.Utils.amAssert;
import static com.pelvaro.auth.impl.Utils.amLog;

import com.pelvaro.auth.AMUrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table of primary tokens
 *
 */
public class PrimaryTokenTable implements Serializable
{
    /**
     * Changing this value breaks deserialization of saved token tables.
     */
    private static final long serialVersionUID = 2611892774900047425L;
    
    /** List of tokens - this is small and linear is probably fastest but could use a hash */
    private final List<TokenData> m_tokenDataList = new ArrayList<TokenData>();
    
    /** Get all tokens */
    public List<TokenData> getAllTokens()
    {
        // Returns the live list, not a copy. Changes made through it skip the uniqueness checks in
        // addToken.
        return m_tokenDataList;
    }

    /** Add a new token to the table, or update the value of a matching existing one */
    public void addToken(TokenData tokenData)
    {
        amLog("PrimaryTokenTable::addToken token=(%s)", tokenData);
        // Only valid primary tokens with a token service URL may enter the table.
        amAssert(isValidPrimaryTokenData(tokenData), "PrimaryTokenTable.addToken - invalid token data");
        
        // isUniqueTokenData and updateExistingToken use identical match rules. A non-unique token
        // should therefore always find an entry to update. Keep the two in step, or the failure
        // branch becomes reachable.
        if(isUniqueTokenData(tokenData))
        {
            // token does not exist in list - add it
            m_tokenDataList.add(tokenData);
        }
        else if(updateExistingToken(tokenData))
        {
            // token already exists but successfully updated it
            amLog("PrimaryTokenTable::addToken: Token existed, updating it Succeeded.");
        }
        else
        {
            // Not succeeded to update as token is not unique but not found
            amLog("PrimaryTokenTable::addToken: Token existed, updating it Failed, as unable to find it, this should not happen.");
        }
        
        traceTableContent();
    }
    
    public TokenData getTokenByTokenServiceUrl(AMUrl tokenServiceUrl)
    {
        for (TokenData item : m_tokenDataList)
        {
            // Returns the first entry whose URL index is equivalent, or null if none matches.
            if(item.getTokenServiceUrl().isEquivalentIndexTo(tokenServiceUrl))
                return item;
        }

        return null;
    }
    
    /**
     * Get the first token belonging to the specified token family, or null if there is none.
     */
    public TokenData getTokenByTokenFamily(TokenFamily tokenFamily)
    {
        for (TokenData item : m_tokenDataList)
        {
            if(item.getTokenFamily().equals(tokenFamily))
                return item;
        }
        
        return null;
    }

    /** Remove token with specified Id */
    TokenData removeTokenById(TokenId tokenId)
    {
        amLog("PrimaryTokenTable.removeTokenById tokenId=%s", tokenId);
        
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        while (iterator.hasNext())
        {
            TokenData item = iterator.next();
            // Stops at the first match, so only one token is removed and returned.
            if(item.getId().equals(tokenId))
            {
                iterator.remove();
                amLog("Removed token %s", item);
                traceTableContent();
                return item;
            }
        }
        
        amLog("Token id not found");
        return null;
    }

    /** Removes the first token with specified token family */
    TokenData removeTokenByTokenFamily(TokenFamily tokenFamily)
    {
        amLog("PrimaryTokenTable.removeTokenByTokenFamily tokenFamily=%s", tokenFamily);
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        while (iterator.hasNext())
        {
            TokenData item = iterator.next();
            if(item.getTokenFamily().equals(tokenFamily))
            {
                iterator.remove();
                amLog("Removed token %s", item);
                traceTableContent();
                return item;
            }
        }
        
        amLog("Token family not found");
        return null;
    }
    
    /** Removes tokens with specified creds family */
    List<TokenData> removeTokensByCredsFamily(CredsFamily credsFamily)
    {
        amLog("PrimaryTokenTable.removeTokensByCredsFamily credsFamily=%s", credsFamily);
        // Removes every match. Returns an empty list if nothing matched, and the table is traced
        // either way.
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        List<TokenData> removedList = new ArrayList<TokenData>();
        while (iterator.hasNext())
        {
            TokenData item = iterator.next();
            if(item.getCredsFamily().equals(credsFamily))
            {
                iterator.remove();
                amLog("Removing token %s", item);
                removedList.add(item);
            }
        }
 
        traceTableContent();
        return removedList;
    }

    List<TokenData> removeAllTokens()
    {
        amLog("PrimaryTokenTable.removeAllTokens");
        // Copied before clearing so the returned list keeps the removed tokens.
        List<TokenData> removedList = new ArrayList<TokenData>(m_tokenDataList);
        m_tokenDataList.clear();
        traceTableContent(); 
        return removedList;
    }

    void traceTableContent()
    {
        amLog("------------------------------");
        amLog("PRIMARY TOKEN TABLE CONTENT:");
        for (TokenData tokenData : m_tokenDataList)
        {
            amLog("%s ---> %s", tokenData.getTokenServiceUrl().getUrlIndex(), tokenData);
        }
        amLog("------------------------------");
    }
    
    //-------------------------------------
    // private methods
    //------------------------------------
    private boolean updateExistingToken(TokenData tokenData)
    {
        // Updates only the first matching entry, and only its token value. Its id, families, URL
        // and store id are kept.
        for (TokenData curTokenData : m_tokenDataList)
        {
            // tokens both created with gateway SSO method are not matched by creds family
            boolean isBothCreatedWithGatewaySSO = curTokenData.getCreatedUsingGatewaySSO()
                    && tokenData.getCreatedUsingGatewaySSO();
            
            // tokens with same creds family match unless both were created with gateway SSO
            boolean isTokenFamilyEqual = curTokenData.getCredsFamily().equals(tokenData.getCredsFamily())
                    && !isBothCreatedWithGatewaySSO;
            
            // Match on same id, same creds family (unless both came from gateway SSO), same token
            // family, or equivalent token service URL index. The variable isTokenFamilyEqual
            // actually holds the creds-family test.
            if (curTokenData.getId().equals(tokenData.getId()) || isTokenFamilyEqual
                    || curTokenData.getTokenFamily().equals(tokenData.getTokenFamily())
                    || curTokenData.getTokenServiceUrl().isEquivalentIndexTo(tokenData.getTokenServiceUrl()))
            {
                // matching token found, update token value and return
                curTokenData.setTokenValue(tokenData.getTokenValue());
                
                return true;
            }
        }
        
        return false;
    }
    
    /** Check token is unique in table - uniqueness of Id, creds family, token family and token service URL is enforced */
    private boolean isUniqueTokenData(TokenData tokenData)
    {
        for (TokenData curTokenData : m_tokenDataList)
        {
            // tokens both created with gateway SSO method are not matched by creds family
            boolean isBothCreatedWithGatewaySSO = curTokenData.getCreatedUsingGatewaySSO()
                    && tokenData.getCreatedUsingGatewaySSO();

            // tokens with same creds family match unless both were created with gateway SSO
            boolean isTokenFamilyEqual = curTokenData.getCredsFamily().equals(tokenData.getCredsFamily())
                    && !isBothCreatedWithGatewaySSO;
            
            // Any one matching criterion makes the token non-unique. The rules are the same as in
            // updateExistingToken.
            if (curTokenData.getId().equals(tokenData.getId()) || isTokenFamilyEqual
                    || curTokenData.getTokenFamily().equals(tokenData.getTokenFamily())
                    || curTokenData.getTokenServiceUrl().isEquivalentIndexTo(tokenData.getTokenServiceUrl()))
            {
                // not unique
                return false;
            }
        }
        
        return true;
    }
    
    private static boolean isValidPrimaryTokenData(TokenData tokenData)
    {
        return tokenData.isValid() && tokenData.getTokenServiceUrl() != null && tokenData.isPrimary();
    }

    /**
     * Get list of tokens for the specified store id (case-insensitive).
     */
    public List<TokenData> getTokensForStore(String storeId)
    {
        List<TokenData> list = new ArrayList<TokenData>();
        
        for (TokenData tokenData : m_tokenDataList)
        {
            // Every stored token needs a non-null store id here. A null storeId argument matches
            // nothing.
            if(tokenData.getStoreId().equalsIgnoreCase(storeId))
            {
                list.add(tokenData);
            }
        }

        return list;
    }

    public List<TokenData> getTokensForStoreServiceUrl(AMUrl storeServiceUrl)
    {
        List<TokenData> list = new ArrayList<TokenData>();
        
        for (TokenData tokenData : m_tokenDataList)
        {
            // Compares by canonical form rather than the URL-index equivalence used in lookups and
            // uniqueness.
            if(tokenData.getTokenServiceUrl().isCanonicalFormEqual(storeServiceUrl))
            {
                list.add(tokenData);
            }
        }
        
        return list;
    }

    public boolean equalityForTesting(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        
        PrimaryTokenTable other = (PrimaryTokenTable) obj;

        if (m_tokenDataList == null)
        {
            if (other.m_tokenDataList != null)
                return false;
        }
        else if (!Utils.equalityForTesting(m_tokenDataList, other.m_tokenDataList))
            return false;
        
        return true;
    }

    /**  
     * Adds a copy of a foreign token as a primary token with new token and creds families
     */
    public void setForeignPrimaryToken(TokenData foreignToken)
    {
        // Fresh token and creds families avoid clashing with the foreign token's families. The
        // token service URL is copied, though, so if an entry with an equivalent URL already
        // exists, addToken only updates that entry's value.
        TokenData tokenData = new TokenData(foreignToken.getTokenValue(), foreignToken.getProtScope());
        tokenData.setStoreId(foreignToken.getStoreId());
        tokenData.setTokenFamily(TokenFamily.create());
        tokenData.setCredsFamily(CredsFamily.create());
        tokenData.setCreatedUsingGatewaySSO(false);
        tokenData.setTokenServiceUrl(foreignToken.getTokenServiceUrl());
        tokenData.setPrimary(true);
        tokenData.setProtocol(foreignToken.getProtcol());
        this.addToken(tokenData);
    }
}
