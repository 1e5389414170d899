/*
 * Exercises the song screens as a user would, starting from two tagged songs made in setUp. The
 * static helpers are shared with other test classes: main builds MainActivity and waits for rows,
 * openInfo taps a row and expects the list screen to finish, and chooseOption and menu drive the
 * info screen's art dialog and toolbar. Because opening info finishes the MainActivity it came
 * from, a test needing two info screens builds a fresh main for each.
 */
package com.brivozo.circlemusictageditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivozo.circlemusictageditor.activities.HelpActivity;
import com.brivozo.circlemusictageditor.activities.InfoActivity;
import com.brivozo.circlemusictageditor.activities.MainActivity;
import com.brivozo.circlemusictageditor.activities.MusicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/** The songs jobs, from MainActivity as a user goes: list, filter, info, play, delete, help, back. */
@RunWith(RobolectricTestRunner.class)
public class SongsTest {

    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        Host.start();
        first = Host.song("a.mp3", "Alpha Song", "Ann Artist", "First Album", 0xFFFF0000);
        second = Host.song("b.mp3", "Beta Song", "Bob Band", "Second Album", 0xFF0000FF);
    }

    static MainActivity main() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity);
        // Waits for both an adapter and a laid-out row, since the list fills after setup returns.
        Host.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.songs_list);
    }

    static String row(RecyclerView list, int i) {
        View v = list.getChildAt(i);
        // The row text is title, album and artist joined by "|", e.g. "Alpha Song|First Album|Ann
        // Artist" for the first song.
        return ((TextView) v.findViewById(R.id.song_name)).getText() + "|" + ((TextView) v.findViewById(R.id.song_album)).getText()
                + "|" + ((TextView) v.findViewById(R.id.song_artist)).getText();
    }

    static InfoActivity openInfo(MainActivity main, int position) {
        // findViewByPosition finds only rows already laid out, so a far position must be scrolled
        // into view first, as the back test does.
        list(main).getLayoutManager().findViewByPosition(position).performClick();
        // The list screen is expected to finish itself when a row opens info.
        assertTrue(main.isFinishing());
        return Host.next(main, InfoActivity.class);
    }

    /** Taps the info screen's art and picks one of its edit options. */
    static void chooseOption(InfoActivity info, int option) {
        info.findViewById(R.id.info_imgv).performClick();
        // The art tap shows an AlertDialog whose list items are the edit options; idling after the
        // click lets the chosen option start its activity.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(Activity activity, int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no menu item has that id, so a missing item
        // fails here rather than later.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsEverySongWithItsTags() throws Exception {
        RecyclerView list = list(main());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Alpha Song|First Album|Ann Artist", row(list, 0));
        assertEquals("Beta Song|Second Album|Bob Band", row(list, 1));
    }

    @Test
    public void searchFieldNarrowsRowsAndEmptyTextShowsAll() throws Exception {
        MainActivity main = main();
        EditText search = (EditText) main.findViewById(R.id.search_songs);
        search.setText("bob");
        Host.idleUntil(() -> list(main).getChildCount() == 1);
        assertEquals("Beta Song|Second Album|Bob Band", row(list(main), 0));
        search.setText("");
        Host.idleUntil(() -> list(main).getChildCount() == 2);
    }

    @Test
    public void rowOpensInfoWithThatSong() throws Exception {
        InfoActivity info = openInfo(main(), 1);
        // Position 1 is the second song, passed on as id 2. Its title shows in upper case, with
        // album and artist on two labelled lines.
        assertEquals(2L, info.getIntent().getLongExtra("id", 0));
        assertEquals("BETA SONG", ((TextView) info.findViewById(R.id.info_title_txtv)).getText().toString());
        assertEquals("Album:  Second Album\nArtist:  Bob Band", ((TextView) info.findViewById(R.id.info_txtv)).getText().toString());
        assertEquals("Path:  " + second.getPath(), ((TextView) info.findViewById(R.id.info_txtv_path)).getText().toString());
    }

    @Test
    public void infoShowsTheAlbumArtAndAMissingOrUnreadableFileLeavesViewsUnfilled() throws Exception {
        InfoActivity info = openInfo(main(), 0);
        ImageView art = (ImageView) info.findViewById(R.id.info_imgv);
        Host.idleUntil(() -> Host.shownColour(art) == 0xFFFF0000);
        ImageView secondArt = (ImageView) openInfo(main(), 1).findViewById(R.id.info_imgv);
        Host.idleUntil(() -> Host.shownColour(secondArt) == 0xFF0000FF);

        // Two list screens are built while both files are intact, since each openInfo finishes its
        // own main and the damage must reach only the info screens.
        MainActivity main = main();
        MainActivity other = main();
        second.delete();
        // The second file is deleted and the first overwritten with text, giving one missing and
        // one unreadable file. Both leave the path label empty, and the unreadable one also toasts
        // its path.
        Files.write(first.toPath(), "not audio".getBytes());
        InfoActivity missing = openInfo(main, 1);
        assertEquals("", ((TextView) missing.findViewById(R.id.info_txtv_path)).getText().toString());
        InfoActivity unreadable = openInfo(other, 0);
        assertEquals("", ((TextView) unreadable.findViewById(R.id.info_txtv_path)).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not read the audio file " + first.getPath() + ", "));
    }

    @Test
    public void playOpensThePlayerOnTheFile() throws Exception {
        InfoActivity info = openInfo(main(), 0);
        menu(info, R.id.play);
        MusicActivity music = Host.next(info, MusicActivity.class);
        assertEquals("Alpha Song", ((TextView) music.findViewById(R.id.music_title)).getText().toString());
        // The player is read from MusicActivity's private field "player" by reflection, so
        // renaming that field breaks this test.
        ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(music, "player"));
        assertEquals(DataSource.toDataSource(first.getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void deleteRemovesFileAndRowThenReturnsToList() throws Exception {
        InfoActivity info = openInfo(main(), 0);
        menu(info, R.id.delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog must delete the file, close info and open a fresh list holding
        // only the other song.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertTrue(info.isFinishing());
        MainActivity main = Host.next(info, MainActivity.class);
        Host.idleUntil(() -> list(main).getChildCount() > 0);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Beta Song|Second Album|Bob Band", row(list(main), 0));
    }

    @Test
    public void helpOpensTheHelpScreen() throws Exception {
        InfoActivity info = openInfo(main(), 0);
        menu(info, R.id.help);
        HelpActivity help = Host.next(info, HelpActivity.class);
        // The help screen's content is expected to be a container whose first child is the text
        // view holding help_text.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void backReturnsToTheListAtTheSamePosition() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten more songs, titled "Song C" through "Song L", bring the list to twelve. Position
            // 11 is therefore the last row and lies off the first screen.
            Host.song("c" + i + ".mp3", "Song " + (char) ('C' + i), "Carl", "Third Album", 0);
        }
        MainActivity main = main();
        // Scrolling first lays out row 11 so that openInfo can find it.
        list(main).scrollToPosition(11);
        shadowOf(Looper.getMainLooper()).idle();
        InfoActivity info = openInfo(main, 11);
        info.onBackPressed();
        MainActivity back = Host.next(info, MainActivity.class);
        Host.idleUntil(() -> list(back).getChildCount() > 0);
        LinearLayoutManager layout = (LinearLayoutManager) list(back).getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // After back, the new list must end at row 11 with row 0 scrolled off, which shows the
        // position was restored.
        assertEquals(11, layout.findLastVisibleItemPosition());
    }
}
