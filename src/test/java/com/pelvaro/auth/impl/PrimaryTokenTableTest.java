package com.pelvaro.auth.impl;

import static org.junit.Assert.assertEquals;

import com.pelvaro.auth.AMUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A store's primary token is replaced when the user logs on again: the table keeps the new
 * token with its dates and web log-off URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrimaryTokenTableTest {

    private static TokenData token(AMUrl tokenService, TokenValue value) throws Exception {
        TokenData token = new TokenData(value, new ProtScope(tokenService, "store.example.test"));
        token.setTokenServiceUrl(tokenService);
        return token;
    }

    @Test
    public void renewedTokenKeepsItsDatesAndLogOffUrl() throws Exception {
        AMUrl tokenService = new AMUrl("https://store.example.test/Citrix/Authentication/auth/v1/token");
        PrimaryTokenTable table = new PrimaryTokenTable();
        table.setForeignPrimaryToken(token(tokenService, new TokenValue("first", "2026-01-01T08:00:00Z",
                "2026-01-01T16:00:00Z", "8:00:00", "https://store.example.test/logoff/first")));

        table.setForeignPrimaryToken(token(tokenService, new TokenValue("second", "2026-01-02T08:00:00Z",
                "2026-01-02T16:00:00Z", "8:00:00", "https://store.example.test/logoff/second")));

        assertEquals(1, table.getAllTokens().size());
        TokenValue kept = table.getTokenByTokenServiceUrl(tokenService).getTokenValue();
        assertEquals("second", kept.getTokenString());
        assertEquals("2026-01-02T16:00:00Z", kept.getExpiryDate());
        assertEquals("https://store.example.test/logoff/second", kept.getWebLogOffUrl());
    }
}
