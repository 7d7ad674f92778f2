package com.evlarix.veri;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.account.AppSettings;

/**
 * Base of the screens of a signed-in user: the account is restored before the screen is built.
 */
public class BaseUserActivity extends AppCompatActivity {
    protected AppComponents components;
    protected AppSettings userRepo;
    protected AccountData account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        components = getComponents();
        userRepo = components.getUserRepo();
        userRepo.restoreAccount();
        account = userRepo.getAccount();
        super.onCreate(savedInstanceState);
    }

    public AppComponents getComponents() {
        return ((VeriApplication) getApplication()).getComponents();
    }

    public AppSettings getUserRepo() {
        return userRepo;
    }
}
