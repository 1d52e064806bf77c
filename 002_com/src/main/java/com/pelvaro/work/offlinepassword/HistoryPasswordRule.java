/*
 * Password rule that rejects a new password equal to one of the most recent stored history
 * entries, giving a PIN-specific or a general reason.
 */
package com.pelvaro.work.offlinepassword;

import com.pelvaro.work.Utils;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecretKeyDecryptor;
import com.tellelin.R;

import java.util.ArrayList;
import java.util.Arrays;

public class HistoryPasswordRule extends PasswordRule {
    private static final Logger logger = Logger.getLogger("HistoryPasswordRule");
	int m_HistorySize;
	public HistoryPasswordRule(int history_size)
	{
		m_HistorySize = history_size;
	}

	@Override
	PasswordRuleResult validate(PasswordData passwordData) 
	{
		PasswordRuleResult result = new PasswordRuleResult(true);
		ArrayList<SiteHelper.OfflinePasswordHistoryDetail> history = passwordData.getPasswordHistory();
		if (history != null && !history.isEmpty())
		{
			//check if the password matches with any of the passwords in history
			int length = Math.min(history.size(), m_HistorySize);
			for (int i = 0; i < length; ++i)
			{
				SiteHelper.OfflinePasswordHistoryDetail h_detail = history.get(i);
				byte[] textBytes = null;
				if (h_detail.getSalt() != null)
				{
					// Each entry is decrypted using the candidate password with that entry's salt
					// and iteration count. Plaintext bytes equal to the candidate's bytes mean the
					// password was used before, and a null plaintext counts as no match.
					SecretKeyDecryptor hashdecryptor = new SecretKeyDecryptor(passwordData.getPassword().toCharArray(), h_detail.getSalt(), 
							h_detail.getIterationCount());
					textBytes = hashdecryptor.getPlainText(h_detail.getPassword());
					if (textBytes != null)
					{
	                    byte[] new_textBytes = Utils.convertStringToBytes(passwordData.getPassword());
	                    if (new_textBytes != null && Arrays.equals(textBytes, new_textBytes))
	                    {
	                        result.setValid(false);
	                        break;
	                    }
					}
				}
				else
				{
				    // An entry without a salt cannot be compared, so it is logged and skipped and
				    // the rule does not fail because of it.
				    logger.e("Saved Password History entry doesn't contain salt");
				}
			}
		}
		if (!result.isValid())
		{
			if (passwordData.isPasswordNumeric())
				result.addFailureReason(new PasswordRuleResultReason(R.string.strhistoryErrorPIN));
			else
				result.addFailureReason(new PasswordRuleResultReason(R.string.strhistoryError));
		}
		return result;
	}

}
