/*
 * Collects rules keyed by their class and runs them against one PasswordData. Adding a second rule
 * of the same class replaces the first. Rules run in HashMap order, not in the order they were
 * added.
 */
package com.pelvaro.work.offlinepassword;

import java.util.HashMap;
import java.util.Map;

public class PasswordRuleBuilder
{
	StringBuilder sb;
	Map<Class<? extends PasswordRule>, PasswordRule> rules;

	public PasswordRuleBuilder() {
		sb = new StringBuilder();
		rules = new HashMap<Class<? extends PasswordRule>, PasswordRule>();
	}

	public void addPasswordRule(PasswordRule rule) {
		if (rule != null) rules.put(rule.getClass(), rule);
	}

	/**
	 * Stops at the first rule that fails, and returns true when no rules are set.
	 */
	public boolean applyRules(PasswordData data) {
		boolean result = true;
		if (!rules.isEmpty()) {
			for (Map.Entry<Class<? extends PasswordRule>, PasswordRule> rule : rules.entrySet()) {
				if (result) {
					result &= rule.getValue().validate(data).isValid();
				} else {
					break;
				}
			}
		}
		return result;
	}

	public PasswordRuleResult applyRulesAndReturnFailures(PasswordData data) {
		return applyRulesAndReturnFailures(data, true);
	}

	/**
	 * With stopOnFailingRule true, stops after the first failing rule. With false, runs every rule
	 * and gathers all their reasons into one result. No rules gives a valid result with no
	 * reasons.
	 */
	public PasswordRuleResult applyRulesAndReturnFailures(PasswordData data, boolean stopOnFailingRule) {
		boolean isValid = true;
		PasswordRuleResult result = new PasswordRuleResult(true);

		if (!rules.isEmpty()) {
			for (Map.Entry<Class<? extends PasswordRule>, PasswordRule> rule : rules.entrySet()) {
				if (isValid || !stopOnFailingRule) {
					PasswordRuleResult ruleResult = rule.getValue().validate(data);
					if (!ruleResult.isValid()) {
						result.addFailureReasons(ruleResult.getFailureReasons());
					}
					isValid &= ruleResult.isValid();
				} else {
					break;
				}
			}
			result.setValid(isValid);
		}
		return result;
	}
}
