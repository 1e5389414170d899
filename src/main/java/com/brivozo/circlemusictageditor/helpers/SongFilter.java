/*
 * Filters the song list for a SongListAdapter. performFiltering builds a new list of matches from
 * the full list given at construction. publishResults then puts that list into the adapter and
 * tells it to redraw. The full list is never replaced, so each search starts over from every song
 * rather than from the previous matches.
 */
package com.brivozo.circlemusictageditor.helpers;

import android.widget.Filter;

import com.brivozo.circlemusictageditor.SongInfo;
import com.brivozo.circlemusictageditor.adapters.SongListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the songs whose title, album or artist contains the typed text, ignoring case, and shows
 * them in the adapter; empty text shows every song again.
 */
public class SongFilter extends Filter {

    private final List<SongInfo> allSongs;
    private final SongListAdapter adapter;

    public SongFilter(List<SongInfo> allSongs, SongListAdapter adapter) {
        this.allSongs = allSongs;
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<SongInfo> matches = new ArrayList<>();
        // Null becomes empty text, which keeps every song. Otherwise the text is trimmed and
        // lower-cased with the root locale, so "  BLUE " matches the album "Kind of Blue". A null
        // title, album or artist never matches.
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
        for (SongInfo song : allSongs) {
            if (text.isEmpty() || contains(song.title, text) || contains(song.album, text) || contains(song.artist, text)) {
                matches.add(song);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matches;
        results.count = matches.size();
        return results;
    }

    private static boolean contains(String field, String text) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(text);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.songs = (List<SongInfo>) results.values;
        adapter.notifyDataSetChanged();
    }
}
