/*
 * Starts MainActivity under Robolectric and runs the main looper's pending work. It then checks
 * that the toolbar's title became the action bar's title and that the pager holds a single page
 * containing the songs list.
 */
package com.brivozo.circlemusictageditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.brivozo.circlemusictageditor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAndSongsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_toolbar);
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // A count of exactly one means that adding a pager page also requires changing this
        // assertion.
        assertEquals(1, pager.getAdapter().getCount());
        assertNotNull(pager.findViewById(R.id.songs_list));
    }
}
