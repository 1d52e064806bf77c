/*
 * Wraps an HTTP response and its entity, alongside the result status inherited from
 * DeliveryServicesResult. Callers read the status, headers and content while the response is held,
 * then call consume to release the entity. After that, hasResponse is false, and getStatusCode and
 * getReasonPhrase throw IllegalStateException.
 */
package com.pelvaro.work.deliveryservices.utilities;

import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class DSHttpResponse extends DeliveryServicesResult {

	/**
	 * Cached from the response when it is set, so consume can release it.
	 */
	private HttpEntity m_entity;
	private HttpResponse m_httpResponse;

	public int getStatusCode()
	{
		if(m_httpResponse == null)
			throw new IllegalStateException();
		return m_httpResponse.getStatusLine().getStatusCode();
	}
	
	public String getReasonPhrase()
	{
		if(m_httpResponse == null)
			throw new IllegalStateException();
		return m_httpResponse.getStatusLine().getReasonPhrase();
	}
	
	public boolean hasResponse()
	{
		return m_httpResponse != null;
	}
	
	public InputStream getContent() throws IOException
	{
		// Null when no entity is held, including after consume.
		if(m_entity != null)
			return m_entity.getContent();
		else
			return null;
	}
	
	public HttpEntity getEntity()
	{
		return m_entity;
	}

	public Header[] getAllHeaders() {
		return m_httpResponse.getAllHeaders();
	}
	
	public Header[] getHeaders(String name) {
		return m_httpResponse.getHeaders(name);
	}
	
	public void setHttpResponse(HttpResponse httpResponse) {
		if(httpResponse != null)
		{
			m_httpResponse = httpResponse;
			m_entity = httpResponse.getEntity();
		}
		else
		{
			// Setting null clears both fields, the same state that consume leaves.
			m_httpResponse = null;
			m_entity = null;
		}
		
	}

	public HttpResponse getHttpResponse()
	{
		return m_httpResponse;
	}
	
	public void consume() {
		if (m_entity != null) {
			try {
				m_entity.consumeContent();
			} catch (IOException e) {
				/* only freeing resources here, so the failure is just printed */
				e.printStackTrace();
			}
		}
		// Both fields are cleared even when releasing failed, so later calls see no response.
		m_entity = null;
		m_httpResponse = null;
	}
	
	public Header getFirstHeader(String headerName)
	{
		Header header = null;
		Header[] headers = getAllHeaders();
		if( headers != null)
		{
			for( Header h : headers)
			{
				if(headerName.equalsIgnoreCase(h.getName()))
					header = h;
			}
		}
		return header;
	}
}
