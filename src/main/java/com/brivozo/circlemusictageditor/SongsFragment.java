/*
 * Builds the songs page. It inflates the layout and starts a SongLoader for the media-store songs.
 * When the result comes back on the main thread, it creates the list adapter, scrolls to the
 * position passed through newInstance and hooks the search field to the adapter's filter. The
 * scroll position travels in the fragment's arguments, which the framework keeps when it
 * re-creates the fragment.
 */
package com.brivozo.circlemusictageditor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivozo.circlemusictageditor.adapters.SongListAdapter;
import com.brivozo.circlemusictageditor.utils.SongLoader;

import java.util.List;

/**
 * The songs page: a search field over the list of every song, scrolled to the "scroll_pos"
 * argument once the songs are loaded.
 */
public class SongsFragment extends Fragment {

    public static SongsFragment newInstance(int scrollPosition) {
        SongsFragment fragment = new SongsFragment();
        Bundle args = new Bundle();
        args.putInt("scroll_pos", scrollPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_songs, container, false);
        final Context context = getActivity();
        // Missing arguments fall back to the top row.
        final int scrollPosition = getArguments().getInt("scroll_pos", 0);
        final EditText searchField = view.findViewById(R.id.search_songs);
        final RecyclerView songList = view.findViewById(R.id.songs_list);
        songList.setLayoutManager(new LinearLayoutManager(context));
        new SongLoader(context) {
            @Override
            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                // The cast is unchecked because SongLoader declares its result as Object, while it
                // actually returns a List of SongInfo.
                final SongListAdapter adapter = new SongListAdapter(context, (List<SongInfo>) result);
                songList.setAdapter(adapter);
                // This must come after setAdapter, since before that the list has no rows to
                // scroll to.
                songList.scrollToPosition(scrollPosition);
                // The watcher is only attached once the adapter exists, so text typed while songs
                // are still loading filters nothing until the next edit.
                searchField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        adapter.getFilter().filter(s);
                    }
                });
            }
        }.execute();
        return view;
    }
}
