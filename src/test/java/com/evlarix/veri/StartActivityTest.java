package com.evlarix.veri;

import static com.evlarix.veri.SignedInUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.evlarix.veri.account.AccountData;
import com.evlarix.veri.homefeed.framework.HomeActivity;
import com.evlarix.veri.model.BlockData;
import com.evlarix.veri.model.Event;
import com.evlarix.veri.onboarding.framework.OnboardingActivity;
import com.evlarix.veri.photosfeed.PhotosFeedActivity;
import com.evlarix.veri.repository.event.EventsRepository;
import com.evlarix.veri.upgrade.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.branch.referral.Branch;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private VeriApplication app;

    @Before
    public void setUp() {
        app = (VeriApplication) RuntimeEnvironment.getApplication();
        Branch.getInstance().disableTracking(true); // no Branch traffic from the routing
    }

    /**
     * Stores an accepted event whose start and end are offsets in seconds from now, so (-3600,
     * 3600) is live and (7200, 14400) begins in two hours.
     */
    private void storeEvent(long id, long startOffsetSeconds, long endOffsetSeconds) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Event event = new Event();
        event.id = id;
        event.name = "Event " + id;
        event.accepted = 1;
        event.startTime = now + startOffsetSeconds;
        event.endTime = now + endOffsetSeconds;
        // The insert runs on a pool thread while the test blocks on it for up to 10 s; a timeout
        // or a failed insert throws from get.
        CompletableFuture.runAsync(() -> EventsRepository.getInstance().insertEvent(event)).get(10, TimeUnit.SECONDS);
    }

    /** Starts the launcher screen with the intent and returns the screens it started, in order. */
    private List<Intent> launch(Intent intent) {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // the events arrive on a background thread, then the route is posted to the main thread
        waitFor(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes and returns the most recent start, so this loop empties
        // the list newest first.
        for (Intent next = shadow.getNextStartedActivity(); next != null; next = shadow.getNextStartedActivity()) {
            started.add(next);
        }
        // After the reverse, index 0 is the first screen started: in newUserGoesToOnboarding that
        // gives onboarding, then UpgradeActivity.
        Collections.reverse(started);
        return started;
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void newUserGoesToOnboarding() throws Exception {
        List<Intent> started = launch(new Intent(Intent.ACTION_MAIN));

        assertEquals(OnboardingActivity.class.getName(), screen(started.get(0)));
        assertTrue(started.get(0).getBooleanExtra("key_show_splash", false));
        // every finish of the start screen also opens the version check
        assertEquals(UpgradeActivity.class.getName(), screen(started.get(1)));
    }

    @Test
    public void liveAcceptedEventOpensItsFeed() throws Exception {
        SignedInUser.signUp("Ann Lee").signIn();
        storeEvent(11, 7200, 14400); // upcoming
        storeEvent(12, -3600, 3600); // live now

        // With both events stored, the feed must open event 12, whose window covers now, not the
        // upcoming 11.
        Intent feed = launch(new Intent(Intent.ACTION_MAIN)).get(0);

        assertEquals(PhotosFeedActivity.class.getName(), screen(feed));
        // The feed receives the chosen event as JSON in event_json, read back here with Gson.
        assertEquals(12, new Gson().fromJson(feed.getStringExtra("event_json"), Event.class).id);
    }

    @Test
    public void signedInUserWithoutLiveEventGoesHome() throws Exception {
        SignedInUser.signUp("Ann Lee").signIn();
        storeEvent(11, 7200, 14400);

        Intent home = launch(new Intent(Intent.ACTION_MAIN)).get(0);

        assertEquals(HomeActivity.class.getName(), screen(home));
        // -1 differs from the default of 0 passed here, so the assertion only passes if the
        // routing set the extra.
        assertEquals(-1, home.getLongExtra("key_show_upload_dialog", 0));
    }

    @Test
    public void verifiedLinkMarksTheAccountVerifiedAndGoesHome() throws Exception {
        long id = SignedInUser.signUp("Ann Lee").signIn().id;
        AccountData account = app.getComponents().getUserRepo().getAccount();
        // The account is saved unverified first, so the link's change to it can be seen.
        account.verified = false;
        app.getComponents().getUserRepo().saveAccount(account);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("veri://user/" + id + "/verified"));
        Intent home = launch(link).get(0);

        assertEquals(HomeActivity.class.getName(), screen(home));
        app.onCreate(); // the stored account, as the next start reads it
        assertTrue(app.getComponents().getUserRepo().getAccount().verified);
    }

    @Test
    public void sessionLinkSignsTheUserInAndGoesHome() throws Exception {
        SignedInUser bo = SignedInUser.signUp("Bo Ray");
        bo.server.call("POST", "/v1/login", null, "{\"phone\":\"" + bo.phone + "\",\"token\":\"t\"}"); // texts a sign-in link
        // The link carries the code the server last texted to this number.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("veri://session/" + bo.server.lastSmsCode(bo.phone)));

        Intent home = launch(link).get(0);

        assertEquals(HomeActivity.class.getName(), screen(home));
        // The app held no account before the link, so this name can only have come from the
        // server's user for that code.
        assertEquals("Bo Ray", app.getComponents().getUserRepo().getAccount().name);
        assertTrue(app.getComponents().getUserRepo().getAccount().accessToken.length() > 0);
    }

    @Test
    public void settingsLinkWithoutANumberGoesHome() throws Exception {
        SignedInUser.signUp("Ann Lee").signIn();

        // The /set/ link has nothing after abc to act on; the signed-in user is still routed home.
        Intent home = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://links.example/set/abc"))).get(0);

        assertEquals(HomeActivity.class.getName(), screen(home));
    }

    @Test
    public void pendingBlockShowsTheBlockScreen() {
        BlockData block = new BlockData();
        block.blockTimeline = true;
        app.pendingBlock = block;

        // Only create runs, not setup, and there is no wait: the block routing has started its
        // screens by the end of onCreate.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Starts come back newest first, so the block screen was started before UpgradeActivity.
        Intent blockScreen = shadowOf(activity).getNextStartedActivity();

        assertEquals(UpgradeActivity.class.getName(), screen(next));
        assertEquals(SunsetBlockScreenActivity.class.getName(), screen(blockScreen));
        // The BlockData travels as a Serializable extra and must still report the timeline block
        // set above.
        assertTrue(((BlockData) blockScreen.getSerializableExtra("block_data")).blocksTimeline());
    }
}
