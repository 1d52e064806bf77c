package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

/**
 * Rejects a password that is one repeated character or an ascending or descending run by character
 * code, such as "1111", "1234" or "cba".
 */
public class ConsecutiveCharactersRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData passwordData)
	{
		PasswordRuleResult result = new PasswordRuleResult(true);
		String password = passwordData.getPassword();
		if (password != null && password.length() > 0)
		{
			//checks if the same character is entered
			int index = 0;
			for(;index < password.length() - 1; ++index)
			{
				if(password.charAt(index) != password.charAt(index + 1))
				{
					break;
				}
			}
			
			// A one-character password always fails: the loop does not run and index 0 equals
			// length - 1.
			if (index == password.length() - 1)
			{
				result.setValid(false);
			}
			//checks if the consecutive characters entered including ascii
			for(index = 0;index < password.length(); ++index)
			{
				if(password.charAt(index) != password.charAt(0) + index )
				{
					break;
				}
			}
			if (index == password.length())
			{
				result.setValid(false);
			}
			//checks of the series of characters which subtracts the next rather than adds
			for(index = 0;index < password.length(); ++index)
			{
				if(password.charAt(index) != password.charAt(0) - index )
				{
					break;
				}
			}
			if (index == password.length())
			{
				result.setValid(false);
			}
		}

		if (!result.isValid())
		{
			result.addFailureReason(new PasswordRuleResultReason(R.string.strConsecutiveCharactersNotAllowed));
		}

		return result;
	}
}
