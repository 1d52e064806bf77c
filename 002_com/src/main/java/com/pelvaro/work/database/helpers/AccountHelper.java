/*
 * Static account helpers: a lookup delegated to Account, and a profile-deletion hook for the
 * Accounts table.
 */
package com.pelvaro.work.database.helpers;

import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Account;

@SuppressWarnings("unused")
public class AccountHelper {

    public static Account getAccount(AndroidDatabaseHelper adh, int userid, int accountid) {
        return Account.getAccount(adh, userid, accountid);
    }

    protected static void onDeleteProfile(SQLiteDatabase db, int id) {
        // Removes only the row whose _id equals id; if no row matches, nothing is deleted.
        db.delete("Accounts", "_id = ?", new String[]{Long.toString(id)});
    }
}
