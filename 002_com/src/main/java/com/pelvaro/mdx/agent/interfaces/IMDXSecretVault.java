package com.pelvaro.mdx.agent.interfaces;

import android.content.Context;

/**
 * Secret vault storage. Some operations depend on whether user entropy is enabled and the entropy
 * vault is open.
 */
public interface IMDXSecretVault
{
    // Whether user entropy is enabled
    boolean getUserEntropyEnabled();

    // Check whether the entropy protected secret vault is open
    boolean isEntropySercretVaultOpen();

    // Generic Secret Vault Storage APIs
    byte [] getGenericVaultValue( Context context, String key );
    String  getGenericVaultString( Context context, String key );
    /**
     * Generic values are stored either as strings or as raw bytes. Each setter returns whether the
     * write succeeded.
     */
    boolean setGenericVaultString( Context context, String key, String value );
    boolean setGenericVaultValue( Context context, String key, byte[] value );
    boolean deleteGenericVaultItem( Context context, String key );

    int getUEVaultStatus( Context context );

    // Upgrade the secret vault
    boolean upgradeSecretVault(Context context);
}
