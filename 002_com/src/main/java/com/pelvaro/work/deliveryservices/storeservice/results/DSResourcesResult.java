/*
 * Holds the HTTP entity of a resource response along with its content stream, plus a separate
 * error flag set by the caller. setResult must run before getContent or getContentLength.
 * consumeContent releases the entity and clears both fields.
 */
package com.pelvaro.work.deliveryservices.storeservice.results;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

/**
 * Implements the details of the response to a resource request.
 *
 */
public class DSResourcesResult {

	private HttpEntity m_entity;
	private InputStream m_inputStream;
	private boolean m_charlotteError = false;
	
	public void setResult(HttpEntity entity) throws IllegalStateException, IOException {
		m_entity = entity;
		// The stream is fetched once and kept, so getContent returns the same stream on every
		// call.
		m_inputStream = entity.getContent();
	}
	
	public InputStream getContent() {
		return m_inputStream;
	}
	
	public Long getContentLength() {
		return m_entity.getContentLength();
	}
	
	/**
	 * Safe to call repeatedly, because later calls see a null entity and do nothing. I/O errors
	 * while releasing are printed and not thrown.
	 */
	public void consumeContent() {
		if(m_entity != null) {
			try {
				m_entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_entity = null;
			m_inputStream = null;
		}
	}
	
	public void setCharlotteError(boolean mode) {
		m_charlotteError = mode;
	}
	
	public boolean isCharlotteError() {
		return m_charlotteError;
	}
	
}
