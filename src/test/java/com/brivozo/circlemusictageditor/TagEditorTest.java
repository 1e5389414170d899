/*
 * Tests the tag editor reached from a song's info screen, with a search server built over a
 * catalog file in setUp and stopped after each test. Row 0 has a title the catalog answers and red
 * art; row 1 is expected to match only by artist. The floating button starts a search when the
 * network is up, or with no network only unlocks the fields, and a later tap saves into the file.
 * openEditor and the other helpers are reused by SdCardTest.
 */
package com.brivozo.circlemusictageditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.apple.itunes.SearchServer;
import com.brivozo.circlemusictageditor.activities.InfoActivity;
import com.brivozo.circlemusictageditor.activities.MainActivity;
import com.brivozo.circlemusictageditor.activities.TagEditTest;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Editing tags from a song's info screen, with suggestions from the search service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    private SearchServer server;
    private File song;
    private File other;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = new SearchServer(new File("stubs/itunes-catalog.tsv"));
        song = Host.song("track01.mp3", "So What (Live 1960)", "Unknown", "Unknown", 0xFFFF0000);
        other = Host.song("track02.mp3", "Untitled Demo", "Queen", "Bootlegs", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static TagEditTest openEditor(InfoActivity info) {
        SongsTest.chooseOption(info, 0);
        // Option 0 of the art dialog opens TagEditTest, the editor activity.
        return Host.next(info, TagEditTest.class);
    }

    static String text(TagEditTest editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    static void tap(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Centre of the row in the list's coordinates: the row's left and top plus half its width
        // and height.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and up pair 50 ms apart at one point goes through the list's own touch dispatch,
        // so the row is chosen by where it was hit. Idling afterwards runs the work the tap
        // posted.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertNear(int expected, int actual) {
        // Compares the three low bytes of the ints one at a time, ignoring the top byte, and each
        // may differ by at most 15. For example, expected 0x1E3F8C and actual 0xFF203E90 differ by
        // 4, 1 and 2, so the check passes.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 16);
        }
    }

    static RecyclerView suggestions(TagEditTest editor) throws Exception {
        // The tap starts the search. Waiting for rows, then checking that the title field is
        // enabled again, shows that the search finished.
        editor.findViewById(R.id.fab).performClick();
        RecyclerView results = (RecyclerView) editor.findViewById(R.id.rv_itune_song);
        Host.idleUntil(() -> results.getChildCount() > 0);
        assertTrue(editor.findViewById(R.id.et_title).isEnabled());
        return results;
    }

    static String suggestion(RecyclerView results, int i) {
        return ((TextView) results.getChildAt(i).findViewById(R.id.tv_h_song_name)).getText().toString();
    }

    @Test
    public void fabAsksTheServiceByTitle() throws Exception {
        TagEditTest editor = openEditor(SongsTest.openInfo(SongsTest.main(), 0));
        assertEquals("So What (Live 1960)", text(editor, R.id.et_title));
        assertEquals("Unknown", text(editor, R.id.et_album));
        // The fields stay read-only until the button is tapped.
        assertFalse(editor.findViewById(R.id.et_title).isEnabled());
        RecyclerView results = suggestions(editor);
        assertEquals(1, results.getAdapter().getItemCount());
        // The catalog answers the title "So What (Live 1960)" with one row, titled "So What".
        assertEquals("So What", suggestion(results, 0));
    }

    @Test
    public void withNoTitleMatchTheSearchFallsThroughToArtist() throws Exception {
        TagEditTest editor = openEditor(SongsTest.openInfo(SongsTest.main(), 1));
        RecyclerView results = suggestions(editor);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Bohemian Rhapsody", suggestion(results, 0));
    }

    @Test
    public void tappedSuggestionIsWrittenIntoTheFile() throws Exception {
        TagEditTest editor = openEditor(SongsTest.openInfo(SongsTest.main(), 0));
        tap(suggestions(editor), 0);
        assertEquals("1959", text(editor, R.id.et_year));
        ImageView art = (ImageView) editor.findViewById(R.id.iv_artwork);
        // Waits until the art view shows neither the song's red art nor 0xFF607D8B, so the
        // suggestion's artwork has been shown.
        Host.idleUntil(() -> Host.shownColour(art) != 0xFFFF0000 && Host.shownColour(art) != 0xFF607D8B);
        ((EditText) editor.findViewById(R.id.et_album_artist)).setText("Miles Davis Quintet");
        editor.findViewById(R.id.fab).performClick();
        // The second tap on the button, after the search, saves the file and shows the success
        // toast.
        assertEquals("File written successfully", ShadowToast.getTextOfLatestToast());

        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals(Arrays.asList("So What", "Miles Davis", "Kind of Blue", "Jazz", "1959", "Miles Davis Quintet"),
                Arrays.asList(tag.getFirst(FieldKey.TITLE), tag.getFirst(FieldKey.ARTIST), tag.getFirst(FieldKey.ALBUM),
                        tag.getFirst(FieldKey.GENRE), tag.getFirst(FieldKey.YEAR), tag.getFirst(FieldKey.ALBUM_ARTIST)));
        byte[] picture = tag.getFirstArtwork().getBinaryData();
        // The stored picture must be a PNG, starting with byte 0x89 then "PNG", 600 pixels wide,
        // with its centre pixel within assertNear's tolerance of 0x1E3F8C.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(picture, 4));
        Bitmap image = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        assertEquals(600, image.getWidth());
        assertNear(0x1E3F8C, image.getPixel(300, 300));
    }

    @Test
    public void anHttpErrorEndsTheSearchAndEnablesTheFields() throws Exception {
        // Appending "missing/" to the service address sends the search to a path the test expects
        // to fail.
        System.setProperty("search.service.url", System.getProperty("search.service.url") + "missing/");
        TagEditTest editor = openEditor(SongsTest.openInfo(SongsTest.main(), 0));
        editor.findViewById(R.id.fab).performClick();
        Host.idleUntil(() -> editor.findViewById(R.id.et_title).isEnabled());
        // The failed search must still re-enable the fields and show "No match found" as the
        // loading text.
        assertEquals("No match found", text(editor, R.id.tv_loading_text));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_loading_text).getVisibility());
    }

    @Test
    public void anUnreadableFileIsNotSaved() throws Exception {
        // The list is built while the file is still audio and overwritten only afterwards, so the
        // save, not the listing, meets the bad bytes.
        MainActivity main = SongsTest.main();
        Files.write(song.toPath(), "not audio".getBytes());
        SdCardTest.typeTitleOfflineAndSave(openEditor(SongsTest.openInfo(main, 0)), "So What");
        assertEquals("not audio", new String(Files.readAllBytes(song.toPath())));
    }

    @Test
    public void offlineEditModeOnlyEnablesTheFieldsThenSavesAndBackReturnsToTheList() throws Exception {
        TagEditTest editor = openEditor(SongsTest.openInfo(SongsTest.main(), 1));
        ConnectivityManager network = (ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        editor.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.findViewById(R.id.et_title).isEnabled());
        // Offline, the first tap only unlocks the fields and keeps the suggestion list hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.rv_itune_song).getVisibility());
        ((EditText) editor.findViewById(R.id.et_title)).setText("Demo Two");
        editor.findViewById(R.id.fab).performClick();
        // The second tap saves the file and locks the fields again.
        assertFalse(editor.findViewById(R.id.et_title).isEnabled());
        assertEquals("Demo Two", AudioFileIO.read(other).getTag().getFirst(FieldKey.TITLE));

        editor.onBackPressed();
        // Back opens the list with scroll_pos set to the edited song's position, 1; a value of -1
        // would mean the extra is absent.
        assertEquals(1, Host.next(editor, MainActivity.class).getIntent().getIntExtra("scroll_pos", -1));
    }
}
