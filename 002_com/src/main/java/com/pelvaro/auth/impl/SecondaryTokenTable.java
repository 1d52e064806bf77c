/*
 * Holds secondary tokens in one list in which no two entries share a protection scope. addToken
 * removes any token with an equal scope before it appends the new one, so a lookup by scope finds
 * at most one match. The remove methods take tokens out by id, by token family, by credentials
 * family or all at once, and they return what they removed so that the caller can act on those
 * tokens. After most changes the whole table is written to the log. No method synchronizes, so
 * callers that share one table must keep their calls from overlapping.
 */
package com.pelvaro.auth.impl;

import static com.pelvaro.auth.impl.Utils.amLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table of secondary tokens: the tokens for one service (protection scope) that were got with a primary
 * token. There is at most one token for each protection scope; a newer one replaces it.
 */
public class SecondaryTokenTable implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<TokenData> m_tokenDataList = new ArrayList<TokenData>();

    /** Adds a secondary token, replacing the token held for the same protection scope. */
    public TokenCaches.TableAddResult addToken(TokenData tokenData)
    {
        amLog("SecondaryTokenTable::addToken token=(%s)", tokenData);
        // Only valid, non-primary tokens that have a scope get in. This is what lets the other
        // methods call getProtScope() on every entry without a null check.
        if (!tokenData.isValid() || tokenData.isPrimary() || tokenData.getProtScope() == null)
        {
            amLog("SecondaryTokenTable::addToken rejected an invalid secondary token");
            return TokenCaches.TableAddResult.TABLE_ADD_FAILURE_ITEM_REJECTED;
        }
        // Removing through the iterator avoids a ConcurrentModificationException. For example, if
        // the table holds A (scope S1) and B (scope S2), adding C with S1 removes A and leaves B,
        // C.
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().getProtScope().equals(tokenData.getProtScope()))
            {
                iterator.remove();
            }
        }
        m_tokenDataList.add(tokenData);
        traceTableContent();
        return TokenCaches.TableAddResult.TABLE_ADD_SUCCESS;
    }

    /**
     * Returns the first token whose scope equals protScope, or null. Because addToken keeps one
     * token per scope, the first match is the only one.
     */
    public TokenData getTokenByProtScope(ProtScope protScope)
    {
        for (TokenData item : m_tokenDataList)
        {
            if (item.getProtScope().equals(protScope))
                return item;
        }
        return null;
    }

    /**
     * Removes only the first token with an equal id. It returns null when none matched, and in
     * that case it does not log the table.
     */
    TokenData removeTokenById(TokenId tokenId)
    {
        amLog("SecondaryTokenTable.removeTokenById tokenId=%s", tokenId);
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        while (iterator.hasNext())
        {
            TokenData item = iterator.next();
            if (item.getId().equals(tokenId))
            {
                iterator.remove();
                traceTableContent();
                return item;
            }
        }
        return null;
    }

    /** Removes every token of the token family (the secondaries of one primary token). */
    List<TokenData> removeTokensByTokenFamily(TokenFamily tokenFamily)
    {
        amLog("SecondaryTokenTable.removeTokensByTokenFamily tokenFamily=%s", tokenFamily);
        // Unlike the removal by id, this scans the whole list. It logs the table even when the
        // returned list is empty.
        List<TokenData> removedList = new ArrayList<TokenData>();
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        while (iterator.hasNext())
        {
            TokenData item = iterator.next();
            if (item.getTokenFamily().equals(tokenFamily))
            {
                iterator.remove();
                removedList.add(item);
            }
        }
        traceTableContent();
        return removedList;
    }

    /**
     * Uses the same whole-list scan as the token-family removal, but matches on the credentials
     * family. An empty result means nothing matched.
     */
    List<TokenData> removeTokensByCredsFamily(CredsFamily credsFamily)
    {
        amLog("SecondaryTokenTable.removeTokensByCredsFamily credsFamily=%s", credsFamily);
        List<TokenData> removedList = new ArrayList<TokenData>();
        Iterator<TokenData> iterator = m_tokenDataList.iterator();
        while (iterator.hasNext())
        {
            TokenData item = iterator.next();
            if (item.getCredsFamily().equals(credsFamily))
            {
                iterator.remove();
                removedList.add(item);
            }
        }
        traceTableContent();
        return removedList;
    }

    List<TokenData> removeAllTokens()
    {
        amLog("SecondaryTokenTable.removeAllTokens");
        // Copies the list before clearing it, so the caller gets the removed tokens and not the
        // emptied backing list.
        List<TokenData> removedList = new ArrayList<TokenData>(m_tokenDataList);
        m_tokenDataList.clear();
        traceTableContent();
        return removedList;
    }

    /** Tokens for the store id (case-insensitive). */
    public List<TokenData> getTokensForStore(String storeId)
    {
        List<TokenData> list = new ArrayList<TokenData>();
        for (TokenData tokenData : m_tokenDataList)
        {
            // A token with no store id never matches. A null storeId matches nothing, because
            // equalsIgnoreCase(null) is false.
            if (tokenData.getStoreId() != null && tokenData.getStoreId().equalsIgnoreCase(storeId))
            {
                list.add(tokenData);
            }
        }
        return list;
    }

    void traceTableContent()
    {
        amLog("------------------------------");
        amLog("SECONDARY TOKEN TABLE CONTENT:");
        for (TokenData tokenData : m_tokenDataList)
        {
            amLog("%s ---> %s", tokenData.getProtScope(), tokenData);
        }
        amLog("------------------------------");
    }

    /**
     * Compares only the token lists, through Utils.equalityForTesting, and only against an object
     * of exactly the same class.
     */
    public boolean equalityForTesting(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        return Utils.equalityForTesting(m_tokenDataList, ((SecondaryTokenTable) obj).m_tokenDataList);
    }
}
