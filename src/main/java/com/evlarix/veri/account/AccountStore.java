/*
 * Declares how account data is saved to, loaded from, checked for and cleared in a
 * SharedPreferences instance passed to each call.
 */
package com.evlarix.veri.account;

import android.content.SharedPreferences;

public interface AccountStore {
    void save(AccountData accountData, SharedPreferences prefs);

    AccountData load(SharedPreferences prefs);

    boolean hasAccount(SharedPreferences prefs);

    void clear(SharedPreferences prefs);
}
