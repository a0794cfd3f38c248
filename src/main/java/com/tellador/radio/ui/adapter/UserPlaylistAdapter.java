/*
 * Lists the user's playlists in a RecyclerView and shows a check mark on the selected one.
 * setPlaylists installs the list and marks the entry whose id matches. selectPlaylist moves the
 * mark, and a row tap updates it before notifying the listener. Selection is stored in each item's
 * selected flag.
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

import com.tellador.model.Playlist;
import com.tellador.radio.R;

import java.util.ArrayList;
import java.util.List;

public class UserPlaylistAdapter extends RecyclerView.Adapter<UserPlaylistAdapter.ViewHolder>
{
	private Context context;
	private OnUserPlaylistClickListener listener;
	private List<Playlist> playlists = new ArrayList<>();


	public UserPlaylistAdapter(Context context, OnUserPlaylistClickListener listener)
	{
		this.context = context;
		this.listener = listener;
	}


	/**
	 * Unlike the radio adapter, this method has no fallback: if no id equals defaultSelected,
	 * nothing is marked and 0 is returned. Example: ids 4 and 8 with defaultSelected 8 mark the
	 * second entry and return 8.
	 */
	public int setPlaylists(List<Playlist> playlists, int defaultSelected)
	{
		this.playlists = playlists;

		int selected = 0;

		for(Playlist playlist : playlists)
		{
			playlist.selected = playlist.id == defaultSelected;

			if(playlist.selected)
				selected = playlist.id;
		}

		notifyDataSetChanged();
		return selected;
	}

	public void selectPlaylist(Playlist selected)
	{
		for(int i = 0; i < playlists.size(); i++)
		{
			Playlist playlist = playlists.get(i);
			// Uses reference comparison, so only objects from the current list can be selected.
			// Each row whose flag changes gets its own notifyItemChanged call.
			boolean select = playlist == selected;

			if(select != playlist.selected)
			{
				playlist.selected = select;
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
			// getLayoutPosition gives the row's current position in the list.
			Playlist playlist = playlists.get(getLayoutPosition());
			selectPlaylist(playlist);
			listener.onPlaylistClick(playlist);
		}

		public void bind(Playlist playlist)
		{
			name.setText(playlist.name);
			check.setVisibility(playlist.selected ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public interface OnUserPlaylistClickListener
	{
		void onPlaylistClick(Playlist playlist);
	}
}
