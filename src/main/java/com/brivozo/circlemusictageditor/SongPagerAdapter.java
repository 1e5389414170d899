/*
 * Supplies the pager's single page: every request creates a new SongsFragment that carries the
 * same scroll position, and the count is fixed at one.
 */
package com.brivozo.circlemusictageditor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * MainActivity's pager: one page, the songs page, opened at the given scroll position.
 */
public class SongPagerAdapter extends FragmentStatePagerAdapter {

    private final int scrollPosition;

    public SongPagerAdapter(FragmentManager fm, int scrollPosition) {
        super(fm);
        this.scrollPosition = scrollPosition;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored because only one page exists.
        return SongsFragment.newInstance(scrollPosition);
    }

    @Override
    public int getCount() {
        return 1;
    }
}
