/*
 * Binds the upload bar views in a layout and keeps them in step with the upload worker's status
 * while the given lifecycle owner is active.
 */
package com.evlarix.veri.misc;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.evlarix.veri.R;
import com.evlarix.veri.upload.AssetUploaderWorker;

public class UploadBar {
    Context context;
    View container;
    TextView text;

    private Observer<UploadState> observer = new UploadBarObserver(this);

    public UploadBar(Context context, View rootView, LifecycleOwner owner){
        this.context = context;
        container = rootView.findViewById(R.id.upload_bar_layout);
        text = container.findViewById(R.id.upload_text);
        // Observing starts only after the views are found, since the observer writes to container
        // and text as soon as a value arrives.
        AssetUploaderWorker.getUploadStatus().observe(owner, observer);
    }
}
