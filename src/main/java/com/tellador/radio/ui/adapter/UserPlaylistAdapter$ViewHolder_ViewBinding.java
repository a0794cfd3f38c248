/*
 * Connects a UserPlaylistAdapter.ViewHolder to its row. It assigns the name and check views and
 * sends taps on the row container to clickItem through a debouncing listener. unbind clears the
 * holder's fields and the click listener so the row can be released.
 */
package com.tellador.radio.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tellador.radio.R;

public class UserPlaylistAdapter$ViewHolder_ViewBinding implements Unbinder
{
	private UserPlaylistAdapter.ViewHolder target;

	private View playlistItemView;

	public UserPlaylistAdapter$ViewHolder_ViewBinding(final UserPlaylistAdapter.ViewHolder target, View source)
	{
		this.target = target;

		View view;
		// Required lookups throw if the id is missing from the row layout.
		target.name = Utils.findRequiredViewAsType(source, R.id.item_playlist_name, "field 'name'", TextView.class);
		target.check = Utils.findRequiredView(source, R.id.item_playlist_check, "field 'check'");
		view = Utils.findRequiredView(source, R.id.item_playlist_item, "method 'clickItem'");
		playlistItemView = view;
		// Rapid repeat taps are suppressed before clickItem is called.
		view.setOnClickListener(new DebouncingOnClickListener()
		{
			@Override
			public void doClick(View v)
			{
				target.clickItem();
			}
		});
	}

	@Override
	public void unbind()
	{
		UserPlaylistAdapter.ViewHolder target = this.target;
		// Calling unbind twice throws here, because the first call has already cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.name = null;
		target.check = null;

		playlistItemView.setOnClickListener(null);
		playlistItemView = null;
	}
}
