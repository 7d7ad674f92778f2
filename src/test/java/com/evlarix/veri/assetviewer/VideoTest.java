/*
 * Checks that a video asset streams in the viewer once its full file is stored. A video upload and
 * its .mp4 object are put on the test server, and Robolectric's media player is told that every
 * source lasts five seconds. The test then hands the player a surface itself before checking that
 * it plays and that the video controls are visible.
 */
package com.evlarix.veri.assetviewer;

import static com.evlarix.veri.SignedInUser.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.view.View;
import android.view.ViewGroup;

import com.evlarix.veri.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Depth-first search of the view tree for the first AssetViewerVideoPlayer, returning null if
     * there is none. For a view that is not a ViewGroup the loop condition fails at once.
     */
    private static AssetViewerVideoPlayer player(View view) {
        if (view instanceof AssetViewerVideoPlayer) {
            return (AssetViewerVideoPlayer) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AssetViewerVideoPlayer found = player(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aVideoWithItsFullLengthFileStreamsAndShowsItsControls() throws Exception {
        ViewerWorld w = new ViewerWorld().signIn(false);
        String uuid = "v" + System.nanoTime();
        // Creates the video asset; the next call stores the .mp4 body under the same uuid.
        long video = w.upload(w.host.id, uuid, "video", 3);
        w.call("PUT", "/storage/veri-uploads/host/" + uuid + ".mp4", null, "mp4");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0)); // any stream plays 5 s
        Activity activity = w.open(video);
        AssetViewerVideoPlayer player = player(activity.getWindow().getDecorView());
        // the TextureView's surface, which Robolectric's TextureView never creates
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 400, 300);
        settle();
        // Playback starts only after the surface is available and settle() has let preparation
        // finish.
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_extras_layout).getVisibility());
    }
}
