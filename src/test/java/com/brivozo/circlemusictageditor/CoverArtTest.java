/*
 * Exercises the cover-art features end to end under Robolectric. Each test starts from Host.start,
 * a search server built from the catalog file under stubs, and one tagged MP3 with an 8x8 red
 * picture. It then opens the info screen of a listed song and uses its options. Helpers open that
 * screen, read a file's stored picture, pick and confirm an image in the cover grid, and answer
 * the gallery chooser. Tests wait on the main looper through Host.idleUntil for the success toast,
 * then read the file back with jaudiotagger.
 */
package com.brivozo.circlemusictageditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.itunes.SearchServer;
import com.brivozo.circlemusictageditor.activities.CoverArtActivity;
import com.brivozo.circlemusictageditor.activities.InfoActivity;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Cover art jobs from a song's info screen: search and set, gallery pick, web search, refresh. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {

    /**
     * The server is stopped after every test, so the next test can start its own.
     */
    private SearchServer server;
    private File song;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new SearchServer(new File("stubs/itunes-catalog.tsv"));
        // The colour 0xFFFF0000 gives the song an 8x8 red picture, which the refresh test waits to
        // see before it changes the file.
        song = Host.song("blue.mp3", "Blue in Green", "Miles Davis", "Kind of Blue", 0xFFFF0000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static InfoActivity info() throws Exception {
        // Opens row 0 of the main list; rows follow title order.
        return SongsTest.openInfo(SongsTest.main(), 0);
    }

    static byte[] picture(File file) throws Exception {
        return AudioFileIO.read(file).getTag().getFirstArtwork().getBinaryData();
    }

    /** Taps a found image, waits for it in the dialog and confirms it; returns the dialog. */
    static AlertDialog setArt(CoverArtActivity cover, int item) throws Exception {
        GridView grid = (GridView) cover.findViewById(R.id.gridview);
        // The search answer arrives asynchronously, so this waits until the grid holds at least
        // item + 1 results.
        Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > item);
        shadowOf(grid).performItemClick(item);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog loads its picture asynchronously, and a non-zero corner colour means
        // the picture has arrived.
        Host.idleUntil(() -> Host.shownColour((ImageView) confirm.findViewById(R.id.imageview_dialog)) != 0);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return confirm;
    }

    /** Picks a 64x64 green image from the gallery. */
    static void pick(InfoActivity info) throws Exception {
        // Option index 2 must start a system chooser.
        SongsTest.chooseOption(info, 2);
        Intent chooser = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(info.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(Host.png(0xFF00FF00, 64));
        }
        // The chooser's result carries the file's URI, as a gallery app would return it.
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void firstModeFillsTheGridAndSetArtWritesThePicture() throws Exception {
        InfoActivity info = info();
        SongsTest.chooseOption(info, 1);
        CoverArtActivity cover = Host.next(info, CoverArtActivity.class);
        GridView grid = (GridView) cover.findViewById(R.id.gridview);
        // The catalog has four matches for this song's search. The server's string form is the
        // failure message, so a mismatch shows what it held.
        Host.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        assertEquals(server.toString(), 4, grid.getAdapter().getCount());
        assertTrue(grid.getAdapter().getItem(0).toString().endsWith("/600x600bb.jpg"));

        ImageView shown = (ImageView) setArt(cover, 1).findViewById(R.id.imageview_dialog);
        Host.idleUntil(() -> "File written successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog's picture, 600x600 stretched to the view, replaces the file's 8x8 one (Robolectric's
        // legacy graphics keep no pixels through the stretch, so only its size can be compared).
        byte[] written = picture(song);
        // The signature 0x89 'P' 'N' 'G' shows that the stored picture is PNG-encoded.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(written, 4));
        Bitmap image = BitmapFactory.decodeByteArray(written, 0, written.length);
        Bitmap dialogPicture = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // The dialog's bitmap was scaled from a 600-pixel-wide download. The written picture has
        // that bitmap's width, which ties the file to what the dialog showed.
        assertEquals(600, shadowOf(dialogPicture).getCreatedFromBitmap().getWidth());
        assertEquals(dialogPicture.getWidth(), image.getWidth());

        // Going back from the cover screen must reopen the info screen for the same file.
        cover.onBackPressed();
        assertEquals(song.getPath(), Host.next(cover, InfoActivity.class).getIntent().getStringExtra("path"));
    }

    @Test
    public void offlineShowsTheMessage() throws Exception {
        InfoActivity info = info();
        // With no active network, the cover screen shows its offline message.
        shadowOf((ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SongsTest.chooseOption(info, 1);
        CoverArtActivity cover = Host.next(info, CoverArtActivity.class);
        assertEquals("No Internet Connection", ((TextView) cover.findViewById(R.id.cover_loading_text)).getText().toString());
    }

    @Test
    public void galleryPickIsWrittenAt500x500() throws Exception {
        // The 64x64 pick is expected to be stored scaled up to 500x500.
        pick(info());
        Host.idleUntil(() -> "File written successfully".equals(ShadowToast.getTextOfLatestToast()));
        byte[] written = picture(song);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(written, 4));
        Bitmap image = BitmapFactory.decodeByteArray(written, 0, written.length);
        assertEquals(500, image.getWidth());
        assertEquals(500, image.getHeight());
    }

    @Test
    public void forAnAlbumOfSeveralSongsBothArtJobsAlsoSetTheAlbumArtistToTheTitle() throws Exception {
        // A second song of the same album, without a picture. "So What" sorts after "Blue in
        // Green", so it is row 1.
        File other = Host.song("sowhat.mp3", "So What", "Miles Davis", "Kind of Blue", 0);
        pick(info());
        Host.idleUntil(() -> "File written successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Blue in Green", AudioFileIO.read(song).getTag().getFirst(FieldKey.ALBUM_ARTIST));

        InfoActivity info = SongsTest.openInfo(SongsTest.main(), 1);
        SongsTest.chooseOption(info, 1);
        AlertDialog confirm = setArt(Host.next(info, CoverArtActivity.class), 0);
        // Setting art on this album brings up a second dialog after the confirmation, and waiting
        // for a different latest dialog catches it.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != confirm);
        // This clears the earlier success toast, so the wait below can only be satisfied by this
        // write.
        ShadowToast.reset();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "File written successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("So What", AudioFileIO.read(other).getTag().getFirst(FieldKey.ALBUM_ARTIST));
    }

    @Test
    public void artThatAnOggCannotHoldIsNeitherWrittenNorReportedWritten() throws Exception {
        // The Ogg file goes into the same Music folder. Its title, as Host.ogg describes it, sorts
        // before "Blue in Green", so the row 0 opened by info() is this file.
        File ogg = Host.ogg(song.getParentFile());
        byte[] before = Files.readAllBytes(ogg.toPath());
        // AsyncTasks now run on the calling thread, so one main-looper idle finishes each write
        // attempt before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        InfoActivity info = info();
        pick(info);
        shadowOf(Looper.getMainLooper()).idle();
        SongsTest.chooseOption(info, 1);
        setArt(Host.next(info, CoverArtActivity.class), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A null latest toast means no message of any kind was shown for either art job.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(ogg.toPath()));
    }

    @Test
    public void webSearchOpensTheImageSearchForTitleAndAlbum() throws Exception {
        InfoActivity info = info();
        SongsTest.chooseOption(info, 3);
        Intent web = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.google.com/search?hl=en&site=imghp&tbm=isch&source=hp&q=Blue%20in%20Green%20Kind%20of%20Blue",
                web.getDataString());
    }

    @Test
    public void refreshLoadsTheArtAgainAfterFiveSeconds() throws Exception {
        InfoActivity info = info();
        ImageView art = (ImageView) info.findViewById(R.id.info_imgv);
        // Waits for the first, red picture before the file changes.
        Host.idleUntil(() -> Host.shownColour(art) == 0xFFFF0000);
        // Rewrites the same file with a green picture, so only a reload can show green.
        Host.song("blue.mp3", "Blue in Green", "Miles Davis", "Kind of Blue", 0xFF00FF00);
        SongsTest.menu(info, R.id.refresh);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The progress dialog must close once five seconds of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(progress.isShowing());
        Host.idleUntil(() -> Host.shownColour(art) == 0xFF00FF00);
    }
}
