/*
 * Wraps another AuthRequirementsFulfiller and checks the credential map it returns against the
 * requested form. Every callback apart from fulfillAuthRequirements and fulfillWebViewRequirement
 * is passed straight through. fulfillAuthRequirements first sorts the requested credential ids
 * into ordinary and button sets, then brackets the wrapped call with the loop detector's begin and
 * end notifications. It then strips unrequested entries from the returned map and throws a system
 * error unless every ordinary id is present and, when the form has buttons, exactly one button id
 * was submitted.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AuthRequirements;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsButtonInput;
import com.pelvaro.auth.genericforms.GenericFormsCredential;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.auth.genericforms.GenericFormsWebViewCredential;

import java.util.HashSet;
import java.util.Set;

public class ValidatingAuthRequirementsFulfiller implements AuthRequirementsFulfiller {
    /**
     * The fulfiller that produces the credentials; this class only checks its output.
     */
    private final AuthRequirementsFulfiller m_wrapped;
    /**
     * One detector per wrapper, so its state spans successive fulfillAuthRequirements calls on the
     * same instance.
     */
    private final FormAutoFillLoopDetector m_loopDetector = new FormAutoFillLoopDetector();

    public ValidatingAuthRequirementsFulfiller(AuthRequirementsFulfiller wrapped) {
        m_wrapped = wrapped;
    }

    @Override
    public void onlineAuthStarting (  ) {
        m_wrapped.onlineAuthStarting();
    }

    // Throws an exception if the credential map does not include all of the credentials that were requested,
    // or if it does not include exactly one of the requested button credentials.
    @Override
    public CredentialMap fulfillAuthRequirements(AuthRequirements authRequirements) throws AuthManException {
        GenericFormsRequirement[] requirements = authRequirements.getRequirements();
        Set<String> expected = new HashSet<String>();
        Set<String> routeButtonExpected = new HashSet<String>();
        // Credentials with no id, or on read-only requirements, are never expected. WebView
        // credentials are always expected; other credentials count only when the requirement has
        // an input, going to the button set when the input's class is exactly
        // GenericFormsButtonInput (a subclass counts as ordinary) and to the ordinary set
        // otherwise.
        for (GenericFormsRequirement r: requirements) {
            GenericFormsCredential credential = r.credential;
            if (TextUtils.isEmpty(credential.id) || r.isReadOnly() == true) // Ignore credentials that don't have an id or are read-only
            {
                continue;
            }
            else if (credential instanceof GenericFormsWebViewCredential)
            {
                expected.add(credential.id);
            }
            else if(r.input != null)
            {
                if(GenericFormsButtonInput.class.equals(r.input.getClass()))
                {
                    routeButtonExpected.add(credential.id);            
                }
                else {
                    expected.add(credential.id); 
                }     
            }

        }

        m_loopDetector.onFulfillAuthRequirementsBegins();
        CredentialMap result = m_wrapped.fulfillAuthRequirements(authRequirements);
        m_loopDetector.onFulfillAuthRequirementsEnds();

        if (result == null) {
            // getException always throws, so each call to it stops the method; its return value is
            // never used.
            getException("fulfillAuthRequirements returned a null credentials map");
        }
        
        // Button credentials that the fulfiller submitted
        Set<String> submittedButtonCredentials = new HashSet<String>();
        
        // Iterates over a copy of the keys so result.remove inside the loop does not alter the set
        // being walked. For a form asking for user, pass and the buttons ok and cancel, a reply
        // holding user, pass, ok and extra loses extra with a warning and passes both checks.
        for (String key : new HashSet<String>(result.keySet())) 
        {
            if (expected.contains(key)) 
            {
               // Removing each matched id leaves expected holding exactly the missing ones, which
               // the error message lists.
               expected.remove(key);
            }
            else if (routeButtonExpected.contains(key))
            {
                submittedButtonCredentials.add(key);
            }
            else {
                Utils.amWarn("The fulfiller sent an unwanted credential with id %s", key);
                result.remove(key);
            }
        }

        if (!expected.isEmpty()) {
            getException("fulfillAuthRequirements did not return all the expected credentials. Missing: " + Utils.makeCommaSeparatedList(expected));
        } if (routeButtonExpected.size() > 0 && submittedButtonCredentials.size() != 1) {
            StringBuilder missingButtons = new StringBuilder();
            missingButtons.append("Button ids in form: (");
            for (String id : routeButtonExpected) {
                missingButtons.append(id);
                missingButtons.append(" ");
            }
            missingButtons.append(") Button ids submitted: (");
            for (String id : submittedButtonCredentials) {
                missingButtons.append(id);
                missingButtons.append(" ");
            }
            missingButtons.append(")");
            getException("fulfillAuthRequirements did not return the right number of button Ids: " +  missingButtons.toString());
        }

        return result;
    }

    @Override
    public String fulfillWebViewRequirement ( String webViewRequirementJSON, String initialUrl, String volatileArgsJSON ) throws AuthManException {
        String result = m_wrapped.fulfillWebViewRequirement(webViewRequirementJSON, initialUrl, volatileArgsJSON);
        // A null string from the wrapped fulfiller becomes a system error; any other value,
        // including an empty one, is returned as is.
        if (result == null) {
            getException("fulfillWebViewRequirement returned a null value!");
        }

        return result;
    }

    @Override
    public void erasePassword (  ) {
        m_wrapped.erasePassword();
    }

    @Override
    public void onlineAuthSucceeded ( String description, String machineDescription ) {
        m_wrapped.onlineAuthSucceeded(description, machineDescription);

    }

    @Override
    public void onlineAuthFailed ( AuthManException problem ) {
        m_wrapped.onlineAuthFailed(problem);

    }

    @Override
    public void onlineAuthFinished (  ) {
        m_wrapped.onlineAuthFinished();
    }

    private AuthManException getException(String msg) throws AuthManException {
        throw AuthManException.systemError(msg);
    }



}
