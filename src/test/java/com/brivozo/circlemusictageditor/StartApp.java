/*
 * Prints the rows the songs list would show for a real music folder. The folder named by the music
 * system property becomes external storage, and MainActivity is built over it. Every adapter
 * position is then bound and printed as title | album | artist.
 */
package com.brivozo.circlemusictageditor;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brivozo.circlemusictageditor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The start (see README): runs MainActivity over the music folder given as -Dmusic=..., which
 * stands as the device's external storage, and prints the rows the songs list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Without -Dmusic the property is null and new File throws a NullPointerException. The
        // folder is set before the activity is built, so the list is made from it.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("music")).getAbsoluteFile().toPath());
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.songs_list);
        Host.idleUntil(() -> list.getAdapter() != null);
        RecyclerView.Adapter adapter = list.getAdapter();
        System.out.println("== " + adapter.getItemCount() + " songs (title | album | artist) ==");
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder bound by the adapter itself, so songs beyond the
            // visible rows are printed too.
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            System.out.println(text(row.itemView, R.id.song_name) + " | " + text(row.itemView, R.id.song_album)
                    + " | " + text(row.itemView, R.id.song_artist));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
