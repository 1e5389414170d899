package com.brivozo.circlemusictageditor.helpers;

import android.view.View;

/**
 * Told which row of a list was tapped.
 */
public interface OnItemClickListener {
    void onItemClick(View v, int position);
}
