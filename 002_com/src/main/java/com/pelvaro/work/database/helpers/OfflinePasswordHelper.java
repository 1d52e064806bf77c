/*
 * Stores each profile's offline password rules as key/value rows in OfflinePasswordTable and reads
 * them back into an EnumMap keyed by Rules. The other methods interpret that map: strength,
 * whether the passcode is numeric or complex, and the minimum length. checkPasswordRules builds
 * rule objects from the same map and throws OfflinePasswordException with the failure reasons when
 * a candidate password breaks them. Values are stored as raw strings and parsed only when read, so
 * a malformed value surfaces as a parse exception in whichever reader touches it.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper.OfflinePasswordHistoryDetail;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.exception.OfflinePasswordException;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule;
import com.pelvaro.work.offlinepassword.ComplexityPasswordRule.PasswordStrength;
import com.pelvaro.work.offlinepassword.HistoryPasswordRule;
import com.pelvaro.work.offlinepassword.LengthPasswordRule;
import com.pelvaro.work.offlinepassword.PasswordData;
import com.pelvaro.work.offlinepassword.PasswordRuleBuilder;
import com.pelvaro.work.offlinepassword.PasswordRuleResult;
import com.pelvaro.work.offlinepassword.PasswordRules.Rules;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map.Entry;

public class OfflinePasswordHelper
{

    /**
     * Implemented by callers to learn that a password expiry dialog was cancelled; nothing in this
     * class invokes it.
     */
    public interface PasswordExpiryDialogCancelCallback
    {
        public void onPasswordExpiryDialogCancelled();
    }

    /**
     * inserting offline password rules
     * @param database
     * @param profileId
     * @param rules
     * @param value
     */
    protected static void insertOfflinePasswordDetails(SQLiteDatabase database, int profileId, Rules rules, String value) {
        // Adds one row and deletes nothing, and the caller owns the database and any transaction,
        // so calling it twice with the same rule leaves two rows for that key.
        ContentValues rulesDetails = new ContentValues();
        rulesDetails.put("Key", rules.name());
        rulesDetails.put("Value", value);
        rulesDetails.put("ProfileId", profileId);
        database.insert("OfflinePasswordTable", null, rulesDetails);
    }

    /**
     * update offline password rules
     */
    public static void updateOfflinePasswordDetails(AndroidDatabaseHelper helper, int profileId,
            EnumMap<Rules, String> rules) {
        // Replaces a profile's whole rule set: delete, then insert one row per map entry, inside
        // one transaction. Passing null rules just clears the profile.
        final SQLiteDatabase sqDb = helper.getWritableDatabase();

        try
        {
            sqDb.beginTransaction();
            sqDb.delete("OfflinePasswordTable", "ProfileId = ?", new String[] { Long.toString(profileId) });
            if (rules != null)
            {
                for (Entry<Rules, String> entry : rules.entrySet())
                {
                    final ContentValues rulesDetails = new ContentValues();
                    rulesDetails.put("Key", entry.getKey().name());
                    rulesDetails.put("Value", entry.getValue());
                    rulesDetails.put("ProfileId", profileId);
                    sqDb.insert("OfflinePasswordTable", null, rulesDetails);
                }
            }
            // If anything before this throws, endTransaction in the finally block rolls back, so
            // the old rows and the delete are undone together.
            sqDb.setTransactionSuccessful();
        } finally
        {
            sqDb.endTransaction();
        }
    }

    /**
     * clear offline password rules
     * @param helper
     * @param profileId
     */
    public static void clearOfflinePasswordRules(AndroidDatabaseHelper helper, int profileId)
    {
        final SQLiteDatabase sqDb = helper.getWritableDatabase();
        // Has the same effect as updateOfflinePasswordDetails with null rules, but runs without a
        // transaction.
        sqDb.delete("OfflinePasswordTable", "ProfileId = ?", new String[] { Long.toString(profileId) });
    }


    public static EnumMap<Rules, String> getOfflinePasswordDetails(AndroidDatabaseHelper helper, int profileId)
    {
        EnumMap<Rules, String> rules = new EnumMap<Rules, String>(Rules.class);
        final SQLiteDatabase sqDb = helper.getDatabase();
        Cursor cursor;
        cursor = sqDb.query("OfflinePasswordTable", new String[] { "Key", "Value" }, "ProfileId = ?",
                new String[] { String.valueOf(profileId) }, null, null, null);
        // No rows for the profile means an empty map, not null.
        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                // Keys were written with Rules.name(), so valueOf must match them exactly; an
                // unknown key string throws IllegalArgumentException. If a key appears twice, the
                // later row overwrites the earlier one in the map.
                rules.put(
                        Rules.valueOf(cursor.getString(cursor.getColumnIndex("Key"))),
                        cursor.getString(cursor.getColumnIndex("Value")));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return rules;
    }


    public static PasswordStrength getOfflinePasswordStrength(EnumMap<Rules, String> rules)
            throws IllegalArgumentException
    {

        // A missing entry throws. The value is trimmed and upper-cased with Locale.ENGLISH, so "
        // high " parses as HIGH. An unparsable name throws IllegalArgumentException from valueOf,
        // and any parsed constant other than the three tested falls through to LOW.
        final String profilePwdStrength = rules.get(Rules.PASSCODE_STRENGTH);
        if (profilePwdStrength == null)
        {
            throw new IllegalArgumentException("Rules does not contain passcode strength");
        } else
        {
            if (ComplexityPasswordRule.PasswordStrength
                    .valueOf(profilePwdStrength.trim().toUpperCase(Locale.ENGLISH)) == ComplexityPasswordRule.PasswordStrength.STRONG)
            {
                return ComplexityPasswordRule.PasswordStrength.STRONG;

            } else if (ComplexityPasswordRule.PasswordStrength
                    .valueOf(profilePwdStrength.trim().toUpperCase(Locale.ENGLISH)) == ComplexityPasswordRule.PasswordStrength.HIGH)
            {
                return ComplexityPasswordRule.PasswordStrength.HIGH;
            } else if (ComplexityPasswordRule.PasswordStrength
                    .valueOf(profilePwdStrength.trim().toUpperCase(Locale.ENGLISH)) == ComplexityPasswordRule.PasswordStrength.MEDIUM)
            {
                return ComplexityPasswordRule.PasswordStrength.MEDIUM;
            } else
                //default is LOW
                return ComplexityPasswordRule.PasswordStrength.LOW;
        }
    }

    /**
     * delete off-line password rules for a given profile
     *
     * @param sqDb
     */

    public static void onDeleteProfile(final SQLiteDatabase sqDb, final int profileId)
    {
        sqDb.delete("OfflinePasswordTable", "ProfileId = ?", new String[] { Long.toString(profileId) });
    }

    public static boolean isOfflinePasswordNumeric(EnumMap<Rules, String> rules)
    {
        String pwdComplexity = null;
        // Stays true when a stored value cannot be parsed
        boolean isNumeric = true;
        try
        {
            // PASSCODE_TYPE wins when present. Only an empty or missing type falls back to
            // PASSCODE_COMPLEXITY. For example, type "alphanumeric" gives false, while an empty
            // type with complexity "numeric" gives true.
            pwdComplexity = rules.get(Rules.PASSCODE_TYPE);
            if (TextUtils.isEmpty(pwdComplexity))
            {
                if (ComplexityPasswordRule.PasswordComplexity
                        .valueOf(rules.get(Rules.PASSCODE_COMPLEXITY).trim().toUpperCase(Locale.ENGLISH)) != ComplexityPasswordRule.PasswordComplexity.NUMERIC)
                    isNumeric = false;
            } else
            {
                if (ComplexityPasswordRule.PasswordType.valueOf(pwdComplexity.trim().toUpperCase(Locale.ENGLISH)) != ComplexityPasswordRule.PasswordType.NUMERIC)
                    isNumeric = false;
            }

        } catch (IllegalArgumentException e)
        {
            // A parse failure is logged and swallowed, so the method still returns true.
            e.printStackTrace();
        }

        return isNumeric;
    }

    public static boolean isOfflinePasswordComplex(EnumMap<Rules, String> rules)
    {
        String pwdComplexity = null;
        boolean isComplex = false;
        try
        {
            // Here PASSCODE_COMPLEXITY is checked first, the reverse of isOfflinePasswordNumeric.
            // With no complexity value, a passcode counts as complex only if its type is
            // ALPHANUMERIC and its strength is STRONG.
            pwdComplexity = rules.get(Rules.PASSCODE_COMPLEXITY);
            if (TextUtils.isEmpty(pwdComplexity))
            {
                // The non-short-circuit & evaluates both valueOf calls. An unparsable strength
                // therefore throws even when the type is not ALPHANUMERIC, and the catch below
                // turns that into false.
                isComplex =
                        ComplexityPasswordRule.PasswordType.valueOf(rules.get(Rules.PASSCODE_TYPE)
                                .trim()
                                .toUpperCase(Locale.ENGLISH)) == ComplexityPasswordRule.PasswordType.ALPHANUMERIC
                                & ComplexityPasswordRule.PasswordStrength.valueOf(rules.get(Rules.PASSCODE_STRENGTH)
                                .trim()
                                .toUpperCase(Locale.ENGLISH)) == ComplexityPasswordRule.PasswordStrength.STRONG;
            } else
            {
                if (ComplexityPasswordRule.PasswordComplexity
                        .valueOf(pwdComplexity.trim().toUpperCase(Locale.ENGLISH)) == ComplexityPasswordRule.PasswordComplexity.COMPLEX)
                    isComplex = true;

            }
        } catch (IllegalArgumentException e)
        {
            //ignore
        }

        return isComplex;
    }

    public static int getOfflinePasswordMinLength(EnumMap<Rules, String> rules)
    {
        String offlinePasswordLength = rules.get(Rules.PASSCODE_MIN_LENGTH);
        // A missing, empty or non-numeric value yields 6. For example, "8" gives 8 and "abc" gives
        // 6. The parsed number is not range-checked.
        int passwordLength = 6;
        try
        {
            if (!TextUtils.isEmpty(offlinePasswordLength))
            {
                passwordLength = Integer.parseInt(offlinePasswordLength);
            }
        } catch (NumberFormatException e)
        {
            // use default 6 as the data is corrupted.
        }
        return passwordLength;

    }

    public static void checkPasswordRules(String password,
            ArrayList<OfflinePasswordHistoryDetail> oldPasswordList,
            EnumMap<Rules, String> rules) throws OfflinePasswordException
    {
        // With null or empty rules no check runs and any password is accepted.
        if (rules != null && !rules.isEmpty())
        {
            PasswordRuleBuilder paswordRuleBuilder = new PasswordRuleBuilder();
            ComplexityPasswordRule complexityRules = new ComplexityPasswordRule();
            LengthPasswordRule lengthRule = null;
            // Length and history each become their own rule. Complexity, type and strength all
            // accumulate on the single ComplexityPasswordRule. Unlike the lenient getters above, a
            // malformed number or enum name here throws an unchecked exception out of this method.
            for (Entry<Rules, String> rule : rules.entrySet())
            {
                switch (rule.getKey())
                {
                    case PASSCODE_MIN_LENGTH:
                        // The reference is kept so the numeric adjustment after the loop can
                        // change this same rule once all settings are known.
                        lengthRule = new LengthPasswordRule(Integer.parseInt(rule.getValue()));
                        paswordRuleBuilder.addPasswordRule(lengthRule);
                        break;
                    case PASSCODE_COMPLEXITY:
                        complexityRules.add(ComplexityPasswordRule.PasswordComplexity.valueOf(rule
                                .getValue().trim().toUpperCase(Locale.ENGLISH)));
                        break;
                    case PASSCODE_TYPE:
                        complexityRules.add(ComplexityPasswordRule.PasswordType.valueOf(rule
                                .getValue().trim().toUpperCase(Locale.ENGLISH)));
                        break;
                    case PASSCODE_STRENGTH:
                        complexityRules.add(ComplexityPasswordRule.PasswordStrength.valueOf(rule
                                .getValue().trim().toUpperCase(Locale.ENGLISH)));
                        break;
                    case PASSCODE_HISTORY:
                        paswordRuleBuilder.addPasswordRule(new HistoryPasswordRule(Integer.parseInt(rule.getValue())));
                        break;
                    default:
                        break;
                }// End of switch
            }// End of Rule Loop

            // Added after the loop so that every complexity, type and strength value is already
            // collected, even when none was set.
            paswordRuleBuilder.addPasswordRule(complexityRules);
            // A numeric passcode gets a fixed length. With no configured minimum it must be
            // exactly 6; otherwise the configured length rule is adjusted through setMaxEqualsMin.
            if (complexityRules.isNumeric())
            {
                if (lengthRule == null)
                {
                    paswordRuleBuilder.addPasswordRule(new LengthPasswordRule(6, 6));
                } else
                {
                    lengthRule.setMaxEqualsMin();
                }
            }

            // Check the password and return the success or return the reason for failure in Exception
            PasswordRuleResult ruleResults = paswordRuleBuilder.applyRulesAndReturnFailures(new PasswordData(password,
                    oldPasswordList));
            // The builder's collected failure reasons travel in the exception under
            // StatusOfflinePasswordInvalid, so callers can show every broken rule at once.
            if (!ruleResults.isValid())
            {
                throw (new OfflinePasswordException(AsyncTaskStatus.StatusOfflinePasswordInvalid, ruleResults
                        .getFailureReasons()));
            }
        } // End if rules param check
    }
}
