/*
 * Checks that the account written by setAccountFromLogin survives a fresh app.onCreate, which
 * rebuilds the settings from storage. It also checks that a login with an empty token keeps the
 * token already held, and that logout leaves nothing to restore. Each test stores the same fixed
 * profile built by profile().
 */
package com.evlarix.veri.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.api.dto.UserProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedAppSettingsTest {

    private static UserProfile profile() {
        UserProfile profile = new UserProfile();
        profile.userId = 42;
        profile.name = "Ann Lee";
        profile.phone = "00447700900000";
        // wifiOnly is set true so the restore test can see the flag come back as true.
        profile.wifiOnly = true;
        return profile;
    }

    @Test
    public void signedInAccountIsRestoredAfterRestart() {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        app.getComponents().getUserRepo().setAccountFromLogin(profile(), "token-1", false);

        app.onCreate(); // the next start of the process builds its settings anew
        AccountData restored = app.getComponents().getUserRepo().getAccount();

        assertEquals(42, restored.id);
        assertEquals("Ann Lee", restored.name);
        assertEquals("token-1", restored.accessToken);
        assertTrue(restored.wifiOnly);
    }

    @Test
    public void loginWithoutTokenKeepsTheTokenHeld() {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        AppSettings settings = app.getComponents().getUserRepo();
        settings.setAccountFromLogin(profile(), "token-1", false);
        // Same profile, empty token: the first token must stay in place.
        settings.setAccountFromLogin(profile(), "", false);

        assertEquals("token-1", settings.getAccount().accessToken);
    }

    @Test
    public void logoutLeavesNoAccountToRestore() {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        app.getComponents().getUserRepo().setAccountFromLogin(profile(), "token-1", false);
        app.getComponents().getUserRepo().logout();

        // A restart after logout must find no stored account, so getAccount returns null.
        app.onCreate();

        assertNull(app.getComponents().getUserRepo().getAccount());
    }
}
