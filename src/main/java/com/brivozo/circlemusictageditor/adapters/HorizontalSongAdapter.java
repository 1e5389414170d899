/*
 * Shows search results as a row of cards, each with the track name and its artwork loaded
 * asynchronously through the shared Universal Image Loader singleton. The constructor builds one
 * set of display options that every row reuses. RecyclerView calls onCreateViewHolder and
 * onBindViewHolder, which hand off to createHolder and bindHolder. The holder looks up its child
 * views once, so binding only sets text and starts an image load.
 */
package com.brivozo.circlemusictageditor.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivozo.circlemusictageditor.R;
import com.brivozo.circlemusictageditor.model.SearchResult;

import java.util.List;

public class HorizontalSongAdapter extends RecyclerView.Adapter<HorizontalSongAdapter.HorizontalSongHolder>
{
	//member variable
	private Context context;
	/**
	 * Only the reference is stored, so later changes the caller makes to this list appear here
	 * once the adapter is notified.
	 */
	private List<SearchResult> songs;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public HorizontalSongAdapter(final Context context,final List<SearchResult> songs)
	{
		this.context = context;
		this.songs = songs;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
		// Loading, empty-URI and failure states all show the same placeholder drawable, so a
		// recycled card never sits blank. Images are cached in memory and on disk, and RGB_565
		// uses half the bytes per pixel of ARGB_8888.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_art)
				.showImageForEmptyUri(R.drawable.empty_art)
				.showImageOnFail(R.drawable.empty_art)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public HorizontalSongHolder createHolder(ViewGroup parent,int i)
	{
		// attachToRoot is false because RecyclerView attaches the row itself; parent is passed
		// only so the layout params from the XML are honoured.
		View v = inflater.inflate(R.layout.single_horizontal_row,parent,false);
		HorizontalSongHolder holder = new HorizontalSongHolder(v);
		return holder;
	}

	public void bindHolder(HorizontalSongHolder holder,int pos)
	{
		holder.title.setText(songs.get(pos).getTrackName());
		imageLoader.displayImage(songs.get(pos).getArtworkUrl(),holder.artwork,displayOptions);
	}

	@Override
	public HorizontalSongHolder onCreateViewHolder(ViewGroup parent, int i)
	{
		return (createHolder(parent,i));
	}

	@Override
	public void onBindViewHolder(HorizontalSongHolder horizontalViewHolder, int i)
	{
		bindHolder(horizontalViewHolder,i);
	}

	@Override
	public int getItemCount()
	{
		return songs.size();
	}

	/**
	 * Views are found once when the row is inflated, so rebinding a recycled card skips
	 * findViewById.
	 */
	class HorizontalSongHolder extends RecyclerView.ViewHolder {
		ImageView artwork;
		TextView title;
		RelativeLayout card;
		public HorizontalSongHolder(View v) {
			super(v);
			artwork = v.findViewById(R.id.iv_h_song_logo);
			title = v.findViewById(R.id.tv_h_song_name);
			card = v.findViewById(R.id.rl_h_card);
		}
	}
}
