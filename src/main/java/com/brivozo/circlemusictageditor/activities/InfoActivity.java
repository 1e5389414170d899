/*
 * Shows one song's details, received as Intent extras, and offers tag editing, artwork
 * replacement, deletion, playback and a refresh. onCreate reads the extras and calls loadTag,
 * which opens the file with jaudiotagger into the shared audioFile and tag fields. Only when that
 * succeeds does ensureSafAccess decide whether SD-card write access is needed before populateInfo
 * fills the views. A gallery image goes from onActivityResult into setArtwork, and writes go
 * through saveTag, which either writes directly or copies through a temp file into a Storage
 * Access Framework document. Artwork is displayed through ImageLoader, from the MediaStore
 * album-art Uri that getAlbumArtPath resolves or, in onResume, from the artwork extra.
 */
package com.brivozo.circlemusictageditor.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brivozo.circlemusictageditor.R;
import com.brivozo.circlemusictageditor.SAF.SafRequestActivity;
import com.brivozo.circlemusictageditor.SAF.SafUtils;
import com.brivozo.circlemusictageditor.SongInfo;
import com.brivozo.circlemusictageditor.TagException2;
import com.brivozo.circlemusictageditor.utils.MusicUtils;
import com.brivozo.circlemusictageditor.utils.SongLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class InfoActivity extends AppCompatActivity {

    private ImageView artView;
    private TextView titleText, infoText, pathText;

    private MusicUtils songDeleter;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;

    /**
     * audioFile and tag are set by loadTag and populateInfo, changed by setArtwork and
     * setAlbumArtist, and written by saveTag. Because audioFile.setTag links the two, edits made
     * on tag are what AudioFileIO.write later puts on disk.
     */
    AudioFile audioFile;
    Tag tag;
    private String filePath, songTitle, artistName, albumName, artworkUri;
    /**
     * scrollPos is only passed along: back to MainActivity in onBackPressed and forward to the
     * editor activities, so the list can return to the same position.
     */
    private int scrollPos, origin;
    Intent intent;
    /**
     * MediaStore id from the "id" extra, 0 when the extra is missing; it is the single entry
     * handed to deleteTracks.
     */
    private long songId;
    int duplicateCount = 0;
    private Context context = null;
    /**
     * Holds the decoded gallery image between onActivityResult and the SongLoader callback that
     * scales and stores it.
     */
    private Bitmap pickedBitmap = null;
    /**
     * Shared by refresh and artwork update. Each creates a new dialog, and the delayed runnable
     * dismisses whichever dialog is in this field when it fires.
     */
    private ProgressDialog progressDialog;
    /**
     * Default SharedPreferences, read only to check for and fetch the stored SD-card tree Uri.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        // Kept so the anonymous listeners and the helpers below can use the activity as a Context.
        context = this;

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be set before loadTag and ensureSafAccess run, because ensureSafAccess reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        AdView mAdView = findViewById(R.id.adViewinfo);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Must run before populateInfo, which calls imageLoader.displayImage with displayOptions.
        initImageLoader();
        // With the Android option set, jaudiotagger's ArtworkFactory creates AndroidArtwork
        // objects, which the cast in setArtwork relies on. It is set before any file is read.
        TagOptionSingleton.getInstance().setAndroid(true);
        intent = getIntent();
        // Missing numeric extras fall back to 0: id, scroll_pos and from.
        songId = intent.getLongExtra("id", 0L);
        songTitle = intent.getStringExtra("title");
        albumName = intent.getStringExtra("album");
        artistName = intent.getStringExtra("artist");
        artworkUri = intent.getStringExtra("artwork");
        scrollPos = intent.getIntExtra("scroll_pos", 0);
        origin = intent.getIntExtra("from", 0);
        filePath = intent.getStringExtra("path");
        songDeleter = new MusicUtils();

        artView = findViewById(R.id.info_imgv);
        artView.invalidate();
        titleText = findViewById(R.id.info_title_txtv);
        infoText = findViewById(R.id.info_txtv);
        pathText = findViewById(R.id.info_txtv_path);

        // A missing or unreadable file stops here, so neither SAF access nor populateInfo is
        // attempted and the views keep their layout defaults.
        if(loadTag())
            ensureSafAccess();

        // Tapping the artwork opens the same option list as the Edit menu item.
        artView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditOptions();
            }
        });
    }

    /**
     * Returns false, after a Toast for read errors, when the file is missing or cannot be parsed.
     * On true, audioFile and tag are both non-null, since a null tag is replaced below.
     */
    private boolean loadTag() {
        File originalFile = new File(filePath);

        if (!originalFile.exists())
            return false;

        try {
            audioFile = AudioFileIO.read(originalFile);
            tag = audioFile.getTagOrCreateAndSetDefault();
            // ID3v1 holds only short fixed-size fields, so such a tag is replaced by an ID3v2.3
            // copy, both on the audio file and in tag. Here the change is made only in memory.
            // populateInfo does the same conversion but saves it.
            if (tag instanceof ID3v1Tag) {
                ID3v23Tag v23Tag = new ID3v23Tag((ID3v1Tag) tag);
                audioFile.setTag(v23Tag);
                tag = v23Tag;

            }
            // Keeps later setField calls off a null tag. As with the ID3v1 conversion, this change
            // exists only in memory here.
            if (tag == null) {
                tag = new ID3v24Tag();
                audioFile.setTag(tag);

            }
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | NullPointerException e) {
            Log.e("CIRCLE:InfoActivity", String.format(getString(R.string.error_audio_file), filePath), e);
            Toast.makeText(this, String.format(getString(R.string.error_audio_file) + ", %s", filePath, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * When the file needs SAF and no tree Uri is stored yet, SafRequestActivity is started and
     * populateInfo is skipped. The texts are still set by onResume, because audioFile was loaded.
     */
    private void ensureSafAccess() {
        // if SDcard's tree Uri is required, get it.
        if (SafUtils.requiresSaf(audioFile)) {
            if (prefs.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI"))
                populateInfo();
            else {
                Intent i = new Intent(context, SafRequestActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } else
            populateInfo();
    }

    /**
     * Re-reads the file, which discards the in-memory conversion made by loadTag. Unlike loadTag,
     * a converted or newly created tag is saved at once through saveTag.
     */
    void populateInfo() {
        File originalFile = new File(filePath);

        if (originalFile.exists())
        {
            try
            {
                audioFile = AudioFileIO.read(originalFile);
                tag = audioFile.getTagOrCreateAndSetDefault();
                if (tag instanceof ID3v1Tag) {
                    ID3v23Tag v23Tag = new ID3v23Tag((ID3v1Tag) tag);
                    audioFile.setTag(v23Tag);
                    tag = v23Tag;
                    saveTag();
                }
                if (tag == null) {
                    tag = new ID3v24Tag();
                    audioFile.setTag(tag);
                    saveTag();
                }

                // Only paths ending in ".mp3" in any case match, for example "Song.MP3" via
                // toLowerCase. The extras are copied into the tag in memory only, so the next
                // saveTag, for example after new artwork, also writes these values.
                if (filePath.toLowerCase().endsWith(".mp3")) {
                    tag.addField(FieldKey.TITLE, songTitle);
                    tag.addField(FieldKey.ALBUM, albumName);
                    tag.addField(FieldKey.ARTIST, artistName);
                    if (tag != null) {
                        tag.setField(FieldKey.TITLE, songTitle);
                        tag.setField(FieldKey.ALBUM, albumName);
                        tag.setField(FieldKey.ARTIST, artistName);
                    }
                    audioFile.setTag(tag);
                }

            } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException | NullPointerException e) {
                Log.e("CIRCLE:InfoActivity", String.format(getString(R.string.error_audio_file), filePath), e);
                Toast.makeText(this, String.format(getString(R.string.error_audio_file) + ", %s", filePath, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
            // The displayed text comes from the Intent extras, not from the tag, so it appears
            // even when the read above failed.
            titleText.setText(songTitle.toUpperCase());
            infoText.setText("Album:  " + albumName + "\n" + "Artist:  " + artistName);
            pathText.setText("Path:  " + filePath);
            artView.invalidate();
            // getAlbumArtPath returns null when the path has no MediaStore row. displayOptions
            // then shows empty_art for the empty Uri.
            imageLoader.displayImage(getAlbumArtPath(filePath, context), artView, displayOptions);
        }
    }

    /**
     * Also reached after a delete. The rescan and change notification let MediaStore pick up
     * written tags. A new MainActivity receives scroll_pos to restore the list position, and
     * finish removes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
        getContentResolver().notifyChange(Uri.parse("content://media"), null);
        Intent back = new Intent(this, MainActivity.class);
        back.putExtra("scroll_pos", scrollPos);
        startActivity(back);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing or unreadable file leaves the views unfilled here too.
        if (audioFile == null)
            return;
        titleText.setText(songTitle.toUpperCase());
        infoText.setText("Album:  " + albumName + "\n" + "Artist:  " + artistName);
        pathText.setText("Path:  " + filePath);
        artView.invalidate();
        // Uses the artwork extra as passed in, whereas populateInfo and onRestart look up the
        // current MediaStore album-art Uri.
        imageLoader.displayImage(artworkUri, artView, displayOptions);
    }

    /**
     * Runs when the activity returns from the stopped state, for example from the player or a
     * browser. The lifecycle then continues to onResume, which requests the artwork extra for the
     * same view.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        artView.invalidate();

        imageLoader.displayImage(getAlbumArtPath(filePath, context), artView, displayOptions);
    }

    /**
     * empty_art covers loading, a null Uri and failure. EXACTLY_STRETCHED scales the image to the
     * view's size. RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4, so a 500x500 image
     * takes 500,000 bytes rather than 1,000,000.
     */
    void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_art).showImageForEmptyUri(R.drawable.empty_art).showImageOnFail(R.drawable.empty_art).resetViewBeforeLoading(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Each item listener returns true so the click is consumed there. The delete and play handlers
     * rely on songId and filePath from onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_menu, menu);
        menu.findItem(R.id.edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showEditOptions();
                return true;
            }
        });

        menu.findItem(R.id.delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                android.support.v7.app.AlertDialog.Builder deleteDialog = new android.support.v7.app.AlertDialog.Builder(InfoActivity.this, R.style.MyDialogTheme);
                deleteDialog.setTitle("Delete song?").setMessage("Are you sure you want to delete " + songTitle + " ?").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteTracks receives a one-element id array. onBackPressed then rescans
                        // filePath and returns to the list.
                        long[] list = { songId };
                        songDeleter.deleteTracks(context, list);
                        onBackPressed();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                deleteDialog.create().show();

                return true;
            }
        });

        menu.findItem(R.id.play).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent playAudio = new Intent(context, MusicActivity.class);
                playAudio.putExtra("path", filePath);
                playAudio.putExtra("title", songTitle);
                startActivity(playAudio);
                return true;
            }
        });

        menu.findItem(R.id.help).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent helpIntent = new Intent(context, HelpActivity.class);
                startActivity(helpIntent);
                return true;
            }
        });

        menu.findItem(R.id.refresh).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The immediate display may still come from ImageLoader's caches. Both caches are
                // cleared right after it, so the redisplay 5000 ms later fetches the album art
                // again once the scan has had time to run.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                context.getContentResolver().notifyChange(Uri.parse("content://media"), null);

                imageLoader.displayImage(getAlbumArtPath(filePath, context), artView, displayOptions);

                imageLoader.clearDiskCache();
                imageLoader.clearMemoryCache();

                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
                progressDialog.setMessage("Refreshing artwork...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                // A Handler built here uses the main thread's Looper, so the runnable touches the
                // views and the dialog on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageLoader.displayImage(getAlbumArtPath(filePath, context), artView, displayOptions);
                        progressDialog.dismiss();
                    }
                }, 5000);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Items map by index. Options 0 and 1 start an editor, forwarding the extras with from set to
     * 0, and then finish this activity. Option 2 returns through onActivityResult with
     * pickRequestCode. Option 3 only opens a browser.
     */
    private void showEditOptions() {
        String[] editChoice = { "Edit Tags", "Search Artwork", "Pick From Gallery", "Web Browser search" };
        android.support.v7.app.AlertDialog.Builder infoDialogBuilder = new android.support.v7.app.AlertDialog.Builder(InfoActivity.this, R.style.MyDialogTheme);
        infoDialogBuilder.setTitle("Select Option:").setItems(editChoice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent editIntent = new Intent(InfoActivity.this, TagEditTest.class);
                                editIntent.putExtra("title", songTitle);
                                editIntent.putExtra("artist", artistName);
                                editIntent.putExtra("album", albumName);
                                editIntent.putExtra("path", filePath);
                                editIntent.putExtra("from", 0);
                                editIntent.putExtra("artwork", artworkUri);
                                editIntent.putExtra("scroll_pos", scrollPos);
                                startActivity(editIntent);
                                overridePendingTransition(R.anim.enter_from_right, R.anim.rest);
                                finish();
                                break;
                            case 1:
                                Intent editArtworkIntent = new Intent(InfoActivity.this, CoverArtActivity.class);
                                editArtworkIntent.putExtra("id", songId);
                                editArtworkIntent.putExtra("title", songTitle);
                                editArtworkIntent.putExtra("artist", artistName);
                                editArtworkIntent.putExtra("album", albumName);
                                editArtworkIntent.putExtra("path", filePath);
                                editArtworkIntent.putExtra("artwork", artworkUri);
                                editArtworkIntent.putExtra("from", 0);
                                editArtworkIntent.putExtra("scroll_pos", scrollPos);
                                startActivity(editArtworkIntent);
                                overridePendingTransition(R.anim.enter_from_right, R.anim.rest);
                                finish();
                                break;
                            case 2:
                                Intent intent = new Intent(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickRequestCode);
                                break;
                            case 3:
                                // The query is title and album joined by a space and encoded. For
                                // example, "Hey Jude" and "Past Masters" become
                                // "Hey%20Jude%20Past%20Masters". A null album is concatenated as
                                // "null".
                                String url = "https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q=" + Uri.encode(songTitle + " " + albumName);
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(webIntent);
                                break;
                        }
                    }
                });
        infoDialogBuilder.create().show();
    }

    /**
     * A field initializer, so it is set at construction, before showEditOptions or
     * onActivityResult can read it.
     */
    private int pickRequestCode = 1;

    /**
     * Decodes the picked image, then loads the song list in a background task whose onPostExecute
     * decides whether to also set ALBUM_ARTIST before storing the artwork. The refresh steps after
     * execute() do not wait for that task.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result skips everything below.
        if ((requestCode == pickRequestCode) && (resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
            Uri uri = data.getData();
            try {
                // Decodes the image at full resolution. A failure here, or in starting the loader,
                // falls to the catch below and skips the refresh steps.
                pickedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                new SongLoader(this) {
                    @Override
                    @SuppressWarnings("unchecked")
                    protected void onPostExecute(final Object list) {
                        onSongsLoaded((List<SongInfo>) list);
                    }

                    protected void onSongsLoaded(final List<SongInfo> list) {
                        for (int i = 0; i < list.size(); i++) {
                            // The album match is exact and case-sensitive. For example, with three
                            // loaded songs on this album, the first pick raises duplicateCount to
                            // 3.
                            if (albumName.equals(list.get(i).album))
                                duplicateCount++;
                        }
                        // duplicateCount is a field that is only ever incremented. It counts
                        // loaded songs whose album equals this song's album. Above one,
                        // ALBUM_ARTIST is also set, to the song title.
                        if (duplicateCount > 1) {
                            try {
                                // Both calls share one try, so a TagException2 from setAlbumArtist
                                // also skips the artwork and the save.
                                setAlbumArtist(songTitle);
                                // The image is forced to 500x500. A false from setArtwork means
                                // nothing is saved.
                                if (setArtwork(scaleBitmap(pickedBitmap, 500, 500)))
                                    saveTag();
                            } catch (NullPointerException e) {
                                Toast.makeText(InfoActivity.this, "wait, image not downloaded!!", Toast.LENGTH_LONG).show();
                                Log.e("INFO ACTI", "NULL EXCEPTION");
                            } catch (TagException2 e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                if (setArtwork(scaleBitmap(pickedBitmap, 500, 500)))
                                    saveTag();
                            } catch (NullPointerException e) {
                                Toast.makeText(InfoActivity.this, "Wait, image not downloaded..", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }.execute();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // These steps can run before or after the loader's save. The 5000 ms delayed redisplay
            // gives the written artwork time to reach MediaStore.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
            getContentResolver().notifyChange(Uri.parse("content://media"), null);
            imageLoader.displayImage(getAlbumArtPath(filePath, context), artView, displayOptions);
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(true);
            progressDialog.setMessage("Updating artwork...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageLoader.displayImage(getAlbumArtPath(filePath, context), artView, displayOptions);
                    progressDialog.dismiss();
                }
            }, 5000);
        }
    }

    /**
     * X and Y are scaled independently, so the aspect ratio is not kept. For example, 1000x500
     * gives scaleX 0.5 and scaleY 1.0, and ends as 500x500. With filter false, pixels are sampled
     * without smoothing.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();
        Matrix matrix = new Matrix();
        float scaleX = newWidth / (float) width;
        float scaleY = newHeight / (float) height;
        matrix.postScale(scaleX, scaleY);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);
        return scaledBitmap;
    }

    public String getAlbumArtPath(String path, Context con) {
        String artPath = null;
        String albumId = null;
        Uri uri = Uri.parse("content://media/external/audio/albumart");
        ContentResolver cr = con.getContentResolver();
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA + "=?";
        String[] selected = new String[] { path };
        String[] projection = { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media._ID };
        Cursor songCursor = cr.query(media, projection, selection, selected, null);
        if (songCursor != null) {
            while (songCursor.moveToNext()) {
                albumId = songCursor.getString(3);
                Uri artUri = ContentUris.withAppendedId(uri, Long.parseLong(albumId));
                artPath = String.valueOf(artUri);
            }
            songCursor.close();
        }
        return artPath;
    }

    /**
     * Makes the same SAF decision as ensureSafAccess but never starts the request activity.
     * Without a stored tree Uri it only shows a Toast, and nothing is written.
     */
    private void saveTag() {
        // if SDcard's tree Uri is required, get it.
        if (SafUtils.requiresSaf(audioFile)) {
            if (prefs.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI"))
                persistThroughSaf(null);
            else
                Toast.makeText(context, "Go Back and Confirm the SD-CARD Permissions.", Toast.LENGTH_LONG).show();
        } else
            writeTagToFile();
    }

    /**
     * Writes in place when no SAF is needed, then rescans the real path so MediaStore sees the new
     * tags. Only CannotWriteException is caught here.
     */
    private void writeTagToFile() {
        Log.i("PERSIST THr FIlE", "ptf");
        try {
            AudioFileIO.write(audioFile);

            Toast.makeText(context, R.string.file_written_successfully, Toast.LENGTH_SHORT).show();
            Log.d("VALUE OF N 3", String.valueOf(duplicateCount));
            File f = audioFile.getFile();
            String[] p = {f.getAbsolutePath()};
            MediaScannerConnection.scanFile(context, p, null, null);

        } catch (CannotWriteException e) {
            Log.e("CIRCLE:InfoActivity", String.format(getString(R.string.error_audio_file), audioFile.getFile().getPath()), e);
            Toast.makeText(context, String.format(getString(R.string.error_audio_file) + ", %s", audioFile.getFile().getPath(), e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the document Uri for the audio file, writes the tag into a temp copy, then streams
     * that copy's bytes over the document through a file descriptor.
     */
    private void persistThroughSaf(Intent intent) {
        Log.i("PERSIST ThroughSaf", "persistThroughSaf");

        Uri uri = null;
        if (prefs.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI")) {
            // The absolute path split on "/" keeps a leading empty segment. For example,
            // "/storage/sd/Music/a.mp3" gives ["", "storage", "sd", "Music", "a.mp3"].
            List<String> pathSegs = new ArrayList<>(Arrays.asList(audioFile.getFile().getAbsolutePath().split("/")));
            // The "" default is never used, because this branch runs only when the key is present.
            Uri storageUri = Uri.parse(prefs.getString("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI", ""));
            android.support.v4.provider.DocumentFile documentTreeUri = android.support.v4.provider.DocumentFile.fromTreeUri(context, storageUri);
            uri = findSafUri(documentTreeUri, pathSegs);
        }
        else
        {
            Intent safIntent = intent.getParcelableExtra("com.brivozo.circlemusictageditor.SAF.extra.SAF_P2P");
            uri = safIntent.getData();
        }

        // selected file is wrong. Exit gracefully.
        if (uri == null)
            Toast.makeText(context, R.string.saf_nothing_selected, Toast.LENGTH_LONG).show();
        else {
            try {
                // originalFile is captured before setFile, because audioFile points at the temp
                // file while it is written. The scan below needs the real path.
                File originalFile = audioFile.getFile();
                // write changes to a temp file
                File tempFile = File.createTempFile("tmp-media", "." + Utils.getExtension(originalFile));
                // AudioFileIO.write writes to whatever file audioFile points at. The write
                // therefore goes to this local copy, which this app can write, and the document
                // Uri is filled from it afterwards.
                Utils.copy(originalFile, tempFile);
                tempFile.deleteOnExit();
                // The temp file is deleted once its bytes are copied.
                audioFile.setFile(tempFile);
                AudioFileIO.write(audioFile);
                audioFile.setFile(originalFile);

                // "rwt" truncates the document, as the new file may be shorter.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rwt");
                // check if file descriptor is ready to write
                if (pfd == null)
                    Log.e("CIRCLE:InfoActivity", "SAF provided incorrect URI!" + uri);
                else {
                    // get data from temp file and return as byte array
                    byte[] data = SafUtils.readBytes(new FileInputStream(tempFile));

                    // write data to pfd
                    FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor());
                    outputStream.write(data);
                    outputStream.close();
                    pfd.close();
                    tempFile.delete();


                    String[] p = {originalFile.getAbsolutePath()};
                    MediaScannerConnection.scanFile(context, p, null, null);
                    Toast.makeText(context, R.string.file_written_successfully, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure in copying, writing or the descriptor ends up here. The Toast
                // appends the exception message to the saf_write_error text.
                Toast.makeText(context, getString(R.string.saf_write_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                Log.e("CIRCLE:InfoActivity", "Failed to write to file descriptor provided by SAF!", e);
            }
        }
    }

    // recursively traverse through the URI and find the SAF Uri
    private Uri findSafUri(android.support.v4.provider.DocumentFile doc, List<String> remainingSegments) {
        // Each child name is looked up anywhere in the remaining segments. A matching directory
        // has its name removed from the list, which is mutated in place, and the search descends
        // into it. A matching file counts only when its name is the last remaining segment. For
        // "Music/a.mp3" under the tree root, "Music" is removed and "a.mp3" is then the last
        // entry.
        for (android.support.v4.provider.DocumentFile child : doc.listFiles()) {
            int matchNo = remainingSegments.indexOf(child.getName());

            if (matchNo != -1)
                if (child.isDirectory()) {
                    remainingSegments.remove(child.getName());
                    // A directory match commits to that branch. If the descent finds nothing, null
                    // is returned without trying later siblings.
                    return findSafUri(child, remainingSegments);
                } else if (child.isFile() && matchNo == remainingSegments.size() - 1)
                    return child.getUri();
        }
        // Reached when no child of this level matches any remaining segment.
        return null;
    }

    /**
     * Returns true or throws, and never returns false. KeyNotFoundException,
     * FieldDataInvalidException and a NullPointerException, for example from a null tag, become
     * TagException2. Any other TagException is only printed.
     */
    public boolean setAlbumArtist(String albumArtist) throws TagException2 {
        try {
            if (StringUtils.isEmpty(albumArtist)) {

                tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);


            } else {
                tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
            }
            return true;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException npe) {
            throw new TagException2(npe.getMessage());
        } catch (TagException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false when the art could not be set, and then nothing is to be saved.
     */
    public boolean setArtwork(Bitmap image) {
        final File file = new File(filePath);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value of 80.
            image.compress(Bitmap.CompressFormat.PNG, 80, bos);
            byte[] data = bos.toByteArray();
            // The cast depends on the Android option set in onCreate.
            AndroidArtwork cover = (AndroidArtwork) ArtworkFactory.getNew();
            cover.setBinaryData(data);

            // When art already exists, the fields are cleared and deleteOldArtwork also tries to
            // delete the old artwork file before the new cover is set.
            if (tag.hasField(FieldKey.COVER_ART)) {
                tag.deleteArtworkField();
                deleteOldArtwork(filePath);
                tag.setField(cover);
            } else {
                tag.addField(cover);
                tag.createField(cover);
                tag.setField(cover);
            }
            // These notifications and scans run before the caller's saveTag, so the file they see
            // still holds the old artwork. Both save paths scan again after writing.
            getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{audioFile.getFile().getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        } catch (NullPointerException e) {
            Toast.makeText(this, "wait, image not downloaded!!", Toast.LENGTH_LONG).show();
        } catch (FieldDataInvalidException | UnsupportedOperationException e) {
            // jaudiotagger can't build an Ogg or FLAC picture on Android: UnsupportedOperationException
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Clears the artwork fields, then tries to delete the file behind artworkUri, first as a path
     * resolved through MediaStore and otherwise as the raw string taken as a path. Finally it
     * requests a rescan of the audio file.
     */
    private void deleteOldArtwork(String path) {
        try {
            tag.deleteArtworkField();
            tag.deleteField(FieldKey.COVER_ART);
        } catch (NullPointerException npe) {
            Log.e("DEL.ARTWk", "Error In Deleting artwork");
        }
        // artworkUri is the extra from onCreate, so the artwork deleted is the one this screen was
        // opened with.
        Uri artUri = Uri.parse(artworkUri);
        if (getPathFromUri(artUri) != null) {
            File delfile = new File(getPathFromUri(artUri));
            File delfileOther = new File(artworkUri);

            // Because of ||, the second delete is attempted only when the first one fails.
            if (delfile.delete() || delfileOther.delete()) {
                Log.e("DEL.ARTWk", "job done");
            }
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
    }

    public String getPathFromUri(Uri contentUri) {
        // Returns null when contentUri is null, no provider answers it or the query yields no
        // first row.
        String path = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        if (contentUri != null) {
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null)
                return null;
            // Throws IllegalArgumentException when the provider's result has no DATA column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }
}
