package com.pelvaro.auth.impl;

import static org.junit.Assert.assertSame;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The forms exchange ends when the server answers with a form whose result is success; the
 * caller gets that answer back to read and consume.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonFormsAuthTest {

    private static final String SUCCESS_FORM =
            "<AuthenticateResponse xmlns=\"http://pelvaro.com/authentication/response/1\">"
            + "<Status>success</Status><Result>success</Result><StateContext>ctx</StateContext>"
            + "<AuthenticationRequirements><PostBack>/nf/auth/doAuthentication.do</PostBack>"
            + "<CancelPostBack>/Citrix/cancel</CancelPostBack><CancelButtonText>Cancel</CancelButtonText>"
            + "<Requirements></Requirements></AuthenticationRequirements></AuthenticateResponse>";

    private static class User implements AuthRequirementsFulfiller {
        public void onlineAuthStarting() {}
        public CredentialMap fulfillAuthRequirements(AuthRequirements requirements) { return new CredentialMap(); }
        public String fulfillWebViewRequirement(String postData, String startUrl, String completedUrl) { return ""; }
        public void erasePassword() {}
        public void onlineAuthSucceeded(String userName, String password) {}
        public void onlineAuthFailed(AuthManException authManException) {}
        public void onlineAuthFinished() {}
    }

    @Test
    public void successFormIsReturnedToTheCaller() throws Exception {
        AuthManRequestParams callerParams = new AuthManRequestParams();
        callerParams.setStoreId(AuthManagerSingleton.FTU_STORE_ID);
        AuthManDependencies dependencies = ReflectionHelpers.getField(AuthManagerSingleton.get(), "m_am");
        InternalRequestParams params = new InternalRequestParams(dependencies, callerParams, RuntimeEnvironment.getApplication());
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setHeader("Content-Type", "application/vnd.citrix.authenticateresponse-1+xml");
        response.setEntity(new StringEntity(SUCCESS_FORM, "UTF-8"));

        CommonFormsAuth forms = new CommonFormsAuth("ExplicitForms", params, new User(), new ArrayList<Header>());

        assertSame(response, forms.execute(new AMUrl("https://store.example.test/Citrix/Authentication/ExplicitAuth/Start"), response, null));
    }
}
