package com.pelvaro.auth.impl.network;

import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;

public class NetworkLocationManagerFactoryImpl implements NetworkLocationManagerFactory
{
	private Context m_appContext = null;
	private AMClientDependencies m_dependencies = null;
	public NetworkLocationManagerFactoryImpl(Context appContext, AMClientDependencies dependencies)
	{
		m_dependencies = dependencies;
		m_appContext = appContext;
	}
	

    // create a new instance of the NetworkLocationmanager - whenever application calls - we always create a new instance of NetworkLocationManager
	@Override
	public NetworkLocationManager create()
	{
		// Each manager gets its own empty beacon lists and an Unknown location. No state is shared
		// between created managers.
		return new NetworkLocationManagerImpl(m_appContext, m_dependencies);
	}
}
