package com.pelvaro.work.offlinepassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelvaro.work.database.helpers.OfflinePasswordHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.accountservice.AccountServicesClient;
import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.tellelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumMap;

import standin.services.StoreServerStandIn;

/**
 * V6: the offline PIN rules that the store's account sends (PASSCODE_* properties of the roaming
 * account), as account creation reads them and the PIN screen checks a new PIN against them.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePasswordRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private EnumMap<PasswordRules.Rules, String> accountRules(StoreServerStandIn store) throws Exception {
        return new AccountServicesClient(store.getAddress(), null, new HttpRequestParameters())
                .GetAccountRecord(new DSClientExecutionContext(null, context)).getDefaultAccount().getPasswordRules();
    }

    /** The reason the PIN screen shows, or null when the PIN is accepted. */
    private String refusal(String pin, EnumMap<PasswordRules.Rules, String> rules) {
        try {
            OfflinePasswordHelper.checkPasswordRules(pin, null, rules);
            return null;
        } catch (OfflinePasswordException e) {
            return e.getFailureReason(context);
        }
    }

    @Test
    public void strongNumericPinHasTheExactLengthAndNoRunsOrRepeats() throws Exception {
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.accountProperties.put("PASSCODE_STRENGTH", "Strong");
            store.accountProperties.put("PASSCODE_MIN_LENGTH", "6");
            EnumMap<PasswordRules.Rules, String> rules = accountRules(store);

            assertNull(refusal("135790", rules));
            assertEquals(context.getString(R.string.strOfflinePasswordMinlength, 6), refusal("13579", rules));
            assertEquals(context.getString(R.string.strOfflinePasswordMaxlength, 6), refusal("1357902", rules));
            String numericStrong = context.getString(R.string.strComplexityErrorNumericStrong);
            assertEquals(numericStrong, refusal("145690", rules));
            assertEquals(numericStrong, refusal("113579", rules));
            assertEquals(numericStrong, refusal("13a579", rules));
        }
    }

    @Test
    public void complexPasswordNeedsEveryCharacterSet() throws Exception {
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.accountProperties.put("PASSCODE_COMPLEXITY", "Complex");
            EnumMap<PasswordRules.Rules, String> rules = accountRules(store);

            assertNull(refusal("Abc123!xyz", rules));
            assertEquals(context.getString(R.string.strComplexityError), refusal("abc123xyz", rules));
        }
    }

    @Test
    public void aRuleNamedInLowerCaseKeepsTheStoresValue() throws Exception {
        try (StoreServerStandIn store = new StoreServerStandIn(0)) {
            store.accountProperties.put("passcode_min_length", "8");

            assertEquals("8", accountRules(store).get(PasswordRules.Rules.PASSCODE_MIN_LENGTH));
        }
    }
}
