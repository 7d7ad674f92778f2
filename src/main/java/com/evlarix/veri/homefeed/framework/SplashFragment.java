/*
 * Fragment whose whole view is the inflated splash layout, with no state or listeners.
 */
package com.evlarix.veri.homefeed.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evlarix.veri.R;

public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A null parent means the container's layout params are not applied to the root, and the
        // view is not attached here.
        View view = inflater.inflate(R.layout.splash_layout, null);

        return view;
    }
}
