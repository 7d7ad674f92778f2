/*
 * Welcome step of onboarding. It shows the header from the view model's HeaderState, fades in the
 * title, logo and decorative images, and can show a token-expired notice once. A flag passed
 * through newInstance's arguments controls that notice, and bindState consumes and removes it on
 * the first state it receives. The Get Started button only tells the shared view model to move to
 * the phone step. Data flows in the same order as the other steps: the view model load starts in
 * onCreate, views are built in onCreateView, and the header LiveData is observed from
 * onActivityCreated.
 */
package com.evlarix.veri.onboarding.framework;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.squareup.picasso.Picasso;

import com.evlarix.veri.R;
import com.evlarix.veri.onboarding.viewmodel.OnboardingViewModel.HeaderState;

import java.util.ArrayList;
import java.util.List;

public class GetStartedFragment extends BaseOnboardingFragment {


    TextView titleView;

    /**
     * The flag is stored in the arguments under "key_token_expired", the same key bindState reads
     * and then removes.
     */
    public static GetStartedFragment newInstance(boolean tokenExpired) {
        GetStartedFragment fragment = new GetStartedFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("key_token_expired", tokenExpired);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs a live view, since every target is found through getView(). The 16 decorative views
     * fade in with start delays of i*75 ms, so the first starts at 0 ms and the sixteenth at 1125
     * ms. The title, logo, button and overlay are then held back by 16*75 = 1200 ms and fade
     * together over 500 ms. The overlay stops at 0.9 alpha rather than fully opaque.
     */
    private void animateIn() {

        AnimatorSet introAnimatorSet = new AnimatorSet();


        Animator profileAnim = ObjectAnimator.ofFloat(getView().findViewById(R.id.title_tv), "alpha", 0.0f, 1.0f).setDuration(500);
        Animator logoAnim = ObjectAnimator.ofFloat(getView().findViewById(R.id.logo_iv), "alpha", 0.0f, 1.0f).setDuration(500);
        Animator buttonAnim = ObjectAnimator.ofFloat(getView().findViewById(R.id.get_started_button), "alpha", 0.0f, 1.0f).setDuration(500);
        ObjectAnimator overlayAnimation = ObjectAnimator.ofFloat(getView().findViewById(R.id.transparent_overlay), "alpha", 0f, 0.9f);
        overlayAnimation.setDuration(500);

        introAnimatorSet.playTogether(profileAnim, logoAnim, buttonAnim,overlayAnimation);


        AnimatorSet nestedAnimatorSet = new AnimatorSet();

        List<Animator> animatorList = new ArrayList<>();
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.top_left), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.top_mid), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.top_right), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView9), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView10), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView8), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView6), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView4), "alpha", 0.0f, 1.0f).setDuration(300));

        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView5), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView7), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.event_iv), "alpha", 0.0f, 1.0f).setDuration(500));

        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView15), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView14), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView13), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView17), "alpha", 0.0f, 1.0f).setDuration(300));
        animatorList.add(ObjectAnimator.ofFloat(getView().findViewById(R.id.imageView16), "alpha", 0.0f, 1.0f).setDuration(300));





        // stagger each animation by 75ms
        for(int i = 0; i < animatorList.size(); i++){
            long delay = i*75;
            Animator anim = animatorList.get(i);
            anim.setStartDelay(delay);
        }

        long delay = animatorList.size()*75;


        introAnimatorSet.setStartDelay(delay);
        nestedAnimatorSet.playTogether(animatorList);
        nestedAnimatorSet.start();




        introAnimatorSet.start();



    }

    /**
     * Wired to the notice's dismiss button; the clicked view comes from the listener, and only the
     * holder is hidden.
     */
    private static void hideView(View toastHolder,View view) {
        toastHolder.setVisibility(View.GONE);
    }

    /**
     * A null state skips the header update, but the token-expired check below still runs. Every
     * state with showAvatar set replays the intro animation.
     */
    private void bindState(HeaderState headerState) {

        if(headerState != null) {
            titleView.setText(headerState.title);
            if(headerState.showAvatar) {
                animateIn();
            }
            System.out.println("xyz get start update");
            System.out.println("img url: " + headerState.imageUrl);


            if(headerState.imageUrl != null) {
                // Picasso loads the image asynchronously into event_iv, the same view the
                // staggered fade-in animates.
                Picasso.with(getContext()).load(headerState.imageUrl).into((ImageView) getView().findViewById(R.id.event_iv));
            }

        }
        if(getArguments() != null && getArguments().getBoolean("key_token_expired", false)) {
            // The flag is removed before the view check, so if there is no view at this point the
            // notice is skipped and never shown later.
            getArguments().remove("key_token_expired");

            if(getView() != null) {
                View toastHolder = getView().findViewById(R.id.toast_view);
                toastHolder.setVisibility(View.VISIBLE);
                ImageView dismissButton = (ImageView) toastHolder.findViewById(R.id.x_button);
                dismissButton.setOnClickListener((v2) -> hideView(toastHolder,v2));

                final Runnable r = () -> {

                    hideIfVisible(toastHolder);
                };
                // Hides the notice after 4000 ms. hideIfVisible makes this do nothing if the user
                // already dismissed it.
                toastHolder.postDelayed(r,4000);
            }
        }

    }
    /**
     * Only updates the view model; this fragment does no navigation itself.
     */
    private void onGetStartedClicked(View v) {

        viewModel.showPhoneStep();
    }
    private static void hideIfVisible(View toastHolder) {

        if(toastHolder.getVisibility() == View.VISIBLE) {
            toastHolder.setVisibility(View.GONE);
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate, which assigns viewModel.
        viewModel.loadInvitation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater li, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i("GetStartedFragment","onCreateView");
        View view = li.inflate(R.layout.onboarding_get_started_layout,null);

        view.findViewById(R.id.get_started_button).setOnClickListener(this::onGetStartedClicked);
        titleView = view.findViewById(R.id.title_tv);
        return view;

    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound to the view lifecycle, so bindState, and with it animateIn and the notice, only
        // run while views exist.
        viewModel.getHeaderLive().observe(getViewLifecycleOwner(),this::bindState);
    }
}
