/*
 * Hosts the app's main screen: a bottom bar that switches between four fragments, a side drawer
 * and toolbar menu that open other activities, a language picker, and Google sign-in. onCreate
 * wires these pieces up and stores shared state in fields that later callbacks read, such as the
 * activity reference, the rating dialog and the shown fragment. Sign-in runs as a chain. The login
 * dialog starts the Google intent, onActivityResult hands the account to ImageDownloadTask, and
 * that task saves the photo locally, stores the user and calls uploadProfileImage.
 * uploadProfileImage sends everything to the server and then restarts the activity.
 */
package com.pelvidor.clipsforbgmi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AudienceNetworkAds;
import com.pelvidor.clipsforbgmi.adapter.LanguageAdapter;
import com.pelvidor.clipsforbgmi.adapter.WhatsappActivity;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.ads.PrefsHelper;
import com.pelvidor.clipsforbgmi.fragments.ExploreFragment;
import com.pelvidor.clipsforbgmi.fragments.HomeVideosFragment;
import com.pelvidor.clipsforbgmi.fragments.ProfileFragment;
import com.pelvidor.clipsforbgmi.fragments.VideosFragment;
import com.pelvidor.clipsforbgmi.model.Language;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.mvmaker.activity.AlbumActivity;
import com.pelvidor.clipsforbgmi.mvmaker.activity.MVMainActivity;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.pelvidor.clipsforbgmi.util.UserPrefs;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity behind the main screen; the Google sign-in flow and the profile refresh both finish by
 * recreating it through finish() followed by startActivity(getIntent()).
 */
public class MainActivity extends AppCompatActivity {
    private BottomNavigationView bottomNavigationView;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout myVideoNav, shareAppNav, rateAppNav, privacyPolicyNav, saverNav, settingsNav;
    private GoogleSignInClient googleSignInClient;
    private ProgressDialog progressDialog;
    private Dialog loginDialog;
    private AlertDialog.Builder ratingDialogBuilder;
    private Dialog ratingDialog;
    /**
     * Set to true or false by the fetchProfile callbacks once the profile request finishes.
     */
    private boolean profileLoaded;
    private com.facebook.ads.InterstitialAd interstitialAd;
    private InterstitialAd adMobInterstitial;

    /**
     * Set to this in onCreate before any helper that builds dialogs, intents or UserPrefs from it
     * runs.
     */
    Activity activity;
    /**
     * The four tab fragments are built once and kept for the activity's life; tab switches only
     * hide and show them.
     */
    final Fragment homeFragment = new VideosFragment();
    final Fragment exploreFragment = new ExploreFragment();
    final Fragment trendingFragment = new HomeVideosFragment();
    final Fragment profileFragment = new ProfileFragment();
    final FragmentManager fragmentManager = getSupportFragmentManager();
    /**
     * Fragment now visible in the container; each tab switch hides this one before showing the new
     * one, then replaces it.
     */
    Fragment currentFragment = homeFragment;
    Dialog languageDialog;
    /**
     * Replaced by the list the server returns; the language click handler reads the chosen name
     * from this field by position.
     */
    List<Language> languages = new ArrayList<>();
    /**
     * ImageDownloadTask writes the full local path of the downloaded photo here, and
     * uploadProfileImage later reads it as the file to send.
     */
    private String imagePath = "";
    private String imageName = "";

    /**
     * The drawer toggle ties the toolbar's navigation button to the drawer. It needs drawerLayout
     * and toolbar bound and the action bar set first.
     */
    private ActionBarDrawerToggle createDrawerToggle() {
        return new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
    }

    /**
     * Starts the download of the account's photo; the account rides along in the task so
     * onPostExecute can save the user once the file is on disk.
     */
    private void signInWithAccount(GoogleSignInAccount account) {
        new ImageDownloadTask(activity, "" + account.getPhotoUrl(), account).execute("" + account.getPhotoUrl());
    }

    /**
     * getResult either returns the signed-in account or throws ApiException.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            signInWithAccount(task.getResult(ApiException.class));
        } catch (ApiException e) {
            signInWithAccount(null);
        }
    }

    /**
     * Must run right after setContentView, because every other setup method uses these fields.
     */
    private void bindViews() {
        bottomNavigationView = findViewById(R.id.bottomNavigation);
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawerLayout);
        myVideoNav = findViewById(R.id.ll_my_video_nav);
        shareAppNav = findViewById(R.id.ll_share_app);
        rateAppNav = findViewById(R.id.ll_rate_app);
        privacyPolicyNav = findViewById(R.id.ll_privacy_policy);
        saverNav = findViewById(R.id.saver);
        settingsNav = findViewById(R.id.settings);
    }

    /**
     * Asks Google sign-in for an ID token and the email address on top of the default profile
     * scope. The client built here is used by the login button.
     */
    private void configureSignIn() {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com");
        builder.requestEmail();
        googleSignInClient = GoogleSignIn.getClient(this, builder.build());
    }

    /**
     * Builds a fresh login dialog and progress dialog on every call. The progress dialog stays up
     * until onActivityResult dismisses it when request code 12 returns.
     */
    public void showLoginDialog() {
        loginDialog = new Dialog(activity);
        loginDialog.setOnDismissListener(dialog -> {

        });
        View inflate = LayoutInflater.from(activity).inflate(R.layout.item_login, null);
        loginDialog.setContentView(inflate);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(R.style.ProgressBar);
        CardView cardView = loginDialog.findViewById(R.id.loginBtn);

        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
        // The login card opens the Google account chooser under request code 12, the same code
        // onActivityResult checks.
        cardView.setOnClickListener(view -> {
            progressDialog.show();
            startActivityForResult(googleSignInClient.getSignInIntent(), 12);
        });
        // Opens the privacy policy address from AppUtils with an ACTION_VIEW intent.
        loginDialog.findViewById(R.id.privacy).setOnClickListener(view ->
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(AppUtils.privacyPolicyUrl), "text/plain")));

    }

    /**
     * Signed-in users go straight to the upload screen; anyone else gets the login dialog.
     */
    public void openUploadOrLogin() {
        if (new UserPrefs(activity).isSignedIn()) {
            startActivity(new Intent(activity, VideoUploadActivity.class));
        } else {
            showLoginDialog();
        }
    }

    /**
     * Needs toolbar bound first. After this call getSupportActionBar() is non-null for
     * setToolbarTitle.
     */
    public void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Each drawer entry starts its action and then closes the drawer from the start edge.
     */
    public void setupDrawerItems() {
        myVideoNav.setOnClickListener(v -> {
            startActivity(new Intent(activity, AlbumActivity.class));
            drawerLayout.closeDrawer(Gravity.START);
        });
        rateAppNav.setOnClickListener(view -> {
            AppUtils.openPlayStore(getPackageName(), activity);
            drawerLayout.closeDrawer(Gravity.START);
        });
        shareAppNav.setOnClickListener(v -> {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // The share text is the string resource followed directly by the package name.
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_txt)
                    + getPackageName());
            startActivity(Intent.createChooser(sharingIntent, "Share App..."));
            drawerLayout.closeDrawer(Gravity.START);
        });
        privacyPolicyNav.setOnClickListener(v -> {
            Intent privacyPolicy = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(AppUtils.privacyPolicyUrl), "text/plain");
            startActivity(privacyPolicy);
            drawerLayout.closeDrawer(Gravity.START);
        });
        saverNav.setOnClickListener(view -> {
            startActivity(new Intent(activity, WhatsappActivity.class));
            drawerLayout.closeDrawer(Gravity.START);
        });
        settingsNav.setOnClickListener(view -> {
            startActivity(new Intent(activity, SettingActivity.class));
            drawerLayout.closeDrawer(Gravity.START);
        });
    }

    /**
     * Builds the language dialog but does not show it; the options menu shows it later. The list
     * is filled when the request finishes, so the dialog can be shown before or after the data
     * arrives.
     */
    public void showLanguageDialog() {
        languageDialog = new Dialog(activity);
        languageDialog.setContentView(R.layout.item_langauge_dialog);
        RecyclerView languageRecyclerView = languageDialog.findViewById(R.id.recyclerview_language);
        Button done = languageDialog.findViewById(R.id.done);

        ApiClient.getService().getLanguageList("language")
                .enqueue(new Callback<List<Language>>() {
                    @Override
                    public void onResponse(Call<List<Language>> call, Response<List<Language>> response) {
                        // The grid and adapter are set up only on a successful response with a
                        // body. On failure the recycler stays empty.
                        if (response.isSuccessful() && response.body() != null) {
                            languages = response.body();
                            LanguageAdapter adapter = new LanguageAdapter(activity, languages);
                            languageRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
                            languageRecyclerView.setAdapter(adapter);
                            // Picking a language dismisses the dialog, stores the chosen name,
                            // then finishes and restarts this activity so the screen reloads under
                            // the new language.
                            adapter.setOnLanguageClickListener(new LanguageAdapter.OnLanguageClickListener() {
                                @Override
                                public void onClick(int position, List<Language> languages) {
                                    languageDialog.dismiss();
                                    // Reads from the activity's languages field, which at this
                                    // point holds the same list the adapter was given.
                                    PrefsHelper.putString("", MainActivity.this.languages.get(position).getLanguageName());
                                    finish();
                                    startActivity(getIntent());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Language>> call, Throwable t) {

                    }
                });
        // Done only dismisses; the dialog object is kept, so the menu can show it again.
        done.setOnClickListener(v -> {
            languageDialog.dismiss();
        });
    }

    /**
     * Creates the rating dialog without showing it. The sign-in and upload callbacks still dismiss
     * it, so it must exist before those run, which onCreate ensures.
     */
    public void showRatingDialog() {
        View view = LayoutInflater.from(MainActivity.this)
                .inflate(R.layout.dialog_rating, null);
        ratingDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        ratingDialogBuilder.setView(view);
        ratingDialog = ratingDialogBuilder.create();
        TextView ok = view.findViewById(R.id.dialog_rating_button_positive);
        TextView cancel = view.findViewById(R.id.dialog_rating_button_negative);
        // The negative button is relabelled "Later". Pressing it dismisses the dialog, finishes
        // the activity and runs the default back handling, skipping this class's tab-reset
        // override.
        cancel.setText("Later");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingDialog.dismiss();
                finish();
                MainActivity.super.onBackPressed();
            }
        });
        // The positive button opens the store listing for this package and closes the dialog.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openPlayStore(getPackageName(), activity);
                ratingDialog.dismiss();
            }
        });
    }

    /**
     * Sends the photo that ImageDownloadTask saved, together with the stored user's name, mail, id
     * and OneSignal id, as one multipart request. Both outcomes restart the activity, except when
     * the success JSON has no "success" field.
     */
    public void uploadProfileImage() {
        // loadUser returns what onPostExecute just saved, which is why saveUser runs before this
        // method there.
        UserProfile user = new UserPrefs(activity).loadUser();
        ANRequest.MultiPartBuilder requestBuilder = AndroidNetworking.upload("https://api-server.example/tiktok/profile.php");
        requestBuilder.addMultipartFile("profile", new File(imagePath));
        // Prefixing "" turns each value into a string, so a null field is sent as the text "null".
        requestBuilder.addMultipartParameter("name", "" + user.getUserName());
        requestBuilder.addMultipartParameter("mail", "" + user.getEmail());
        requestBuilder.addMultipartParameter("id", "" + user.getUserId());
        requestBuilder.addMultipartParameter("onesignal", "" + AppUtils.getOneSignalUserId());
        requestBuilder.setPriority(Priority.HIGH);
        ANRequest request = requestBuilder.build();
        request.setUploadProgressListener((bytesUploaded, totalBytes) -> {
        });
        // Runs on the main thread through the networking library's callback, so toasts and dialog
        // calls are made directly.
        request.getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onError(ANError error) {
                Toast.makeText(MainActivity.this, "Error Occured : " + error.getErrorDetail(), Toast.LENGTH_SHORT).show();
                if (ratingDialog.isShowing()) {
                    ratingDialog.dismiss();
                }
                finish();
                startActivity(getIntent());
            }

            @Override
            public void onResponse(JSONObject object) {
                try {
                    // Shows the server's "success" text. A missing key throws JSONException, which
                    // skips the restart and only closes the rating dialog.
                    Toast.makeText(MainActivity.this, "" + object.getString("success"), Toast.LENGTH_SHORT).show();
                    ratingDialog.dismiss();
                    finish();
                    startActivity(getIntent());
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (ratingDialog.isShowing()) {
                        ratingDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Only request code 12, the Google sign-in, is handled. The progress dialog shown by the login
     * button is closed before the result is read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12) {
            progressDialog.dismiss();
            // Any exception while reading the sign-in result is logged and shown as a short toast
            // instead of ending the activity.
            try {
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Back on any tab other than home switches to home, which runs the tab listener and its
     * fragment swap. Only on home does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (bottomNavigationView.getSelectedItemId() != R.id.home) {
            bottomNavigationView.setSelectedItemId(R.id.home);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters. Views are bound before the toolbar and drawer use them, activity and
     * PrefsHelper are set before any helper reads them, and the rating dialog exists before
     * sign-in or upload callbacks dismiss it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        bindViews();
        activity = this;
        PrefsHelper.init(this);
        showLanguageDialog();
        setupToolbar();
        // Stores "PUBG" as the language when the saved value is empty.
        if (PrefsHelper.getString("").isEmpty() || PrefsHelper.getString("") == null) {
            PrefsHelper.putString("", "PUBG");
        }
        configureSignIn();
        showRatingDialog();
        initAds();
        // syncState updates the toggle's icon to the drawer's current open or closed state. The
        // custom click listener opens the drawer from the start edge.
        drawerToggle = createDrawerToggle();
        drawerToggle.syncState();
        drawerToggle.setToolbarNavigationClickListener(v -> drawerLayout.openDrawer(Gravity.START));
        // Asks for external storage read and write together. Whatever the rationale case, the
        // request goes on straight away.
        Dexter.withActivity(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // If any of the two permissions is refused, a dialog offers to open this
                        // app's system settings page so the user can grant them there.
                        if (!multiplePermissionsReport.areAllPermissionsGranted()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setIcon(R.drawable.logo_round);
                            builder.setTitle(R.string.need_permission_title);
                            builder.setMessage(R.string.permission_msg);
                            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }).check();
        // Each fragment is added in its own transaction. Profile, trending and explore are added
        // hidden and home is added visible, which matches the starting value of currentFragment.
        FragmentTransaction transaction;
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, profileFragment, "4");
        transaction.hide(profileFragment);
        transaction.commit();
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, trendingFragment, "3");
        transaction.hide(trendingFragment);
        transaction.commit();

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, exploreFragment, "2");
        transaction.hide(exploreFragment);
        transaction.commit();

        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, homeFragment, "1");
        transaction.commit();

        // Each content tab hides currentFragment, shows its own fragment and records it as
        // current, then the toolbar title is updated. Returning true lets the bar mark the item as
        // selected.
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            FragmentTransaction tabTransaction;
            String title;
            switch (item.getItemId()) {
                case R.id.home:
                    tabTransaction = fragmentManager.beginTransaction();
                    tabTransaction.hide(currentFragment);
                    tabTransaction.show(homeFragment);
                    tabTransaction.commit();
                    currentFragment = homeFragment;
                    title = "Home";
                    break;
                case R.id.explore:
                    tabTransaction = fragmentManager.beginTransaction();
                    tabTransaction.hide(currentFragment);
                    tabTransaction.show(exploreFragment);
                    tabTransaction.commit();
                    currentFragment = exploreFragment;
                    title = "Explore";
                    break;
                case R.id.trending:
                    tabTransaction = fragmentManager.beginTransaction();
                    tabTransaction.hide(currentFragment);
                    tabTransaction.show(trendingFragment);
                    tabTransaction.commit();
                    currentFragment = trendingFragment;
                    title = "Trending";
                    break;
                // Upload never becomes the selected tab. It returns false so the bar keeps its
                // previous selection while the upload screen or login dialog opens.
                case R.id.upload:
                    openUploadOrLogin();
                    return false;
                // The profile fragment is shown only for a signed-in user; otherwise the login
                // dialog opens and the fragment stays as before. In both cases the title becomes
                // "My Profile" and the item is selected.
                case R.id.user:
                    if (new UserPrefs(activity).isSignedIn()) {
                        tabTransaction = fragmentManager.beginTransaction();
                        tabTransaction.hide(currentFragment);
                        tabTransaction.show(profileFragment);
                        tabTransaction.commit();
                        currentFragment = profileFragment;
                    } else {
                        showLoginDialog();
                    }
                    title = "My Profile";
                    break;
                default:
                    return false;
            }
            setToolbarTitle(title);
            return true;
        });

        // An empty reselect listener stops a second tap on the current tab from reaching the
        // selected listener.
        bottomNavigationView.setOnNavigationItemReselectedListener(item -> {
        });

        setupDrawerItems();
        // Refreshes the stored profile from the server using the saved user id each time the
        // activity is created.
        fetchProfile(new UserPrefs(activity).loadUser().getUserId());
        Intent mainIntent = getIntent();
        
        // An "isFrom" extra set to true opens the profile tab on launch. This runs after the
        // listener is attached, so the normal fragment swap happens.
        if (mainIntent.getExtras() != null) {
            boolean isFrom = mainIntent.getBooleanExtra("isFrom", false);
            if (isFrom) {
                bottomNavigationView.setSelectedItemId(R.id.user);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_options, menu);
        return true;
    }


    /**
     * Menu items map to screens. The album screen gets an "isFrom" flag; the language item shows
     * the dialog built in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saver) {
            startActivity(new Intent(activity, WhatsappActivity.class));
            return true;
        } else
            if (item.getItemId() == R.id.download) {
            startActivity(new Intent(activity, AlbumActivity.class).putExtra("isFrom", true));
            return true;
        } else
            if (item.getItemId() == R.id.language) {
            languageDialog.show();
            return true;
        } else
            if (item.getItemId() == R.id.mvmaker) {
            // The interstitial is requested through AppUtils just before the music video maker
            // starts, using the two ads loaded in initAds.
            AppUtils.showInterstitialAd(interstitialAd, adMobInterstitial);
            startActivity(new Intent(activity, MVMainActivity.class));
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Asks the server for the user's profile and, if at least one row comes back, saves a copy of
     * the first row. The value returned is profileLoaded as it is when the request is enqueued;
     * the callbacks set it when the reply arrives.
     */
    public boolean fetchProfile(String userId) {
        ApiClient.getService().getProfile(userId, "profile")
                .enqueue(new Callback<List<UserProfile>>() {
                    @Override
                    public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            UserProfile userProfile = new UserProfile();
                            userProfile.setPhone(response.body().get(0).getPhone());
                            userProfile.setInstaUrl(response.body().get(0).getInstaUrl());
                            // The server sends only the image file name, so it is joined to the
                            // uploads folder address to form a full URL.
                            userProfile.setProfile("http://api-server.example/tiktok/NewUploads/profile/" + response.body().get(0).getProfile());
                            userProfile.setUserId(response.body().get(0).getUserId());
                            userProfile.setBio(response.body().get(0).getBio());
                            userProfile.setUserName(response.body().get(0).getUserName());
                            userProfile.setEmail(response.body().get(0).getEmail());
                            userProfile.setVerified(response.body().get(0).getVerified());
                            userProfile.setPremium(response.body().get(0).getPremium());
                            userProfile.setStatus(response.body().get(0).getStatus());
                            userProfile.setReview(response.body().get(0).getReview());
                            new UserPrefs(activity).saveUser(userProfile);
                            profileLoaded = true;
                            // A status of "1" means the account is disabled. A toast says so, then
                            // after 1000 ms UserPrefs.signInWithGoogle is called with this
                            // activity.
                            if (userProfile.getStatus().equals("1")) {
                                Toast.makeText(activity, "Your Account got Disabled", Toast.LENGTH_SHORT).show();
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        new UserPrefs(activity).signInWithGoogle(activity);
                                    }
                                }, 1000);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<UserProfile>> call, Throwable t) {
                        profileLoaded = false;
                    }
                });
        return profileLoaded;
    }

    /**
     * Inner, non-static task, so it writes the outer imageName and imagePath fields and calls
     * uploadProfileImage and the outer dialogs when it finishes.
     */
    public class ImageDownloadTask extends AsyncTask<String, Integer, String> {

        private final Context context;
        GoogleSignInAccount account;

        /**
         * The URL is passed again through execute and read from sUrl there; the constructor keeps
         * only the context and account.
         */
        public ImageDownloadTask(Context context, String url, GoogleSignInAccount account) {
            this.context = context;
            this.account = account;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns null on success or a text describing the failure, and onPostExecute treats any
         * non-null value as an error. The connection and streams are closed in finally on every
         * path.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // used for the download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                // download the file
                input = connection.getInputStream();

                // A random UUID name means each sign-in writes a new file instead of overwriting
                // an earlier photo.
                imageName = UUID.randomUUID().toString() + ".jpg";
                // The photo goes under the public Pictures folder in the app's folder, which mkdir
                // creates one level deep if missing. Example: Pictures + "/" + folderName + "/" +
                // uuid + ".jpg".
                imagePath = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                imagePath = imagePath + "/" + AppConstants.folderName;
                File imgFile = new File(imagePath);
                if (!imgFile.exists()) {
                    new File(imagePath).mkdir();
                }
                imagePath = imagePath + "/" + imageName;
                imgFile = new File(imagePath);
                if (!imgFile.exists()) {
                    imgFile.createNewFile();
                }
                output = new FileOutputStream(imgFile);

                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {// only if total length is known
                        // total is a long, so total * 100 cannot overflow for large files. For
                        // example, 8192 of 16384 bytes gives 50. When the length is unknown (-1)
                        // no progress is published.
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a bad URL, a connection failure or a file write
                // failure, becomes the returned error text.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_SHORT).show();
                return;
            }
            // Builds the user from the Google account, with the profile URL pointing at the server
            // copy of the new file name. It must be saved before uploadProfileImage, which reads
            // this user back from UserPrefs.
            UserProfile userProfile = new UserProfile();
            userProfile.setEmail(account.getEmail());
            userProfile.setUserId(account.getId());
            userProfile.setUserName(account.getDisplayName());
            userProfile.setProfile("http://api-server.example/tiktok/NewUploads/profile/" + imageName);
            new UserPrefs(context).saveUser(userProfile);
            uploadProfileImage();
            ratingDialog.dismiss();
            // The login dialog is closed only if still showing; it exists here because the
            // download starts only after its login button ran.
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
        }
    }

    /**
     * Loads one Audience Network and one AdMob interstitial when the activity is created, so they
     * may be ready when the music video maker item is chosen.
     */
    public void initAds() {
        // Initialize the Audience Network SDK
        AudienceNetworkAds.initialize(activity);
        interstitialAd = new com.facebook.ads.InterstitialAd(activity, getString(R.string.fb_mv_interstitial));
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .build());
        com.google.android.gms.ads.MobileAds.initialize(activity);
        // The AdMob interstitial uses the ad unit id in the admob_init resource, and the request
        // is built with a registered test device.
        adMobInterstitial = new InterstitialAd(activity);
        adMobInterstitial.setAdUnitId(activity.getString(R.string.admob_init));
        adMobInterstitial.loadAd(new com.google.android.gms.ads.AdRequest.Builder()
                .addTestDevice("4008809D7BBB1C82B00EE1A7A5A5B84F")
                .build());
    }
}
