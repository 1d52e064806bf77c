package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.SecureStorageException;

/**
 * Supplied by the host: keeps AuthMan's serialized state in protected storage. save(null) clears it; load
 * gives null when nothing was saved.
 */
public interface SecureStorage
{
  void save(byte[] state) throws SecureStorageException;

  byte[] load() throws SecureStorageException;
}
