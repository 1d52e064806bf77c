/*
 * Password rule that splits a password into its ASCII digits and all other characters and rejects
 * simple patterns across the two parts, adding one failure reason when it does.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

public class AlphaNumericMediumRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData passwordData)
	{
		//rejects passwords whose digits are all the same and whose other characters are all the same
		//if digits and other characters switch at most once, also rejects passwords whose digits
		//and other characters each form an ascending or descending run
		PasswordRuleResult result = new PasswordRuleResult(true);
		String password = passwordData.getPassword();
		// Null or empty passwords skip every check and pass this rule.
		if (password != null && password.length() > 0)
		{
			StringBuilder onlyNumberBuilder = new StringBuilder();
			StringBuilder noneNumbersBuilder = new StringBuilder();
			for(int i=0; i<password.length(); ++i)
			{
				char ch = password.charAt(i);
				if(ch >= '0' && ch <= '9')
				{
					onlyNumberBuilder.append(ch);
				}
				else
				{
					noneNumbersBuilder.append(ch);
				}
			}
			String onlyNumbers = onlyNumberBuilder.toString();
			String noneNumbers = noneNumbersBuilder.toString();
			boolean isOnlyNumberRepeated = false;
			// A part shorter than two characters never counts as repeated, so a digits-only
			// password such as "1111" leaves the other part empty and passes this rule.
			if(onlyNumbers.length() >= 2)
			{
				int index = 0;
				for(;index < onlyNumbers.length() - 1; ++index)
				{
					if(onlyNumbers.charAt(index) != onlyNumbers.charAt(index + 1))
					{
						break;
					}
				}
				if (index == onlyNumbers.length() - 1)
				{
					isOnlyNumberRepeated = true;
				}
			}
			boolean isNoneNumbersRepeated = false;
			if(noneNumbers.length() >= 2)
			{
				int index = 0;
				for(;index < noneNumbers.length() - 1; ++index)
				{
					if(noneNumbers.charAt(index) != noneNumbers.charAt(index + 1))
					{
						break;
					}
				}
				if (index == noneNumbers.length() - 1)
				{
					isNoneNumbersRepeated = true;
				}
			}
			// Example: "7777zz" has digits "7777" and others "zz", both single repeated
			// characters, so it is rejected.
			if (isOnlyNumberRepeated && isNoneNumbersRepeated)
			{
				result.setValid(false);
			}
			if(result.isValid())
			{
				// Counts positions where a digit and a non-digit meet; a second such boundary
				// skips the run check below. Example: "ab12" has one boundary at index 2, while
				// "a1b2" stops at its second boundary, also at index 2.
				int i=1;
				boolean flag = false;
				boolean isMultipleAlphaNumeric = false;
				while(i < password.length())
				{
					if(isNumeric(password.charAt(i)) ^ isNumeric(password.charAt(i-1)))
					{
						if(flag)
						{
							isMultipleAlphaNumeric = true;
							break;
						}
						flag = true;
					}
					i++;
				}
				if(!isMultipleAlphaNumeric)
				{
					onlyNumberBuilder = new StringBuilder();
					noneNumbersBuilder = new StringBuilder();
					for(int index=0; index<password.length(); ++index)
					{
						char ch = password.charAt(index);
						if(ch >= '0' && ch <= '9')
						{
							onlyNumberBuilder.append(ch);
						}
						else
						{
							noneNumbersBuilder.append(ch);
						}
					}
					onlyNumbers = onlyNumberBuilder.toString();
					noneNumbers = noneNumbersBuilder.toString();
					boolean isOnlyNumberConsecutive = false;
					if(onlyNumbers.length() >= 2)
					{
						int index = 0;
						for(;index < onlyNumbers.length(); ++index)
						{
							// Each char code is compared with the first code plus its offset, so
							// "123" matches as ascending, and the second loop catches descending
							// parts such as "987".
							if(onlyNumbers.charAt(index) != onlyNumbers.charAt(0) + index )
							{
								break;
							}
						}
						if (index == onlyNumbers.length())
						{
							isOnlyNumberConsecutive = true;
						}
						if(!isOnlyNumberConsecutive)
						{
							for(index = 0;index < onlyNumbers.length(); ++index)
							{
								if(onlyNumbers.charAt(index) != onlyNumbers.charAt(0) - index )
								{
									break;
								}
							}
							if (index == onlyNumbers.length())
							{
								isOnlyNumberConsecutive = true;
							}
						}
					}
					boolean isNoneNumberConsecutive = false;
					if(noneNumbers.length() >= 2)
					{
						int index = 0;
						for(;index < noneNumbers.length(); ++index)
						{
							if(noneNumbers.charAt(index) != noneNumbers.charAt(0) + index )
							{
								break;
							}
						}
						if (index == noneNumbers.length())
						{
							isNoneNumberConsecutive = true;
						}
						if(!isNoneNumberConsecutive)
						{
							for(index = 0;index < noneNumbers.length(); ++index)
							{
								if(noneNumbers.charAt(index) != noneNumbers.charAt(0) - index )
								{
									break;
								}
							}
							if (index == noneNumbers.length())
							{
								isNoneNumberConsecutive = true;
							}
						}
					}
					// Example: "abc123" splits into the ascending runs "abc" and "123" with one
					// boundary and is rejected, while "abd123" passes because "abd" is not a run.
					if(isOnlyNumberConsecutive && isNoneNumberConsecutive)
					{
						result.setValid(false);
					}
				}
			}
		}

		// One consecutive-characters reason covers both the repeated and the run failures.
		if (!result.isValid())
		{
			result.addFailureReason(new PasswordRuleResultReason(R.string.strConsecutiveCharactersNotAllowed));
		}

		return result;
	}

	private boolean isNumeric(char ch)
	{
		if (ch >= '0' && ch <= '9')
		{
			return true;
		}
		return false;
	}
}
