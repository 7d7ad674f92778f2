package com.evlarix.veri;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that need the app's parts but no signed-in user.
 */
public class BaseActivity extends AppCompatActivity {
    protected AppComponents components;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        components = getComponents();
        super.onCreate(savedInstanceState);
    }

    public AppComponents getComponents() {
        return ((VeriApplication) getApplication()).getComponents();
    }
}
