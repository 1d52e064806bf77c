/*
 * Extends Result with an authentication challenge that travels alongside the result. Both
 * copyResult overloads copy the challenge from the other result, including a null one, and then
 * let Result.copyResult copy the remaining state.
 */
package com.pelvaro.work.deliveryservices;

import com.pelvaro.work.Result;
import com.pelvaro.work.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.work.enums.AsyncTaskStatus;

public class DeliveryServicesResult extends Result
{
    private static final long serialVersionUID = -5352444463641931156L;

    /**
     * Null until a challenge is set or copied in.
     */
    public CitrixAuthChallenge Challenge = null;

	public void setAuthChallenge(CitrixAuthChallenge challenge)
	{
		Challenge = challenge;
	}
	
	public CitrixAuthChallenge getAuthChallenge()
	{
		return Challenge;
	}
	
	public void copyResult( DeliveryServicesResult other, AsyncTaskStatus status )
	{
		setAuthChallenge( other.getAuthChallenge() );
        super.copyResult( other, status );
    }


    public void copyResult( DeliveryServicesResult other )
    {
        setAuthChallenge( other.getAuthChallenge() );
        super.copyResult( other);
    }

}
