/*
 * Checks the saved-media screen against files placed in AppUtils.saveDirectory, then the full view
 * opened from it. WhatsappActivity lists only some suffixes, newest modification time first, and a
 * tap on a grid item starts FullViewActivity with the whole list and the tapped position as
 * extras. FullViewActivity is built from that same Intent, so both screens work on one list. The
 * test then deletes pages one by one, checking the share chooser and the play Intent on the
 * current page, until deleting the last page finishes the activity.
 */
package com.pelvidor.clipsforbgmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvidor.clipsforbgmi.adapter.WhatsappActivity;
import com.pelvidor.clipsforbgmi.fragments.IntentKeys;
import com.pelvidor.clipsforbgmi.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Saved media newest first, filtered by suffix; the full view shares, deletes and plays. */
@RunWith(RobolectricTestRunner.class)
public class SavedMediaTest {

    @Test
    public void savedMediaListAndFullView() throws Exception {
        File dir = AppUtils.saveDirectory;
        dir.mkdirs();
        // File.delete does not remove a folder that still has entries, so each subfolder is
        // emptied one level deep before it is deleted; the first screen must then find nothing.
        for (File f : dir.listFiles()) { // other tests leave files and folders (Creators/) here
            for (File child : f.isDirectory() ? f.listFiles() : new File[0]) {
                child.delete();
            }
            f.delete();
        }
        WhatsappActivity empty = Robolectric.buildActivity(WhatsappActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_NoResult).getVisibility());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.rv_fileList)).getAdapter().getItemCount());

        String[] names = {"a.jpg", "b.mp4", "c.png", "d.txt"};
        // Newest first, the order is d.txt, b.mp4, c.png, a.jpg. With d.txt left out the list is
        // b.mp4, c.png, a.jpg, so position 1 is c.png.
        long[] modified = {1_000_000_000_000L, 1_000_000_300_000L, 1_000_000_200_000L, 1_000_000_400_000L};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.write(f.toPath(), new byte[]{1});
            assertTrue(f.setLastModified(modified[i]));
        }
        WhatsappActivity saver = Robolectric.buildActivity(WhatsappActivity.class).setup().get();
        assertEquals(View.GONE, saver.findViewById(R.id.tv_NoResult).getVisibility());
        RecyclerView grid = saver.findViewById(R.id.rv_fileList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = grid.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // Binding position 1 ties the holder's click to c.png, the second item of the sorted list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        adapter.bindViewHolder(holder, 1);
        holder.itemView.performClick();
        Intent open = shadowOf(saver).getNextStartedActivity();
        assertEquals(FullViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Arrays.asList(new File(dir, "b.mp4"), new File(dir, "c.png"), new File(dir, "a.jpg")),
                open.getSerializableExtra("ImageDataFile"));
        assertEquals(1, open.getIntExtra("Position", -1));
        assertEquals(1, open.getIntExtra(IntentKeys.FILE_TYPE, -1));

        FullViewActivity full = Robolectric.buildActivity(FullViewActivity.class, open).setup().get();
        ViewPager pager = full.findViewById(R.id.vp_fullView);
        // The pager starts on the Position extra, page 1 (c.png), and a still image shows no play
        // button.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, page(pager).findViewById(R.id.im_vpPlay).getVisibility());
        assertShare(full, pager, "image/*", "c.png");

        // Deleting removes both the file and the page. The pager stays at index 1, which now holds
        // a.jpg, and after the next delete only b.mp4 is left.
        page(pager).findViewById(R.id.im_delete).performClick();
        assertFalse(new File(dir, "c.png").exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertShare(full, pager, "image/*", "a.jpg");
        page(pager).findViewById(R.id.im_delete).performClick();
        assertFalse(new File(dir, "a.jpg").exists());
        assertEquals(1, pager.getAdapter().getCount());

        page(pager).findViewById(R.id.im_vpPlay).performClick(); // the video is left: play it
        Intent play = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("com.pelvidor.clipsforbgmi.provider", play.getData().getAuthority());
        assertEquals("b.mp4", play.getData().getLastPathSegment());
        // Masking keeps only the read-grant bit, so other flags on the Intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertShare(full, pager, "video/*", "b.mp4");
        assertFalse(full.isFinishing());
        // Deleting the only page left finishes the activity, while d.txt, never listed, stays on
        // disk.
        page(pager).findViewById(R.id.im_delete).performClick();
        assertTrue(full.isFinishing());
        assertFalse(new File(dir, "b.mp4").exists());
        assertTrue(new File(dir, "d.txt").exists());
    }

    /** The page on screen. */
    private static View page(ViewPager pager) {
        // Idling the main looper runs pending layout and adapter updates first. A width of zero
        // would put every page at left 0, so this check keeps the match below meaningful.
        ShadowLooper.idleMainLooper();
        assertTrue(pager.getWidth() > 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager scrolls so that the shown page's left edge equals its scroll offset. The
            // child that matches is the current page, whatever its index among the children.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    private static void assertShare(FullViewActivity full, ViewPager pager, String type, String name) {
        // Each share opens a chooser wrapping an ACTION_SEND Intent. Its stream is a content Uri
        // with the app's provider authority and the file name as its last segment.
        page(pager).findViewById(R.id.im_share).performClick();
        Intent chooser = shadowOf(full).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelvidor.clipsforbgmi.provider", stream.getAuthority());
        assertEquals(name, stream.getLastPathSegment());
    }
}
