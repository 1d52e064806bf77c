/*
 * Fetches certificates, translated URLs, certificate revocations and a gateway FQDN list from a
 * content provider whose authority comes from MDXDiscovery. Every public method follows the same
 * path: confirm or migrate the provider, acquire a client for the authority, and build a URI from
 * URI_SCHEME, that authority, an operation path and query parameters. It then queries, reads only
 * the first row, unmarshals the stored Parcel bytes into a Bundle and releases the client. Any
 * missing provider, null cursor, empty cursor, IllegalArgumentException or RemoteException is
 * logged and gives a null result. The certificate fetch and revoke calls share the half key held
 * in Helper.mHalfKey.
 */
package com.pelvaro.MAM.Android.AuthSSO.pkop;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.mdx.common.MDXDiscovery;

import java.util.ArrayList;

public class MDXProvider {
    /**
     * Scheme of every request URI built in this class; it is public so other code can build or
     * match the same URIs.
     */
    public static final String URI_SCHEME                   = "citrix";

    /**
     * Path segments that name the provider operation; each public method picks one of them, some
     * by a boolean argument.
     */
    private static final String URI_PATH_GET_AG_CERT        = "getAGCert";
    private static final String URI_PATH_GET_APP_CERT       = "getAppCert";
    private static final String URI_PATH_GET_TRANSLATED_URL = "getTransLatedUrl";
    private static final String URI_PATH_REVOKE_APP_CERT    = "revokeAppCert";
    private static final String URI_PATH_REVOKE_AG_CERT     = "revokeAGCert";
    private static final String URI_PATH_GET_AG_FQDN        = "getAGFQDN";

    /**
     * Query parameter names read by the provider; boolean values are sent as the strings "true" or
     * "false".
     */
    private static final String URI_QUERY_REWRITE_URL       = "urltorewrite";
    private static final String URI_QUERY_SB_CAPABLE        = "SBCapable";
    private static final String URI_QUERY_REVOKE_AG_CERT_ID = "idOfAGCertToRevoke";
    private static final String URI_QUERY_PREFIX_AG         = "prefixAG";
    private static final String URI_QUERY_CERT_PINNING_VERSION = "certPinningVersion";
    /**
     * Sent unchanged with every translated-URL request as the certificate pinning version.
     */
    private static final String CERT_PINNING_VERSION   = "2";
    
    /**
     * Carries Helper.mHalfKey as unpadded Base64 on certificate fetch and revoke requests.
     */
    private static final String URI_QUERY_HALF_KEY          = "halfKey";

    /**
     * Result columns: cert holds raw Parcel bytes, while translatedtoken and AG_FQDN hold Base64
     * text of Parcel bytes.
     */
    private static final String COLUMN_CERT                 = "cert";
    private static final String COLUMN_TRANSLATED_TOKEN     = "translatedtoken";
    private static final String COLUMN_AG_FQDN              = "AG_FQDN";
    
    private static final String KEY_AG_FQDN_LIST = "AG_FQDN_LIST"; 
    
    private static final String TAG = "MDX-MITM-MDXProvider";

    private static MITMLogger logger = MITMLogger.getLogger();

    /**
     * Returns the Bundle unmarshalled from the cert column of the first row; isGateway true uses
     * getAGCert and false uses getAppCert, and the result is null on any handled failure.
     */
    public static Bundle getCert(Context ctx, boolean isGateway) {
        Bundle outparams = null;
        String path = "";
        if (isGateway) {
            path = URI_PATH_GET_AG_CERT;
        } else {
            path = URI_PATH_GET_APP_CERT;
        }

        logger.d(TAG, "mdxprovider call path " + path);

        // Runs before the authority is read, ahead of every provider lookup in this class.
        MDXDiscovery.confirmOrMigrateProvider(ctx);
        ContentResolver resolver = ctx.getContentResolver();
        // Null when no provider is registered for the authority, which leads to the warning branch
        // and a null result.
        ContentProviderClient client = resolver.acquireContentProviderClient(MDXDiscovery.getUriAuthority());
        if (client != null) {
            try {
                Cursor result;

                Builder builder = new Builder();
                builder.scheme(URI_SCHEME).path(path)
                        .authority(MDXDiscovery.getUriAuthority());
                // A null or zero-length half key sends no halfKey parameter at all.
                if (null != Helper.mHalfKey && Helper.mHalfKey.length > 0) {
                    builder.appendQueryParameter(URI_QUERY_HALF_KEY,
                            Base64.encodeToString(Helper.mHalfKey, Base64.NO_PADDING));
                }
                // Projection, selection and sort are all null, so the provider chooses its reply
                // from the path and query alone.
                result = client.query(builder.build(), null, null, null, null);
                if (null != result) {
                    // Only the first row is used, and any further rows are ignored.
                    if (result.moveToFirst()) {
                        byte[] buf = result.getBlob(result
                                .getColumnIndex(COLUMN_CERT));

                        // The blob is the raw Parcel form of a Bundle; the position must be reset
                        // to 0 after unmarshall so readBundle starts at the beginning, and recycle
                        // returns the parcel to the pool.
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(buf, 0, buf.length);
                        parcel.setDataPosition(0);
                        outparams = parcel.readBundle();
                        parcel.recycle();

                    } else {
                        logger.w(TAG, "Failed to read any results from call to " + path);
                    }
                    result.close();
                } else {
                    logger.e(TAG, "Failed to get any results from call to " + path);
                }
            } catch (IllegalArgumentException e) {
                logger.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
            } catch (RemoteException e) {
                logger.e(TAG, "Got remote exception from MDXProvider path = " + path);
            } finally {
                // Releases the client on every path through the try, including after a caught
                // exception.
                client.release();
            }
        } else {
            logger.w(TAG, "Failed to find MDX provider = " + MDXDiscovery.getProvider());
        }

        return outparams;
    }

    /**
     * Asks the provider to rewrite url, passing the two flags and the pinning version, and returns
     * the Bundle decoded from the translatedtoken column, or null on failure.
     */
    public static Bundle getTranslatedUrl(Context ctx, String url, boolean supportSB, boolean prefixAG) {
        Bundle outparams = null;

        MDXDiscovery.confirmOrMigrateProvider(ctx);
        ContentResolver resolver = ctx.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(MDXDiscovery.getUriAuthority());

        String path = URI_PATH_GET_TRANSLATED_URL;

        logger.d(TAG, "mdxprovider call path " + path);

        if (client != null) {
            try {
                Cursor result;

                Builder builder = new Builder();
                builder.scheme(URI_SCHEME).path(path)
                        .authority(MDXDiscovery.getUriAuthority());
                // Uri.Builder encodes the value, so a URL with its own ? or & characters arrives
                // as one parameter.
                builder.appendQueryParameter(URI_QUERY_REWRITE_URL, url);
                builder.appendQueryParameter(URI_QUERY_SB_CAPABLE, Boolean.toString(supportSB));
                builder.appendQueryParameter(URI_QUERY_PREFIX_AG, Boolean.toString(prefixAG));
                builder.appendQueryParameter(URI_QUERY_CERT_PINNING_VERSION, CERT_PINNING_VERSION);

                result = client.query(builder.build(), null, null, null, null);
                if (null != result) {
                    if (result.moveToFirst()) {

                        String translatedToken = result.getString(result
                                .getColumnIndex(COLUMN_TRANSLATED_TOKEN));
                        // Unlike getCert, the column is text: flag 0x02 is Base64.NO_WRAP, and the
                        // decoded bytes are unmarshalled the same way.
                        byte[] buf = Base64.decode(translatedToken, 0x02);

                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(buf, 0, buf.length);
                        parcel.setDataPosition(0);
                        outparams = parcel.readBundle();
                        parcel.recycle();
                    } else {
                        logger.e(TAG, "Failed to read any results from call to " + path);
                    }
                    result.close();
                } else {
                    logger.e(TAG, "Failed to get any results from call to " + path);
                }
            } catch (IllegalArgumentException e) {
                logger.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
            } catch (RemoteException e) {
                logger.e(TAG, "Got remote exception from MDXProvider path = " + path);
            } finally {
                client.release();
            }
        } else {
            logger.w(TAG, "Failed to find MDX provider = " + MDXDiscovery.getProvider());
        }

        return outparams;
    }


    /**
     * Selects revokeAGCert when isGateway is true and revokeAppCert otherwise; it sends the id on
     * both paths and reads the reply from the cert column as a raw blob, as getCert does.
     */
    public static Bundle revokeCert(Context ctx, boolean isGateway, String idOfAGCertToRevoke) {
        Bundle outparams = null;
        String path = "";
        if (isGateway) {
            path = URI_PATH_REVOKE_AG_CERT;
        } else {
            path = URI_PATH_REVOKE_APP_CERT;
        }

        MDXDiscovery.confirmOrMigrateProvider(ctx);
        ContentResolver resolver = ctx.getContentResolver();
        ContentProviderClient client = resolver
                .acquireContentProviderClient(MDXDiscovery.getUriAuthority());

        logger.d(TAG, "mdxprovider call path " + path);
        if (client != null) {
            try {
                Cursor result;

                Builder builder = new Builder();
                builder.scheme(URI_SCHEME).path(path)
                        .authority(MDXDiscovery.getUriAuthority());
                builder.appendQueryParameter(URI_QUERY_REVOKE_AG_CERT_ID, idOfAGCertToRevoke);
                // The same half-key rule as getCert applies: the parameter is added only when the
                // key is non-empty.
                if (null != Helper.mHalfKey && Helper.mHalfKey.length > 0) {
                    builder.appendQueryParameter(URI_QUERY_HALF_KEY,
                            Base64.encodeToString(Helper.mHalfKey, Base64.NO_PADDING));
                }
                result = client.query(builder.build(), null, null, null, null);
                if (null != result) {
                    if (result.moveToFirst()) {
                        byte[] buf = result.getBlob(result.getColumnIndex(COLUMN_CERT));

                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(buf, 0, buf.length);
                        parcel.setDataPosition(0);
                        outparams = parcel.readBundle();
                        parcel.recycle();
                    } else {
                        logger.e(TAG, "Failed to read any results from call to " + path);
                    }

                    result.close();
                } else {
                    logger.e(TAG, "Failed to get any results from call to " + path);
                }
            } catch (IllegalArgumentException e) {
                logger.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
            } catch (RemoteException e) {
                logger.e(TAG, "Got remote exception from MDXProvider path = " + path);
            } finally {
                client.release();
            }
        } else {
            logger.w(TAG, "Failed to find MDX provider = " + MDXDiscovery.getProvider());
        }

        return outparams;
    }

    /**
     * Sends no query parameters, decodes the Base64 AG_FQDN column into a Bundle and returns its
     * AG_FQDN_LIST entry; it returns null on any handled failure or when that key is absent.
     */
    public static ArrayList<String> getAGFQDNList(Context ctx) {
        ArrayList<String> list = null;

        MDXDiscovery.confirmOrMigrateProvider(ctx);
        ContentResolver resolver = ctx.getContentResolver();
        ContentProviderClient client = resolver.acquireContentProviderClient(MDXDiscovery.getUriAuthority());

        String path = URI_PATH_GET_AG_FQDN;

        logger.d(TAG, "mdxprovider call path " + path);

        if (client != null) {
            try {
                Cursor result;

                Builder builder = new Builder();
                builder.scheme(URI_SCHEME).path(path)
                        .authority(MDXDiscovery.getUriAuthority());

                result = client.query(builder.build(), null, null, null, null);
                if (null != result) {
                    if (result.moveToFirst()) {

                        String ag_fqdn = result.getString(result
                                .getColumnIndex(COLUMN_AG_FQDN));
                        byte[] buf = Base64.decode(ag_fqdn, 0x02);

                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(buf, 0, buf.length);
                        parcel.setDataPosition(0);
                        Bundle outparams = parcel.readBundle();
                        parcel.recycle();

                        // Bundle.getStringArrayList returns null when the key is missing, so
                        // callers must handle a null list even after a successful query.
                        list = outparams.getStringArrayList(KEY_AG_FQDN_LIST);

                    } else {
                        logger.e(TAG, "Failed to read any results from call to " + path);
                    }
                    result.close();
                } else {
                    logger.e(TAG, "Failed to get any results from call to " + path);
                }

            } catch (IllegalArgumentException e) {
                logger.e(TAG, "Got illegal argument exception from MDXProvider path = " + path);
            } catch (RemoteException e) {
                logger.e(TAG, "Got remote exception from MDXProvider path = " + path);
            } finally {
                client.release();
            }
        } else {
            logger.w(TAG, "Failed to find MDX provider = " + MDXDiscovery.getProvider());
        }

        return list;
    }
}
