/*
 * Tests the single-asset viewer, opened the way a notification opens it. ViewerWorld sets up a
 * live event on the test server holding one host photo and one guest photo, and signs the app in
 * as the guest or the host. Each test clicks views, calls settle() so queued work finishes, then
 * checks the screen and the server's state. The tests cover the poster name, a pending block,
 * liking, the likes list, deleting as owner or admin, saving after the storage permission, sharing
 * through a chooser, a broken-off download, and keeping the current page across pause and resume.
 */
package com.evlarix.veri.assetviewer;

import static com.evlarix.veri.SignedInUser.settle;
import static com.evlarix.veri.SignedInUser.waitFor;
import static com.evlarix.veri.assetviewer.ViewerWorld.viewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.TextView;

import com.evlarix.veri.R;
import com.evlarix.veri.SunsetBlockScreenActivity;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.misc.SingleAssetViewActivity;
import com.evlarix.veri.model.BlockData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AssetViewerTest {

    @Test
    public void notificationOpensTheAssetWithItsPoster() throws Exception {
        // signIn(false) signs in as the guest, so hostPhoto belongs to another user here.
        ViewerWorld w = new ViewerWorld().signIn(false);
        Activity activity = w.open(w.hostPhoto);
        // The host's display name is expected because the host uploaded hostPhoto.
        assertEquals("Hal Host", ((TextView) activity.findViewById(R.id.name_text_view)).getText().toString());
        assertFalse(viewer(activity).isHidden());
    }

    @Test
    public void aPendingBlockOpensTheBlockScreenInstead() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        BlockData block = new BlockData();
        block.blockTimeline = true;
        ((VeriApplication) RuntimeEnvironment.getApplication()).pendingBlock = block;
        Activity activity = w.open(w.hostPhoto);
        assertTrue(activity.isFinishing());
        assertEquals(SunsetBlockScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void likeThenUnlikeReachesTheServer() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Activity activity = w.open(w.hostPhoto);
        activity.findViewById(R.id.like_heart).performClick();
        // Lets the like request reach the server before the asset is read back.
        settle();
        // asset() reads with the signed-in guest's token, so is_liked reflects the guest's like.
        assertTrue(w.asset(w.hostPhoto).get("is_liked").getAsBoolean());
        assertEquals("1", ((TextView) activity.findViewById(R.id.likes_text_view)).getText().toString());
        activity.findViewById(R.id.like_heart).performClick();
        settle();
        // The second click takes the like back, so the count returns to zero.
        assertEquals(0, w.asset(w.hostPhoto).get("likes_count").getAsInt());
    }

    @Test
    public void theLikesPillListsWhoLiked() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        // The guest likes the host's photo directly on the server before the viewer opens, so the
        // likes list starts with one entry.
        w.call("POST", "/v1/asset/" + w.hostPhoto + "/like", w.guest.token, null);
        Activity activity = w.open(w.hostPhoto);
        activity.findViewById(R.id.expand_asset_extras_view).performClick();
        settle();
        assertEquals("Liked by 1 Guest", ((TextView) activity.findViewById(R.id.asset_stats_title_text_view)).getText().toString());
        assertEquals(1, ((android.widget.ListView) activity.findViewById(R.id.users_list_view)).getAdapter().getCount());
    }

    @Test
    public void theOwnerDeletesAfterConfirming() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        // The guest opens their own photo, so the right button offers delete and shows a
        // confirmation dialog.
        Activity activity = w.open(w.guestPhoto);
        activity.findViewById(R.id.right_button).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        // After the delete, only the host's photo is left in the event.
        assertEquals(1, w.call("GET", "/v1/event/" + w.eventId + "/all", w.host.token, null).getAsJsonArray("assets").size());
    }

    @Test
    public void anAdminGetsDeleteOnAnothersAsset() throws Exception { // others get report: ReportTest
        ViewerWorld w = new ViewerWorld().signIn(true); // the host is the event's admin: another's photo gets delete
        Activity activity = w.open(w.guestPhoto);
        activity.findViewById(R.id.right_button).performClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to delete this photo?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, w.call("GET", "/v1/event/" + w.eventId + "/all", w.host.token, null).getAsJsonArray("assets").size());
    }

    @Test
    public void downloadSavesThePhotoToTheGalleryAfterThePermission() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        SingleAssetViewActivity activity = w.open(w.hostPhoto);
        activity.findViewById(R.id.download_asset_button).performClick();
        // Robolectric shows no permission dialog, so the test grants the permission on the shadow
        // application and hands the result to the activity by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(45006, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // Waits until the toast no longer says "Saving...", which means the save has either
        // finished or failed.
        waitFor(() -> !"Saving...".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The gallery entry's display name is built from the event name ("Party" in ViewerWorld)
        // and the asset id.
        assertEquals("Party_" + w.hostPhoto + ".jpg", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Finished Downloading!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOpensTheAppsChooserWithTheDownloadedPhoto() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Activity activity = w.open(w.hostPhoto);
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo(); // an app on the device that takes a share
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        app.activityInfo.name = "com.example.chat.Share";
        // Registers a share target for ACTION_SEND with type image/jpeg, so the package manager
        // can resolve the share intent.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
        activity.findViewById(R.id.share_button).performClick();
        settle();
        // The chooser is started for a result, so it is read from the started-for-result queue.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The photo is downloaded into the app's files directory, under a name holding the asset
        // id, before the chooser opens.
        assertTrue(new java.io.File(activity.getFilesDir(), "veri_share_" + w.hostPhoto + ".jpg").length() > 0);
        // The chooser's inner intent is aimed at the registered activity and carries share text
        // naming the event.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.chat.Share", target.getComponent().getClassName());
        assertEquals("From Party via Snapgrid", target.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOfADownloadThatBreaksOffShowsTheError() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Activity activity = w.open(w.hostPhoto);
        // Breaks off the server object the share downloads for this photo, so the download fails
        // partway.
        w.host.server.cutObject("veri-images/a/" + w.hostPhoto + "_hr.jpg");

        activity.findViewById(R.id.share_button).performClick();
        settle();

        assertEquals(activity.getString(R.string.general_api_err), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the failure no chooser is started; only the general error toast is shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void pauseThenResumeKeepsTheOpenPage() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleAssetViewActivity.class)
                .putExtra("key_event_id", w.eventId).putExtra("key_asset_id", w.hostPhoto);
        // Built here instead of through open() so the controller is kept for the pause and resume
        // calls.
        ActivityController<SingleAssetViewActivity> controller = Robolectric.buildActivity(SingleAssetViewActivity.class, intent).setup();
        settle();
        // The current page object is kept so that assertSame can later show the adapter kept it
        // rather than rebuilding it.
        Object page = viewer(controller.get()).pagerAdapter.getCurrentPage();
        assertNotNull(page);
        controller.pause().resume(); // e.g. back from the permission dialog
        settle();
        assertSame(page, viewer(controller.get()).pagerAdapter.getCurrentPage());
    }
}
