// Stand-in for Android's media store (authority "media"), which Robolectric lacks: it answers
// for the audio files under the external storage folder and the removable volumes it is given, reading their tags with jaudiotagger
// anew on each query. Audio rows: _id, _data, title, artist, album, album_id; album art at
// content://media/external/audio/albumart/N: the embedded picture of the first of that album's
// files that has one, kept in a file of its own (the row's _data). Deleting a row deletes its file.
// The host (tests, the start) registers it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the platform provider, which answers from rows the media scanner keeps, query, openFile
 * and delete here each first run scan to rebuild the table from the files, and only the two URI
 * patterns above are matched.
 */
public class MediaProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int ALBUM_ART = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART);
    }

    private final Map<String, Long> songIds = new HashMap<>();
    private final Map<String, Long> albumIds = new HashMap<>();
    private final Map<Long, File> albumPictures = new HashMap<>();
    private final File[] removableVolumes;
    private SQLiteDatabase db;

    public MediaProvider(File... removableVolumes) {
        this.removableVolumes = removableVolumes;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER)");
        return true;
    }

    /** Reads the tags of every audio file anew into the audio table. */
    private synchronized void scan() {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        for (File volume : removableVolumes) {
            collect(volume, files);
        }
        db.beginTransaction();
        db.delete("audio", null, null);
        albumPictures.clear();
        for (File file : files) {
            try {
                AudioFile audio = AudioFileIO.read(file);
                Tag tag = audio.getTag();
                String name = file.getName();
                String title = field(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
                String album = field(tag, FieldKey.ALBUM, file.getParentFile().getName());
                Long albumId = albumIds.get(album);
                if (albumId == null) {
                    // past the int range, as newer systems' album ids often are
                    albumId = Integer.MAX_VALUE + 1L + albumIds.size();
                    albumIds.put(album, albumId);
                }
                Long id = songIds.get(file.getPath());
                if (id == null) {
                    id = songIds.size() + 1L;
                    songIds.put(file.getPath(), id);
                }
                ContentValues row = new ContentValues();
                row.put("_id", id);
                row.put("_data", file.getPath());
                row.put("title", title);
                row.put("artist", field(tag, FieldKey.ARTIST, "<unknown>"));
                row.put("album", album);
                row.put("album_id", albumId);
                db.insert("audio", null, row);
                Artwork picture = tag == null ? null : tag.getFirstArtwork();
                if (picture != null && !albumPictures.containsKey(albumId)) {
                    File pictureFile = new File(getContext().getCacheDir(), "albumart-" + albumId);
                    FileOutputStream out = new FileOutputStream(pictureFile);
                    out.write(picture.getBinaryData());
                    out.close();
                    albumPictures.put(albumId, pictureFile);
                }
            } catch (Exception e) {
                // not an audio file jaudiotagger can read: not in the media store
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else if (child.getName().contains(".")) {
                files.add(child);
            }
        }
    }

    private static String field(Tag tag, FieldKey key, String fallback) {
        String value = tag == null ? "" : tag.getFirst(key);
        return value.isEmpty() ? fallback : value;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
            case ALBUM_ART:
                long albumId = Long.parseLong(uri.getLastPathSegment());
                String[] columns = projection == null ? new String[]{"_id", "_data"} : projection;
                MatrixCursor cursor = new MatrixCursor(columns);
                File picture = albumPictures.get(albumId);
                if (picture != null) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = "_data".equals(columns[i]) ? picture.getPath() : (Object) albumId;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            default:
                // Any other media URI gives null here, whereas the platform provider serves many
                // more paths, such as its albums and artists tables.
                return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        scan();
        File picture = albumPictures.get(Long.parseLong(uri.getLastPathSegment()));
        if (picture == null) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != AUDIO) {
            return 0;
        }
        scan();
        Cursor doomed = db.query("audio", new String[]{"_data"}, selection, selectionArgs, null, null, null);
        int count = 0;
        while (doomed.moveToNext()) {
            if (new File(doomed.getString(0)).delete()) {
                count++;
            }
        }
        doomed.close();
        db.delete("audio", selection, selectionArgs);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type, where the platform provider names one for the URIs it serves.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns null, where the platform provider adds the row and returns
        // its URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and always returns 0, unlike the platform provider, which applies the
        // values to the matching rows.
        return 0;
    }
}
