/*
 * Multi-valued string map of credential fields, where each key maps to a set of values, used to
 * build a URL-encoded form body. Values go in through put or the set methods and are read back
 * singly or as sets. toEntity flattens every key/value pair into a UTF-8 form entity. The copy
 * constructor copies the value sets, but sets passed to put or setMultipleValue are stored by
 * reference.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class CredentialMap
{
    private Map<String, Set<String>> m_map;

    public CredentialMap()
    {
        m_map = new HashMap<String, Set<String>>();
    }

    /**
     * A null source yields an empty map instead of throwing.
     */
    public CredentialMap(CredentialMap other)
    {
        if (other == null)
            m_map = new HashMap<String, Set<String>>();
        else
            m_map = copyMap(other.m_map);
    }

    public void put(String key, Set<String> values)
    {
        setMultipleValue(key, values);
    }

    public void put(String key, String value)
    {
        setSingleValue(key, value);
    }

    /**
     * Replaces any existing values for the key. A null value is stored as a one-element set
     * holding null, so getSingleValueOrNull then returns null and getSingleValue throws.
     */
    public void setSingleValue(String key, String value)
    {
        Set<String> values = new HashSet<String>();
        values.add(value);
        m_map.put(key, values);
    }

    public void setMultipleValue(String key, Set<String> values)
    {
        m_map.put(key, values);
    }

    /**
     * Returns null both for a missing key and for a set whose size is not 1; for example, a key
     * holding {"a", "b"} gives null, as does an empty set.
     */
    public String getSingleValueOrNull(String key)
    {
        Set<String> stringSet = m_map.get(key);

        if (stringSet != null && stringSet.size() == 1)
            return stringSet.iterator().next();

        return null;
    }

    public Set<String> getStringSetValueOrNull(String key)
    {
        Set<String> stringSet = m_map.get(key);

        if (stringSet != null)
            return stringSet;

        return null;
    }

    public String getSingleValue(String key) throws AuthManException
    {
        String value = getSingleValueOrNull(key);

        if (value == null)
            throw AuthManException.systemError("CredentialMap.getSingleValue - value count is not 1");

        return value;
    }

    public HttpEntity toEntity() throws AuthManException
    {
        HttpEntity entity = null;

        try
        {
            // A key with two values yields two pairs with the same name, e.g. user=a&user=b, in
            // HashMap iteration order.
            entity = new UrlEncodedFormEntity(getNameValuePairs(), "UTF-8");
        }

        catch (UnsupportedEncodingException e)
        {
            throw AuthManException.systemError("Failed to URL encode a CredentialMap");
        }

        return entity;
    }

    public void remove(String key)
    {
        m_map.remove(key);
    }

    /**
     * Returns the live key view of the backing map, so removing through it removes entries here.
     */
    public Set<String> keySet()
    {
        return m_map.keySet();
    }

    public boolean contains(String key)
    {
        return m_map.containsKey(key);
    }
    
    public void clear()
    {
        m_map.clear();
    }

    private List<NameValuePair> getNameValuePairs()
    {
        // Sized for one value per key; the list grows when keys hold more.
        List<NameValuePair> list = new ArrayList<NameValuePair>(m_map.size());

        for (Map.Entry<String, Set<String>> entry : m_map.entrySet())
        {
            for (String value : entry.getValue())
            {
                list.add(new BasicNameValuePair(entry.getKey(), value));
            }
        }

        return list;
    }

    private static Map<String, Set<String>> copyMap(Map<String, Set<String>> map)
    {
        Map<String, Set<String>> copy = new HashMap<String, Set<String>>();

        for (Map.Entry<String, Set<String>> entry : map.entrySet())
        {
            // Each set is copied so later edits to either map's sets stay separate; a null set
            // stays null.
            Set<String> subSet = (entry.getValue() == null) ? null : new HashSet<String>(entry.getValue());

            copy.put(entry.getKey(), subSet);
        }

        return copy;
    }
}
