/*
 * Password rule that checks which character classes a password contains, based on a bit mask of
 * required classes. The constructor picks one of three modes: every required class present, at
 * least a given number of them present, or exclusive, where required classes must appear and all
 * other listed classes must be absent. Each class test is a regular-expression match over the
 * whole password, and every failure gives the same complexity reason.
 */
package com.pelvaro.work.offlinepassword;

import com.tellelin.R;

public class MultipleCharacterSetsPasswordRule extends PasswordRule {
	private int m_Charachter_Mask = 0;
	final static int NUMBER				= 0x0001;
	final static int LOWERCASE				= 0x0002;
	final static int UPPERCASE			= 0x0004;
	final static int ANYCASE				= 0x0008;//any letter
	final static int ANY_ALPHABET_OR_SPECIAL_CHAR = 0x0020;//any letter or special character
	final static int SPECIAL_CHARACTERS	= 0x0010;

	/**
	 * Classes are checked in this order, which matters in the all-required mode because it stops
	 * at the first missing class.
	 */
	final static int[] sAllRules = {NUMBER, LOWERCASE, UPPERCASE, ANYCASE, ANY_ALPHABET_OR_SPECIAL_CHAR, SPECIAL_CHARACTERS};

	private static final String allowedSet1 = "~!@#$%^&*_-`|{}():;'<>,.?=/";
	/**
	 * These strings go inside regex character classes, so the backslashes escape the plus sign and
	 * the backslash; allowedSet4 holds the double quote.
	 */
	private static final String allowedSet2 = "\\+";
	private static final String allowedSet3 = "\\\\";
	private static final String allowedSet4 = "\"";

	private int m_typesOfCharacters = 0;
	private boolean m_excludeOtherChars = false;
	
	MultipleCharacterSetsPasswordRule(int chars_mask)
	{
		m_Charachter_Mask = chars_mask;
	}
	
	MultipleCharacterSetsPasswordRule(int chars_mask, int typesOfChars)
	{
		m_Charachter_Mask = chars_mask;
		m_typesOfCharacters = typesOfChars;
	}
	
	MultipleCharacterSetsPasswordRule(int chars_mask, boolean excludeOtherStrings)
	{
		m_Charachter_Mask = chars_mask;
		m_excludeOtherChars = excludeOtherStrings;
	}
	
	private boolean checkCharacterTypeRequired(int type)
	{
		// Example: with mask NUMBER | ANYCASE (0x09), LOWERCASE (0x02) gives 0 and is not
		// required, while NUMBER gives 1.
		return (type & m_Charachter_Mask) > 0;
	}
	
	private boolean checkCharacterTypePresent(int type, String password)
	{
		switch (type)
		{
		case NUMBER:
			return password.matches(".*[" + "0-9" + "]+.*");
		case LOWERCASE:
			// Besides a-z, codes 0xDF to 0xFF count as lowercase, and below, codes 0xC0 to 0xDE
			// count as uppercase.
			return password.matches(".*[" + "a-z\\xdf-\\xff" + "]+.*");
		case UPPERCASE:
			return password.matches(".*[" + "A-Z\\xc0-\\xde" + "]+.*");
		case ANYCASE:
			return (password.matches(".*[" + "A-Z\\xc0-\\xde" + "]+.*") 
					|| password.matches(".*[" + "a-z\\xdf-\\xff" + "]+.*"));
		case ANY_ALPHABET_OR_SPECIAL_CHAR:
			return (password.matches(".*[" + "A-Z\\xc0-\\xde" + "]+.*") 
					|| password.matches(".*[" + "a-z\\xdf-\\xff" + "]+.*")
					|| password.matches(".*[" + allowedSet1 + "]+.*")
					|| password.matches(".*[" + allowedSet2 + "]+.*")
					|| password.matches(".*[" + allowedSet3 + "]+.*")
					|| password.matches(".*[" + allowedSet4 + "]+.*"));
		case SPECIAL_CHARACTERS:
			return (password.matches(".*[" + allowedSet1 + "]+.*") 
					|| password.matches(".*[" + allowedSet2 + "]+.*")
					|| password.matches(".*[" + allowedSet3 + "]+.*")
					|| password.matches(".*[" + allowedSet4 + "]+.*"));
		default:
			return false;
		}
	}
	
	@Override
	PasswordRuleResult validate(PasswordData passwordData) {
		boolean ruleSataisfied;
		
		String password = passwordData.getPassword();
		
		if (!m_excludeOtherChars) 
		{
			int distinctCharcterSetMatched = 0;
			int distinctCharcterSetRequired = 0;
			
			for (int i : sAllRules)
			{
				if (checkCharacterTypeRequired(i))
				{
					distinctCharcterSetRequired++;
					if (checkCharacterTypePresent(i, password))
						distinctCharcterSetMatched++;
					else
					{
						// Without a required count the loop can stop at the first missing class,
						// because the matched count already falls short of the required count.
						if (m_typesOfCharacters <= 0)
							break;
					}
				}
			}
			
			if ( m_typesOfCharacters > 0)
			{
				// Example: the four-class mask with a count of 4 and "Abc1" matches NUMBER,
				// LOWERCASE and UPPERCASE but no special character, so 3 < 4 fails.
				ruleSataisfied = m_typesOfCharacters <= distinctCharcterSetMatched;
			}
			else
			{
				ruleSataisfied = (distinctCharcterSetMatched == distinctCharcterSetRequired);
			}
		}
		else
		{
			ruleSataisfied = checkExclusiveCharset(passwordData);
		}
		
		PasswordRuleResult result;
		if (!ruleSataisfied)
		{
			result = new PasswordRuleResult(false);
			result.addFailureReason(new PasswordRuleResultReason(R.string.strComplexityError));			
		}
		else
		{
			result = new PasswordRuleResult(true);
		}
		
		return result;
	}

	/**
	 * Example: with mask NUMBER, "1234" passes because no other class is found, while "12a4" fails
	 * because LOWERCASE is present but not required.
	 */
	boolean checkExclusiveCharset(PasswordData passwordData) {
		String password = passwordData.getPassword();
		for (int i : sAllRules)
		{
			if (checkCharacterTypeRequired(i))
			{
				if (!checkCharacterTypePresent(i, password))
				{
					return false;
				}
			}
			else
			{
				if (checkCharacterTypePresent(i, password))
				{
					return false;
				}
			}
		}
		return true;
	}
	

}
