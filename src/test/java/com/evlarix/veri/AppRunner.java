/*
 * Walks the app from its launcher intent through at most five screens, each built with setup and
 * then given time by SignedInUser.settle before its next started intent is read. The last activity
 * built is the one printed and drawn.
 */
package com.evlarix.veri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the stand-in server, then the app under Robolectric from
 * the manifest's launcher intent, follows the screens it opens, prints the one showing with its
 * visible texts and writes a screenshot to target/screen.png. With -Dveri.run.signedIn=true a
 * user signed up on the stand-in server is stored first, as after onboarding.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppRunner {

    @Test
    public void run() throws Exception {
        VeriApplication app = (VeriApplication) RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("veri.run.signedIn")) {
            SignedInUser.signUp("Ann Lee").signIn();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Stops when a screen starts no further activity, or after five screens so a chain of
        // screens cannot loop on; activity keeps the last screen built.
        for (int screens = 0; intent != null && screens < 5; screens++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // Lets background work and server replies post the screen's next start before it is
            // read.
            SignedInUser.settle();
            intent = shadowOf(activity).getNextStartedActivity();
            // Only an intent with a component names an activity class that can be built.
            while (intent != null && intent.getComponent() == null) { // e.g. a permission request
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Texts: " + texts);
        // Width and height are at least 1 because a bitmap cannot be zero-sized; a view not yet
        // laid out gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible skips its whole subtree, so texts under it are not listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, and texts are listed in tree order, a parent before its
        // children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
