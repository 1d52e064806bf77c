package com.pelvaro.work.exception;

import android.content.Context;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.offlinepassword.PasswordRuleResultReason;

import java.util.List;

/*
 * Class specific to exceptions thrown during offline password validation. It holds the list of password rules related to the messages
 * which needs to be displayed to the user in case offline password is not valid
 */
public class OfflinePasswordException extends DeliveryServicesException
{
	private static final long serialVersionUID = 6524975790434726590L;
	private PasswordRuleResultReason m_failure;

	/**
	 * Only the first rule result is kept. A null or empty list makes this constructor throw after
	 * super() has run.
	 */
	public OfflinePasswordException(AsyncTaskStatus reason, List<PasswordRuleResultReason> result)
	{
		super(reason);
		m_failure = result.get(0);
	}
	
	public OfflinePasswordException(AsyncTaskStatus reason, PasswordRuleResultReason failure)
    {
        super(reason);
        m_failure = failure;
    }
	
	/**
	 * Formats the failure's string resource with its arguments; returns null when the stored
	 * failure is null.
	 */
	public String getFailureReason(Context context)
	{
		return (m_failure != null ? String.format(context.getResources().getString(m_failure.getId()), m_failure.getArgs()) : null);
	}
}
