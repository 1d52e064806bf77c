package com.tellelin.android.saml.providers;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Every newInstance call builds a new NTLMScheme and NTLMAuthEngine, so no scheme object is shared
 * between calls.
 */
public class NTLMSchemeFactory implements AuthSchemeFactory {

    /**
     * Returns an instance of {@link NTLMScheme}.
     *
     * @param params HTTP parameters.
     *
     * @return AuthScheme instance.
     *
     */
    @Override
    public AuthScheme newInstance(final HttpParams params) {
        return new NTLMScheme(new NTLMAuthEngine());
    }
}
