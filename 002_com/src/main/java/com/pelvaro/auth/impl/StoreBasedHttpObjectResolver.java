/*
 * Resolves HTTP clients, HTTP contexts and trust managers for a target URL on behalf of one store.
 * It does this by pairing the store's server certificate validator with a key manager requested
 * for that URL, then handing both to the shared dependencies object. The overloads that take a
 * request turn the request's URI into an AMUrl and call the URL overloads, so both paths give the
 * same objects for the same target. The validator and key manager are looked up again on every
 * call, keyed by the stored store id.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

public class StoreBasedHttpObjectResolver
    implements HttpObjectResolver
{
    /**
     * Shared factory that builds the clients, contexts and trust managers; each public method ends
     * in a call to it.
     */
    private final AuthManDependencies m_dependencies;
    /**
     * Identifies the store whose certificate validator and key manager are requested on every
     * call.
     */
    private final String              m_storeId;
    
    public StoreBasedHttpObjectResolver(AuthManDependencies dependencies, 
                                        String             storeId)
    {
        m_dependencies = dependencies;
        m_storeId      = storeId;
    }
    
    @Override
    public HttpClientWrapper getHttpClient(
        HttpRequestBase select)
        throws AuthManException
    {
        // Only the request's URI is used, so two requests to the same URI resolve the same way.
        return getHttpClient(new AMUrl(select.getURI()));
    }
    
    @Override
    public HttpClientWrapper getHttpClient(
        AMUrl url)
        throws AuthManException
    {
        // The validator comes from the store and the key manager is requested for this exact URL,
        // so different URLs of one store can get different client certificates.
        return m_dependencies.getHttpClient(url, getServerCertValidator(), getKeyManager(url), true);
    }

     
   
    @Override
    public HttpContext getHttpContext(
        HttpRequestBase select)
        throws AuthManException
    {
        return getHttpContext(new AMUrl(select.getURI()));
    }

    
    @Override
    public HttpContext getHttpContext(
        AMUrl url)
        throws AuthManException
    {
        return m_dependencies.getHttpContext(url, getServerCertValidator(), getKeyManager(url));
    }

    
    @Override
    public X509TrustManager getTrustManager(
        AMUrl url)
        throws AuthManException
    {
        // Trust decisions need only the validator, so no key manager is requested here.
        return m_dependencies.getTrustManager(url, getServerCertValidator());
    }
    
    private ServerCertValidator getServerCertValidator()
        throws AuthManException
    {
        return m_dependencies.getClientDependencies().getServerCertValidator(m_storeId);
    }
    
    private KeyManager getKeyManager(
        AMUrl    serviceUrl)
         throws AuthManException
    {
        // The request is built from the store id and the service URL as converted by toURL. The
        // other three arguments are fixed, so a given store and URL always produce the same
        // argument values.
        KeyManagerRequestParams keyManagerRequestParams = new KeyManagerRequestParams(m_storeId, 
                                                                                      false, 
                                                                                      serviceUrl.toURL(), 
                                                                                      null, 
                                                                                      null);
       
        return m_dependencies.getClientDependencies().getKeyManager(keyManagerRequestParams);
    }  
}
