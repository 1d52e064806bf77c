/*
 * Carries a rule's verdict and the list of reasons it failed. The builder merges several of these
 * results into one.
 */
package com.pelvaro.work.offlinepassword;

import java.util.ArrayList;
import java.util.List;

public class PasswordRuleResult
{
	private boolean isValid = false;

	private List<PasswordRuleResultReason> failureReasons = new ArrayList<PasswordRuleResultReason>();

	PasswordRuleResult(boolean isValid) {
		this.isValid = isValid;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

	public List<PasswordRuleResultReason> getFailureReasons() {
		return failureReasons;
	}

	/**
	 * Replaces the list with the caller's own, so any later adds go into that list.
	 */
	public void setFailureReasons(List<PasswordRuleResultReason> failureReasons) {
		this.failureReasons = failureReasons;
	}

	public void addFailureReasons(List<PasswordRuleResultReason> failureReasons) {
		this.failureReasons.addAll(failureReasons);
	}

	public void addFailureReason(PasswordRuleResultReason failureReason) {
		this.failureReasons.add(failureReason);
	}

	/**
	 * Throws IndexOutOfBoundsException when no reason has been added, so check getFailureReasons
	 * first.
	 */
	public PasswordRuleResultReason getFirstFailureReason() {
		return getFailureReasons().get(0);
	}

	public void clearFailureReasons() {
		this.failureReasons.clear();
	}
}
