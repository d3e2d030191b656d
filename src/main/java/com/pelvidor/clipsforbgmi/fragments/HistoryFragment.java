/*
 * Shows the files in AppUtils.saveDirectory as a grid, newest first, and keeps only names ending
 * in .png, .jpg or .mp4. A tap opens FullViewActivity. onViewCreated binds the views, then
 * setupRefresh makes a fresh fileList and calls loadFiles, which fills that list and builds a new
 * FileListAdapter over it. A swipe replaces fileList and reloads after a short delay. The fragment
 * is the adapter's click listener, so a tapped position indexes the same fileList that it sends
 * on.
 */
package com.pelvidor.clipsforbgmi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelvidor.clipsforbgmi.FullViewActivity;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.adapter.FileListAdapter;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class HistoryFragment extends Fragment implements FileListAdapter.OnFileClickListener {

    private TextView noResultText;
    private RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;

    /**
     * This list backs both the adapter and the click extras. loadFiles only appends to it, so each
     * load needs a new list first or entries would repeat.
     */
    ArrayList<File> fileList;
    private FileListAdapter adapter;
    private File[] fileArray;

    private void loadFiles() {

        swipeRefresh.setRefreshing(true);
        // listFiles gives null when the directory is missing or cannot be read. In that case
        // sorting and the empty-state toggle are skipped, but an adapter over the empty list is
        // still set.
        fileArray = AppUtils.saveDirectory.listFiles();

        if (fileArray != null) {
            try {
                if (fileArray.length > 0) {
                    noResultText.setVisibility(View.GONE);
                } else
                    noResultText.setVisibility(View.VISIBLE);

                // newest files first
                Arrays.sort(fileArray, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        // This sorts in reverse order of modification time. A file stamped 200
                        // compared with one stamped 100 returns -1, so the newer file comes first.
                        if (o1.lastModified() < o2.lastModified()) {
                            return 1;
                        } else if (o1.lastModified() > o2.lastModified()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });

                for (int i = 0; i < fileArray.length; i++) {
                    File pathObj = fileArray[i];
                    // The check runs on the file URI string and is case sensitive, so clip.MP4 or
                    // photo.JPG are left out.
                    if (Uri.fromFile(pathObj).toString().endsWith(".png")
                            || Uri.fromFile(pathObj).toString().endsWith(".jpg")
                            || Uri.fromFile(pathObj).toString().endsWith(".mp4"))
                        fileList.add(pathObj);
                }

            } catch (Exception e) {
                // On an exception the list keeps whatever was added so far, and the adapter setup
                // below still runs.
                e.printStackTrace();
                swipeRefresh.setRefreshing(false);
            }
        }
        // A new adapter and grid setup is built on every load, so the view always shows the
        // current fileList object.
        adapter = new FileListAdapter(getActivity(),fileList,this);
        AppUtils.setupGrid(recyclerView);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setRefreshing(false);
    }

    private void bindViews(View view) {
        noResultText = view.findViewById(R.id.tv_NoResult);
        recyclerView = view.findViewById(R.id.rv_fileList);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
    }

    private void setupRefresh(){

        fileList = new ArrayList<>();
        loadFiles();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fileList = new ArrayList<>();

                // The Handler is bound to the looper of the thread calling onRefresh. After 100 ms
                // the spinner is cleared, and loadFiles turns it on and off again around the
                // reload.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        loadFiles();
                    }
                },100);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history,container,false);
    }

    @Override
    public void onFileClick(int adapterPosition, File file) {
        Intent intent = new Intent(getContext(), FullViewActivity.class);
        // The whole list goes as a Serializable extra along with the tapped index, so the receiver
        // gets every file plus the starting position.
        intent.putExtra("ImageDataFile",fileList);
        intent.putExtra(IntentKeys.FILE_TYPE,1);
        intent.putExtra("Position",adapterPosition);
        startActivity(intent);
    }
}
