package com.pelvidor.clipsforbgmi.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;
import com.pelvidor.clipsforbgmi.AppConstants;
import com.pelvidor.clipsforbgmi.MainActivity;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.model.VideoItem;

import java.io.File;
import java.util.List;

import retrofit2.Response;

/**
 * Helpers shared by the screens: device and network checks, sharing, the Play Store, ads.
 */
public class AppUtils {

    public static final String privacyPolicyUrl = "http://videos.example/tiktok/privacy_policy.html";

    public static final String FILE_PROVIDER_AUTHORITY = "com.pelvidor.clipsforbgmi.provider";
    private static final String FB_BANNER_PLACEMENT_ID = "IMG_16_9_APP_INSTALL#YOUR_PLACEMENT_ID";

    /**
     * Pictures/&lt;AppConstants.folderName&gt; on external storage, where downloaded media is saved.
     */
    public static File saveDirectory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), AppConstants.folderName);

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return true when there is an active network that is connected
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Tells the user there is no connection. Try Again restarts the activity with its intent; Later
     * closes it.
     */
    public static void showNoInternetDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.internet_title_error);
        builder.setIcon(R.drawable.logo_round);
        // Back cannot dismiss the dialog, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setMessage(R.string.internet_error_message);
        builder.setPositiveButton("Try Again", (dialog, which) -> {
            // Restarts with the same intent, so the extras the activity was opened with are kept.
            activity.startActivity(activity.getIntent());
            activity.finish();
        });
        builder.setNegativeButton("Later", (dialog, which) -> activity.finish());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * @return true for null, "" and text of only whitespace
     */
    public static boolean isNullOrBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Prefixes "http://" to a URL that starts with neither "http://" nor "https://".
     */
    public static String ensureHttpPrefix(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "http://" + url;
        }
        return url;
    }

    /**
     * Opens the app's page in the Play Store app, or in the browser when no store app is there.
     */
    public static void openPlayStore(String packageName, Activity activity) {
        try {
            // Throws ActivityNotFoundException when no app handles the market: scheme, which sends
            // control to the browser fallback.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * @return The OneSignal player id of this device, or null before it has subscribed
     */
    public static String getOneSignalUserId() {
        return OneSignal.getPermissionSubscriptionState().getSubscriptionStatus().getUserId();
    }

    /**
     * Appends the videos of the response body to items.
     */
    public void mapResponseToItems(Response<List<VideoItem>> response, List<VideoItem> items) {
        // Retrofit's body() is null for an unsuccessful response, and addAll then throws, so only
        // pass successful responses.
        items.addAll(response.body());
    }

    /**
     * Opens MainActivity on a new task with "isFrom" set, which selects the profile tab, and closes
     * the calling activity.
     */
    public static void restartToMain(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Clearing the task leaves MainActivity alone on the back stack, so Back does not return
        // to the old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isFrom", true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Gives the list a three-column grid.
     */
    public static void setupGrid(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
    }

    public static void shareVideo(Context context, String path) {
        share(context, path, "video/*");
    }

    public static void shareImage(Context context, String path) {
        share(context, path, "image/*");
    }

    private static void share(Context context, String path, String type) {
        // FileProvider throws IllegalArgumentException unless the path lies under a root declared
        // for this authority.
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(path));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The receiving app can read the content URI only through this grant.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    /**
     * Initializes the Audience Network and AdMob SDKs.
     */
    public static void initAds(Activity activity) {
        AudienceNetworkAds.initialize(activity);
        MobileAds.initialize(activity);
    }

    /**
     * Adds an Audience Network banner to the container and loads an AdMob banner into adView.
     * A screen whose layout has no AdMob banner passes null for adView.
     */
    public static void loadBannerAd(Activity activity, LinearLayout container, AdView adView) {
        // A new banner is added on every call, so two calls on one container show two banners.
        com.facebook.ads.AdView fbAdView = new com.facebook.ads.AdView(activity, FB_BANNER_PLACEMENT_ID, AdSize.BANNER_HEIGHT_50);
        container.addView(fbAdView);
        fbAdView.loadAd(fbAdView.buildLoadAdConfig().build());

        // Null means the layout has no AdMob banner.
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Shows the Audience Network interstitial if it has loaded, else the AdMob one if that has
     * loaded; otherwise nothing is shown.
     */
    public static void showInterstitialAd(com.facebook.ads.InterstitialAd facebookAd, InterstitialAd adMobAd) {
        // Neither ad may be null. Audience Network wins when both have loaded.
        if (facebookAd.isAdLoaded()) {
            facebookAd.show();
        } else if (adMobAd.isLoaded()) {
            adMobAd.show();
        }
    }
}
