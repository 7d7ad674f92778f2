/*
 * Prepares content for sharing through the system chooser. buildShareChooser lists every activity
 * that accepts ACTION_SEND for the MIME type and wraps each in an explicit labeled intent carrying
 * the file URI and text. It orders them social first, then messaging and email, then the rest.
 * copyVideoForSharing copies a video into app storage and returns a FileProvider content URI to
 * the copy, or null after showing a toast when the copy is missing.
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

import com.evlarix.veri.R;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.model.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SharingUtils {

  static String TAG = "SharingUtils";

  /**
   * Each target gets its own explicit intent so it can be relabeled and ordered. The chooser is
   * given the first "other" target as its main intent and every bucket as initial intents. At
   * least one target must fall outside the social and messaging buckets, otherwise remove(0)
   * throws IndexOutOfBoundsException.
   */
  public static Intent buildShareChooser(Context context, String mimeType, String text, Uri fileUri, Asset mAsset) {
    final PackageManager pm = context.getPackageManager();
    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType(mimeType);
    List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
    List<LabeledIntent> socialIntents = new ArrayList<>(); // social stuff go in the toplevel
    List<LabeledIntent> messageIntents = new ArrayList<>(); // drawn after social
    List<LabeledIntent> otherIntents = new ArrayList<>();  // drawn last
    for (int i = 0; i < resInfo.size(); i++) {
      // Extract the label, append it, and repackage it in a LabeledIntent
      ResolveInfo ri = resInfo.get(i);
      VeriLog.logInfo(TAG, "found package: "+ri.activityInfo.packageName+", name: "+ri.activityInfo.name);

      String packageName = ri.activityInfo.packageName;

      // Email apps (any package containing android.email, or the com.google.android.gm package)
      // get the text as subject and a fixed signature line as body.
      if (packageName.contains("android.email") || packageName.equals("com.google.android.gm")) {
        // for email, the text goes in the subject
        Intent newIntent = new Intent(Intent.ACTION_SEND);
        newIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
        newIntent.setType(mimeType);
        newIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        newIntent.putExtra(Intent.EXTRA_SUBJECT, text);
        newIntent.putExtra(Intent.EXTRA_TEXT, "via Sample App / sample.example");
        LabeledIntent labeledIntent = new LabeledIntent(newIntent, packageName, ri.loadLabel(pm), ri.icon);
        messageIntents.add(labeledIntent);
      } else {
        // other
        Intent newIntent = new Intent();
        newIntent.setAction(Intent.ACTION_SEND);
        newIntent.setComponent(new ComponentName( packageName, ri.activityInfo.name));
        newIntent.setType(mimeType);
        newIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        newIntent.putExtra(Intent.EXTRA_TEXT, text);
        Log.i(TAG, "intent with uri: " + fileUri + ", package: " + packageName + ", class: "+ri.activityInfo.name);
        LabeledIntent labeledIntent = new LabeledIntent(newIntent, packageName, ri.loadLabel(pm), ri.icon);

        // Matching is by substring, so any package name containing one of these words counts as
        // social.
        if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("instagram")) {
          if (packageName.contains("twitter") && ri.activityInfo.name.contains("DMActivity")) {
            // twitter direct messages go with the others, not the social targets
            otherIntents.add(labeledIntent);
          } else {
            socialIntents.add(labeledIntent);
          }
        } else {
          if (packageName.contains("mms") || packageName.contains("messaging")) {
            messageIntents.add(labeledIntent);
          } else {
            otherIntents.add(labeledIntent);
          }
        }
      }
    }

    // convert intentList to array
    List<LabeledIntent> allIntents = new ArrayList<>();
    // allIntents is filled before the default is removed, so the default target also appears among
    // the initial intents.
    allIntents.addAll(socialIntents);
    allIntents.addAll(messageIntents);
    allIntents.addAll(otherIntents);

    LabeledIntent defaultIntent = otherIntents.remove(0);
    LabeledIntent[] extraIntents = allIntents.toArray(new LabeledIntent[ allIntents.size()]);

    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
    chooserIntent.putExtra(Intent.EXTRA_INTENT, defaultIntent);
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
    // Requests read permission on the shared content URI through the chooser.
    chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return chooserIntent;
  }

  /**
   * Copies the file at the URI's path in 1 KB chunks to veri_share_ plus the asset id plus .mp4 in
   * the files directory, overwriting any earlier copy for the same asset. The URI's path is opened
   * as a plain file. Any exception deletes the partial file, so the existence check below chooses
   * between a FileProvider URI and null with an error toast.
   */
  public static Uri copyVideoForSharing(Context context, Uri mainAssetUri, Asset mAsset) {
    File sharePath = new File(context.getFilesDir(), "veri_share_"+mAsset.id+".mp4");
    try {
      sharePath.createNewFile();
      try (InputStream in = new FileInputStream(new File(mainAssetUri.getPath()));
           FileOutputStream out = new FileOutputStream(sharePath)) {
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
      }
    } catch (Exception e) {
      sharePath.delete();
      e.printStackTrace();
      VeriLog.logError(TAG, "exception copying cached video to external: " + e);
    }

    if (sharePath.exists()) {
      //File for sharing from FileProvider
      mainAssetUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), sharePath);
    } else {
      VeriLog.logError(TAG, "share file doesn't exist!");
      Toast.makeText(context, "Error getting video file!", Toast.LENGTH_SHORT).show();
      mainAssetUri = null;
    }
    return mainAssetUri;

  }
}
