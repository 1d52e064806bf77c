/*
 * Serializable holder for one cookie's name and value. Both fields start null and are set only
 * through the setters.
 */
package com.pelvaro.work.authmanager.accessgateway.networking;

import java.io.Serializable;

public class CookieKeyValuePair implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String m_value;
	private String m_name;

	public String getValue()
	{
		return m_value;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public void setValue(String value)
	{
		m_value = value;
	}
}
