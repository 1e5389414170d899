/*
 * Feeds a GridView with one square, center-cropped image view per entry of a list of image
 * addresses. Each picture loads asynchronously through the Universal Image Loader singleton.
 * Recycled views are reused, and every getView call asks the loader to put its position's picture
 * into whichever view it returns.
 */
package com.brivozo.circlemusictageditor.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brivozo.circlemusictageditor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * CoverArtActivity's grid: one square image a URL of the given list.
 */
public class GridImageAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList urls;
    /**
     * The placeholder art shows while an image loads, for an empty address and on failure. RGB_565
     * takes 2 bytes per pixel instead of 4, which halves the memory of cached bitmaps.
     */
    private final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty_art)
            .showImageForEmptyUri(R.drawable.empty_art)
            .showImageOnFail(R.drawable.empty_art)
            .cacheInMemory(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public GridImageAdapter(Context context, ArrayList urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            // This is 160 dp in pixels; for example, it gives 320 px at a density of 2.0.
            int size = (int) (160 * context.getResources().getDisplayMetrics().density);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Entries are read through toString, so the list can hold strings or anything whose string
        // form is the address.
        ImageLoader.getInstance().displayImage(urls.get(position).toString(), imageView, displayOptions);
        return imageView;
    }
}
