/*
 * Persists AccountData as one string under a single fixed key in the SharedPreferences passed to
 * each call. save serializes with the app's Gson configuration, encodes the JSON with
 * XorBase64Codec and commits it; load decodes that form but also accepts plain JSON. hasAccount
 * only checks that the key holds a non-null string, and load returns null when it does not.
 */
package com.evlarix.veri.account;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.misc.XorBase64Codec;

public class SharedPrefsAccountStore implements AccountStore {
    private static final String ID_ACCOUNT_DATA = "veri_account_data";
    public String tag = getClass().getSimpleName();

    public AccountData load(SharedPreferences prefs) {
        String accountJson = prefs.getString(ID_ACCOUNT_DATA, null);
        AccountData accountData = null;
        if (accountJson != null) {
            // stored data that is not plain JSON is encoded
            if (!accountJson.startsWith("{") || !accountJson.endsWith("}")) {
                accountJson = XorBase64Codec.decode(accountJson);
            }
            Gson gson = new Gson();
            // Parsed with a default Gson rather than the AppUtils.createGson instance that save
            // uses.
            accountData = gson.fromJson(accountJson, AccountData.class);
        }

        return accountData;
    }

    public void save(AccountData accountData, SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        String accountJson = AppUtils.createGson().toJson(accountData);
        accountJson = XorBase64Codec.encode(accountJson);
        editor.putString(ID_ACCOUNT_DATA, accountJson);
        editor.commit();
    }

    public boolean hasAccount(SharedPreferences prefs) {
        String accountJson = prefs.getString(ID_ACCOUNT_DATA, null);
        Log.i(tag, "has account: " + (accountJson != null));
        return accountJson != null;
    }

    public void clear(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null removes the key, so hasAccount returns false afterwards.
        editor.putString(ID_ACCOUNT_DATA, null);
        editor.apply();
    }
}
