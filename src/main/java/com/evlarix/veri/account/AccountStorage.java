/*
 * The four operations that persist one AccountData inside a given SharedPreferences file.
 */
package com.evlarix.veri.account;

import android.content.SharedPreferences;

public interface AccountStorage {
    void saveAccount(AccountData account, SharedPreferences accountPrefs);

    AccountData loadAccount(SharedPreferences accountPrefs);

    void clearAccount(SharedPreferences accountPrefs);

    boolean hasAccount(SharedPreferences accountPrefs);
}
