/*
 * Fails a password if any character value repeats and adds the unique-characters reason; a null or
 * empty password passes.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

public class UniqueCharacterRule extends PasswordRule
{
	@Override
	PasswordRuleResult validate(PasswordData data) {
		PasswordRuleResult result = new PasswordRuleResult(true);
		String passWord = data.getPassword();
		if (passWord != null && passWord.length() > 0) {
			// One flag per possible char value.
			boolean[] uniqueCharCheckerArray = new boolean[Character.MAX_VALUE + 1];
			for (int i = 0; i < passWord.length(); i++) {
				if (uniqueCharCheckerArray[passWord.charAt(i)] == true) {
					result.setValid(false);
					// The first repeat decides the result: for "abca" the loop stops at index 3.
					break;
				} else {
					uniqueCharCheckerArray[passWord.charAt(i)] = true;
				}
			}

			if (!result.isValid()) {
				result.addFailureReason(new PasswordRuleResultReason(R.string.strAllcharactersShouldbeUnique));
			}
		}
		return result;
	}
}
