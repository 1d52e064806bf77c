/*
 * Base class for the password rules. A subclass either overrides validate or supplies auxiliary
 * rules, which the default validate runs in list order.
 */
package com.pelvaro.work.offlinepassword;

import com.pelvaro.work.database.AndroidDatabaseHelper;

import java.util.List;

public abstract class PasswordRule
{
	protected AndroidDatabaseHelper m_helper;

	PasswordRule(AndroidDatabaseHelper helper) {
		this.m_helper = helper;
	}

	PasswordRule() {}

	/**
	 * Stops at the first failing auxiliary rule and returns that rule's result with its reasons.
	 * With no auxiliary rules the result is valid.
	 */
	PasswordRuleResult validate(PasswordData data) {
		PasswordRuleResult result = new PasswordRuleResult(true);
		List<PasswordRule> auxRules = getAuxillaryRules();
		if (auxRules != null && !auxRules.isEmpty()) {
			for (PasswordRule aRule : auxRules) {
				if (result.isValid()) {
					result = aRule.validate(data);
				} else {
					break;
				}
			}
		}
		return result;
	}

	List<PasswordRule> getAuxillaryRules() {
		return null;
	}
}
