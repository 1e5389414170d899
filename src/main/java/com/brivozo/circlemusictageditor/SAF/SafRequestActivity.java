/*
 * Opens the system's document-tree picker as soon as the screen is created. On a successful pick
 * it keeps read and write access to the chosen tree across restarts and saves the tree's URI
 * string in the default shared preferences. A cancel, a different request code or an empty answer
 * just closes the screen and leaves any saved value as it was.
 */
package com.brivozo.circlemusictageditor.SAF;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Asks the user for the SD card's tree, keeps the permission and stores the tree's URI under
 * com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI in the default preferences.
 */
public class SafRequestActivity extends Activity {

    private static final int TREE_REQUEST = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), TREE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TREE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            // Without a persistable grant, the stored URI would stop giving access once the app's
            // process ends.
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("com.brivozo.circlemusictageditor.SAF.pref.SDCARD_URI", treeUri.toString()).apply();
        }
        finish();
    }
}
