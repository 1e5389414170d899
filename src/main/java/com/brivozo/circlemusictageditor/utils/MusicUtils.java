/*
 * Removes songs by media-store id in a fixed order. It reads their file paths first, then deletes
 * their rows, deletes the files and finally notifies observers of the audio collection. The paths
 * have to be read before the rows go, because the rows are their only source here.
 */
package com.brivozo.circlemusictageditor.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes songs: their media store rows and their files.
 */
public class MusicUtils {

    public void deleteTracks(Context context, long[] ids) {
        // For the ids {4, 9}, this builds the selection "_id IN (?,?)" with the arguments "4" and
        // "9". The same selection serves both the query and the delete.
        StringBuilder selection = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        selection.append(")");
        List<String> paths = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, selection.toString(), args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection.toString(), args);
        for (String path : paths) {
            // A file that cannot be deleted is only logged, and the loop goes on with the rest.
            if (!new File(path).delete()) {
                Log.e("CIRCLE:MusicUtils", "Failed to delete file " + path);
            }
        }
        context.getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
    }
}
