/*
 * Password rule that collects a password's ASCII letters and rejects it when they form one
 * ascending run of character codes.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

public class KeyboardSequencesRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData passwordData)
	{
		PasswordRuleResult result = new PasswordRuleResult(true);
		String password = passwordData.getPassword();
		if (password != null && password.length() > 0)
		{
			StringBuilder alphaBuilder = new StringBuilder();
			for(int i=0; i<password.length(); ++i)
			{
				char ch = password.charAt(i);
				if(ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z')
				{
					alphaBuilder.append(ch);
				}
			}
			String alphas = alphaBuilder.toString();
			// Example: "a1b2c3" yields "abc" and fails, while "cba" passes because only ascending
			// runs are checked, and "aB" passes because 'B' is not the code after 'a'.
			if(alphas.length() >= 2)
			{
				int index = 0;
				for(;index < alphas.length(); ++index)
				{
					if(alphas.charAt(index) != alphas.charAt(0) + index)
					{
						break;
					}
				}
				if (index == alphas.length())
				{
					result.setValid(false);
				}
			}
			if (!result.isValid())
			{
				result.addFailureReason(new PasswordRuleResultReason(R.string.strConsecutiveCharactersNotAllowed));
			}
		}
		return result;
	}
}
