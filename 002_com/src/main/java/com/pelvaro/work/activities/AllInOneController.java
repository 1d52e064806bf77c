/*
 * Reads the launch extras from the AllInOneActivity intent once, at construction, and keeps them
 * for the activity to query. These extras are the profile row id, adjusted through WorkUtils, and
 * the server type. showWebUI and showTiffanyStore answer display questions from the stored id or
 * from the current intent.
 */
package com.pelvaro.work.activities;

import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;

public class AllInOneController
{
	private AllInOneActivity m_activity;
    private static final Logger m_logger = Logger.getLogger(AllInOneController.class);
	/**
	 * -1 marks that no row id is known. It stays -1 when there is no intent, and otherwise is
	 * whatever getModifiedProfileId returns for the extra, which is also -1 when the extra is
	 * absent.
	 */
	private int m_profileRowId = -1;
	private ServerType m_serverType = ServerType.MAM_TYPE;
	

    /**
     * Reads the profile row id and server type from the activity's intent, then restores saved state if any.
     */
    public AllInOneController(AllInOneActivity activity, Bundle savedInstanceState)
    {
    	m_activity = activity;

        Intent intent = m_activity.getIntent();
        if (intent != null) {    
        	m_profileRowId = intent.getIntExtra( "accountDBRowIdIntentKey", -1 );
        	
        	m_logger.d("AllInOneController: Extra profileRowId=" + m_profileRowId);
        	try {
        		// If this throws, m_profileRowId keeps the raw extra value read above, and
        		// construction goes on.
        		m_profileRowId = WorkUtils.getModifiedProfileId(m_profileRowId);
        		m_logger.d("AllInOneController: Modified profileRowId=" + m_profileRowId);
        	} catch (DeliveryServicesException e) {
        		m_logger.e("Got DSException fetching profile ID: ", e);
        	}
        	
        	String serverType = intent.getStringExtra( "typeOfServerIntentKey" );
        	if (serverType != null) {
        		// valueOf needs the exact constant name, so a string such as a lowercased name
        		// throws IllegalArgumentException out of the constructor.
        		m_serverType = ServerType.valueOf(serverType);
        	} else {
        		m_serverType = ServerType.MAM_TYPE;
        	}
        }
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }    
    
    public void onSaveInstanceState(Bundle outState) {
    }
    
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	
    }
    
    public int getProfileId() 
    {
    	return m_profileRowId;
    }
    
    public ServerType getServerType() {
    	return m_serverType;
    }
    
    public boolean showWebUI() {
    	// Computed on each call from the possibly modified row id, so it tracks what getProfileId
    	// returns.
    	return WorkUtils.isX1StoreFrontServer(m_profileRowId);
    }
    
	public boolean showTiffanyStore() {
		// Read on each call, and false when there is no intent or the tiffanyStore extra is
		// absent.
		Intent intent = m_activity.getIntent();
		return (intent != null && intent.getBooleanExtra("tiffanyStore", false));
	}
    
    public void onDestroy() 
    {
    	
    }
}
