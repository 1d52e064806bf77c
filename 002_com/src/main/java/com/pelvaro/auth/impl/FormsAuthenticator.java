/*
 * Obtains a token through forms authentication. The token request XML is posted to the start URL
 * along with gateway capability, language and any extra headers. That first response goes to
 * CommonFormsAuth to carry out the forms exchange, and the final response is parsed as a
 * TokenResponse. The auth fulfiller is told when online auth starts, fails and finishes, and both
 * HTTP responses are consumed in the finally block on every path.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.TokenRequest;
import com.pelvaro.auth.impl.messages.TokenResponse;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

/**
 * Obtains a token by posting a token request and completing the
 * forms based authentication that follows.
 */
public class FormsAuthenticator implements PrimaryAuthenticator
{
    private final String m_protocol;
    private final InternalRequestParams m_requestParams;

    FormsAuthenticator(String protocol, InternalRequestParams requestParams)
    {
        m_protocol = protocol;
        m_requestParams = requestParams;
    }

    @Override
    public TokenResponse authenticate(AMUrl startUrl, final TokenRequest tokenRequestMessage,
        AgSession agSession) throws AuthManException
    {
        // Timed for tracing; the timer is ended in the finally block.
        TraceTimer traceTimer = new TraceTimer("FormsAuthenticator::authenticate");

        Utils.amLog("FormsAuthenticator.authenticate");
        AuthRequirementsFulfiller formsAuthFulfiller = m_requestParams.getAuthRequirementsFulfiller();
        HttpResponse startResponse = null;
        HttpResponse authResponse = null;

        try
        {
            // The abort check comes before onlineAuthStarting. An abort that throws here therefore
            // reaches onlineAuthFailed and onlineAuthFinished without a matching
            // onlineAuthStarting.
            m_requestParams.throwIfRequestAborted();

            formsAuthFulfiller.onlineAuthStarting();

            HttpPost startRequest = new HttpPost(startUrl.toURI());
            startRequest.setHeader(new BasicHeader("Content-Type", "application/vnd.citrix.requesttoken+xml"));
            // Two response types are accepted. The token-response type is also the one
            // formsAuth.execute is told to expect at the end.
            startRequest.setHeader(new BasicHeader("Accept",
                "application/vnd.citrix.authenticateresponse-1+xml, application/vnd.citrix.requesttokenresponse+xml"));

            // The same header list is later given to CommonFormsAuth, so the follow-up form
            // requests carry the same capability headers.
            final List<Header> gatewayHeaders = m_requestParams.getDependencies().getRequirementCapabilityHeaders();

            AuthHttpUtils.applyHeadersToRequest(startRequest, gatewayHeaders);
            // setHeader overwrites an existing header of the same name, so any Accept-Language
            // among the gateway headers is replaced here.
            startRequest.setHeader(AuthHttpUtils.getAcceptLanguageHeader());

            startRequest.setEntity(AuthHttpUtils.createEntityFromXML(tokenRequestMessage));

            AuthHttpUtils.addHeaderMapToRequest(m_requestParams.getExtraHeadersForAuthRequests(), startRequest);

            startResponse = HttpClientWrapper.executeRequest(m_requestParams
                                                           , startRequest
                                                           , Utils.format("IOException during " +
                    "FormsAuthenticator.authenticate startUrl='%s'", startUrl));

            // Built only after the start response exists, since execute continues from that
            // response.
            CommonFormsAuth formsAuth = new CommonFormsAuth(m_protocol
                                                     , m_requestParams
                                                     , formsAuthFulfiller
                                                     , gatewayHeaders);

            authResponse = formsAuth.execute(startUrl, startResponse, "application/vnd.citrix.requesttokenresponse+xml");

            // Parses the final response with namespace awareness and maps the XML document to a
            // TokenResponse.
            TokenResponse response = TokenResponse.createFromXmlDocument(
                    XmlUtils.parseXmlResponseUsingNamespaces(authResponse));

            return response;
        }
        catch(AuthManException e)
        {
            // Adds the start URL as context, reports the same exception object to the fulfiller,
            // then rethrows it unchanged.
            e.addInfo("During FormsAuthenticator.authenticate startUrl='%s'", startUrl);
            formsAuthFulfiller.onlineAuthFailed(e);

            throw e;
        }
        catch(Throwable th)
        {
            // Any other Throwable, including runtime exceptions and Errors, is wrapped as a system
            // error, so callers and the fulfiller only ever see AuthManException.
            AuthManException amException = AuthManException.systemError(th,
                    "During FormsAuthenticator.authenticate");

            amException.addInfo("During FormsAuthenticator.authenticate startUrl='%s'", startUrl);
            formsAuthFulfiller.onlineAuthFailed(amException);
            throw amException;
        }
        finally
        {
            // Either response may still be null here if the failure came before it was assigned.
            AuthHttpUtils.consumeResponse(startResponse);
            AuthHttpUtils.consumeResponse(authResponse);

            // Runs on success, failure and abort alike, after the responses have been consumed.
            formsAuthFulfiller.onlineAuthFinished();
            traceTimer.endTimer();
        }
    }
}
