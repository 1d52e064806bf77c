/*
 * Extends DeliveryServicesResult with public, mutable login-step data: an action starting as
 * Login, a generic forms parser, primary and secondary token responses, POST parameters and a
 * protocol state starting as UnInitialised.
 */
package com.pelvaro.work.authmanager.storefront;

import com.pelvaro.auth.genericforms.GenericFormsParser;
import com.pelvaro.work.authmanager.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.work.deliveryservices.DeliveryServicesResult;

import java.util.Map;

public class LoginRet extends DeliveryServicesResult {            		
			public ActionType loginAction = ActionType.Login;
			public GenericFormsParser parser;
			public RequestTokenResponse PrimaryToken;
			public RequestTokenResponse SecondaryToken;
			public Map<String,String> postParams;
			public ExplicitState ProtocolState = ExplicitState.UnInitialised;
		
};
