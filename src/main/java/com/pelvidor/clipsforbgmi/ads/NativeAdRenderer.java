/*
 * loadCustomAd starts an asynchronous Audience Network request for one ad and returns at once.
 * When the ad arrives, the listener hands it to renderAd, which replaces the layout's content with
 * the native_ad_item view, fills in its texts and registers its views for clicks and impressions.
 * Errors, media downloads, clicks and impressions are ignored. Both methods are static and keep no
 * state between calls.
 */
package com.pelvidor.clipsforbgmi.ads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.pelvidor.clipsforbgmi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads Audience Network native ads into list slots.
 */
public class NativeAdRenderer {

    /**
     * The placement sent with every request, so all slots share it.
     */
    private static final String NATIVE_PLACEMENT_ID = "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID";

    /**
     * Starts loading one native ad. When it loads, its views are inflated into nativeAdLayout; when
     * it fails, the layout stays as it is.
     *
     * @param position The adapter position of the slot
     */
    public static void loadCustomAd(Activity activity, NativeAdLayout nativeAdLayout, int position) {
        // A new ad object is made on each call, so each bound slot makes its own request.
        final NativeAd nativeAd = new NativeAd(activity, NATIVE_PLACEMENT_ID);
        NativeAdListener listener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Makes sure the callback belongs to this request before the layout is touched.
                if (nativeAd != ad) {
                    return;
                }
                renderAd(activity, nativeAd, nativeAdLayout);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
        // The listener is attached through the load config; loadAd returns before the ad has been
        // fetched.
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(listener).build());
    }

    private static void renderAd(Activity activity, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        // Detaches the views of any earlier registration before the new view is registered below.
        nativeAd.unregisterView();
        // Clears a previous ad so that a slot bound again holds only one ad view.
        nativeAdLayout.removeAllViews();
        View adView = LayoutInflater.from(activity).inflate(R.layout.native_ad_item, nativeAdLayout, false);
        nativeAdLayout.addView(adView);

        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        // Emptied first so that only one AdOptionsView is shown.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(new AdOptionsView(activity, nativeAd, nativeAdLayout));

        MediaView iconView = adView.findViewById(R.id.native_ad_icon);
        TextView titleView = adView.findViewById(R.id.native_ad_title);
        MediaView mediaView = adView.findViewById(R.id.native_ad_media);
        TextView bodyView = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredView = adView.findViewById(R.id.native_ad_sponsored_label);
        Button callToAction = adView.findViewById(R.id.native_ad_call_to_action);

        titleView.setText(nativeAd.getAdvertiserName());
        bodyView.setText(nativeAd.getAdBodyText());
        sponsoredView.setText(nativeAd.getSponsoredTranslation());
        callToAction.setText(nativeAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        callToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(titleView);
        clickableViews.add(callToAction);
        // Only the title and the button take clicks; mediaView and iconView are where the SDK
        // draws the ad's media and icon.
        nativeAd.registerViewForInteraction(adView, mediaView, iconView, clickableViews);
    }
}
