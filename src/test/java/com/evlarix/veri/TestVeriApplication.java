package com.evlarix.veri;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * Robolectric runs this in place of VeriApplication (it looks for Test + the Application's name):
 * the normal permissions the manifest asks for are granted first, as a device does at install.
 */
public class TestVeriApplication extends VeriApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.FOREGROUND_SERVICE);
        super.onCreate();
    }
}
