/*
 * Lists radio playlists in a RecyclerView and shows a check view on the selected one. setPlaylists
 * replaces the list and chooses a selection, and selectPlaylist moves the mark. A row tap moves
 * the mark first and then tells the listener. Selection is stored in each item's selected flag, so
 * the adapter and the caller share the list objects as state.
 */
package com.tellador.radio.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tellador.model.AppIdentity;
import com.tellador.radio.R;

import java.util.ArrayList;
import java.util.List;

public class RadioPlaylistAdapter extends RecyclerView.Adapter<RadioPlaylistAdapter.ViewHolder>
{
	private Context context;
	private OnRadioPlaylistClickListener listener;
	private List<AppIdentity> playlists = new ArrayList<>();


	public RadioPlaylistAdapter(Context context, OnRadioPlaylistClickListener listener)
	{
		this.context = context;
		this.listener = listener;
	}


	/**
	 * Returns the id of the chosen playlist, or 0 for an empty list. The fallback checks below
	 * also treat 0 as nothing chosen yet. Example: ids 3, 5 and 7 with defaultSelected 9 match
	 * nothing, so the first isDefault() entry wins; if that is 5, then 5 is returned. If no entry
	 * is default, 3 is chosen.
	 */
	public int setPlaylists(List<AppIdentity> playlists, int defaultSelected)
	{
		this.playlists = playlists;

		int selected = 0;

		for(AppIdentity playlist : playlists)
		{
			playlist.selected = playlist.id == defaultSelected;

			if(playlist.selected)
				selected = playlist.id;
		}

		// nothing matched: fall back to the first default playlist
		if(selected == 0 && playlists.size() > 0)
		{
			for(AppIdentity radioPlaylist : playlists)
			{
				if(radioPlaylist.isDefault())
				{
					radioPlaylist.selected = true;
					selected = radioPlaylist.id;
					break;
				}
			}
		}

		// still nothing: fall back to the first playlist
		if(selected == 0 && playlists.size() > 0)
		{
			playlists.get(0).selected = true;
			selected = playlists.get(0).id;
		}

		notifyDataSetChanged();
		return selected;
	}

	public void selectPlaylist(AppIdentity selected)
	{
		for(int i = 0; i < playlists.size(); i++)
		{
			AppIdentity playlist = playlists.get(i);
			// Compares references, not ids, so the argument must be an object taken from the
			// current list.
			boolean select = playlist == selected;

			if(select != playlist.selected)
			{
				playlist.selected = select;
				// Only rows whose flag actually changes are redrawn.
				notifyItemChanged(i);
			}
		}
	}


	@Override
	public int getItemCount()
	{
		return playlists.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_playlist, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		holder.bind(playlists.get(position));
	}


	public class ViewHolder extends RecyclerView.ViewHolder
	{
		@BindView(R.id.item_playlist_name) TextView name;
		@BindView(R.id.item_playlist_check) View check;


		public ViewHolder(View v)
		{
			super(v);
			ButterKnife.bind(this, v);
		}

		@OnClick(R.id.item_playlist_item)
		public void clickItem()
		{
			// The layout position maps the tapped row back to its item in playlists.
			AppIdentity playlist = playlists.get(getLayoutPosition());
			selectPlaylist(playlist);
			listener.onPlaylistClick(playlist);
		}

		public void bind(AppIdentity playlist)
		{
			name.setText(playlist.name);
			check.setVisibility(playlist.selected ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public interface OnRadioPlaylistClickListener
	{
		void onPlaylistClick(AppIdentity playlist);
	}
}
