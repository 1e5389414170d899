package com.brivozo.circlemusictageditor.SAF;

import android.os.Environment;

import org.jaudiotagger.audio.AudioFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for files that can only be written through the storage access framework.
 */
public class SafUtils {

    /**
     * A file outside the primary external storage, such as one on a removable SD card, can't be
     * written directly.
     */
    public static boolean requiresSaf(AudioFile audioFile) {
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        return !audioFile.getFile().getAbsolutePath().startsWith(primary);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
