/*
 * Prepares content for sharing from the app. One method builds a chooser holding an explicit share
 * intent for each app that accepts the given type, sorted into groups by package name. The other
 * copies a video into app storage and returns a FileProvider URI for the copy.
 */
package com.evlarix.veri.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.R;
import com.evlarix.veri.model.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareUtils {

    static String TAG = "SharingUtils";

    /**
     * Queries every activity that handles ACTION_SEND for the type passed as fileExtension, which
     * goes to setType as a MIME type. Each one is wrapped in a LabeledIntent with its own label
     * and icon and carries newUri as EXTRA_STREAM. The list names do not say how the lists are
     * used, since all three groups end up in the chooser.
     */
    public static Intent createShareIntent(Context c, String fileExtension, String textt, Uri newUri, MediaItem asset) {
        final PackageManager pm = c.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType(fileExtension);
        List<ResolveInfo> launchables = pm.queryIntentActivities(mainIntent, 0);
        List<LabeledIntent> blacklistedIntents = new ArrayList<LabeledIntent>();
        List<LabeledIntent> priorityIntents = new ArrayList<LabeledIntent>();
        List<LabeledIntent> restrictedIntents = new ArrayList<LabeledIntent>();
        for (int i = 0; i < launchables.size(); i++) {
            ResolveInfo info = launchables.get(i);
            AppLogger.logInfo(TAG, "found package: " + info.activityInfo.packageName + ", name: " + info.activityInfo.name);
            String packageName = info.activityInfo.packageName;
            // Email packages get textt as the subject and a fixed footer as the body, where other
            // apps get textt as the body.
            if (packageName.contains("android.email") || packageName.equals("com.google.android.gm")) {
                Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
                targetShareIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));

                targetShareIntent.setType(fileExtension);
                targetShareIntent.putExtra(Intent.EXTRA_STREAM, newUri);
                targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, textt);
                targetShareIntent.putExtra(Intent.EXTRA_TEXT, "via Sharely / sharely.example");
                blacklistedIntents.add(new LabeledIntent(targetShareIntent, packageName, info.loadLabel(pm), info.icon));
            } else {
                Intent targetShareIntent = new Intent();
                targetShareIntent.setAction(Intent.ACTION_SEND);
                targetShareIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                targetShareIntent.setType(fileExtension);
                targetShareIntent.putExtra(Intent.EXTRA_STREAM, newUri);
                targetShareIntent.putExtra(Intent.EXTRA_TEXT, textt);
                Log.i(TAG, "intent with uri: " + newUri + ", package: " + packageName + ", class: " + info.activityInfo.name);
                LabeledIntent labeledIntent = new LabeledIntent(targetShareIntent, packageName, info.loadLabel(pm), info.icon);
                // Packages matching the three substrings go first, except an activity whose name
                // contains DMActivity in a package matching the first substring, which goes to the
                // restricted group.
                if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("instagram")) {
                    if (!packageName.contains("twitter") || !info.activityInfo.name.contains("DMActivity")) {
                        priorityIntents.add(labeledIntent);
                    } else {
                        restrictedIntents.add(labeledIntent);
                    }
                } else if (packageName.contains("mms") || packageName.contains("messaging")) {
                    blacklistedIntents.add(labeledIntent);
                } else {
                    restrictedIntents.add(labeledIntent);
                }
            }
        }
        // Chooser order: priority, then email and messaging, then every other app.
        List<LabeledIntent> targetedShareIntents = new ArrayList<LabeledIntent>();
        targetedShareIntents.addAll(priorityIntents);
        targetedShareIntents.addAll(blacklistedIntents);
        targetedShareIntents.addAll(restrictedIntents);
        // The first restricted target becomes the chooser's base EXTRA_INTENT; remove(0) throws
        // IndexOutOfBoundsException when no app fell into that group.
        LabeledIntent mainExtra = restrictedIntents.remove(0);
        LabeledIntent[] extraIntents = targetedShareIntents.toArray(new LabeledIntent[targetedShareIntents.size()]);
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, mainExtra);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return chooserIntent;
    }

    /**
     * Copies the file at fileUri's path into the app files directory, named after the media id. It
     * returns a FileProvider URI for the copy, or null after logging and showing a toast. The path
     * is opened directly, so fileUri must point at a local file.
     */
    public static Uri copyVideoForSharing(Context context, Uri fileUri, MediaItem asset) {
        File shareFile = new File(context.getFilesDir(), "sharely_share_" + asset.mediaId + ".mp4");
        try {
            // A copy already there for the same media id is reused, and FileOutputStream truncates
            // it before the new bytes are written.
            shareFile.createNewFile();
            try (InputStream is = new FileInputStream(new File(fileUri.getPath()));
                 OutputStream os = new FileOutputStream(shareFile)) {
                byte[] buff = new byte[1024];
                int c = 0;
                while ((c = is.read(buff)) > 0) {
                    os.write(buff, 0, c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting a partial copy makes the exists() check below fail, so every copy error
            // ends in the null return.
            shareFile.delete();
            AppLogger.logError(TAG, "exception copying cached video to external: " + e);
        }

        if (shareFile.exists()) {
            // The authority comes from a string resource and must match the app's FileProvider
            // declaration, whose paths must cover the files directory.
            return FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), shareFile);
        } else {
            AppLogger.logError(TAG, "share file doesn't exist!");
            // A Toast needs a thread with a Looper, so call this method from the main thread.
            Toast.makeText(context, "Error getting video file!", Toast.LENGTH_SHORT).show();
            return null;
        }

    }

}
