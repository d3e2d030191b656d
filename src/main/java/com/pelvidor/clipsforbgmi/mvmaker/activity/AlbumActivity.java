/*
 * Lists the .mp4 files found directly in one folder as a two-column staggered grid. onCreate
 * chooses the folder from the "isFrom" extra, then loadVideos asks scanVideos for the matching
 * paths. It copies them into displayPaths with a null entry before every third video after the
 * first, and hands that list to PathAdapter.
 */
package com.pelvidor.clipsforbgmi.mvmaker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.pelvidor.clipsforbgmi.AppConstants;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.core.adapter.PathAdapter;
import com.pelvidor.clipsforbgmi.util.AppUtils;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class AlbumActivity extends AppCompatActivity {

    ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Same paths as videoPaths with null placeholders inserted; loadVideos only appends to it and
     * nothing in this class clears it.
     */
    ArrayList<String> displayPaths = new ArrayList<>();
    StaggeredGridLayoutManager layoutManager;
    Activity hostActivity;
    private RecyclerView recyclerView;

    private ImageView backButton;
    private AdView adView;
    private LinearLayout adContainer;

    private void initViews() {
        backButton = findViewById(R.id.back);
        recyclerView = findViewById(R.id.video_list);
        adContainer = findViewById(R.id.fb_container);
    }

    /**
     * Set in onCreate before loadVideos runs; scanVideos reads it.
     */
    String folderPath = "";
    boolean fromGallery = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        initViews();

        hostActivity = this;
        AppUtils.initAds(this);
        AppUtils.loadBannerAd(this, adContainer, adView);


        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // Missing extras or a missing "isFrom" key leave fromGallery false.
            fromGallery = intent.getBooleanExtra("isFrom", false);
        }
        // True selects the AppConstants.folderName subfolder of the public Pictures directory;
        // false selects a folder named by the app_name string at the external storage root.
        if (fromGallery) {
            folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + AppConstants.folderName;
        } else {
            folderPath = Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name);
        }

        backButton.setOnClickListener(v -> onBackPressed());
        loadVideos();
    }

    /**
     * Creates the folder if it is absent, then keeps regular files directly inside it. Subfolders
     * are not walked, and when listFiles returns null for an unreadable directory the list stays
     * empty.
     */
    public ArrayList<String> scanVideos() {
        videoPaths.clear();
        File f = new File(folderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        String toBeScanned = f.getPath();

        File path = new File(toBeScanned);
        if (!path.exists()) {
            path.mkdirs();
        }
        File fList[] = new File(toBeScanned).listFiles();
        if (fList != null) {
            for (int i = 0; i < fList.length; i++) {

                if (fList[i].isFile()) {
                    // The name only has to contain ".mp4" somewhere, and files of 1024 bytes or
                    // less are skipped.
                    if (fList[i].getName().contains(".mp4") && new File(fList[i].getPath()).length() > 1024) {
                        videoPaths.add(fList[i].getPath());
                    }
                }
            }
        }
        return videoPaths;
    }

    public void loadVideos() {
        videoPaths = scanVideos();
        if (videoPaths.size() > 0) {
            for (int i = 0; i < videoPaths.size(); i++) {
                // Worked case: for five videos v0 to v4 the list becomes v0, v1, v2, null, v3, v4;
                // index 0 never gets a null before it.
                if ((i % 3 == 0) && !(i == 0)) {
                    displayPaths.add(null);
                }
                displayPaths.add(videoPaths.get(i));
            }
            if (displayPaths != null && displayPaths.size() > 0) {
                PathAdapter videoAdapter = new PathAdapter(this, displayPaths);
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(videoAdapter);
            }
        } else {
            // With no videos no adapter is set, so the grid stays empty.
            Toast.makeText(this, "No Video Found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
