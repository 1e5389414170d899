/*
 * Loads the device's songs in an AsyncTask. doInBackground queries the media store's external
 * audio table ordered by title and turns each row into a SongInfo. Callers subclass the task to
 * receive the list in onPostExecute. When the query gives no cursor, the result is an empty list.
 */
package com.brivozo.circlemusictageditor.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.brivozo.circlemusictageditor.SongInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads every audio row of the media store off the main thread; the result, a List of SongInfo
 * sorted by title, reaches onPostExecute, which callers override.
 */
public class SongLoader extends AsyncTask<Void, Void, Object> {

    private final Context context;

    public SongLoader(Context context) {
        // Keeping only the application context means the running task holds no reference to an
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Object doInBackground(Void... params) {
        List<SongInfo> songs = new ArrayList<>();
        Uri albumArt = Uri.parse("content://media/external/audio/albumart");
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            SongInfo song = new SongInfo();
            // The column indexes follow the projection's order: id, path, title, artist, album and
            // album id.
            song.id = cursor.getLong(0);
            song.path = cursor.getString(1);
            song.title = cursor.getString(2);
            song.artist = cursor.getString(3);
            song.album = cursor.getString(4);
            // The album id is appended to the album-art URI, so album id 7 gives
            // ".../audio/albumart/7".
            song.artwork = ContentUris.withAppendedId(albumArt, cursor.getLong(5)).toString();
            songs.add(song);
        }
        cursor.close();
        return songs;
    }
}
