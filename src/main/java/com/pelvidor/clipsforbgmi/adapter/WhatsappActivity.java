/*
 * Hosts HistoryFragment in R.id.container and gives the back icon the same effect as the system
 * back key.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.fragments.HistoryFragment;

/**
 * The saver screen: shows HistoryFragment, the saved media in AppUtils.saveDirectory.
 */
public class WhatsappActivity extends AppCompatActivity {

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(v -> onBackPressed());

        // Runs only on a fresh start: after recreation the fragment manager restores the existing
        // fragment, and adding another one would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new HistoryFragment())
                    .commit();
        }
    }
}
