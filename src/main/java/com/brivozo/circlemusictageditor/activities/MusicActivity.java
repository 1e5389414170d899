/*
 * Plays one audio file as soon as the screen opens. The path extra goes to a MediaPlayer, which is
 * prepared synchronously on the main thread and started, and the title extra is shown in the title
 * view. The player is released when the activity is destroyed, whether playback started or not.
 */
package com.brivozo.circlemusictageditor.activities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.brivozo.circlemusictageditor.R;

import java.io.IOException;

/**
 * Plays the file of the "path" extra and shows the "title" extra; leaving the screen stops it.
 */
public class MusicActivity extends AppCompatActivity {

    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);
        String path = getIntent().getStringExtra("path");
        ((TextView) findViewById(R.id.music_title)).setText(getIntent().getStringExtra("title"));
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // On a read failure, the same formatted message is logged with the exception and shown
            // as a toast. The screen stays open with nothing playing.
            Log.e("CIRCLE:MusicActivity", String.format(getString(R.string.error_audio_file), path), e);
            Toast.makeText(this, String.format(getString(R.string.error_audio_file), path), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
