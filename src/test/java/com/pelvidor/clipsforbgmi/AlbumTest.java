/*
 * Runs AlbumActivity under Robolectric against files written to Pictures/<folderName>: seven
 * 1025-byte .mp4 files, plus three entries that must not be listed. Started without "isFrom", the
 * activity is expected to set no adapter and show a toast. Started with "isFrom", it must list the
 * seven videos with ad slots between them. Tapping each video row must start a VIEW intent for a
 * content URI from the app's file provider, with read permission granted. The set of opened names
 * must equal the set written.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvidor.clipsforbgmi.mvmaker.activity.AlbumActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** The downloads album lists the videos in Pictures/&lt;folderName&gt;/ and opens one on tap. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Test
    public void listsDownloadedVideosWithAdSlotsAndOpensOne() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                AppConstants.folderName);
        dir.mkdirs();
        Set<String> kept = new HashSet<>();
        // Each clip is one byte over the 1024 bytes written for tiny.mp4, so these seven are
        // exactly the files the list should hold.
        for (int i = 0; i < 7; i++) {
            File f = new File(dir, "clip" + i + ".mp4");
            Files.write(f.toPath(), new byte[1025]);
            kept.add(f.getPath());
        }
        Files.write(new File(dir, "tiny.mp4").toPath(), new byte[1024]); // at the floor: left out
        Files.write(new File(dir, "notes.txt").toPath(), new byte[4096]); // not a video
        assertTrue(new File(dir, "folder.mp4").mkdir()); // a directory

        // Opened from the menu without "isFrom": another folder, empty, so nothing is listed.
        AlbumActivity other = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        assertNull(((RecyclerView) other.findViewById(R.id.video_list)).getAdapter());
        assertEquals("No Video Found", ShadowToast.getTextOfLatestToast());

        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class,
                new Intent().putExtra("isFrom", true)).setup().get();
        RecyclerView list = album.findViewById(R.id.video_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // 7 videos: v0 v1 v2 ad v3 v4 v5 ad v6
        assertEquals(9, adapter.getItemCount());
        Set<String> listed = new HashSet<>();
        // Ads are expected at positions 3 and 7, one after each run of three videos; view type 1
        // marks an ad and 0 a video.
        for (int i = 0; i < 9; i++) {
            boolean ad = i == 3 || i == 7;
            assertEquals("slot " + i, ad ? 1 : 0, adapter.getItemViewType(i));
            if (!ad) {
                // A holder is created and bound by hand for each video position, so every row can
                // be clicked whether or not the list has laid it out.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
                adapter.bindViewHolder(holder, i);
                holder.itemView.performClick();
                Intent open = shadowOf(album).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, open.getAction());
                assertEquals("video/*", open.getType());
                assertEquals("com.pelvidor.clipsforbgmi.provider", open.getData().getAuthority());
                assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                // Only the last path segment of the content URI is used, so the check does not
                // depend on the path the provider maps the folder to.
                String name = open.getData().getLastPathSegment();
                listed.add(new File(dir, name).getPath());
            }
        }
        // Set equality means each kept clip was opened and no skipped entry was.
        assertEquals(kept, listed);
    }
}
