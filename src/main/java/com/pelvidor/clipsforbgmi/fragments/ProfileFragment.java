/*
 * Shows a user profile read from UserPrefs above a two-tab pager of the user's videos and liked
 * videos. onViewCreated binds the views, builds the tabs, sets up the ad SDK, then loads the user
 * and fills the header; the edit button passes the same loaded values on to ProfileUpdateActivity.
 * The user is read once per view creation, so the header and the edit screen both see what was
 * stored at that moment.
 */
package com.pelvidor.clipsforbgmi.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.pelvidor.clipsforbgmi.ProfileUpdateActivity;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.pelvidor.clipsforbgmi.util.UserPrefs;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    Activity activity;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CircleImageView profileImage;
    private TextView userName;
    private TextView bioText;
    private TextView instaText;
    private Button editProfileButton;
    /**
     * Set in onViewCreated before populateProfile runs and before the edit button can be tapped,
     * both of which read it.
     */
    UserProfile userSession;

    /**
     * Icons are set by index only after setupWithViewPager has created the tabs, so the pager must
     * hold at least two pages or getTabAt returns null.
     */
    private void setupTabs() {
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_video);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_like_fill);
    }

    private void bindViews(View v) {
        profileImage = v.findViewById(R.id.user_profile);
        userName = v.findViewById(R.id.user_name);
        editProfileButton = v.findViewById(R.id.editProfile);
        tabLayout = v.findViewById(R.id.tabs);
        viewPager = v.findViewById(R.id.viewpager);

        bioText = v.findViewById(R.id.user_bio);
        instaText = v.findViewById(R.id.user_insta);


    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties both pages to this fragment's lifecycle; with this
        // behaviour only the page on screen is resumed.
        ProfilePagerAdapter adapter = new ProfilePagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapter.addFragment(new MyVideosFragment(), "My Videos");
        adapter.addFragment(new LikedVideosFragment(), "Liked Videos");
        viewPager.setAdapter(adapter);
        // A limit of 1 keeps one neighbouring page alive, which with two pages keeps both built.
        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Pages and titles live in two parallel lists, so index i gives both the page and its tab
     * title.
     */
    class ProfilePagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        ProfilePagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @NotNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Appends to both lists together so their indexes stay matched; here it is only called
         * before setAdapter, so the count never changes after the pager reads it.
         */
        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        activity = getActivity();

        bindViews(v);
        setupTabs();
        initAds();

        userSession = new UserPrefs(activity).loadUser();
        populateProfile();
        // Sends the values loaded at view creation under the keys name, profile, bio, phone and
        // link.
        editProfileButton.setOnClickListener(view -> startActivity(new Intent(activity, ProfileUpdateActivity.class)
                .putExtra("name", userSession.getUserName())
                .putExtra("profile", userSession.getProfile())
                .putExtra("bio", userSession.getBio())
                .putExtra("phone", userSession.getPhone())
                .putExtra("link", userSession.getInstaUrl())));
    }

    public void initAds() {
        AudienceNetworkAds.initialize(activity);
        InterstitialAd interstitialAd = new InterstitialAd(activity, getString(R.string.fb_mv_interstitial));

    }

    public void populateProfile() {
        // Glide shows the logo until the image loads and crops the result to a circle.
        Glide.with(activity).load(userSession.getProfile())
                .placeholder(R.drawable.logo).circleCrop().into(profileImage);
        // String concatenation turns a null name into the text null rather than passing null to
        // setText.
        userName.setText("" + userSession.getUserName());

        String bio = userSession.getBio();
        String link = userSession.getInstaUrl();

        // A null or blank bio shows the fixed text No Bios instead.
        if (!AppUtils.isNullOrBlank(bio))
            bioText.setText("" + bio);
        else
            bioText.setText("No Bios");


        // With a null or blank link the view is hidden, so its click listener cannot be reached.
        if (AppUtils.isNullOrBlank(link))
            instaText.setVisibility(View.GONE);
        else {
            instaText.setText("" + link);
            instaText.setVisibility(View.VISIBLE);
        }

        instaText.setOnClickListener(v1 -> {
            // setDataAndType sets the link and the text/plain type in one call; setting them with
            // separate calls would clear the other.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(AppUtils.ensureHttpPrefix(link))
                    , "text/plain"));
        });
    }
}
