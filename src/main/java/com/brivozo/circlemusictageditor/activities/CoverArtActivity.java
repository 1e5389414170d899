/*
 * Lets the user search online for cover art for one song, pick an image from a grid and write it
 * into the audio file's tag. onCreate reads the song's details and file path from the launching
 * intent and loads the file with jaudiotagger. The spinner and the search button call
 * searchArtwork, whose asynchronous callbacks add image URLs to the shared artworkUrls list that
 * the grid shows. Tapping a cell opens showSetArtDialog, which calls setArtwork to change the
 * in-memory tag and then saveChanges to write the file, either directly or through the Storage
 * Access Framework. Back reopens InfoActivity with the same extras.
 */
package com.brivozo.circlemusictageditor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.brivozo.circlemusictageditor.R;
import com.brivozo.circlemusictageditor.SAF.SafUtils;
import com.brivozo.circlemusictageditor.SongInfo;
import com.brivozo.circlemusictageditor.TagException2;
import com.brivozo.circlemusictageditor.api.RetrofitFactory;
import com.brivozo.circlemusictageditor.api.SearchService;
import com.brivozo.circlemusictageditor.model.SearchResponse;
import com.brivozo.circlemusictageditor.model.SearchResult;
import com.brivozo.circlemusictageditor.utils.SongLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import retrofit2.Call;
import retrofit2.Callback;

public class CoverArtActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Tag of audioFile, filled by loadAudioFile; setArtwork, setAlbumArtist and deleteArtwork
     * change it in memory, and only saveChanges writes it to disk.
     */
    Tag tag;
    AudioFile audioFile;
    Intent intent;
    String artist,path,title,album,artworkUrl;
    long songId;
    /**
     * Raw list of artwork URL strings that artworkAdapter also holds; every search callback
     * appends to it, and each new search clears it first.
     */
    ArrayList artworkUrls;
    EditText searchText;
    private GridView artworkGrid;
    private GridImageAdapter artworkAdapter = null;
    private List<SearchResult> searchResults;
    Button searchButton;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Preview image in the confirmation dialog, assigned in showSetArtDialog; the confirm handlers
     * take the bitmap to write from its drawable.
     */
    ImageView dialogImage;
    /**
     * Number of loaded songs whose album equals this song's album, recounted on each confirmation.
     */
    int matchCount = 0;
    private final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    DisplayImageOptions imageOptions;
    ProgressBar progressBar;
    TextView loadingText;
    InterstitialAd interstitialAd;
    /**
     * Taken from the "scroll_pos" extra only so that onBackPressed can pass it on unchanged.
     */
    private int scrollPosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_art);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The interstitial starts loading here so it may be ready by the time onBackPressed checks
        // isLoaded.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadInterstitialAd();
        AdView mAdView = findViewById(R.id.adViewCover);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        progressDialog = new ProgressDialog(this);
        progressBar = findViewById(R.id.cover_progress);
        searchButton = findViewById(R.id.cover_search_butn);
        searchText = findViewById(R.id.cover_search_edt_txt);
        setSupportActionBar(findViewById(R.id.toolbar));
        intent = getIntent();
        songId = intent.getLongExtra("id",0);
        title = intent.getStringExtra("title");
        album = intent.getStringExtra("album");
        artist = intent.getStringExtra("artist");
        artworkUrl = intent.getStringExtra("artwork");
        scrollPosition = intent.getIntExtra("scroll_pos",0);
        path = intent.getStringExtra("path");
        // Must run before loadAudioFile: on Android, jaudiotagger then creates AndroidArtwork
        // objects, which the cast in setArtwork relies on.
        TagOptionSingleton.getInstance().setAndroid(true);
        // The boolean result is ignored; if loading fails, audioFile and tag stay null.
        loadAudioFile();
        artworkUrls = new ArrayList();
        searchResults = new ArrayList<>();
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves the memory of the 600x600
        // previews at the cost of any alpha channel.
        imageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .build();
        artworkGrid = findViewById(R.id.gridview);
        loadingText = findViewById(R.id.cover_loading_text);
        Spinner spinner = findViewById(R.id.search_by_spinner);
        // The adapter is attached to the grid only when results arrive, in searchArtwork's
        // callback.
        artworkAdapter = new GridImageAdapter(this, artworkUrls);
        artworkGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSetArtDialog(position);
            }
        });

        // A Spinner reports its initial selection (position 0) once it is laid out, so an Artist +
        // Album search starts as soon as the screen opens.
        spinner.setOnItemSelectedListener(this);
        List<String> categories = new ArrayList<String>();
        // These positions must match the case numbers in fillSearchFromOption.
        categories.add("Artist + Album");            //position 0
        categories.add("Album + Title");             //position 1
        categories.add("Title + Artist");            //position 2
        categories.add("Title");                     //position 3
        categories.add("Album");                     //position 4
        categories.add("Artist");                    //position 5
        categories.add("Title + Artist + Album");    //position 6
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is sent as one query, replacing the old results, instead of the
                // per-field searches that the spinner starts.
                if(isNetworkAvailable()){
                    artworkUrls.clear();
                    searchArtwork(String.valueOf(searchText.getText()));
                }else{
                    loadingText.setVisibility(View.VISIBLE);
                    loadingText.setText("Please check your Internet Connection");

                }}
        });

    }

    /**
     * Fills audioFile and tag from path. Returns false when the file does not exist (silently) or
     * cannot be read (logged and shown as a toast).
     */
    private boolean loadAudioFile() {
        final File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        try {
            audioFile = AudioFileIO.read(file);
            // This creates a default tag for an untagged file, so later setField calls always have
            // a tag to change.
            tag = audioFile.getTagOrCreateAndSetDefault();
            return true;

        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {

            Log.e("CIRCLE:CovrARtAct",String.format(getString(R.string.error_audio_file), path), e);
            Toast.makeText(this, String.format(getString(R.string.error_audio_file)+", %s", path, e.getLocalizedMessage()),Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    private void loadInterstitialAd() {
        AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);

    }

    /**
     * When online, fills the search box and runs the searches for the chosen combination. When
     * offline, it clears the URL list and shows a message instead.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        if(isNetworkAvailable()){
            fillSearchFromOption(position);
        }else{
            artworkUrls.clear();
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText("No Internet Connection");}
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * After the normal back handling, it stops pending image downloads, asks the media scanner to
     * rescan the song, and reopens InfoActivity with the song's extras. The interstitial is shown
     * only if it has finished loading.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ImageLoader.getInstance().stop();
        // The rescan and change notification let other screens see the new cover art from the
        // media store.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
        getContentResolver().notifyChange(Uri.parse("content://media"), null);
        Intent intent = new Intent(this,InfoActivity.class);
        intent.putExtra("id",songId);
        intent.putExtra("title",title);
        intent.putExtra("artist",artist);
        intent.putExtra("album",album);
        intent.putExtra("path",path);
        intent.putExtra("artwork", artworkUrl);
        // A "from" value of 0 marks that InfoActivity was opened from this screen.
        intent.putExtra("from",0);
        intent.putExtra("scroll_pos",scrollPosition);
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        finish();
        if(interstitialAd.isLoaded()){
            interstitialAd.show();
        }
    }

    /**
     * The search box shows the cleaned, combined text, but each field is searched separately and
     * every response is appended to artworkUrls. Case 0, for example, lists artist hits and album
     * hits together, in whatever order the responses arrive. Positions outside 0–6 behave like
     * case 0.
     */
    public void fillSearchFromOption(int position) {

        switch (position) {
            case 0: //artist & album
                searchText.setText(cleanSearchText(artist+" "+album));
                artworkUrls.clear();
                searchArtwork(artist);
                searchArtwork(album);
                break;

            case 1: //album & title
                searchText.setText(cleanSearchText(title+" "+album));
                artworkUrls.clear();
                searchArtwork(album);
                searchArtwork(title);
                break;

            case 2: //title & artist
                searchText.setText(cleanSearchText(title+" "+artist));
                artworkUrls.clear();
                searchArtwork(title);
                searchArtwork(artist);
                break;

            case 3: //track
                searchText.setText(cleanSearchText(title));
                artworkUrls.clear();
                searchArtwork(title);
                break;

            case 4: //album
                searchText.setText(cleanSearchText(album));
                artworkUrls.clear();
                searchArtwork(album);
                break;

            case 5: //artist
                searchText.setText(cleanSearchText(artist));
                artworkUrls.clear();
                searchArtwork(artist);
                break;

            case 6: //track & album & artist
                searchText.setText(cleanSearchText(title+" "+album+" "+artist));
                artworkUrls.clear();
                searchArtwork(album);
                searchArtwork(title);
                searchArtwork(artist);
                break;

            default:
                searchText.setText(cleanSearchText(artist+" "+album));
                artworkUrls.clear();
                searchArtwork(artist);
                searchArtwork(album);
                break;

        }
    }

    /**
     * Builds a new Retrofit service for each call and sends the cleaned query asynchronously.
     * Retrofit delivers the callbacks on the main thread, so they can update views. The results
     * are appended, not replaced, so several calls in a row add up.
     */
    void searchArtwork(String query) {
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        RetrofitFactory retrofitFactory = new RetrofitFactory( );
        SearchService service = retrofitFactory.createRetrofit("https://itunes.apple.com").create(SearchService.class);
        String contentType = "application/x-www-form-urlencoded";
        Call<SearchResponse> call = service.search(contentType,cleanSearchText(query));
        call.enqueue(new Callback<SearchResponse>( ) {
            @Override
            public void onResponse(Call<SearchResponse> call, retrofit2.Response<SearchResponse> response) {
                progressBar.setVisibility(View.GONE);
                try{
                    // A missing body or result count raises a NullPointerException, which the
                    // catch below only logs; the progress bar has already been hidden.
                    if (response.body().getResultCount().intValue()> 0) {
                        searchResults = response.body( ).getResults( );
                        for (int i = 0; i < searchResults.size( ); i++) {
                            // request the larger 600x600 artwork instead of the 100x100 thumbnail
                            artworkUrls.add(searchResults.get(i).getArtworkUrl().replace("100x100bb.jpg", "600x600bb.jpg"));
                            // Attaching the adapter here keeps the grid empty until the first
                            // response that has results.
                            artworkGrid.setAdapter(artworkAdapter);
                        }
                        // A URL ending in "100x100bb.jpg" becomes one ending in "600x600bb.jpg";
                        // URLs without that text stay as they are.
                        artworkAdapter.notifyDataSetChanged();
                    } }
                catch (NullPointerException e1){
                    Log.e("CIRCLE:CovrARtAct",e1.getMessage());

                } }
            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Log.d("CIRCLE:CovrARtAct", t.getMessage());

            }
        });

    }
    /**
     * Returns true when an active network exists and is connected or connecting, and false when
     * there is no active network.
     */
    public boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns "" for null or blank input. Otherwise it removes bracketed parts, then digits, then
     * turns every character that is not a letter or space into a space. For example, "Song (Live)
     * [Remix] feat. X-1" becomes "Song [Remix] feat. X-1", then "Song feat. X-1", then "Song feat.
     * X-", and finally "Song feat  X ".
     */
    String cleanSearchText(String text) {
        String result = "";
        if ((text != null) && (!text.trim().isEmpty())) {
            // The lazy .*? ends each match at the first closing parenthesis, so separate groups
            // are removed one at a time, each with at most one trailing space.
            result = text.replaceAll("\\(.*?\\) ?", "");
            result = result.replaceAll("\\[.*?\\] ?", "");
            result = result.replaceAll("\\d", "");
            Pattern regex = Pattern.compile("[^a-z A-Z]", Pattern.CASE_INSENSITIVE);
            Matcher regexMatcher = regex.matcher(result);
            result = regexMatcher.replaceAll(" ");
        }
        return result;
    }

    /**
     * Shows the picked image for confirmation. On confirm it loads all songs and counts those
     * whose album equals this song's album. With more than one match, a second dialog asks again
     * and also sets ALBUM_ARTIST from title before writing.
     */
    void showSetArtDialog(int artPos){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set As Cover Art?").setPositiveButton("Set Art",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // SongLoader is run with execute and passes its result to onPostExecute, which
                // casts it to a list of SongInfo.
                new SongLoader(CoverArtActivity.this){

                    @Override
                    protected void onPostExecute(Object result) {
                        onSongsLoaded((List<SongInfo>) result);
                    }

                    protected void onSongsLoaded(List<SongInfo> song) {
                        matchCount = 0;
                        for (int i=0; i<song.size(); i++) {

                            // The count includes this song itself, so matchCount > 1 means at
                            // least one other song has the same album.
                            if (album.equals(song.get(i).album)) {
                                matchCount +=1;
                            }
                        }
                        if(matchCount > 1){
                            AlertDialog.Builder builder = new AlertDialog.Builder(CoverArtActivity.this, R.style.MyDialogTheme);
                            builder.setTitle("Found Multiple Songs!")
                                    .setMessage(R.string.multiple_Song_msg)
                                    .setPositiveButton("Set Art", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try{
                                                setAlbumArtist(title);
                                                // If the preview has not finished downloading, the
                                                // drawable is null and this line throws the
                                                // NullPointerException that is caught below.
                                                Bitmap bitmap = (((BitmapDrawable)dialogImage.getDrawable()).getBitmap());
                                                // The file is written only after setArtwork reports
                                                // that the in-memory tag was updated.
                                                if (setArtwork(bitmap))
                                                    saveChanges();}
                                            catch (NullPointerException e){
                                                Toast.makeText(CoverArtActivity.this, "wait, image not downloaded!!",Toast.LENGTH_LONG).show();
                                                Log.e("CIRCLE:CovrARtAct", "NULL EXCEPTION", e);
                                            } catch (TagException2 tagException2) {
                                                Log.e("CIRCLE:CovrARtAct", "META DATA EXCEP", tagException2);
                                            }
                                        }

                                    })
                                    .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });
                            builder.create().show();
                        }else{
                            try{
                                Bitmap bitmap = (((BitmapDrawable)dialogImage.getDrawable()).getBitmap());
                                if (setArtwork(bitmap))
                                    saveChanges();}
                            catch (NullPointerException e){
                                Log.e("CIRCLE:CovrARtAct",e.getMessage());
                                Toast.makeText(CoverArtActivity.this, "Wait, image not downloaded..",Toast.LENGTH_LONG).show();
                            }

                        }

                    }

                }.execute();
            }
        }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        // The custom view is set before show, and findViewById below works only after show has
        // built the dialog's content.
        dialog.setView(getLayoutInflater().inflate(R.layout.imageview_alert_dialog, null));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.show();
        dialogImage = dialog.findViewById(R.id.imageview_dialog);
        // The preview loads the chosen URL into dialogImage, and that bitmap is what the confirm
        // buttons write.
        ImageLoader.getInstance().displayImage(artworkUrls.get(artPos).toString(),dialogImage,imageOptions );

    }


    /**
     * Changes only the in-memory tag; saveChanges writes the file. For .mp3 files, title, album
     * and artist are first reset from the intent values. Returns false when the art could not be
     * set, and then nothing is to be written.
     */
    public boolean setArtwork(Bitmap bitmap) {
        File file = new File(path);

        try {

            // Only .mp3 files have title, album and artist rewritten from the values passed in the
            // intent; other formats keep their existing text fields.
            if(path.toLowerCase().endsWith(".mp3")){
                tag.addField(FieldKey.TITLE, title);
                tag.addField(FieldKey.ALBUM, album);
                tag.addField(FieldKey.ARTIST, artist);
                if (tag!=null){
                    tag.setField(FieldKey.TITLE, title);
                    tag.setField(FieldKey.ALBUM, album);
                    tag.setField(FieldKey.ARTIST, artist);
                }
                audioFile.setTag(tag);

            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 80 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            byte[] byteArray = stream.toByteArray();
            // The cast holds because TagOptionSingleton.setAndroid(true) was set in onCreate.
            AndroidArtwork artwork = (AndroidArtwork) ArtworkFactory.getNew();
            artwork.setBinaryData(byteArray);

            // If the tag already has artwork, the old picture is removed first, and deleteArtwork
            // also tries to delete the stored album-art file, before the new image is set.
            if(tag.hasField(FieldKey.COVER_ART)){
                tag.deleteArtworkField();
                deleteArtwork(path);
                tag.setField(artwork);}
            else{
                tag.addField(artwork);
                tag.createField(artwork);
                tag.setField(artwork);}

            // These notifications affect only the media store; the file on disk still holds the
            // old tag until saveChanges runs.
            getApplicationContext().getContentResolver().notifyChange(Uri.parse("content://media"), null);
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                            audioFile.getFile().getAbsolutePath()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            return true;
        }

        catch (NullPointerException e){
            Log.e("CIRCLE:CovrARtAct", e.getMessage());
            Toast.makeText(this, "wait, image not downloaded!!",Toast.LENGTH_LONG).show();
        } catch (FieldDataInvalidException | UnsupportedOperationException e2) {
            // jaudiotagger can't build an Ogg or FLAC picture on Android: UnsupportedOperationException
            Log.e("CIRCLE:CovrARtAct", "Could not set the artwork", e2);
        }
        return false;
    }

    /**
     * Chooses how to write the file. If SafUtils.requiresSaf says the file needs the Storage
     * Access Framework, it writes only when a tree URI has been saved in preferences; otherwise it
     * shows a toast and the changes stay in memory. Other files are written directly.
     */
    private void saveChanges() {
        if (SafUtils.requiresSaf(audioFile)) {
            if(preferences.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI")){
                // Passing null works only because the saved-preference branch inside
                // persistThroughSaf never reads resultData.
                persistThroughSaf(null);
            } else {
                Toast.makeText(this, "Go Back and Confirm the SD-CARD Permissions.", Toast.LENGTH_LONG).show();
            }
        } else {
            writeAudioFile();
        }
    }

    /**
     * Writes the tag in place with jaudiotagger, then rescans the file so the media store picks up
     * the change.
     */
    private void writeAudioFile() {
        Log.i("PERSIST THr FIlE","ptf");
        try {
            AudioFileIO.write(audioFile);
            Toast.makeText(this, R.string.file_written_successfully, Toast.LENGTH_LONG).show();
            MediaScannerConnection.scanFile(this, new String[] { audioFile.getFile().getAbsolutePath() }, null, null);
        } catch (CannotWriteException e) {
            Log.e("CIRCLE:CovrARtAct",String.format(getString(R.string.error_audio_file), audioFile.getFile().getPath()), e);
            Toast.makeText(this,String.format(getString(R.string.error_audio_file)+", %s", audioFile.getFile().getPath(),e.getLocalizedMessage()),Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Writes the tag into a temporary copy of the file, then copies its bytes over the original
     * document through the SAF file descriptor. The document is found by matching path segments
     * under the saved tree URI. resultData is read only when no tree URI is saved.
     */
    private void persistThroughSaf(Intent resultData) {
        Log.i("PERSIST ThroughSaf","persistThroughSaf");
        Uri documentUri;
        if(preferences.contains("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI")){

        // For example, "/storage/sd/Music/a.mp3" splits into "", "storage", "sd", "Music" and
        // "a.mp3"; findSafUri removes entries from this list as it matches them.
        final List<String> pathParts = new ArrayList<>( Arrays.asList( audioFile.getFile().getAbsolutePath().split("/") ) );
        final DocumentFile doc = DocumentFile.fromTreeUri(this, Uri.parse(preferences.getString("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI", "")));
        documentUri = findSafUri(doc, pathParts);}
        else{
            documentUri = ((Intent) resultData.getParcelableExtra("com.brivozo.circlemusictageditor.SAF.extra.SAF_P2P")).getData();
        }
        if (documentUri == null) {
            Toast.makeText(this, R.string.saf_nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            final File file = audioFile.getFile();
            // write the tag into a temporary copy, then copy its bytes through the SAF descriptor
            final File tempFile = File.createTempFile("tmp-media", "."+ Utils.getExtension( file ) );
            // jaudiotagger writes through a File, so the tag is written to a temporary copy it can
            // open directly.
            Utils.copy(file, tempFile);

            tempFile.deleteOnExit();
            audioFile.setFile(tempFile);
            AudioFileIO.write(audioFile);
            // audioFile is pointed back at the original file so later scans and error messages use
            // the real path.
            audioFile.setFile(file);

            // "rwt" opens the document for writing and truncates it, as the new file may be shorter.
            final ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(documentUri, "rwt");

            if (pfd == null) {
                Log.e("CIRCLE:CovrARtAct","SAF provided incorrect URI!"+documentUri);
                return;
            }

            // The whole temporary file is read into memory and written in one call.
            final byte[] fileBuffer = SafUtils.readBytes( new FileInputStream( tempFile ) );

            final FileOutputStream writer = new FileOutputStream(pfd.getFileDescriptor());
            writer.write(fileBuffer);
            writer.close();
            pfd.close();
            tempFile.delete();

            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
            Toast.makeText(this, R.string.file_written_successfully, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.saf_write_error) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            Log.e("CIRCLE:CovrARtAct","Failed to write to file descriptor provided by SAF!", e);
        }
    }

    /**
     * Walks the tree recursively. Each directory whose name appears in pathParts is removed from
     * the list and searched. A file matches only if its name is the last remaining entry. In the
     * example "", "storage", "sd", "Music", "a.mp3" with the tree rooted at sd, "Music" is removed
     * and entered, and then "a.mp3" sits at index 3 of the remaining 4 entries, so its URI is
     * returned. Returns null when nothing matches.
     */
    private Uri findSafUri(final DocumentFile sdcard, List<String> pathParts) {
        // A single-element holder for the matched file.
        final DocumentFile[] lastFile = { null };

        for (final DocumentFile file : sdcard.listFiles()) {
            final int index = pathParts.indexOf(file.getName());
            if (index != -1) {
                if (file.isDirectory()) {
                    pathParts.remove(file.getName());
                    // The first matching directory's result is returned directly, even if it is
                    // null; sibling entries are not searched.
                    return findSafUri(file, pathParts);
                } else if(file.isFile() && index == (pathParts.size() - 1) ) {
                    //exact path match
                    lastFile[0] = file;
                    break;
                }
            }
        }

        return lastFile[0] == null ? null : lastFile[0].getUri();
    }

    /**
     * Sets ALBUM_ARTIST to the given value, empty string included, and returns true. jaudiotagger
     * errors, and a NullPointerException from a missing tag, are rethrown as TagException2.
     */
    public boolean setAlbumArtist(String albumArtist) throws TagException2 {
        try{
            if(StringUtils.isEmpty(albumArtist)){
                tag.setField(FieldKey.ALBUM_ARTIST,albumArtist);}
            else{
                tag.setField(FieldKey.ALBUM_ARTIST,albumArtist);}
            return true;
        }catch (KeyNotFoundException e) {
            throw new TagException2(e.getMessage());
        } catch (FieldDataInvalidException e) {
            throw new TagException2(e.getMessage());
        } catch (NullPointerException e1) {
            throw new TagException2(e1.getMessage());
        }
    }

    /**
     * Removes the artwork from the in-memory tag, then tries to delete the image file behind
     * artworkUrl: first as a content URI resolved to its DATA path, then as a plain file path.
     * Finally it asks for a media rescan of the track.
     */
    private void deleteArtwork(String trackPath) {
        try{
            tag.deleteArtworkField();
            tag.deleteField(FieldKey.COVER_ART);
        }catch (NullPointerException e){
            Log.e("DEL.ARTWk","Error In Deleting artwork");
        }
        Uri uri = Uri.parse(artworkUrl);
        // getPathFromUri runs its query again on the next line.
        if(getPathFromUri(uri) != null){
            File file = new File(getPathFromUri(uri));
            File file2 = new File(artworkUrl);
            if(file.delete() || file2.delete()){
                Log.e("DEL.ARTWk","job done");
            }

        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(trackPath))));
        getContentResolver().notifyChange(Uri.parse("content://media"), null);
    }

    /**
     * Returns the DATA column of the first row. Returns null for a null URI, a URI no provider
     * answers or an empty result.
     */
    public String getPathFromUri(Uri contentUri) {
        String filePath = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        if(contentUri != null){
            Cursor c = getContentResolver().query(contentUri, filePathColumn, null, null, null);
            if (c == null)
                return null;
            // getColumnIndexOrThrow throws IllegalArgumentException if the provider's result has
            // no DATA column.
            int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (c.moveToFirst()) {
                filePath = c.getString(columnIndex);
            }
            c.close();
        }

        return filePath;
    }
}
