/*
 * Puts one song in a Music folder on the card and drives the app through the storage access
 * framework. Opening the song's info starts a request screen that asks for a document tree, and
 * the test answers with the card root or a cancel. Saves then go through the editor with the
 * network switched off. The helpers info and typeTitleOfflineAndSave are shared with
 * TagEditorTest, and info must run before an editor is opened, since the answer decides whether a
 * save reaches the card.
 */
package com.brivozo.circlemusictageditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.EditText;

import com.android.externalstorage.ExternalStorageProvider;
import com.apple.itunes.SearchServer;
import com.brivozo.circlemusictageditor.SAF.SafRequestActivity;
import com.brivozo.circlemusictageditor.activities.CoverArtActivity;
import com.brivozo.circlemusictageditor.activities.InfoActivity;
import com.brivozo.circlemusictageditor.activities.TagEditTest;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Songs on a removable SD card are written through the storage access framework. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {

    /**
     * Tree URI over the card root: the provider's volume id followed by a colon with no path, the
     * same form the provider treats as its root document id.
     */
    private static final Uri TREE = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY,
            ExternalStorageProvider.VOLUME + ":");
    /**
     * Preference key under which the app keeps the granted tree as a string, read back in the
     * first test.
     */
    private static final String KEY = "com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI";

    private File song;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // The last argument is the colour of the song's art; the file lies below Host.sdCard(), on
        // the card rather than in primary storage.
        song = Host.song(new File(Host.sdCard(), "Music"), "card.mp3", "Card Song", "Carl", "Card Album", 0xFFFF0000);
    }

    /** Opens the card song's info, which asks for the card; the user grants its root, or cancels. */
    static InfoActivity info(boolean grant) throws Exception {
        InfoActivity info = SongsTest.openInfo(SongsTest.main(), 0);
        // Row 0 is the card song, and its info screen is expected to hand off to
        // SafRequestActivity before anything else.
        SafRequestActivity saf = Host.next(info, SafRequestActivity.class);
        Intent ask = shadowOf(saf).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        // A cancel still carries TREE as data, so only the result code separates the two paths; in
        // both cases the request screen must finish.
        shadowOf(saf).receiveResult(ask, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().setData(TREE));
        assertTrue(saf.isFinishing());
        return info;
    }

    static void typeTitleOfflineAndSave(TagEditTest editor, String title) {
        // With no active network, the first fab tap only unlocks the fields instead of searching;
        // the second tap, after the title is typed, saves.
        shadowOf((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        editor.findViewById(R.id.fab).performClick();
        ((EditText) editor.findViewById(R.id.et_title)).setText(title);
        editor.findViewById(R.id.fab).performClick();
    }

    @Test
    public void cardFileAsksForTheTreeAndTheGrantIsKept() throws Exception {
        InfoActivity info = info(true);
        assertEquals(TREE.toString(), PreferenceManager.getDefaultSharedPreferences(info).getString(KEY, null));
        // The grant is checked in two places: as a stored preference, and as the first persisted
        // permission on the content resolver.
        assertEquals(TREE, info.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void tagEditOnTheCardReachesTheCardFile() throws Exception {
        TagEditTest editor = TagEditorTest.openEditor(info(true));
        typeTitleOfflineAndSave(editor, "Card Song Edited");
        assertEquals("File written successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Card Song Edited", AudioFileIO.read(song).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void twoTitleEditsOfAnOggOnTheCardEachReachItAndShortenIt() throws Exception {
        File ogg = Host.ogg(song.getParentFile());
        TagEditTest editor = TagEditorTest.openEditor(info(true));
        // Length before any edit; each pass must leave the file strictly shorter than the one
        // before, so a save that pads or keeps the old size fails.
        long length = ogg.length();
        for (String title : new String[]{"Autumn Leaves", "Autumn"}) {
            typeTitleOfflineAndSave(editor, title);
            assertEquals("File written successfully", ShadowToast.getTextOfLatestToast());
            assertEquals(title, AudioFileIO.read(ogg).getTag().getFirst(FieldKey.TITLE));
            assertTrue(ogg.length() < length);
            length = ogg.length();
        }
    }

    @Test
    public void galleryPicksAndCoverArtOnTheCardAreEachWrittenTwice() throws Exception {
        SearchServer server = new SearchServer(new File("stubs/itunes-catalog.tsv"));
        try {
            InfoActivity info = info(true);
            for (int i = 0; i < 2; i++) {
                // Clearing toasts first makes the wait below see only the toast from this round,
                // not the one left by the previous round.
                ShadowToast.reset();
                CoverArtTest.pick(info);
                Host.idleUntil(() -> "File written successfully".equals(ShadowToast.getTextOfLatestToast()));
            }
            // Option 1 of the art menu opens the cover art search, while option 0 opens the tag
            // editor, as TagEditorTest.openEditor uses.
            SongsTest.chooseOption(info, 1);
            CoverArtActivity cover = Host.next(info, CoverArtActivity.class);
            ((EditText) cover.findViewById(R.id.cover_search_edt_txt)).setText("Miles Davis");
            cover.findViewById(R.id.cover_search_butn).performClick();
            for (int i = 0; i < 2; i++) {
                ShadowToast.reset();
                CoverArtTest.setArt(cover, i);
                Host.idleUntil(() -> "File written successfully".equals(ShadowToast.getTextOfLatestToast()));
            }
        } finally {
            // Stopping in finally frees the search server even when an assertion fails midway.
            server.stop();
        }
    }

    @Test
    public void withoutAStoredTreeTheSaveAsksToConfirmAndLeavesTheFile() throws Exception {
        byte[] before = Files.readAllBytes(song.toPath());
        TagEditTest editor = TagEditorTest.openEditor(info(false));
        typeTitleOfflineAndSave(editor, "Card Song Edited");
        assertEquals("Go Back and Confirm the SD-CARD Permissions.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(song.toPath()));
    }
}
