/*
 * Java front for a native library named worxcrypto that covers hashing, random bytes, symmetric
 * and password-based encryption, and vaults of named items reached through a native handle. Each
 * wrapper first calls init, and if initialisation has not succeeded it returns null or false
 * without touching native code; nextRandomInt throws instead. Vault calls are also serialised on
 * one lock. A handle from createVault or openVault is what getItemValue, setItemValue,
 * deleteItemFromVault and closeVault expect.
 */
package com.pelvaro.work.MAM.encryption;

import android.content.Context;
import android.util.Log;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.tellelin.monitor.Monitor;

public class WorxCrypto
{
	private static final Logger logger = Logger.getLogger("WorxCrypto");
	/**
	 * initAttempted blocks repeat attempts and initSuccessful gates every native call. A failed
	 * library load resets initAttempted so the next call retries. Any other failure leaves it set
	 * with initSuccessful false, so init is not tried again.
	 */
	private static boolean initAttempted = false;
	private static boolean initSuccessful = false;
	
	private static final String TAG = "WorxCrypto";
	
	/**
	 * Hash type codes handed through to the native hash; EncryptionSecrets uses SHA_1 for version
	 * 1 and SHA_256 for version 2.
	 */
	public static final int SHATYPE_SHA_1 = 1;
	public static final int SHATYPE_SHA_256 = 256;
	public static final int SHATYPE_SHA_384 = 384;
	public static final int SHATYPE_SHA_512 = 512;
	
	public static synchronized void init(Context context)
	{
		if( !initAttempted )
		{
			initAttempted = true;
			try
			{
                Log.i(TAG, "WorxCrypto.init: about to init crypto providers");
                // Providers are set up before the library loads; if this throws, the library is
                // never loaded and, since initAttempted stays true, init does not retry.
                SecurityUtil.initCryptoProviders(context);
                Log.i(TAG, "WorxCrypto.init: returned from init crypto providers");

				String libraryName = "worxcrypto";
			    Log.d(TAG, "SecureHub is about to load " + libraryName + " library" );
				System.loadLibrary( libraryName );
				Log.d(TAG, libraryName + " library has been loaded");

                // The native return code is only logged and does not affect initSuccessful.
                Log.i(TAG, "Setting FIPS mode returned result " + nativeSetFipsMode(0));

				// Set last, so a failure at any earlier step leaves it false.
				initSuccessful = true;
			}
			catch( UnsatisfiedLinkError e )
			{
				Log.e( TAG, "Error in loading " + "worxcrypto" + " library", e );
				initSuccessful = false;
				initAttempted = false;
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
			catch (Throwable err)
			{
				Log.i(TAG,"got error!!!!!!!");
				Log.i(TAG,"error is "+err.getMessage());
				err.printStackTrace();
			}				
		}
	}
	
	public static synchronized void init()
	{
		// With no application context nothing is attempted, so every wrapper fails with null or
		// false until a context exists.
		if (Monitor.getAppContext() != null)
		{
			init(Monitor.getAppContext());
		}
		
	}
	

	public static boolean fillWithRandom(byte[] buffer) 
	{
		init();
		if ( initSuccessful )
		{
			Log.i( TAG, "fillWithRandom: Calling nativeFillWithRandom");
			return nativeFillWithRandom(buffer);
		} 
		else 
		{
			Log.i( TAG, "fillWithRandom: failing because initialization failed");
			return false;
		}
	}

	public static int nextRandomInt() {
		byte[] buf = new byte[4];
	    // Unlike the other wrappers this throws SecurityException on failure, because every int is
	    // a valid result and none can signal an error.
	    if (!fillWithRandom(buf)) throw new SecurityException("Could not generate 4 random bytes");
        int ret = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian assembly: bytes 0x01,0x02,0x03,0x04 give 0x01020304. The & 0xff stops
            // sign extension, so byte 0xFF adds 255 rather than -1.
            ret = ret << 8 | (buf[i] & 0xff);
        }
	    return ret;
    }

    public static byte[] performHash(int shatype, byte[] input) 
	{
		init();
		if (initSuccessful) 
		{
			Log.i(TAG, "performHash: Calling nativePerformHash");
			return nativePerformHash(shatype, input);
		} 
		else 
		{
			Log.i(TAG, "performHash: failing because initialization failed");
			return null;
		}
	}	

	public static byte[] encryptOrDecrypt(byte[] data,
											boolean doEncrypt,
											byte[] encryptionKey,
											byte[] initVector) 
	{
		init();
		if (initSuccessful) 
		{
			return nativeEncryptOrDecrypt(data, doEncrypt, encryptionKey, initVector);
		} 
		else 
		{
			Log.e(TAG, "encryptOrDecrypt: failing because initialization failed");
			return null;
		}
	}

	public static byte[] encrypt(byte[] toEncrypt,
								byte[] encryptionKey,
								byte[] initVector) 
	{
		return encryptOrDecrypt(toEncrypt, true, encryptionKey, initVector);
	}

	public static byte[] decrypt(byte[] toDecrypt,
								byte[] encryptionKey,
								byte[] initVector) 
	{
		return encryptOrDecrypt(toDecrypt, false,  encryptionKey, initVector);
	}


	public static byte[] PBEncrypt(byte[] toEncrypt,
									byte[] salt,
									int iterationCount,
									char[] password) 
	{
		init();
		if (initSuccessful) 
		{
			return PBEncryptNative(toEncrypt, salt, iterationCount, password);
		} 
		else 
		{
			Log.e(TAG, "PBEncrypt: failing because initialization failed");
			return null;
		}
	}

	public static byte[] PBDecrypt(byte[] toDecrypt,
									byte[] salt,
									int iterationCount,
									char[] password) 
	{
		init();
		if (initSuccessful) 
		{
			return PBDecryptNative(toDecrypt, salt, iterationCount, password);
		} 
		else 
		{
			Log.e(TAG, "PBDecrypt: failing because initialization failed");
			return null;
		}
	}

	// Serializes all native vault operations
	private static final Object nativeLock = new Object();
	
	/**
	 * The native long is boxed, so a null result here means only that initialisation failed.
	 */
	public static Long createVault( String vaultName, String vaultLocation, char[] password )
		throws VaultAlreadyExistsException
	{
		init();
		if (initSuccessful) {
			// Holding nativeLock during the native call keeps vault calls from different threads
			// from overlapping; the hash, random and cipher wrappers do not take this lock.
			synchronized (nativeLock) {
				logger.d("createVault: Calling native create");
				return create(vaultName, vaultLocation, password);
			}
		} else {
			logger.d("createVault: failing because initialization failed");
			return null;
		}
	}
	
	public static Long openVault( String vaultName, String vaultLocation, char[] password )
	{
		init();
		if (initSuccessful) {
			synchronized (nativeLock) {
				logger.d("openVault: Calling native open");
				return open(vaultName, vaultLocation, password);
			}
		} else {
			logger.d("openVault: failing because initialization failed");
			return null;
		}
	}
	
	public static boolean closeVault( Long vaultHandle )
	{
		init();
		if( initSuccessful )
		{
			synchronized(nativeLock)
			{
				logger.d("closeVault: Calling native close");
				return close(vaultHandle);
			}
		}
		else
		{
			logger.d("closeVault: failing because initialization failed");
			return false;
		}
	}

	public static boolean wipeVault( String vaultName, String vaultLocation )
	{
		init();
		if( initSuccessful )
		{
			synchronized(nativeLock)
			{
				logger.d("wipeVault: Calling native wipe");
				return wipe( vaultName, vaultLocation );
			}
		}
		else
		{
			logger.d("wipeVault: failing because initialization failed");
			return false;
		}
	}
		
	public static boolean updateVault(	String vaultName, 
										String vaultLocation, 
										char[] oldPassword, 
										char[] newPassword )
	{
		init();
		if( initSuccessful )
		{
			synchronized(nativeLock)
			{
				logger.d("updateVault: Calling native update");
				return update( vaultName, vaultLocation, oldPassword, newPassword );
			}
		}
		else 
		{
			logger.d("updateVault: failing because initialization failed");
			return false;
		}
	}
	
	/**
	 * Takes the primitive handle returned by createVault or openVault and returns null when
	 * initialisation failed.
	 */
	public static byte[] getItemValue(long vault, String name)
	{
		init();
		if( initSuccessful )
		{
			synchronized(nativeLock)
			{
				logger.d("getItemValue: Calling native getValue");
				return getValue( vault, name );
			}
		}
		else
		{
			logger.d("getItemValue: failing because initialization failed");
			return null;
		}
	}
	
	public static boolean setItemValue(long vault, String name, byte[] value)
	{
		init();
		if( initSuccessful )
		{
			synchronized(nativeLock)
			{
				logger.d("setItemValue: Calling native setValue");
				return setValue( vault, name, value );
			}
		}
		else
		{
			logger.d("setItemValue: failing because initialization failed");
			return false;
		}	
	}
	
	public static boolean deleteItemFromVault(long vault, String name)
	{
		init();
		if( initSuccessful )
		{
			synchronized(nativeLock)
			{
				logger.d("deleteItemFromVault: Calling native deleteItem");
				return deleteItem( vault, name );
			}
		}
		else
		{
			logger.d("deleteItemFromVault: failing because initialization failed");
			return false;
		}	
	}

	/**
	 * These bind to functions in the loaded worxcrypto library by class, method name and
	 * signature, so renaming, moving or changing a signature here breaks the link and gives
	 * UnsatisfiedLinkError when called.
	 */
	private static native int nativeSetFipsMode(int fipsState);
	private static native byte[] nativePerformHash(int shatype, byte[] input);
	private static native boolean nativeFillWithRandom(byte[] buffer);
	private static native byte[] nativeEncryptOrDecrypt(byte[] data, boolean doEncrypt, byte[] encryptionKey, byte[] initVector);


	private static native byte[] PBEncryptNative(byte[] toEncrypt,
							byte[] salt,
							int iterationCount,
							char[] password);

	private static native byte[] PBDecryptNativeLegacy(byte[] toDecrypt,
								byte[] salt,
								int iterationCount,
								char[] password);
	
	private static native byte[] PBDecryptNative(byte[] toDecrypt,
			byte[] salt,
			int iterationCount,
			char[] password);

	private static native long create( String vaultName, String vaultLocation, char[] password );
	private static native long open( String vaultName, String vaultLocation, char[] password );
	private static native boolean close( long vaultPtr );
	private static native boolean wipe( String vaultName, String vaultLocation );
	private static native boolean update( String vaultName, String vaultLocation, char[] oldPassword, char[] newPassword );
	private static native byte[] getValue( long vaultPtr, String name );
	private static native boolean setValue( long vaultPtr, String name, byte[] data );
	private static native boolean deleteItem( long vaultPtr, String name );
}
