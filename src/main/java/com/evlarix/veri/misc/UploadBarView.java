/*
 * Shows the upload status bar inside a given view and updates its visibility, color and text from
 * the uploader's progress data, with the subscription tied to the given lifecycle owner.
 */
package com.evlarix.veri.misc;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.evlarix.veri.R;
import com.evlarix.veri.upload.AssetUploaderWorker;

public class UploadBarView {
  public UploadBarView(Context context, View view, LifecycleOwner lifecycleOwner) {
    this.context = context;
    this.barLayout = view.findViewById(R.id.upload_bar_layout);
    this.textView = (TextView) barLayout.findViewById(R.id.upload_text);
    AssetUploaderWorker.getProgressData().observe(lifecycleOwner, observer);
  }

  /**
   * Field initializers run before the constructor body, so the observer already exists when the
   * constructor registers it.
   */
  private Observer<UploadBarState> observer = new Observer() {
    @Override
    public void onChanged(Object o) {
      update((UploadBarState) o);
    }

    public void update(UploadBarState uploadState) {
      barLayout.setVisibility(uploadState.visible ? View.VISIBLE : View.GONE);
      // Any state other than in progress, including success, gets the success color.
      int backgroundColor = uploadState.state == UploadBarState.STATE_IN_PROGRESS ? R.color.main_blue : R.color.upload_bar_success;
      textView.setBackgroundColor(context.getResources().getColor(backgroundColor));
      textView.setText(uploadState.text);
    }
  };

  Context context;
  View barLayout;
  TextView textView;
}
