/*
 * Shows a two-tab pager with a host page and a guest page, each a fragment that inflates a fixed
 * layout. onCreate fills the tab titles before creating the adapter, because the adapter reads
 * them for its page count and labels. It then links the tab layout to the pager and sets the font
 * of each tab label by walking the tab layout's child views. A close button finishes the activity.
 */
package com.evlarix.veri;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class HowItWorksActivity extends BaseFragmentActivity {
    private final String hostKey = "key_is_host";
    private String tabTitles[];

    public HowItWorksActivity() {
        super();
    }

    /**
     * Position 0 gives the host page and every other position the guest page. The page count comes
     * from tabTitles, so the two titles give exactly two pages.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new HostPageFragment();
            }
            return new GuestPageFragment();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * Expects the tab layout's first child to be the strip holding one group per tab, and sets the
     * font on each TextView directly inside those groups. When the first child is not a ViewGroup,
     * nothing changes.
     */
    private void applyTabTypeface(TabLayout tabLayout, Typeface tabFont) {
        View root = tabLayout.getChildAt(0);
        if (root instanceof ViewGroup) {
            ViewGroup tabChild = (ViewGroup) root;
            for (int y = 0; y < tabChild.getChildCount(); y ++) {
                ViewGroup tabViewGroup = (ViewGroup) tabChild.getChildAt(y);
                for (int i = 0; i < tabViewGroup.getChildCount(); i++) {
                    View tabViewChild = tabViewGroup.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        TextView tv = (TextView) tabViewChild;
                        tv.setTypeface(tabFont);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.how_it_works_layout, null));
        tabTitles = new String[]{getString(R.string.hiw_host_tab_title), getString(R.string.hiw_guest_tab_title)};

        // Close only finishes the activity, returning to whatever screen is below it in the task.
        findViewById(R.id.close_button).setOnClickListener((view)-> onCloseClicked(view));

        ViewPager viewPager = (ViewPager)findViewById(R.id.viewer_pager);
        TabLayout tabLayout =  (TabLayout)findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setAdapter(new TabPagerAdapter(this.getSupportFragmentManager()));

        Typeface tabFont = ResourcesCompat.getFont(this, R.font.lato_light);
        // Applied after the adapter is set, so the tab views built from the adapter's titles
        // already exist when their fonts are changed.
        applyTabTypeface(tabLayout, tabFont);
    }

    public static class GuestPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with no parent, so layout params on the layout's root are not applied
            // against the pager; the host page does the same.
            return inflater.inflate(R.layout.how_it_works_guests_layout, null);
        }
    }

    public static class HostPageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.how_it_works_host_layout, null);
        }
    }
}
