package com.pelvaro.work.deliveryservices;

import com.pelvaro.work.authcontroller.ISFAuthHandler;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.networkservices.impl.NetworkServicesImpl;

public class DeliveryServiceClient extends NetworkServicesImpl
{
    protected String m_serverAddress;

	/**
	 * Constructor for DeliveryServiceClient
	 * @param serverAddress The URL of the server
	 * @param authHandler Auth Handler for this server
	 */
	public DeliveryServiceClient( final String serverAddress,
                                  final ISFAuthHandler authHandler)
	{
        m_serverAddress = serverAddress;
        m_authHandler = authHandler;
	}

    /**
     * Constructor for DeliveryServiceClient
     * @param serverAddress The URL of the server
     * @param authHandler Auth Handler for this server
     * @param httpRequestParameters common parameters related to the http client request.
     */
    public DeliveryServiceClient( final String serverAddress,
                                  final ISFAuthHandler authHandler,
                                  final HttpRequestParameters httpRequestParameters)
    {
        m_serverAddress = serverAddress;
        m_authHandler = authHandler;
        m_httpRequestParameters = httpRequestParameters;
    }
	
	public synchronized void clearToken()
	{
		// Clearing installs an empty RequestTokenResponse rather than null, so getToken then
		// returns an empty response.
		this.m_secondaryToken = new RequestTokenResponse();
	}
	
	public synchronized void reset()
	{
		clearToken();
	}
	
	/**
	 * Takes only the other client's token; this client keeps its own server address and auth
	 * handler.
	 */
	public synchronized void copyFrom( DeliveryServiceClient other )
	{
		setToken( other.getToken() );
	}
	
	
	protected synchronized RequestTokenResponse getToken()
	{
		return this.m_secondaryToken;
	}

    protected boolean isDeviceIdEmpty(DSClientExecutionContext context)
    {
        return this.m_authHandler.getDSHttpClient(context).isDeviceIdEmpty();
    }

    public String getServerAddress()
    {
        return m_serverAddress;
    }

    /**
     * Not synchronized, unlike the token methods, so changing the address is not ordered with
     * token access.
     */
    public void updateServerAddress(String m_serverAddress) {
        this.m_serverAddress = m_serverAddress;
    }
}
