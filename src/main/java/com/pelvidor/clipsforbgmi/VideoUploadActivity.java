/*
 * Lets the user pick a video from the gallery, preview it, and enter a title, hashtags, categories
 * and a music name. It then sends the video with a generated JPEG thumbnail as a multipart upload.
 * onCreate binds the views, starts loading the ads, loads the saved user, and fires two
 * asynchronous requests: one fills the category multi-select dialog and the other fills the
 * spinner of language names. The picker result stores the file path in saveurl. The upload button
 * checks the fields and hands off to prepareAndUpload, which either uploads directly or first cuts
 * the clip with FFmpeg in trimVideo. A successful upload shows an interstitial and restarts to the
 * main screen.
 */
package com.pelvidor.clipsforbgmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.abdeveloper.library.MultiSelectDialog;
import com.abdeveloper.library.MultiSelectModel;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.pelvidor.clipsforbgmi.api.ApiClient;
import com.pelvidor.clipsforbgmi.model.Category;
import com.pelvidor.clipsforbgmi.model.Language;
import com.pelvidor.clipsforbgmi.model.UserProfile;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.pelvidor.clipsforbgmi.util.UserPrefs;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.jarvanmo.exoplayerview.ui.ExoVideoView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*This Class is Used for Uploading Video on selected Category
 * with Tags Like GAme Name, Video Name, Thumb , Category Id, BGMI VID ID, Language ID  */

public class VideoUploadActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate and used as the Context by the network callbacks, toasts and
     * dialogs.
     */
    private Activity activity;
    private ImageView closeVideoButton, back, selectcategory;
    private Button uploadBtnNewVideo;
    private EditText uploadEdtVideoTitle, uploadEdtVideoHashtags, textViewCat, uploadEdtVideoMusic;
    private MaterialSpinner spinner;
    private Toolbar toolbar;
    private RelativeLayout uploadRLSelectVideo, video_play;
    /**
     * Replaced wholesale by loadLanguages; the spinner's selected position indexes into this list.
     */
    List<Language> languages = new ArrayList<>();
    List<Category> categories = new ArrayList<>();

    /**
     * Built from categories with each id parsed to Integer, then handed to the category dialog.
     */
    ArrayList<MultiSelectModel> items = new ArrayList<>();
    /**
     * Holds "PUBG" until a spinner item is chosen. It is sent as the lang field, so the upload
     * button's empty check fails only if a chosen language name is empty.
     */
    String gameName = "PUBG";
    private UserProfile currentuser;
    /**
     * Set only on the trim path, because trimVideo takes no category parameter and reads it from
     * here.
     */
    String newVideoCategoryId;
    private ProgressDialog progressDialog;
    /**
     * Set in onCreate and ends with "/", so file names are appended directly.
     */
    private String outputDir = "";
    /**
     * Stays empty until a video is picked; the upload button refuses to continue while it is
     * empty.
     */
    private String saveurl = "";
    private MultiSelectDialog categoryDialog;
    private com.google.android.gms.ads.InterstitialAd mInterstitialAd;
    private InterstitialAd facebookInterstitial;

    /**
     * Shows a non-cancelable percentage dialog, then posts the video, its thumbnail and the form
     * fields as one multipart request.
     */
    private void uploadVideo(String video, String title, String description, String category, String language_id, String music) {

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Uploading...");
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.show();
        ANRequest.MultiPartBuilder request = AndroidNetworking.upload("https://api.example/tiktok/uploadData.php");
        request.addMultipartFile("video", new File(video));
        // The thumbnail is written synchronously before the request is built. createThumbnail
        // returns a cache path even when writing the JPEG failed.
        request.addMultipartFile("thumb", new File(createThumbnail(video)));
        request.addMultipartParameter("lang", language_id);
        request.addMultipartParameter("title", title);
        request.addMultipartParameter("music", music);
        request.addMultipartParameter("cat", "" + category);
        request.addMultipartParameter("id", currentuser.getUserId()); //user id
        // The review flag is read fresh from UserPrefs rather than from currentuser.
        request.addMultipartParameter("review", String.valueOf(new UserPrefs(activity).loadUser().getReview()));
        request.addMultipartParameter("tags", description);
        request.setTag("upload");
        request.setPriority(Priority.HIGH);
        ANRequest uploadRequest = request.build();
        // The listener receives byte counts as longs, so the multiplication happens in long before
        // the int cast. For example, 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000
        // = 25.
        uploadRequest.setUploadProgressListener((uploaded, total) -> dialog.setProgress((int) (uploaded * 100 / total)));
        uploadRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError anError) {
                Toast.makeText(activity, "Something went wrong : " + anError.getErrorDetail(), Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Shows the server's "success" string. If that key is absent, getString throws
                    // and the catch below only dismisses the dialog, with no ad and no restart.
                    Toast.makeText(activity, "" + response.getString("success"), Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The interstitial is shown before the restart to the main screen.
                    AppUtils.showInterstitialAd(facebookInterstitial, mInterstitialAd);
                    AppUtils.restartToMain(activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                }

            }


        });

    }

    private ExoVideoView videoView;

    /**
     * Must run after setContentView, or every lookup returns null.
     */
    private void bindViews() {

        toolbar = findViewById(R.id.toolbar);
        video_play = findViewById(R.id.video_play);
        videoView =  findViewById(R.id.video_view);
        closeVideoButton = findViewById(R.id.close_video);
        uploadRLSelectVideo = findViewById(R.id.uploadRLSelectVideo);
        uploadEdtVideoTitle = findViewById(R.id.uploadEdtVideoTitle);
        uploadEdtVideoHashtags = findViewById(R.id.uploadEdtVideoHashtags);
        spinner = findViewById(R.id.spinner);
        selectcategory = findViewById(R.id.selectcategory);
        textViewCat = findViewById(R.id.textViewCat);
        uploadBtnNewVideo = findViewById(R.id.uploadBtnNewVideo);
        uploadEdtVideoMusic = findViewById(R.id.uploadEdtVideoMusic);
        back = findViewById(R.id.back);

    }

    /**
     * Reads the clip's duration from its file metadata to choose between a direct upload and a
     * trim first.
     */
    private void prepareAndUpload(String title, String description, String category, String music) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(activity, Uri.fromFile(new File(saveurl)));
        String durationTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // release is declared to throw IOException on newer API levels, hence the try.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The metadata is a decimal string of milliseconds. For example, "75000" parses to 75000,
        // which is at least 60000 and so takes the trim branch.
        int duration = Integer.parseInt(durationTime);//duration in millis

        // A clip of exactly 60000 ms is trimmed as well; 59999 ms is uploaded as it is.
        if (duration >= 60 * 1000) {
            Toast.makeText(activity, "You can upload video Upto 60 seconds video ", Toast.LENGTH_SHORT).show();

            newVideoCategoryId = category;
            trimVideo(saveurl, title, description, music);
        } else {
            // gameName, the chosen spinner language, is passed as the language_id parameter.
            uploadVideo(saveurl, title, description, category, gameName, music);
        }

    }

    /**
     * Appends the server's categories to categories and items rather than replacing them.
     */
    public void loadCategories() {

        ApiClient.getService().getCategoriesList("category").enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    categories.addAll(response.body());
                    for (int i = 0; i < categories.size(); i++) {
                        // Integer.valueOf throws NumberFormatException inside the callback if a
                        // category id is not numeric.
                        items.add(new MultiSelectModel(Integer.valueOf(categories.get(i).getCategoryId()), categories.get(i).getCategoryName()));
                    }
                    // The dialog is built only after categories arrive. Until then categoryDialog
                    // is null, and the selectcategory click does nothing.
                    setupCategoryDialog();


                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                // A failed request leaves categoryDialog null, so the category picker stays inert.
                Toast.makeText(activity, "cat error : " + t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Fills the spinner with language names and records the chosen one in gameName.
     */
    public void loadLanguages() {

        ApiClient.getService().getLanguageList("language").enqueue(new Callback<List<Language>>() {
            @Override
            public void onResponse(Call<List<Language>> call, Response<List<Language>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // This replaces the field's list with the response body itself.
                    languages = response.body();
                    // This local list shadows the items field and holds only the display names.
                    List<String> items = new ArrayList<>();
                    for (int i = 0; i < languages.size(); i++) {
                        items.add(languages.get(i).getLanguageName());
                    }
                    spinner.setItems(items);

                    // The spinner entries were built in the same order as languages, so the
                    // position maps straight back to the chosen language.
                    spinner.setOnItemSelectedListener((view, position, id, item) -> {
                        gameName = languages.get(position).getLanguageName();
                    });
                }
            }

            @Override
            public void onFailure(Call<List<Language>> call, Throwable t) {
                Toast.makeText(activity, "error : " + t.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });

    }

    /**
     * Builds the category dialog that selectcategory opens.
     */
    public void setupCategoryDialog() {
        // To handle Multi Select Spinner
        MultiSelectDialog multiSelectDialog = new MultiSelectDialog()
                .title("Select Your Game Category")
                .titleSize(20.f)
                .positiveText("Done")
                .negativeText("Cancel")
                .setMinSelectionLimit(1)
                .multiSelectList(items)
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {
                        // Only the names are kept, joined as in "A, B". That text is what the
                        // upload sends as cat; the selected ids are not stored.
                        textViewCat.setText(TextUtils.join(", ", selectedNames));

                    }

                });

        // Each call replaces any earlier dialog with one built from the current items.
        this.categoryDialog = multiSelectDialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the ACTION_PICK started from uploadRLSelectVideo in onCreate.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The content Uri is turned into a filesystem path, which playback, trimming and the
            // thumbnail all need.
            String path = getPathFromUri(data.getData());
            com.jarvanmo.exoplayerview.media.SimpleMediaSource source = new com.jarvanmo.exoplayerview.media.SimpleMediaSource(path);
            videoView.play(source, false);
            uploadRLSelectVideo.setVisibility(View.INVISIBLE);
            closeVideoButton.setVisibility(View.VISIBLE);
            video_play.setVisibility(View.VISIBLE);
            saveurl = path;
            // A fresh close listener is registered on each pick. It hides the preview and releases
            // the player.
            closeVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uploadRLSelectVideo.setVisibility(View.VISIBLE);
                    closeVideoButton.setVisibility(View.GONE);
                    video_play.setVisibility(View.GONE);
                    videoView.releasePlayer();
                }
            });


        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_activity);
        bindViews();
        // Assigned before initAds and UserPrefs, which both use activity as their Context.
        activity = this;
        initAds();
        currentuser = new UserPrefs(activity).loadUser();
        // Trimmed clips are written under Pictures/<folderName>/Creators/ in public external
        // storage.
        outputDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + "/" + AppConstants.folderName + "/" + "Creators" + "/";

        //---- Select Video Button in Upload Activity ----  //

        uploadRLSelectVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("video/*");
                startActivityForResult(intent, 1);
            }
        });

        back.setOnClickListener((view) -> onBackPressed());
        selectcategory.setOnClickListener((view) -> {
            if (categoryDialog != null) {
                categoryDialog.show(getSupportFragmentManager(), "multiSelectDialog");
            }
        });

        // Both loads are asynchronous, and their callbacks may arrive in either order.
        loadCategories();
        loadLanguages();
        uploadBtnNewVideo.setOnClickListener(v -> {
            String get_title = uploadEdtVideoTitle.getText().toString();
            String get_description = uploadEdtVideoHashtags.getText().toString();
            String get_category = textViewCat.getText().toString();
            String music = uploadEdtVideoMusic.getText().toString();

            // The checks run in this order, so only the first missing field is reported.
            if (get_title.isEmpty() || get_description.isEmpty()) {
                Toast.makeText(activity, "Please fill all details", Toast.LENGTH_SHORT).show();
            } else if (get_category.isEmpty()) {
                Toast.makeText(activity, "Please select Game Category", Toast.LENGTH_SHORT).show();
            } else if (gameName.isEmpty()) {
                Toast.makeText(activity, "Please select Game", Toast.LENGTH_SHORT).show();
            } else if (music.isEmpty()) {
                Toast.makeText(activity, "Enter Game Music Name", Toast.LENGTH_SHORT).show();
            } else if (saveurl.isEmpty()) {
                Toast.makeText(activity, "Please select Video", Toast.LENGTH_SHORT).show();
            } else {
                // Stops the preview before the upload begins.
                if (videoView != null) {
                    videoView.stop();
                }
                prepareAndUpload(get_title, get_description, get_category, music);
            }


        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the player so it does not outlive the activity.
        videoView.releasePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses playback whenever the activity leaves the foreground.
        videoView.pause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Resumes playback when the activity returns to the foreground.
        videoView.resume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API levels above 23, playback also resumes in onStart, not only in onResume.
        if (Build.VERSION.SDK_INT > 23) {

            videoView.resume();
        }
    }


    @Override
    public void onStop() {
        super.onStop();

        // Pauses again on stop, matching the resume in onStart.
        videoView.pause();
    }


    //---- Video Trimming Library ----  //

    public void trimVideo(String saveUrl, String title, String description, String music) {
        Uri contentUri = Uri.fromFile(new File(saveUrl));
        // The MediaPlayer is used only to read the duration in milliseconds, which becomes the
        // dialog's maximum.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, contentUri);
        int actualTime = mediaPlayer.getDuration();
        mediaPlayer.release();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(actualTime);
        progressDialog.setMessage("Preparing Video...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Cut the video down to its first 59 seconds, into Creators/, which may not exist yet
        new File(outputDir).mkdirs();
        // execute blocks until FFmpeg finishes. "-c copy" copies the streams without re-encoding,
        // and "-y" overwrites the previous output. The output name is the directory's own name
        // plus "cut.mp4", for example Creators/Creatorscut.mp4.
        int rc = FFmpeg.execute(new String[]{"-y", "-ss", "00:00:00", "-i", saveUrl, "-t", "00:00:59", "-c", "copy", "-threads", "1", outputDir
                + new File(outputDir).getName() + "cut" + ".mp4"});
        // On success, the cut file is uploaded with the category stashed in newVideoCategoryId.
        if (rc == Config.RETURN_CODE_SUCCESS) {
            progressDialog.dismiss();
            uploadVideo((outputDir
                    + new File(outputDir).getName() + "cut" + ".mp4"), title, description, newVideoCategoryId, gameName, music);


        } else if (rc != Config.RETURN_CODE_CANCEL) {
            // Any failure other than a cancel logs FFmpeg's last output at INFO before the toast.
            Config.printLastCommandOutput(Log.INFO);
            progressDialog.dismiss();
            Toast.makeText(activity, "failed.", Toast.LENGTH_SHORT).show();
        }


    }

    //----Select Video Button in Upload Activity ----  //
    public String getPathFromUri(Uri contentUri) {
        // Resolves a content Uri to a filesystem path through the MediaStore DATA column.
        String[] filePathColumn = {MediaStore.Video.Media.DATA};

        // Only the first row is read; a picked item resolves to a single row.
        Cursor cursor = getContentResolver().query(contentUri, filePathColumn, null, null, null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();

        return picturePath;
    }


    /**
     * Renders a full-screen frame of the video to a JPEG in the app cache dir and returns its
     * path.
     */
    public String createThumbnail(String path) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

        // The name comes from the video file with ".mp4" swapped for ".jpg", so clip.mp4 becomes
        // clip.jpg. A trimmed clip always maps to Creatorscut.jpg, overwriting the last one.
        File file = new File(getApplicationContext().getCacheDir(), new File(path).getName().replace(".mp4", ".jpg"));
        try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            // If the video cannot be decoded, bitmap is null and compress throws
            // NullPointerException. That case is reported with a toast, and the path of the file
            // is still returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (NullPointerException | IOException e) {
            Toast.makeText(getApplicationContext(), "The selected file not a supported video format", Toast.LENGTH_LONG).show();
        }

        return file.getAbsolutePath();
    }

    public void initAds() {


        // Initializes both ad SDKs and starts loading their interstitials early, so one may be
        // ready when uploadVideo shows it.
        AudienceNetworkAds.initialize(activity);
        facebookInterstitial = new com.facebook.ads.InterstitialAd(activity, getString(R.string.fb_mv_interstitial));
        facebookInterstitial.loadAd(facebookInterstitial.buildLoadAdConfig().build());
        MobileAds.initialize(activity);
        mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getString(R.string.admob_init));
        AdRequest.Builder builder = new AdRequest.Builder();
        // Registers one device id as a test device for the AdMob request.
        builder.addTestDevice("4008809D7BBB1C82B00EE1A7A5A5B84F");
        AdRequest adRequest = builder.build();
        mInterstitialAd.loadAd(adRequest);

    }

}
