package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.AuthChallenge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * URL to prot scope mapping - used to determine what protection scope refers to a given URL.
 * 
 */
public class UrlToProtScopeMap  implements Serializable
{
    /**
     * Changing this breaks Java deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = -1106146251331298828L;

    /**
     * An individual mapping (URL -> protection scope).
     * 
     */
    public static class Item implements Serializable, EqualityForTesting
    {
        private static final long serialVersionUID = 831194903581515468L;

        public AMUrl m_url;
        public ProtScope m_protScope;
        
        public Item(AMUrl url, ProtScope protScope)
        {
            m_url = url;
            m_protScope = protScope;
        }

        @Override
        public boolean equalityForTesting(Object obj)
        {
            // URLs are compared by canonical form and scopes by equals. Two null fields count as
            // equal.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Item other = (Item) obj;
            if (m_protScope == null)
            {
                if (other.m_protScope != null)
                    return false;
            }
            else if (!m_protScope.equals(other.m_protScope))
                return false;
            if (m_url == null)
            {
                if (other.m_url != null)
                    return false;
            }
            else if (!m_url.getCanonicalURL().equals(other.m_url.getCanonicalURL()))
                return false;
            return true;
        }
    }
    
    /**
     * The list holds at most getMaxSize() entries, which subclasses may override. It is ordered
     * newest first.
     */
    protected static final int s_maxSize = 10;
    protected List<Item> m_items = new ArrayList<Item>();    
    
    /**
     * Constructor.
     */
    public UrlToProtScopeMap()
    {
    }

    /**
     * Returns the protection scope found by searching for the given url.
     * @return The best protection scope for the url given. 
     */
    public ProtScope getLikelyProtScopeByServiceUrl(AMUrl url)
    {
        Utils.amLog("UrlToProtScopeMap.getLikelyProtScopeByServiceUrl url='%s'", url);

        Item bestEntry = findBestEntryForUrl(url);
        return (bestEntry == null) ? null : bestEntry.m_protScope;
    }

    /**
     * Adds the service root hint that came within the given challenge
     * @throws AuthManException
     */
    public void addServiceRootHint(AuthChallenge challenge) throws AuthManException
    {
        Utils.amLog("UrlToProtScopeMap.addServiceRootHint challenge=%s", challenge);

        // The hint is used only when the accessed URL is under it or equivalent to it. Otherwise
        // the accessed URL itself becomes the key.
        AMUrl protectionScopeHintUrl = challenge.getServiceRootHint ();
        AMUrl urlBeingAccessedUrl = challenge.getServiceUrl ();
        
        if (protectionScopeHintUrl == null) {
        	Utils.amLog("Service root hint is empty - using url being accessed");
        	protectionScopeHintUrl = urlBeingAccessedUrl;
        } else if (protectionScopeHintUrl.isChildOrEquivalentIndex(urlBeingAccessedUrl)) {
            Utils.amLog("Using service root hint");
        } else {
            Utils.amLog("Service root hint mismatch - using url being accessed");
            protectionScopeHintUrl = urlBeingAccessedUrl;
        }

        ProtScope protectionScopeFromChallenge = new ProtScope(challenge);

        Utils.amLog ("Checking for better existing entry");
        // If there is no other entry with the same url or already with a more specific url that has the same
        // protection scope we add this entry. 
        boolean bEquivalentEntryAlreadyExists = false;
        // Adding is skipped when the best existing match for the key already maps to the same
        // scope. A matching entry with a different scope does not block adding.
        Item item = findBestEntryForUrl (protectionScopeHintUrl);
        if (item != null) {
        	if (item.m_protScope.equals(protectionScopeFromChallenge)) { 
        		bEquivalentEntryAlreadyExists = true;
        	} else {
                Utils.amLog ("No better entry found - prot scopes do not match");
        	}
        }
        
        if (bEquivalentEntryAlreadyExists) {
        	Utils.amLog ("Found better existing entry - not adding");
        } else {
            // Exactly one entry, the last and therefore oldest, is dropped before inserting at the
            // front. This keeps the size within the limit only if the limit never falls below the
            // current size.
            if (m_items.size () + 1 > getMaxSize ()) {
                Utils.amLog ("Table too large - dropping items");
                m_items.remove (m_items.size () - 1);
            }
    
            // Insert at the beginning of the list.
            m_items.add(0, new Item(protectionScopeHintUrl, protectionScopeFromChallenge));
            Utils.amLog ("Added entry");
            traceTableContent ();
        }
    }

    /**
     * Removes all entries from the table.
     */
    public void removeAllEntries()
    {
        Utils.amLog ("CUrlToProtScopeMap::RemoveAllEntries");
        m_items.clear ();
        traceTableContent();
    }

    /**
     * Searches the best item for the url given. The best item is the entry whose URL is a parent of or equivalent
     * to the given url and has the longest URL index.
     * 
     * @param url The url to search a table entry in. 
     * 
     * @return The Item that is best for the url that has been provided. When this method returns null it means
     * that no suitable Item could be found in the table.
     */
    Item findBestEntryForUrl(AMUrl url)
    {
        Utils.amLog ("UrlToProtScopeMap.findBestEntryForUrl url='%s'", url);
        Item bestItem = null;
        int nBestLevel = 0;
        // The entry with the longest URL index among parent-or-equivalent entries wins. On a tie
        // the earlier, newer entry stays, because only a strictly longer index replaces it. An
        // entry whose index is empty is never chosen, since the best level starts at 0.
        for(Item item: m_items)
        {
            // An entry is valid only if the entry URL is a parent of the one input or the same
            if (item.m_url.isChildOrEquivalentIndex(url))
            {
                int nCurLevel = item.m_url.getUrlIndex().length();
                if(nCurLevel > nBestLevel)
                {
                        nBestLevel = nCurLevel;
                        bestItem = item;
                }
            }
        }
        
        if (bestItem == null) {
            Utils.amLog ("No entry found");            
        } else {
            Utils.amLog ("Found best table entry %s ---> %s", bestItem.m_url, bestItem.m_protScope);
        }
        return bestItem;
    }

    /**
     * Prints the table
     */
    void traceTableContent()
    {
        Utils.amLog("------------------------------");
        Utils.amLog("URL MAP CONTENT:");
        for(Item item: m_items)
        {
            Utils.amLog("%s ---> %s", item.m_url.getUrlIndex(), item.m_protScope);
        }
        Utils.amLog("------------------------------");
    }

    /**
     * Returns the size of the table. For testing only.
     * @return The number of items in the table. 
     */
    public int size()
    {
        return m_items.size();
    }

    /**
     * Used for testing only.
     * @return true if this instance is equal to the instance in obj.
     */
    public boolean equalityForTesting(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UrlToProtScopeMap other = (UrlToProtScopeMap) obj;
        if (m_items == null)
        {
            if (other.m_items != null)
                return false;
        }
        else if (!Utils.equalityForTesting(m_items,other.m_items))
            return false;
        return true;
    }

    /**
     * Override to return the maxSize for this UrlToProtScopeMap
     * @return s_maxSize - the maximum size for this UrlToProtScopeMap
     */
    protected int getMaxSize()
	{
		return s_maxSize;
	}

}
