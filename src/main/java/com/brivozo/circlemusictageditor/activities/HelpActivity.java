/*
 * Shows a static help screen from the activity_help layout and has no other logic.
 */
package com.brivozo.circlemusictageditor.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.brivozo.circlemusictageditor.R;

public class HelpActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
