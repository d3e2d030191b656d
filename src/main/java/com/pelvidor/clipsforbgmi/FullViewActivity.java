package com.pelvidor.clipsforbgmi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.pelvidor.clipsforbgmi.adapter.FullViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the saved files one per page, starting at the tapped one. The pages share, delete and
 * play their file through FullViewPagerAdapter.
 */
public class FullViewActivity extends AppCompatActivity {

    private ViewPager viewPager;
    FullViewPagerAdapter adapter;
    ArrayList<File> files = new ArrayList<>();
    int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_view);
        viewPager = findViewById(R.id.vp_fullView);

        // The caller passes the list under "ImageDataFile" and the start index under "Position".
        // Both keys are case-sensitive.
        files = (ArrayList<File>) getIntent().getSerializableExtra("ImageDataFile");
        position = getIntent().getIntExtra("Position", 0);

        adapter = new FullViewPagerAdapter(this, files, this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Called by the adapter after it deleted the file at this position: drops it from the pages
     * and closes the screen when no file is left.
     */
    public void onFileDeleted(int position) {
        // The position must be the list index of the file just deleted, so the pages stay aligned
        // with files.
        files.remove(position);
        adapter.notifyDataSetChanged();
        // Closes the screen so no pager with zero pages is left on it.
        if (files.isEmpty()) {
            finish();
        }
    }
}
