package com.pelvaro.work.offlinepassword;

import android.text.TextUtils;

import com.tellelin.R;

/**
 * Numeric-only rule. Null or empty passwords fail, as does any digit appearing three times
 * ("112131") or any three-digit run stepping by one either way ("456", "654").
 */
public class NumberPasswordStrongComplexityRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData data) {

		PasswordRuleResult result = new PasswordRuleResult(true);
		String passWord = data.getPassword();
		if (!TextUtils.isEmpty(passWord)) {
			// No digit may occur more than twice and no three consecutive digits may appear in sequence
			if (isNumberOccurringMoreThanTwoTimes(passWord) || hasThreeConsecutiveNumbers(passWord)) {
				result.setValid(false);
			}
		} else {
			result.setValid(false);
		}

		// Pass the string resource id for "Numeric password
		// cannot have more than two occurrences of the same number and should not have three consecutive digits in the sequence"
		if (!result.isValid()) {
			result.addFailureReason(new PasswordRuleResultReason(R.string.strNumberRepeatingThriceOrThreeConsecutiveNumbersNotAllowed));
		}
		return result;
	}

	private boolean isNumberOccurringMoreThanTwoTimes(String passWord)
	{
		int numberOccurence[] = new int[10];
		for (char ch : passWord.toCharArray()) {
			// Indexes by ch - '0', so every character must be a digit '0'-'9'.
			if (++numberOccurence[(ch - '0')] > 2) return true;
		}
		return false;
	}

	private boolean hasThreeConsecutiveNumbers(String passWord)
	{
		// Passwords shorter than three characters never enter the loop.
		for (int i = 0; i < passWord.length() - 2; ++i) {
			if (isConsecutive(passWord.charAt(i), passWord.charAt(i + 1), passWord.charAt(i + 2))) return true;
		}
		return false;
	}

	private boolean isConsecutive(int digit1, int digit2, int digit3)
	{
		// Compares character codes, which for digits differ exactly as their values do:
		// '7','8','9' gives 1, 1, 2. The third check rejects "787".
		return Math.abs(digit1 - digit2) == 1 && Math.abs(digit2 - digit3) == 1 && Math.abs(digit1 - digit3) == 2;
	}
}
