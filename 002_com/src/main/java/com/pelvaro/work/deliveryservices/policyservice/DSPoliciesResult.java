package com.pelvaro.work.deliveryservices.policyservice;

import com.pelvaro.work.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.http.HttpEntity;

/**
 * 
 * Class that contains result of the fetch policy operations
 *
 */
public class DSPoliciesResult {
	
	private static final Logger m_logger = Logger.getLogger(DSPoliciesResult.class);
	
	// Stream return value 
	private InputStream m_entityContent;
	// Whether a policy is configured
	private boolean m_policyConfigured = false;
	//HTTP Entity
	private HttpEntity m_entity;
	
	
	//StreamReturn Content Constants
    private static final long UNKOWN_CONTENT_LENGTH = -1L;
    private static final int EOS = -1;
	
	
   /**
    *  Consumes the stream and de-allocates resources
    */
	public void consumeContent() {
		if (m_entity != null) {
			try {
				m_entity.consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing the entity makes later calls do nothing and makes isEntityNull return true.
			m_entity = null;
		}
	}
	
	/**
	 * Checks if any policy configured 
	 */
	public boolean isPolicyConfigured() {
		return m_policyConfigured;
	}
	
	/**
	 * Decides whether a policy was sent. If the entity is null or the body is empty, no policy is
	 * configured.
	 */
	public void setEntity(HttpEntity entity) throws IOException {
		m_entity = entity;
		// Check if the entity is null
		if (m_entity == null) {
			m_policyConfigured = false;
			return;
		}
		long contentLength = m_entity.getContentLength();
		// A known length of 0 means no policy. The content stream is still kept so it can be
		// released later.
		if (contentLength != UNKOWN_CONTENT_LENGTH) {
			// Content length is known
			m_entityContent = m_entity.getContent();
			if(contentLength == 0) {
				m_logger.d("Content Length returned is 0. No Policy Configured for this app");
				m_policyConfigured = false;
			}
			else {
				m_policyConfigured = true;
			}
			return;
		}
		// PushBackStream with buffer 1
		PushbackInputStream pushBackStream = new PushbackInputStream(m_entity.getContent());
		int firstChar = pushBackStream.read();
        if (firstChar == EOS) {
        	m_logger.d("Empty XML Returned. No Policy Configured for this app");
            m_policyConfigured = false;
        }
        else {
        	pushBackStream.unread(firstChar);
            m_policyConfigured = true;
        }
        m_entityContent = pushBackStream;		
	}
	
	public boolean isEntityNull()                                                                 
   {
		return (m_entity == null);
   }
	
	//Returns the stream , if present
	public InputStream getEntityContent() throws IOException {
		return m_entityContent;
	}
	
}
