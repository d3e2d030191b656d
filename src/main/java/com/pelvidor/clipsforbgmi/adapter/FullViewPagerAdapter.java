/*
 * Backs a ViewPager with one full-screen page per File, each showing the file through Glide with
 * play, share and delete buttons. Play opens a video in an external viewer through a FileProvider
 * URI. Share picks AppUtils.shareVideo or shareImage by file extension. Delete removes the file
 * from disk and then reports the position to FullViewActivity. Because getItemPosition returns
 * POSITION_NONE, every notifyDataSetChanged rebuilds all pages, which keeps the positions captured
 * by the click handlers in step with the list.
 */
package com.pelvidor.clipsforbgmi.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.pelvidor.clipsforbgmi.FullViewActivity;
import com.pelvidor.clipsforbgmi.R;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public class FullViewPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<File> files;
    private final LayoutInflater inflater;
    FullViewActivity activity;

    public FullViewPagerAdapter(Context context, ArrayList<File> files, FullViewActivity activity) {
        this.context = context;
        this.files = files;
        this.activity = activity;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // files must be non-null; there is no null guard here.
        return files.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // attachToRoot is false because the view is added to the container by hand a few lines
        // below.
        View itemView = inflater.inflate(R.layout.item_slide_layout, container, false);

        ImageView fullViewImage = itemView.findViewById(R.id.im_fullViewImage);
        ImageView vp_play = itemView.findViewById(R.id.im_vpPlay);
        ImageView im_share = itemView.findViewById(R.id.im_share);
        ImageView im_delete = itemView.findViewById(R.id.im_delete);

        Glide.with(context).load(files.get(position).getPath()).into(fullViewImage);
        container.addView(itemView, 0);

        // The extension is taken from the last dot, so "match.final.mp4" gives ".mp4". A name with
        // no dot makes lastIndexOf return -1, and substring then throws.
        if (files.get(position).getName().substring(files.get(position).getName().lastIndexOf("."))
                .equals(".mp4")) {
            vp_play.setVisibility(View.VISIBLE);
        } else
            vp_play.setVisibility(View.GONE);

        vp_play.setOnClickListener(v -> {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            // The file URI is built at click time from files.get(position), so it uses whatever
            // list entry holds that index when the button is pressed.
            openIntent.setDataAndType(FileProvider.getUriForFile(context, AppUtils.FILE_PROVIDER_AUTHORITY, files.get(position)), "video/*");
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(openIntent);
        });

        im_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // File.delete returns false when nothing was removed. In that case the activity is
                // not told and the page stays as it is.
                if (files.get(position).delete()) {
                    activity.onFileDeleted(position);
                }
            }
        });

        im_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same last-dot rule as the play button: ".mp4" goes to shareVideo and
                // every other extension goes to shareImage.
                if (files.get(position).getName().substring(files.get(position).getName().lastIndexOf("."))
                        .equals(".mp4")) {
                    AppUtils.shareVideo(context, files.get(position).getPath());
                } else AppUtils.shareImage(context, files.get(position).getPath());
            }
        });

        // The returned view is the key object that the pager later hands to isViewFromObject and
        // destroyItem.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * No pager state is kept across restores, and saveState returns null, so pages are always
     * rebuilt from the current list.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as stale, so after a deletion the pager re-instantiates pages
        // and their handlers receive fresh positions.
        return POSITION_NONE;
    }
}
