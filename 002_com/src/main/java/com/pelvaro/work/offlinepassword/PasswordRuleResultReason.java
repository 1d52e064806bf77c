/*
 * Names one failure by a string resource id, as the rules pass R.string values, plus optional
 * arguments.
 */
package com.pelvaro.work.offlinepassword;

public class PasswordRuleResultReason
{
	private int id;

	protected Object args[] = null;

	/**
	 * Leaves args null.
	 */
	public PasswordRuleResultReason(int reasonId) {
		this.id = reasonId;
	}

	public PasswordRuleResultReason(int reasonId, Object... args) {
		this.id = reasonId;
		this.args = args;
	}

	public int getId() {
		return id;
	}

	public Object[] getArgs() {
		return args;
	}
}
