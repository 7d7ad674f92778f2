/*
 * Stores the account as one encoded string under veri_account_data and reads it back. Encoding is
 * undone only when the value doesn't look like a braced object.
 */
package com.evlarix.veri.account;

import android.content.SharedPreferences;
import android.util.Log;

import c.b.c.p;

import com.evlarix.veri.Utils;
import com.evlarix.veri.misc.XorBase64Codec;

public class SharedPrefsAccountStorage implements AccountStorage {
    public String tag = SharedPrefsAccountStorage.class.getSimpleName();

    @Override
    public void clearAccount(SharedPreferences accountPrefs) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        // Passing null to putString removes the key, so hasAccount returns false afterwards.
        editor.putString("veri_account_data", null);
        editor.apply();
    }

    @Override
    public void saveAccount(AccountData account, SharedPreferences accountPrefs) {
        SharedPreferences.Editor editor = accountPrefs.edit();
        String data = Utils.buildDefaultConfig().a(account);
        data = XorBase64Codec.encode(data);
        editor.putString("veri_account_data", data);
        // commit, so the account is on disk before saveAccount returns.
        editor.commit();
    }

    @Override
    public AccountData loadAccount(SharedPreferences accountPrefs) {
        AccountData data = null;
        String val = accountPrefs.getString("veri_account_data", null);
        if (val != null) {
            // values that aren't plain JSON are stored encoded
            if (!val.startsWith("{") || !val.endsWith("}")) {
                val = XorBase64Codec.decode(val);
            }
            data = new p().a(val, AccountData.class);
        }
        return data;
    }

    @Override
    public boolean hasAccount(SharedPreferences accountPrefs) {
        String val = accountPrefs.getString("veri_account_data", null);
        Log.i(tag, "has account: " + val);
        // Checks presence only; a stored value that fails to parse still counts as an account.
        return  val != null;
    }
}
