/*
 * Imports an RSA SecurID software token off the UI thread and reports an integer status to a
 * callback. doInBackground first records the tokens the library already stores. It then imports
 * the new token either from a file or content URI or from a CTF URL, and on status 0 deletes the
 * recorded tokens. Both import paths map library exceptions to the same codes: 0 for success, 1 to
 * 10 for specific exception types, and 11 for any other library or I/O failure. onPostExecute
 * sends 0 to the success callback and any other code to the failure callback.
 */
package com.pelvaro.work.rsa.softtoken.asynctasks;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelvaro.work.rsa.softtoken.IRSATokenImportCallback;
import com.pelvaro.work.rsa.softtoken.asynctasks.params.RSATokenImportTaskParams;
import com.pelvaro.work.util.FileUtils;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * ASync class to import the token in the background thread.
 */

public class RSATokenImportTask extends AsyncTask<RSATokenImportTaskParams, Void, Integer> {

    /**
     * Selects which import path doInBackground uses for the tokenData string: a content or file
     * URI, or a CTF URL.
     */
    public enum TokenSource {
        TokenSourceHttpUri,
        TokenSourceContentUri
    }

    /**
     * Receives the outcome on the UI thread in onPostExecute and is called there without a null
     * check.
     */
    IRSATokenImportCallback m_RSATokenImportCallback;

    public RSATokenImportTask(IRSATokenImportCallback RSATokenImportCallback) {
        m_RSATokenImportCallback = RSATokenImportCallback;
    }

    /**
     * Only params[0] is read, and the token list is taken before importing so the new token is not
     * in it. Example: with one stored token, a content-URI import that succeeds returns 0 and that
     * older token is deleted. A wrong password that raises DecryptFailException returns 2 and
     * leaves it in place. A tokenSource matching neither constant leaves the status at 1.
     */
    @Override
    protected final Integer doInBackground(RSATokenImportTaskParams... params) {

        // Import the token and return the status
        RSATokenImportTaskParams importTaskParams = params[0];

        ArrayList<TokenMetadata> currentTokens = getCurrentTokens(importTaskParams.context);
        int importTokenStatus = 1;
        if (importTaskParams.tokenSource == TokenSource.TokenSourceContentUri) {
            importTokenStatus = importRsaTokenFromContentUri(importTaskParams.context, importTaskParams.tokenData, importTaskParams.tokenPassword);

        } else if (importTaskParams.tokenSource == TokenSource.TokenSourceHttpUri) {
            importTokenStatus = importRSATokenFromHttpUri(importTaskParams.context, importTaskParams.tokenData, importTaskParams.tokenPassword);
        }

        if (importTokenStatus == 0) {
            deleteTokens(importTaskParams.context, currentTokens);
        }

        return importTokenStatus;
    }

    /**
     * Any scheme other than content is read through the URI's path as a local file. tokenPassword
     * must be non-null, since getBytes on null throws a NullPointerException that no catch here
     * handles; its bytes use the platform default charset.
     */
    private int importRsaTokenFromContentUri(Context context, String tokenDataPath, String tokenPassword) {

        int resultCode = 11;

        try {

            Uri conenctUri = Uri.parse(tokenDataPath);
            File tokenFile = new File(conenctUri.getPath());
            boolean isCopy = ContentResolver.SCHEME_CONTENT.equals(conenctUri.getScheme());
            if (isCopy) {
                // A content URI's path names no file, so the library reads a copy of its content,
                // deleted after the import.
                tokenFile = new File(context.getCacheDir(), "token.sdtid");
                // Failing to open or copy the stream raises IOException, mapped to 11, and the
                // library is never called.
                try (InputStream in = context.getContentResolver().openInputStream(conenctUri)) {
                    FileUtils.saveFile(in, tokenFile);
                }
            }
            AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(context);

            try {
                // The finally removes the cached copy whether the import succeeds or throws, and
                // the exception still reaches the catches below.
                securIDLib.importTokenFromFile(tokenFile.getAbsolutePath(), tokenPassword.getBytes());
            } finally {
                if (isCopy) {
                    tokenFile.delete();
                }
            }
            resultCode = 0;

        } catch (InvalidParameterException e) {
            // Codes 1 to 10 follow this catch order and are identical in
            // importRSATokenFromHttpUri, so a code means the same failure on both paths.
            resultCode = 1;
        } catch (DecryptFailException e) {
            resultCode = 2;
        } catch (DeviceIDInaccessibleException e) {
            resultCode = 3;
        } catch (InvalidDeviceBindingException e) {
            resultCode = 4;
        } catch (WrongFormFactorException e) {
            resultCode = 5;
        } catch (UnsupportedTokenFormatException e) {
            resultCode = 6;
        } catch (ExpiredTokenException e) {
            resultCode = 7;
        } catch (DatabaseException e) {
            resultCode = 8;
        } catch (DatabaseFullException e) {
            resultCode = 9;
        } catch (TokenImportFailureException e) {
            resultCode = 10;
        } catch (SecurIDLibException e) {
            resultCode = 11;
        } catch (IOException e) {
            resultCode = 11;
        }

        return resultCode;

    }

    /**
     * Passes the CTF URL string to the library for import, so no local file, IOException case or
     * cleanup is involved; the password rule and code mapping match the content path.
     */
    private int importRSATokenFromHttpUri(Context context, String CTFUrl, String tokenPassword) {
        int resultCode = 11;

        try {

            AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(context);

            securIDLib.importTokenFromCtf(CTFUrl.toString(), tokenPassword.getBytes());
            resultCode = 0;

        } catch (InvalidParameterException e) {
            resultCode = 1;
        } catch (DecryptFailException e) {
            resultCode = 2;
        } catch (DeviceIDInaccessibleException e) {
            resultCode = 3;
        } catch (InvalidDeviceBindingException e) {
            resultCode = 4;
        } catch (WrongFormFactorException e) {
            resultCode = 5;
        } catch (UnsupportedTokenFormatException e) {
            resultCode = 6;
        } catch (ExpiredTokenException e) {
            resultCode = 7;
        } catch (DatabaseException e) {
            resultCode = 8;
        } catch (DatabaseFullException e) {
            resultCode = 9;
        } catch (TokenImportFailureException e) {
            resultCode = 10;
        } catch (SecurIDLibException e) {
            resultCode = 11;
        }
        return resultCode;
    }

    /**
     * Update UI in UI Thread to import the token.
     *
     * @param result status of the import operation.
     */
    @Override
    protected final void onPostExecute(Integer result) {

        // Any nonzero code, including 11 for unknown failures, is passed to the failure callback
        // unchanged.
        if (result == 0) {
            m_RSATokenImportCallback.onTokenImportSuccess();
        } else {
            m_RSATokenImportCallback.onTokenImportFailure(result);
        }

    }

    /**
     * Returns an empty list, never null, when listing fails, so a successful import then deletes
     * nothing.
     */
    private ArrayList<TokenMetadata> getCurrentTokens(Context context) {

        ArrayList<TokenMetadata> tokens = null;
        try {
            Enumeration<TokenMetadata> tokenMetaDataEnumeration = (new AndroidSecurIDLib(context)).getTokenList();
            tokens = Collections.list(tokenMetaDataEnumeration);
        } catch (SecurIDLibException e) {
            e.printStackTrace();
        }

        if (tokens == null) {
            return new ArrayList<TokenMetadata>();
        }

        return tokens;

    }

    /**
     * Uses one library instance and deletes by serial number; the first failing delete ends the
     * loop, leaves the remaining tokens stored and returns false.
     */
    private boolean deleteTokens(Context context, ArrayList<TokenMetadata> tokenMetaDataList) {

        boolean result = true;
        try {
            AndroidSecurIDLib securIDLib = new AndroidSecurIDLib(context);
            for (TokenMetadata tokenMetadata : tokenMetaDataList) {
                String serialNumber = tokenMetadata.getSerialNumber();
                securIDLib.deleteToken(serialNumber);
            }
        } catch (SecurIDLibException e) {
            e.printStackTrace();
            result = false;
        }
        return result;

    }

}
