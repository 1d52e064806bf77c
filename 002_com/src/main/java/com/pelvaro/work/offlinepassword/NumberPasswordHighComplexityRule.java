/*
 * Password rule that rejects a null or empty password and any password with two equal adjacent
 * characters: "1223" fails at index 1, while "1212" passes.
 */
package com.pelvaro.work.offlinepassword;

import android.text.TextUtils;

import com.tellelin.R;

public class NumberPasswordHighComplexityRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData passwordData)
	{
		PasswordRuleResult result = new PasswordRuleResult(true);
		String password = passwordData.getPassword();
		if (!TextUtils.isEmpty(password))
		{
			for (int i = 0; i < password.length() - 1; ++i)
			{
				if (password.charAt(i) == password.charAt(i + 1))
				{
					result.setValid(false);
					break;
				}
			}
		}
		else
		{
			result.setValid(false);
		}

		if (!result.isValid())
		{
			result.addFailureReason(new PasswordRuleResultReason(R.string.strRepeatingAdjacentNumbersNotAllowed));
		}

		return result;
	}
}
