package com.brivozo.circlemusictageditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.media.MediaProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.AndroidArtwork;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The host's part, as a device would give it: the media store and players, and small MP3 files. */
public class Host {

    /**
     * As a new process: jaudiotagger's default options and no image loader yet. Registers the media
     * store stand-in over the external storage folder and lets MediaPlayer play any file.
     */
    public static void start() {
        TagOptionSingleton.getInstance().setToDefault();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ContentProviderController.of(new MediaProvider()).create("media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Inserts a removable SD card: a folder outside primary storage, indexed by the media store and
     * served by the documents provider.
     */
    public static File sdCard() {
        File card = new File(Environment.getExternalStorageDirectory().getParentFile(), ExternalStorageProvider.VOLUME);
        card.mkdirs();
        ContentProviderController.of(new MediaProvider(card)).create("media");
        ContentProviderController.of(new ExternalStorageProvider(card)).create(ExternalStorageProvider.AUTHORITY);
        return card;
    }

    /** Writes a silent MP3 under external storage's Music folder, tagged, with a picture of the given colour when it isn't 0. */
    public static File song(String name, String title, String artist, String album, int artColour) throws Exception {
        return song(new File(Environment.getExternalStorageDirectory(), "Music"), name, title, artist, album, artColour);
    }

    public static File song(File dir, String name, String title, String artist, String album, int artColour) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 20; i++) {
                out.write(frame);
            }
        }
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        if (artColour != 0) {
            AndroidArtwork art = new AndroidArtwork();
            art.setBinaryData(png(artColour, 8));
            art.setMimeType("image/png");
            art.setPictureType(3);
            tag.setField(art);
        }
        audio.commit();
        return file;
    }

    /** Copies the test Ogg Vorbis song, "Autumn Leaves (Live at the Plugged Nickel)" by Miles Davis on "Somethin Else", into the folder. */
    public static File ogg(File dir) throws IOException {
        File file = new File(dir, "autumn.ogg");
        Files.copy(Host.class.getResourceAsStream("/autumn.ogg"), file.toPath());
        return file;
    }

    public static byte[] png(int colour, int size) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The colour at the corner of the picture an image view shows (of the bitmap it was scaled from, if any), 0 for none. */
    public static int shownColour(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap source = shadowOf(shown).getCreatedFromBitmap();
        return (source == null ? shown : source).getPixel(0, 0);
    }

    /** Runs the main looper, letting background work (loaders, HTTP) land, until the condition holds or 10 s pass. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
