/*
 * Builds the sub-rules for a password policy and, when validation fails, reports the policy as one
 * message. Callers set a complexity, or a type plus a strength, through the overloaded add
 * methods; each call overwrites only its own field. A non-null complexity takes precedence over
 * type and strength in isNumeric, getAuxillaryRules and validate.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

import java.util.ArrayList;
import java.util.List;

public class ComplexityPasswordRule extends PasswordRule {

	/**
	 * Passed along with the mask used for COMPLEX and STRONG, which combines exactly four
	 * character sets.
	 */
	private static final int PASSWORD_COMPLEXITY_COMPLEX_CHARACTER_SET_REQUIRED = 4;
	public enum PasswordComplexity {NUMERIC, ALPHANUMERIC, COMPLEX};
	public enum PasswordType {NUMERIC, ALPHANUMERIC};
	public enum PasswordStrength {LOW, MEDIUM, HIGH, STRONG};
	
	private PasswordComplexity m_complexity;
	private PasswordType m_type;
	private PasswordStrength m_strength;
	
	
	/**
	 * Setting a complexity makes any type and strength set here ignored by every method below.
	 */
	public void add(PasswordComplexity cmplx)
	{
		m_complexity = cmplx;
	}
	
	public void add(PasswordType type)
	{
		m_type = type;
	}
	
	public void add(PasswordStrength strength)
	{
		m_strength = strength;
	}
	
	public boolean isNumeric()
	{
		// With no complexity and no type, m_type is null, which is not ALPHANUMERIC, so the policy
		// counts as numeric.
		if (m_complexity != null)
			return m_complexity == PasswordComplexity.NUMERIC;
		else
			return m_type != PasswordType.ALPHANUMERIC;
	}

	@Override
	List<PasswordRule> getAuxillaryRules()
	{
		List<PasswordRule> rules = new ArrayList<PasswordRule>();
		if (m_complexity != null)
		{
			switch (m_complexity) {
			case NUMERIC:
				rules.add(new MultipleCharacterSetsPasswordRule( 
						MultipleCharacterSetsPasswordRule.NUMBER));
				break;
			case ALPHANUMERIC:
				rules.add(new MultipleCharacterSetsPasswordRule( 
						MultipleCharacterSetsPasswordRule.ANYCASE | MultipleCharacterSetsPasswordRule.NUMBER));
				break;
			case COMPLEX:
				rules.add(new MultipleCharacterSetsPasswordRule( 
						MultipleCharacterSetsPasswordRule.SPECIAL_CHARACTERS | MultipleCharacterSetsPasswordRule.UPPERCASE
								| MultipleCharacterSetsPasswordRule.LOWERCASE | MultipleCharacterSetsPasswordRule.NUMBER, 
						PASSWORD_COMPLEXITY_COMPLEX_CHARACTER_SET_REQUIRED));
				break;
			}
		}
		else
		{
			// Without a complexity, m_strength must be set: switching on a null enum throws
			// NullPointerException. A null type falls to the numeric branch.
			if (m_type == PasswordType.ALPHANUMERIC)
			{
				switch (m_strength) {
				case LOW:
					rules.add(new MultipleCharacterSetsPasswordRule( 
							MultipleCharacterSetsPasswordRule.NUMBER | MultipleCharacterSetsPasswordRule.ANY_ALPHABET_OR_SPECIAL_CHAR));
					break;
				case MEDIUM:
					rules.add(new MultipleCharacterSetsPasswordRule( 
							MultipleCharacterSetsPasswordRule.NUMBER | MultipleCharacterSetsPasswordRule.ANY_ALPHABET_OR_SPECIAL_CHAR));
					// MEDIUM and HIGH both add this rule; HIGH differs only in also setting the
					// UPPERCASE and LOWERCASE flags in its mask.
					rules.add(new AlphaNumericMediumRule());
					break;
				case HIGH:
					rules.add(new MultipleCharacterSetsPasswordRule( 
							MultipleCharacterSetsPasswordRule.ANY_ALPHABET_OR_SPECIAL_CHAR | MultipleCharacterSetsPasswordRule.NUMBER
									| MultipleCharacterSetsPasswordRule.UPPERCASE | MultipleCharacterSetsPasswordRule.LOWERCASE));
					rules.add(new AlphaNumericMediumRule());
					break;
				case STRONG:
					rules.add(new MultipleCharacterSetsPasswordRule( 
							MultipleCharacterSetsPasswordRule.SPECIAL_CHARACTERS | MultipleCharacterSetsPasswordRule.UPPERCASE
									| MultipleCharacterSetsPasswordRule.LOWERCASE | MultipleCharacterSetsPasswordRule.NUMBER, 
							PASSWORD_COMPLEXITY_COMPLEX_CHARACTER_SET_REQUIRED));
					break;
				}
			}
			else
			{
				// Every numeric policy gets this numbers-only rule, whatever its strength.
				rules.add(new MultipleCharacterSetsPasswordRule(
						MultipleCharacterSetsPasswordRule.NUMBER, true));
				// Cases fall through on purpose. STRONG adds the strong, high and consecutive
				// rules; HIGH adds high and consecutive; MEDIUM adds only consecutive; LOW adds
				// nothing more.
				switch (m_strength) {
				case STRONG:
					rules.add(new NumberPasswordStrongComplexityRule());
				case HIGH:
					rules.add(new NumberPasswordHighComplexityRule());
				case MEDIUM:
					rules.add(new ConsecutiveCharactersRule());
					break;
				case LOW:
				default:
					break;
				}
			}
		}
		
		return rules;
	}
	
	@Override
	PasswordRuleResult validate(PasswordData passwordData) {
		PasswordRuleResult result = super.validate(passwordData);
		if (!result.isValid())
		{
			// Reasons from the base validation are dropped, so a failure reports only the single
			// message for the configured policy.
			result.clearFailureReasons();
			if (m_complexity != null)
			{
				// The complexity message is used for all three complexity levels.
				result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityError));
			}
			else if (m_type ==  PasswordType.ALPHANUMERIC)
			{
				switch (m_strength) {
				case LOW:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericLow));
					break;
				case MEDIUM:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericMedium));
					break;
				case HIGH:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericHigh));
					break;
				case STRONG:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorAlphanumericStrong));
					break;
				}
				
			}
			else
			{
				// This branch also serves a null type, matching the numeric rules built in
				// getAuxillaryRules.
				switch (m_strength) {
				case LOW:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericLow));
					break;
				case MEDIUM:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericMedium));
					break;
				case HIGH:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericHigh));
					break;
				case STRONG:
					result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityErrorNumericStrong));
					break;
				}
			}
		}
		// A valid result is returned with its reasons left as the base validation set them.
		return result;
	}
}
