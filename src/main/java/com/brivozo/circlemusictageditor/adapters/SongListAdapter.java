/*
 * Lists local songs with title, album, artist and rounded artwork, and opens InfoActivity for the
 * song the user taps. Each row holder is the click handler for its whole view and forwards taps,
 * with the row's current position, to a listener that bindHolder installs. That listener packs the
 * song's fields into an Intent, starts InfoActivity with a slide-in animation and finishes the
 * current activity. The adapter also exposes a lazily created SongFilter, built over
 * filteredSongs, which starts as the same list object as songs.
 */
package com.brivozo.circlemusictageditor.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.brivozo.circlemusictageditor.R;
import com.brivozo.circlemusictageditor.SongInfo;
import com.brivozo.circlemusictageditor.activities.InfoActivity;
import com.brivozo.circlemusictageditor.helpers.OnItemClickListener;
import com.brivozo.circlemusictageditor.helpers.SongFilter;

import java.util.List;

public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder>
implements Filterable
{
	/**
	 * Both the row count and every bind read from this list, so the list held here when the
	 * adapter is notified decides what is shown.
	 */
	public List<SongInfo> songs;

    //Holder class
    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView artwork;
            TextView title, album, artist;
            OnItemClickListener clickListener;

            /**
             * Registering the holder on the root view makes the whole row tappable. A bind always
             * happens before a row is shown, so clickListener is set before any tap.
             */
            public SongViewHolder(View v) {
                super(v);
                artwork = v.findViewById(R.id.iv_song_logo);
                title = v.findViewById(R.id.song_name);
                album = v.findViewById(R.id.song_album);
                artist = v.findViewById(R.id.song_artist);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition gives the row's current position, which can differ from its
                // bind-time position after items move. It is -1 (NO_POSITION) while an update is
                // pending.
                clickListener.onItemClick(view, getAdapterPosition());
            }

            public void setClickListener(OnItemClickListener clickListener) {
                this.clickListener = clickListener;
            }
        }
	
	//member variable
    Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	public List<SongInfo> filteredSongs ;
	SongFilter filter;
	
    public SongListAdapter(Context context, List<SongInfo> songs)
    {
        this.context = context;
        this.songs = songs;
		// Both fields start out pointing at the same list object, so the filter is first given the
		// full song list.
		this.filteredSongs = songs;
		imageLoader = ImageLoader.getInstance();
		// RoundedBitmapDisplayer(7) rounds the corners with a 7-pixel radius.
		// resetViewBeforeLoading clears a recycled ImageView before the new load begins. No memory
		// or disk caching is requested here.
		displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty_art)
			.showImageForEmptyUri(R.drawable.empty_art)
			.showImageOnFail(R.drawable.empty_art)
			.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(7))
			.resetViewBeforeLoading(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
	}

	public SongViewHolder createHolder(ViewGroup parent,int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_single_item, parent, false);
        SongViewHolder viewHolder = new SongViewHolder(view);
        return viewHolder;
    }

	public void bindHolder(SongViewHolder viewHolder,int i) {
        viewHolder.title.setText(songs.get(i).title);
        viewHolder.album.setText(songs.get(i).album);
        viewHolder.artist.setText(songs.get(i).artist);
		imageLoader.displayImage(songs.get(i).artwork,viewHolder.artwork,displayOptions);
        // Every bind installs a fresh listener that replaces the old one. Its parameter i is the
        // tapped position, which hides bindHolder's own i.
        viewHolder.setClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(View v, int i){
					// The cast needs the adapter to have been built with an Activity context; any
					// other Context throws ClassCastException here.
					Activity activity = (Activity)context;
					Intent it = new Intent(activity, InfoActivity.class);
					it.putExtra("id",songs.get(i).id);
					it.putExtra("path",songs.get(i).path);
					it.putExtra("from",0);
					it.putExtra("title",songs.get(i).title);
					it.putExtra("artist",songs.get(i).artist);
					it.putExtra("album",songs.get(i).album);
					it.putExtra("artwork",songs.get(i).artwork);
					// The tapped position travels along with the song's fields, so the receiver
					// gets everything by key without looking the song up again.
					it.putExtra("scroll_pos",i);
					activity.startActivity(it);
					// overridePendingTransition has to follow startActivity directly to apply to
					// that transition. finish then removes this screen from the back stack.
					activity.overridePendingTransition(R.anim.enter_from_right,R.anim.rest);
					activity.finish();
				}
			});
	}

    @Override
    public SongViewHolder onCreateViewHolder(final ViewGroup parent,final int viewType) {
		return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder viewHolder,final int i) {
		bindHolder(viewHolder,i);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public Filter getFilter()
    {
        // The filter is built only once and reused afterwards. It keeps whichever list
        // filteredSongs pointed to at that first call.
        if(filter == null)
        {
            filter = new SongFilter(filteredSongs,this);
        }
        return filter;
    }

}
