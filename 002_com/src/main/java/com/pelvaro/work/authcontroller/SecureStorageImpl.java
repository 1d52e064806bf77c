/*
 * Implements SecureStorage by keeping one byte array in EntropySecretVault under the fixed item
 * name "authControllerSecureStorage". save writes the bytes and load reads them back. Without an
 * application context both do nothing, and load then returns null. Both rethrow
 * InvalidEntropyException as SecureStorageException with an empty message.
 */
package com.pelvaro.work.authcontroller;

import android.content.Context;

import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.exceptions.SecureStorageException;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;

public class SecureStorageImpl implements SecureStorage
{
	private Context		m_appContext	= null;

	public SecureStorageImpl (final Context appContext)
	{
		m_appContext = appContext;
	}

	@Override
	public void save(final byte[] vaultJsonObjects ) throws SecureStorageException
	{	
		try
		{
			if ( null != m_appContext )
			{
				// Null input deletes the vault item instead of storing a value.
				if (vaultJsonObjects == null)
				{
				    EntropySecretVault.deleteItem(m_appContext, 
				                                  "authControllerSecureStorage");
				    Logger.d("SecureStorageImpl:", "vault deleted");
				}
				else
				{
					EntropySecretVault.setValue(m_appContext, 
			                                           "authControllerSecureStorage",
			                                           vaultJsonObjects);
				}
			 
			}
		} catch (InvalidEntropyException e) {
			throw new SecureStorageException("", e);
		}
	}

	@Override
	public byte[] load() throws SecureStorageException {
		try
		{
			if ( null != m_appContext )
			{
				return EntropySecretVault.getValue(m_appContext, "authControllerSecureStorage");
			}
		} catch (InvalidEntropyException e) {
			throw new SecureStorageException("", e);
		}
		return null;
	}
}
