/*
 * Password rule that checks length against an inclusive minimum and maximum and reports at most
 * one reason, which carries the violated bound.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

public class LengthPasswordRule extends PasswordRule {

	/**
	 * A bound left at its default never fails, so with only a minimum given the maximum test
	 * always passes.
	 */
	private int m_minLength = Integer.MIN_VALUE;
	private int m_maxLength = Integer.MAX_VALUE;
	
	public LengthPasswordRule(int minLength)
	{
		m_minLength = minLength;
	}
	
	public LengthPasswordRule(int minLength, int maxLength)
	{
		m_minLength = minLength;
		m_maxLength = maxLength;
	}

	/**
	 * After this call only lengths equal to the minimum pass; with a minimum of 4, only length 4
	 * passes.
	 */
	public void setMaxEqualsMin()
	{
		m_maxLength = m_minLength;
	}
	
	@Override
	PasswordRuleResult validate(PasswordData passwordData) 
	{
		PasswordRuleResult result = new PasswordRuleResult(true);
		String password = passwordData.getPassword();
		// The password must not be null, since its length is read without a check; the minimum is
		// tested before the maximum.
		if (password.length() < m_minLength)
		{
			result.setValid(false);
			result.addFailureReason(new PasswordRuleResultReason(R.string.strOfflinePasswordMinlength, Integer.valueOf(m_minLength)));
		}
		else if (password.length() > m_maxLength)
		{
			result.setValid(false);
			result.addFailureReason(new PasswordRuleResultReason(R.string.strOfflinePasswordMaxlength, Integer.valueOf(m_maxLength)));
		}
		return result;
	}

}
