/*
 * Shows and edits the tags of one audio file named by the launching Intent, and offers values from
 * an online song search. onCreate reads the extras, shows artwork either from a URL or from the
 * picture embedded in the file, and reads the file with jaudiotagger into audioFile and tag, which
 * the rest of the class shares. The floating button toggles editing. Entering edit mode runs a
 * chain of searches (title, then artist, then album, then file name) whose results fill a
 * horizontal list, and tapping a result copies its values into the fields. Leaving edit mode
 * saves: applyTagChanges copies the field texts and the shown artwork into tag, then the file is
 * written either in place or, when the Storage Access Framework is needed, through a temporary
 * copy streamed into the SD card document.
 */
package com.brivozo.circlemusictageditor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.brivozo.circlemusictageditor.R;
import com.brivozo.circlemusictageditor.RecyclerItemClickListener;
import com.brivozo.circlemusictageditor.SAF.SafUtils;
import com.brivozo.circlemusictageditor.TagException2;
import com.brivozo.circlemusictageditor.adapters.HorizontalSongAdapter;
import com.brivozo.circlemusictageditor.api.RetrofitFactory;
import com.brivozo.circlemusictageditor.api.SearchService;
import com.brivozo.circlemusictageditor.model.SearchResponse;
import com.brivozo.circlemusictageditor.model.SearchResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagEditTest extends AppCompatActivity
        implements
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener,
        RecyclerItemClickListener.OnItemClickListener {

    /**
     * Set to this activity in onCreate; the anonymous click listeners and search callbacks use it
     * wherever they need a Context.
     */
    Context context = null;
    private SharedPreferences prefs;
    /**
     * Read from the "from" extra: 0 makes onCreate show the artwork at the artworkUrl extra, and
     * any other value makes it read the picture embedded in the file.
     */
    private int origin;
    /**
     * Taken from the "scroll_pos" extra and handed back unchanged to MainActivity in
     * onBackPressed.
     */
    private int scrollPos = 0;

    private ImageView artworkView;
    private Toolbar toolbar;
    private EditText editTitle;
    private EditText editArtist;
    private EditText editAlbum;
    private EditText editGenre;
    private EditText editYear;
    private EditText editAlbumArtist;
    private TextView loadingText;
    private RecyclerView resultsList;
    private FloatingActionButton fab;
    private ProgressBar progressBar;
    private ProgressBar progressBarCollapse;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Replaced by a new adapter whenever a search returns results, because each response brings a
     * new list object.
     */
    private HorizontalSongAdapter resultsAdapter;

    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * The list behind the adapter currently shown; onItemClick reads from it by position, so it
     * must be reassigned together with the adapter.
     */
    private List<SearchResult> songResults;
    /**
     * Toggled by the floating button: true while the fields are open for edits, false again once a
     * save has started.
     */
    private boolean editing;
    Intent intent;
    /**
     * title, album and artist come from the Intent extras; they fill the first three fields and
     * are the search queries, and edits in the fields never change them.
     */
    String title;
    String album;
    String artist;
    String artworkUrl;

    /**
     * Path from the "path" extra; reading, rescanning and artwork deletion each build a File from
     * it.
     */
    String filePath;
    /**
     * Set by onItemClick to the chosen result's artwork URL with "100x100" replaced by "600x600".
     */
    String largeArtworkUrl = null;
    String releaseDate = null;
    /**
     * audioFile and tag are set only by readAudioFile and stay null when the file is missing or
     * unreadable, in which case saveChanges does nothing. applyTagChanges may swap tag for a
     * converted or new one, and it attaches that one to audioFile too so the two stay in step.
     */
    AudioFile audioFile;
    Tag tag;

    /**
     * Builds the screen, fills the fields from the Intent and the file, and wires the button that
     * switches between edit and save.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_editor);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;
        // songResults must exist before the adapter is built on it, and initImageLoader must run
        // before imageLoader is used for the artwork below.
        songResults = new ArrayList<>();
        initImageLoader();

        intent = getIntent();
        title = intent.getStringExtra("title");
        album = intent.getStringExtra("album");
        artist = intent.getStringExtra("artist");
        scrollPos = intent.getIntExtra("scroll_pos", 0);
        origin = intent.getIntExtra("from", 0);
        artworkUrl = intent.getStringExtra("artwork");
        filePath = intent.getStringExtra("path");

        // applyArtwork casts ArtworkFactory.getNew() to AndroidArtwork, which relies on this
        // Android option being set before any tag work.
        TagOptionSingleton.getInstance().setAndroid(true);

        /**
         ******* Layout Stuff *******/

        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.progress);
        progressBarCollapse = findViewById(R.id.progress_collapse);
        progressBarCollapse.setVisibility(View.GONE);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        artworkView = findViewById(R.id.iv_artwork);
        editTitle = findViewById(R.id.et_title);
        editAlbum = findViewById(R.id.et_album);
        editArtist = findViewById(R.id.et_artist);
        editGenre = findViewById(R.id.et_genre);
        editYear = findViewById(R.id.et_year);
        editAlbumArtist = findViewById(R.id.et_album_artist);
        loadingText = findViewById(R.id.tv_loading_text);
        resultsList = findViewById(R.id.rv_itune_song);
        resultsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        resultsAdapter = new HorizontalSongAdapter(this, songResults);
        resultsList.setAdapter(resultsAdapter);

        // Taps on the list reach onItemClick; this listener stays attached when a search swaps in
        // a new adapter.
        resultsList.addOnItemTouchListener(new RecyclerItemClickListener(this, this));

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fab = findViewById(R.id.fab);
        fab.setBackgroundResource(R.drawable.edittag);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first tap opens editing, the second closes it and saves, and so on
                // alternately.
                editing = !editing;

                if (editing) {
                    fab.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.done));

                    // Offline, the search chain is skipped and the fields open at once for typing
                    // by hand.
                    if (isNetworkAvailable()) {
                        searchByTitle();
                    } else {
                        enableFields();
                    }

                } else {
                    fab.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.edittag));
                    // The fields close first; saveChanges then reads their current text through
                    // applyTagChanges.
                    disableFields();
                    saveChanges();

                }
            }
        });

        if (origin == 0) {
            imageLoader.displayImage(artworkUrl, artworkView, displayOptions);
        } else {
            // Any failure to open the file is only logged, and the code goes on to ask for the
            // picture anyway.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            File file = new File(filePath);
            try (FileInputStream in = new FileInputStream(file.getAbsolutePath())) {
                mmr.setDataSource(in.getFD());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // getEmbeddedPicture gives null when the file holds no picture; the check below also
            // skips an empty array, so the view keeps what the layout shows.
            byte[] data = mmr.getEmbeddedPicture();
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (data != null && data.length > 0) { //if album art is found
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                artworkView.setImageBitmap(bitmap);

            }
        }


        // Fields are filled only after a successful read; otherwise they stay empty and tag stays
        // null.
        if (readAudioFile()) {
            populateFields();
        }
    }

    /**
     * Chooses the write path. Files that SafUtils says need SAF go through writeWithSaf, but only
     * once the SD card tree Uri has been stored in preferences; without it the user is told to
     * grant access and nothing is written. All other files are written in place by writeFile.
     */
    public void saveChanges() {
        // A file that could not be read has nothing to save.
        if (audioFile == null) {
            return;
        }
        if (SafUtils.requiresSaf(audioFile)) {
            // attempt to use SAF
            if (prefs.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI")) {
                // Passing null is enough here: this branch runs only when the stored Uri exists,
                // so writeWithSaf never reads the Intent.
                writeWithSaf(null);
            } else {
                Toast.makeText(context, "Go Back and Confirm the SD-CARD Permissions.", Toast.LENGTH_LONG).show();
            }
            // write file the legacy way
        } else {
            writeFile();
        }
    }

    /**
     * Applies the edited fields to the tag and writes audioFile to disk.
     */
    private void writeFile() {
        // When applyTagChanges reports a failed field, nothing is written and no message appears.
        // Only CannotWriteException is caught; it is logged and shown with the file path and its
        // message.
        try {
            // apply all changes to File
            if (!applyTagChanges()) {
                return;
            }
            AudioFileIO.write(audioFile);
            Toast.makeText(this, R.string.file_written_successfully, Toast.LENGTH_SHORT).show();
            // The rescan lets the media store pick up the new tags from the written file.
            MediaScannerConnection.scanFile(this
                    , new String[]{audioFile.getFile().getAbsolutePath()}
                    , null, null);
        } catch (CannotWriteException e) {
            Log.e("CIRCLE:TagEditTest", String.format(getString(R.string.error_audio_file), audioFile.getFile().getPath()), e);
            Toast.makeText(this, String.format(getString(R.string.error_audio_file) + ", %s", audioFile.getFile().getPath(), e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }

    }


    /**
     * Applies the tag changes, writes them into a temporary copy of audioFile and copies that
     * copy into the document that SAF resolves for the original file. The document Uri comes
     * from the persisted SD card tree Uri or, if there is none, from the Intent extra of data.
     *
     * @param data Intent holding the SAF Intent extra; only read when no SD card Uri is persisted.
     */
    private void writeWithSaf(Intent data) {
        // The path is split on "/", so "/storage/card/Music/a.mp3" gives ["", "storage", "card",
        // "Music", "a.mp3"]. A fresh list is built on each call, because findSafDocument removes
        // entries from it as it descends.
        final Uri uri;
        // find uri to audioFile using the persisted SDCARD_URI tree
        if (prefs.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI")) {
            // extract relative path segments
            ArrayList<String> relative = new ArrayList<>(Arrays.asList(audioFile.getFile().getAbsolutePath().split("/")));
            Uri treeUri = Uri.parse(prefs.getString("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI", ""));
            uri = findSafDocument(android.support.v4.provider.DocumentFile.fromTreeUri(this, treeUri), relative);
            // find file uri using data passed in the Intent
        } else {
            // The extra is itself an Intent, whose data Uri is the document picked through SAF.
            data = data.getParcelableExtra("com.brivozo.circlemusictageditor.SAF.extra.SAF_P2P");
            uri = data.getData();
        }
        // uri is null when no document below the tree matches the path.
        if (uri == null) {
            Toast.makeText(this, R.string.saf_nothing_selected, Toast.LENGTH_LONG).show();
        } else {

            try {
                // apply all changes to File
                if (!applyTagChanges()) {
                    return;
                }
                File file = audioFile.getFile();
                // The temp file keeps the original extension because jaudiotagger chooses its
                // reader and writer by file extension.
                File tmp = File.createTempFile(
                        "tmp-media",
                        "." + Utils.getExtension(file));

                Utils.copy(file, tmp);
                // deleteOnExit is a fallback; the explicit delete below runs only after a
                // successful copy.
                tmp.deleteOnExit();
                // Pointing audioFile at the temp copy makes AudioFileIO.write change only the
                // copy; the edited bytes reach the document through the SAF descriptor below.
                // audioFile then points at the original file again, for the next save.
                audioFile.setFile(tmp);
                // write tag inside temp file
                AudioFileIO.write(audioFile);
                // Restored before the descriptor is opened, so a failure from here on still leaves
                // audioFile pointing at the original file.
                audioFile.setFile(file);
                // get FileDescriptor from ContentResolver and ContentProvider source specified by uri
                // "rwt" truncates the document, as the new file may be shorter
                ParcelFileDescriptor pfd = getContentResolver()
                        .openFileDescriptor(
                                uri,
                                "rwt");
                // check if descriptor was acquired
                if (pfd == null) {
                    Log.e("CIRCLE:TagEditTest", "SAF provided incorrect URI!" + uri);
                } else {
                    // The whole temp file is read into memory and written in one call, so memory
                    // use grows with the size of the track.
                    byte[] b = SafUtils.readBytes(new FileInputStream(tmp));
                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                    fos.write(b);
                    fos.close();
                    pfd.close();
                    tmp.delete();

                    // The original path is rescanned, since that is where the document lives on
                    // the card.
                    MediaScannerConnection.scanFile(this
                            , new String[]{file.getAbsolutePath()}
                            , null, null);

                    Toast.makeText(this, R.string.file_written_successfully, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Since we catch all exceptions from jAudioTagger we can let the user
                // know that something went wrong.
                Toast.makeText(this, getString(R.string.saf_write_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                com.a.a.a_2.a(Log.ERROR, "CIRCLE:TagEditTest", e.getMessage());
                Log.e("CIRCLE:TagEditTest", "Failed to write to file descriptor provided by SAF!", e);
            }
        }
    }

    /**
     * Walks the document tree below rootDirectory along the given path segments.
     * A directory named like one of the segments is entered recursively; a file named like
     * the last segment is the document we seek.
     *
     * @param rootDirectory location from which to search.
     * @param segments      path segments of the file we seek.
     * @return The uri of the found file or null if unable to find it.
     */
    private Uri findSafDocument(android.support.v4.provider.DocumentFile rootDirectory, List<String> segments) {
        // Each entry's name is looked up in segments. For a matching directory, its name (first
        // occurrence) is removed and the search continues only inside it, returning that branch's
        // result, even null, without trying sibling entries. A file matches only when its name
        // sits at the last index. For example, with root "card" and segments [..., "Music",
        // "a.mp3"], "Music" is found and removed, and inside it "a.mp3" is last, so its Uri is
        // returned. Entries named in no segment are skipped.
        for (android.support.v4.provider.DocumentFile f : rootDirectory.listFiles()) {
            int i = segments.indexOf(f.getName());
            if (i != -1) {
                // a matching directory: keep going inside it
                if (f.isDirectory()) {
                    segments.remove(f.getName());
                    return findSafDocument(f, segments);
                } else if (f.isFile() && i == segments.size() - 1) {
                    return f.getUri();
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the file exists and jaudiotagger reads it. A missing file returns
     * false with no message; a read error is logged and shown.
     */
    private boolean readAudioFile() {

        File file = new File(filePath);
        if (file.exists()) {

            try {
                audioFile = AudioFileIO.read(file);
                tag = audioFile.getTagOrCreateAndSetDefault(); // if file has no tag yet then create and assign a default one
                return true;
            } catch (CannotReadException | IOException | TagException | ReadOnlyFileException
                    | InvalidAudioFrameException e) {
                Log.e("CIRCLE:TagEditTest", String.format(getString(R.string.error_audio_file), filePath), e);
                Toast.makeText(this, String.format(getString(R.string.error_audio_file) + ", %s", filePath, e.getLocalizedMessage()), Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }


    /**
     * Title, artist and album come from the Intent extras, not from the tag; genre, year and album
     * artist come from the first value of each field in the tag.
     */
    void populateFields() {

        editTitle.setText(title);
        editArtist.setText(artist);
        editAlbum.setText(album);

        if (tag != null) {
            editGenre.setText(tag.getFirst(FieldKey.GENRE));
            editYear.setText(tag.getFirst(FieldKey.YEAR));
            editAlbumArtist.setText(tag.getFirst(FieldKey.ALBUM_ARTIST));
        }

        toolbar.setTitle(title);
        collapsingToolbar.setTitle(title);

    }

    /**
     * A placeholder drawable shows while loading, for an empty Uri and on failure; RGB_565 uses 2
     * bytes per pixel against 4 for ARGB_8888.
     */
    void initImageLoader() {

        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.empty_art)
                .showImageForEmptyUri(R.drawable.empty_art)
                .showImageOnFail(R.drawable.empty_art)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    /**
     * A network that is still connecting counts as available, so a search started then can still
     * end in onFailure.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    /**
     * Copies the tapped result into the fields only; the tag is untouched until the next save. A
     * release date such as "2010-01-01T08:00:00Z" (20 characters) loses its last 16 characters and
     * becomes "2010". The larger artwork replaces the image in artworkView, and applyArtwork later
     * reads the bitmap back from that view, so the chosen cover is the one that gets saved.
     */
    @Override
    public void onItemClick(View view, int position) {

        editTitle.setText(songResults.get(position).getTrackName());
        editArtist.setText(songResults.get(position).getArtistName());
        editAlbum.setText(songResults.get(position).getCollectionName());
        editGenre.setText(songResults.get(position).getGenre());
        releaseDate = songResults.get(position).getReleaseDate();
        if (releaseDate != null && releaseDate.length() > 0) {
            releaseDate = releaseDate.substring(0, releaseDate.length() - 16);
        }

        editYear.setText(releaseDate);
        // replaceAll takes "100x100" as a regex, which here matches only that literal text, so an
        // address ending in "100x100bb.jpg" ends in "600x600bb.jpg".
        largeArtworkUrl = (songResults.get(position).getArtworkUrl()).replaceAll("100x100", "600x600");
        imageLoader.displayImage(largeArtworkUrl, artworkView, displayOptions);

    }

    /**
     * Long presses on results do nothing.
     */
    @Override
    public void onItemLongClick(View view, int position) {
    }

    /**
     * Covers the same six fields as disableFields; the two lists must change together when a field
     * is added.
     */
    void enableFields() {
        editTitle.setEnabled(true);
        editArtist.setEnabled(true);
        editAlbum.setEnabled(true);
        editGenre.setEnabled(true);
        editYear.setEnabled(true);
        editAlbumArtist.setEnabled(true);
    }

    void disableFields() {
        editTitle.setEnabled(false);
        editArtist.setEnabled(false);
        editAlbum.setEnabled(false);
        editGenre.setEnabled(false);
        editYear.setEnabled(false);
        editAlbumArtist.setEnabled(false);
    }


    /**
     * Returns false, with nothing to be written, when a field could not be set.
     */
    boolean applyTagChanges() {
        // Order: convert or create the tag, set the six text fields, set the artwork, then notify
        // the media store. A TagException2 from any setter skips the setters after it and returns
        // false, so the caller writes nothing. A NullPointerException only shows a message and
        // still returns true, so the caller writes whatever was set before it. These notifications
        // run before the caller writes the file; both writers scan again afterwards.
        File file = new File(filePath);

        // An ID3v1 tag can't hold album artist or artwork, so it is converted to ID3v2.3 before
        // the fields are set. A null tag gets a fresh ID3v2.4 tag, attached to the file.
        try {
            if (tag instanceof ID3v1Tag) { // turn ID3v1 into ID3v23 by converting tag
                Tag v23Tag = new ID3v23Tag((ID3v1Tag) tag);
                audioFile.setTag(v23Tag);
                tag = v23Tag;
            }
            // no tag is found, create a default tag
            if (tag == null) {
                tag = new ID3v24Tag();
                audioFile.setTag(tag);
            }
            // apply the changes from edittext fields to tag
            setTitleField(editTitle.getText().toString(), tag, audioFile);
            // Title, album, artist, genre and year skip empty text, so clearing one of these
            // fields keeps its old value; album artist is written even when empty.
            setAlbumField(editAlbum.getText().toString(), tag, audioFile);
            setArtistField(editArtist.getText().toString(), tag, audioFile);
            setGenreField(editGenre.getText().toString(), tag, audioFile);
            setYearField(editYear.getText().toString(), tag, audioFile);
            setAlbumArtistField(editAlbumArtist.getText().toString(), tag, audioFile);
            applyArtwork();

            getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{audioFile.getFile().getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)));

        } // end of try
        catch (TagException2 e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            Toast.makeText(this, "Wait, image not downloaded yet..", Toast.LENGTH_SHORT).show();
            Log.e("UPDATE_TagEDIT", "NUllPointerEXcep.");
        }
        return true;
    }

    /**
     * Null or empty text returns false and leaves the tag unchanged. An existing title is
     * replaced; otherwise the field is added before being set. Library exceptions and null
     * pointers become a TagException2 carrying the message, which applyTagChanges turns into
     * false.
     */
    public boolean setTitleField(String value, Tag tag, AudioFile audioFile) throws TagException2 {
        try {
            boolean updated = false;

            if (StringUtils.isEmpty(value)) {
                updated = false;
            } else {
                if (tag.hasField(FieldKey.TITLE)) {
                    tag.setField(FieldKey.TITLE, value);
                } else {
                    tag.addField(FieldKey.TITLE, value);
                    tag.createField(FieldKey.TITLE, value);
                    tag.setField(FieldKey.TITLE, value);
                }
                updated = true;
            }
            return updated;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e) {

            throw new TagException2(e.getMessage());
        }
    }

    /**
     * Same rule as the title: empty text is skipped, anything else sets the field. Its
     * null-pointer branch also shows a message before rethrowing.
     */
    public boolean setArtistField(String value, Tag tag, AudioFile audioFile) throws TagException2 {
        try {
            boolean updated = false;

            if (StringUtils.isEmpty(value)) {
                updated = false;
            } else {
                tag.setField(FieldKey.ARTIST, value);
                updated = true;
            }
            return updated;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e) {
            // The TagException2 thrown next makes applyTagChanges return false, so nothing is
            // written.
            Toast.makeText(this, "Unable to download image, try again!", Toast.LENGTH_SHORT).show();
            throw new TagException2(e.getMessage());
        }
    }

    /**
     * Sets the album, skipping empty text, with the same error mapping as the title.
     */
    public boolean setAlbumField(String value, Tag tag, AudioFile audioFile) throws TagException2 {
        try {
            boolean updated = false;
            if (StringUtils.isEmpty(value)) {
                updated = false;
            } else {
                tag.setField(FieldKey.ALBUM, value);
                updated = true;
            }
            return updated;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e) {
            throw new TagException2(e.getMessage());
        }
    }

    //-----------sets genre field----------------
    public boolean setGenreField(String value, Tag tag, AudioFile audioFile) throws TagException2 {
        // Sets the genre from the text as typed or as copied from a search result; empty text
        // keeps the old genre.
        try {
            boolean updated = false;

            if (StringUtils.isEmpty(value)) {
                updated = false;
            } else {
                tag.setField(FieldKey.GENRE, value);
                updated = true;
            }

            return updated;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e) {
            throw new TagException2(e.getMessage());
        }
    }

    //------sets Year field---------
    public boolean setYearField(String value, Tag tag, AudioFile audioFile) throws TagException2 {
        // Year text goes to the tag unchecked, such as the four-digit year that onItemClick takes
        // from a release date; the library may reject it with FieldDataInvalidException, which
        // becomes a TagException2.
        try {
            boolean updated = false;

            if (StringUtils.isEmpty(value)) {
                updated = false;
            } else {
                tag.setField(FieldKey.YEAR, value);
                updated = true;
            }

            return updated;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e) {
            throw new TagException2(e.getMessage());
        }
    }

    //-----------sets Album Artist field----------------
    public boolean setAlbumArtistField(String value, Tag tag, AudioFile audioFile) throws TagException2 {
        // Unlike the other setters, it has no empty-text check, so an empty field is passed to the
        // tag too; it returns true whenever nothing throws.
        try {

            if (tag.hasField(FieldKey.ALBUM_ARTIST)) {
                tag.setField(FieldKey.ALBUM_ARTIST, value);
            } else {
                tag.addField(FieldKey.ALBUM_ARTIST, value);
                tag.createField(FieldKey.ALBUM_ARTIST, value);
                tag.setField(FieldKey.ALBUM_ARTIST, value);
            }

            return true;
        } catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e) {
            throw new TagException2(e.getMessage());
        }
    }

    /**
     * First of four searches, querying the cleaned title. A body with results shows them and opens
     * the fields; zero results hand over to searchByArtist, which shows the progress again.
     */
    void searchByTitle() {
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // The first argument of search is a content-type value; the query is the second.
        new RetrofitFactory().createRetrofit("https://itunes.apple.com").create(SearchService.class)
                .search("application/x-www-form-urlencoded"
                        , stripNoise(title))
                .enqueue(new Callback<SearchResponse>() {
                    @Override
                    public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                        // An HTTP error has no body and ends the chain as a network failure does.
                        if (response.body() == null) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        loadingText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        if (response.body().getResultCount() > 0) {
                            resultsList.setVisibility(View.VISIBLE);
                            songResults = response.body().getResults();
                            resultsAdapter = new HorizontalSongAdapter(context, songResults);
                            resultsList.setAdapter(resultsAdapter);
                            enableFields();
                        } else {
                            searchByArtist();
                        }

                    }

                    @Override
                    public void onFailure(Call<SearchResponse> call, Throwable t) {

                        progressBar.setVisibility(View.GONE);
                        // Only the progress bar is hidden, so the loading text stays visible with
                        // this message; the fields open either way, so the user can still type.
                        loadingText.setText("No match found");

                        Log.d("CIRCLE:TagEditTest", "APIcall" + t.getMessage());
                        enableFields();
                    }
                });
    }

    /**
     * Second search, on the cleaned artist. Zero results move on to searchByAlbum; an HTTP error
     * or network failure ends the chain with "No match found".
     */
    void searchByArtist() {
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        new RetrofitFactory().createRetrofit("https://itunes.apple.com").create(SearchService.class)
                .search("application/x-www-form-urlencoded"
                        , stripNoise(artist))

                .enqueue(new Callback<SearchResponse>() {
                    @Override
                    public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                        if (response.body() == null) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        loadingText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        if (response.body().getResultCount() > 0) {
                            resultsList.setVisibility(View.VISIBLE);
                            songResults = response.body().getResults();
                            resultsAdapter = new HorizontalSongAdapter(context, songResults);
                            resultsList.setAdapter(resultsAdapter);
                            enableFields();
                        } else {
                            searchByAlbum();
                        }

                    }

                    @Override
                    public void onFailure(Call<SearchResponse> call, Throwable t) {

                        progressBar.setVisibility(View.GONE);
                        loadingText.setText("No match found");
                        Log.d("error", t.getMessage());
                        enableFields();
                    }
                });
    }

    /**
     * Third search, on the cleaned album. Zero results move on to searchByFileName;
     * TagEditTest.this here is the same object as context.
     */
    void searchByAlbum() {
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        new RetrofitFactory().createRetrofit("https://itunes.apple.com").create(SearchService.class)
                .search("application/x-www-form-urlencoded"
                        , stripNoise(album))
                .enqueue(new Callback<SearchResponse>() {
                    @Override
                    public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                        if (response.body() == null) {
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        loadingText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        if (response.body().getResultCount() > 0) {
                            resultsList.setVisibility(View.VISIBLE);
                            songResults = response.body().getResults();
                            resultsAdapter = new HorizontalSongAdapter(TagEditTest.this, songResults);
                            resultsList.setAdapter(resultsAdapter);
                            enableFields();
                        } else {
                            searchByFileName();
                        }

                    }

                    @Override
                    public void onFailure(Call<SearchResponse> call, Throwable t) {

                        progressBar.setVisibility(View.GONE);
                        loadingText.setText("No match found");
                        Log.d("error", t.getMessage());
                        enableFields();

                    }
                });

    }

    /**
     * Last search, built from the file name. The fields open whether or not it finds anything;
     * with zero results the list keeps whatever it showed before.
     */
    void searchByFileName() {
        File file = new File(filePath);
        if (file.getName() != null) {
            loadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // For "My Song (Live) 01.mp3": buildSearchQuery drops ".mp3", stripNoise removes
            // "(Live) " and the digits, leaving "My Song ", and the second stripNoise call changes
            // nothing.
            new RetrofitFactory().createRetrofit("https://itunes.apple.com").create(SearchService.class)
                    .search("application/x-www-form-urlencoded"
                            , stripNoise(buildSearchQuery(file.getName())))
                    .enqueue(new Callback<SearchResponse>() {
                        @Override
                        public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                            if (response.body() == null) {
                                onFailure(call, new IOException("HTTP " + response.code()));
                                return;
                            }
                            loadingText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            if (response.body().getResultCount() > 0) {
                                resultsList.setVisibility(View.VISIBLE);
                                songResults = response.body().getResults();
                                resultsAdapter = new HorizontalSongAdapter(context, songResults);
                                resultsList.setAdapter(resultsAdapter);
                            }
                            // Opening the fields here, outside the result check, ends the chain
                            // even when nothing matched.
                            enableFields();

                        }

                        @Override
                        public void onFailure(Call<SearchResponse> call, Throwable t) {

                            progressBar.setVisibility(View.GONE);
                            loadingText.setText("No match found");
                            Log.d("error", t.getMessage());
                            enableFields();

                        }
                    });
        } else {
            enableFields();
        }

    }

    /**
     * Removes parenthesised and bracketed parts along with one following space, then all digits,
     * then web addresses. Null or blank input gives "". For example, "Song (Live) [2010] 1" becomes
     * "Song ", with the trailing space kept.
     */
    private String stripNoise(String query) {
        if (query == null || query.trim().isEmpty()) {
            return "";
        }
        // The lazy ".*?" stops each match at the first closing mark, so "(a) b (c)" loses "(a) "
        // and "(c)" separately and keeps "b ".
        query = query.replaceAll("\\(.*?\\) ?", "");
        query = query.replaceAll("\\[.*?\\] ?", "");
        // Digits are removed before address matching, so the address pattern sees text without
        // them.
        query = query.replaceAll("\\d", "");

        String regex = "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern p = Pattern.compile(
                regex,
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(query);
        // The matcher runs over the text as it was before this loop; each match is removed from
        // query as literal text, and trim drops spaces left at the ends.
        while (m.find()) {
            query = query.replace(m.group(), "").trim();
        }
        return query;
    }

    public String buildSearchQuery(String filename) {
        // The last four characters are dropped, which removes an extension such as ".mp3"; the
        // check only guards against null and empty names.
        if (filename != null && filename.length() > 0) {
            // strip the last 4 extension chars. eg: ".mp3"
            filename = filename.substring(0, filename.length() - 4);
        }
        filename = stripNoise(filename);

        // only keep letters and spaces as query filters for better accuracy
        Pattern pattern = Pattern.compile("[^a-z A-Z]", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(filename);
        // Any character other than a letter or a space becomes a space, so "a_b-c" turns into "a b
        // c".
        return matcher.replaceAll(" ");
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason reason) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }


    /**
     * The toolbar's up arrow also ends here. MainActivity is started with the scroll position this
     * activity received, using a slide animation, and this activity then finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("scroll_pos", scrollPos);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        finish();
    }

    /**
     * Takes whatever bitmap artworkView shows (a search result's cover, the URL artwork or the
     * embedded picture) and stores it as the tag's cover. An existing cover is deleted first,
     * along with the file that deleteOldArtwork resolves from artworkUrl. When the view holds no
     * drawable yet, the null pointer only shows a message and the tag keeps its old artwork.
     */
    public void applyArtwork() {
        File file = new File(filePath);

        try {
            // Set album art

            Bitmap bitmap = ((BitmapDrawable) artworkView.getDrawable()).getBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 80 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            byte[] byteArray = stream.toByteArray();

            AndroidArtwork artwork = (AndroidArtwork) ArtworkFactory.getNew();
            artwork.setBinaryData(byteArray);

            // The new cover is set only after the old artwork fields are removed, so the tag ends
            // up with one picture.
            if (tag.hasField(FieldKey.COVER_ART)) {
                tag.deleteArtworkField();

                deleteOldArtwork(filePath);
                tag.setField(artwork);
            } else {
                tag.addField(artwork);
                tag.createField(artwork);
                tag.setField(artwork);

            }
            // Same media-store notifications as in applyTagChanges, made before the caller writes
            // the file.
            getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{audioFile.getFile().getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(file)));


        } catch (NullPointerException e) {
            // Nothing is rethrown, so applyTagChanges goes on and still reports success.
            Toast.makeText(this, "wait, image not downloaded!!", Toast.LENGTH_LONG).show();


        } catch (FieldDataInvalidException | UnsupportedOperationException e) {
            // jaudiotagger can't build an Ogg or FLAC picture on Android: UnsupportedOperationException
            Log.e("CIRCLE:TagEditTest", "Could not set the artwork", e);
        }
    }

    /**
     * Removes the artwork fields from the tag, deletes the artwork file referenced by
     * artworkUrl and asks the media scanner to rescan the track.
     *
     * @param originalFilePath absolute path of the track file to rescan
     */
    private void deleteOldArtwork(String originalFilePath) {
        // A null pointer while removing fields is only logged; the file deletion and rescan below
        // still run.
        try {
            tag.deleteArtworkField();
            tag.deleteField(FieldKey.COVER_ART);
        } catch (NullPointerException e) {
            Log.e("CIRCLE:TagEditTest", "DEL.ARTWk Error In Deleting artwork");
        }
        // artworkUrl is treated as a content Uri whose DATA column gives a file path.
        Uri artUri = Uri.parse(artworkUrl);

        // getPathFromUri is queried twice, once for the check and once for the path.
        if (getPathFromUri(artUri) != null) {
            File file2 = new File(this.getPathFromUri(artUri));
            File file3 = new File(artworkUrl);
            // The raw artworkUrl is tried as a plain path only when deleting the resolved path
            // fails, because the || short-circuits.
            if (file2.delete() || file3.delete()) {
                Log.i("DEL.ARTWk", "job done");
            }
        }
        // rescan the track file
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(originalFilePath))));
        context.getContentResolver().notifyChange(Uri.parse("content://media"), null);

    }

    /**
     * Returns the DATA column of the first row the Uri resolves to, or null for a null Uri, a Uri
     * no provider answers or an empty result.
     */
    public String getPathFromUri(Uri uri) {
        // Queries through context's resolver with only the DATA column as projection.
        String result = null;
        final String column = MediaStore.Images.Media.DATA;
        final String[] projection = {column};
        Cursor cursor = null;


        if (uri != null) {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no DATA
            // column.
            int columnIndex = cursor.getColumnIndexOrThrow(column);
            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return result;
    }


}
