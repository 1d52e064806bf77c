package com.pelvaro.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.auth.exceptions.ProtocolException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthHttpUtilsTest {

    @Test
    public void missingHeaderIsAProtocolError() throws Exception {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.addHeader("Location", "https://store.example.test/next");
        assertEquals("https://store.example.test/next", AuthHttpUtils.getHeaderValueOrThrow(response, "Location"));
        try {
            AuthHttpUtils.getHeaderValueOrThrow(response, "Content-Type");
            fail("a missing header was taken");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof ProtocolException);
        }
    }
}
