/*
 * Binds a Playlist to RecyclerView rows and sends row input back to the screen through two
 * callbacks fixed at construction. Each row reads its track, the playlist's current index and its
 * player state only when it is bound, so the screen must call setPlaylist or another notify method
 * after any of these change. The long-press menu is built in two steps: addCacheItems adds the
 * actions it can offer from the shared offline-cache map, then the screen's menu listener adds its
 * own.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, and on the current track a play
 * or pause mark from the list's player state. A tap on a row goes to the click listener; a long
 * press opens the row's context menu, which the menu listener fills (group = action, item id =
 * the track's position).
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	interface TrackClickListener {
		void onTrackClicked(int position);
	}

	/**
	 * Called after the adapter's own cache and playback items are added, so its items follow them
	 * in the menu.
	 */
	interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	/**
	 * Layout resource id; it must contain row_title, row_description and row_state, which
	 * RowHolder looks up by id.
	 */
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * @param clickListener may be null: rows then take no taps and offer no offline-cache actions
	 * @param playlist may be null: no rows
	 * @param rowLayout the screen's row layout
	 */
	PlaylistAdapter(Context context, TrackClickListener clickListener,
			ItemContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replaces the whole data set and rebinds every row, since the adapter cannot tell which
	 * tracks changed.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// getItem gives null when there is no playlist, and then nothing is bound.
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		if (item.title != null && item.title.length() > 0) {
			holder.title.setText(item.title);
		} else {
			holder.title.setText(R.string.track_has_no_title);
		}
		// An empty description is hidden with GONE, so a row without one takes less height.
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		// Resource id 0 means no mark. Only the current track can get one, Preparing shows as
		// play, and any other state leaves the id at 0.
		int mark = 0;
		if (playlist.getCurrentIndex() == position) {
			switch (playlist.playerState) {
				case Playing:
				case Preparing:
					mark = android.R.drawable.ic_media_play;
					break;
				case Paused:
					mark = android.R.drawable.ic_media_pause;
					break;
				default:
					break;
			}
		}
		holder.state.setImageResource(mark);
		// INVISIBLE, unlike GONE, keeps the mark's space in the row when there is no mark.
		holder.state.setVisibility(mark != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			// Listeners are attached only when present, so onClick and onCreateContextMenu never
			// run with a null listener.
			if (clickListener != null) {
				row.setOnClickListener(this);
			}
			if (menuListener != null) {
				row.setOnCreateContextMenuListener(this);
			}
		}

		@Override
		public void onClick(View row) {
			int position = getAdapterPosition();
			// NO_POSITION comes while the row is not tied to an item, for instance between a data
			// change and the next layout; such taps are dropped.
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onTrackClicked(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
			addCacheItems(menu, getAdapterPosition());
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}

	/**
	 * Offers the offline-cache actions of a downloadable track (groups 11 to 19 of the screens'
	 * onContextItemSelected) that fit its state: in the cache the screens switch to, and as the
	 * list's current track.
	 */
	private void addCacheItems(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null || !item.isDownloadable() || clickListener == null) {
			return;
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// With no cache map, CacheItem.empty() supplies the entry and the track counts as not
		// cached.
		CacheItem entry = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
		boolean cached = cache != null && cache.isCached(item.uri);
		// A queued or downloading track offers only cancel, never a second download. Example: a
		// track not in the cache whose last download ended in ERROR, and which is current and
		// Paused, gets 11 download and play, 12 retry, 15 resume, 17 stop and 18 reset, but not 19
		// delete.
		if (entry.state == CacheItem.CacheState.QUEUED || entry.state == CacheItem.CacheState.DOWNLOADING) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		} else if (!cached) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			if (entry.state == CacheItem.CacheState.ERROR || entry.state == CacheItem.CacheState.CANCELLED) {
				menu.add(12, position, 0, R.string.audio_context_menu_retry_download);
			}
		}
		// Only the current track takes the list's player state; every other track counts as
		// Stopped, so it gets play and no stop.
		AudioService.PlayerState state = playlist.getCurrentIndex() == position
				? playlist.playerState : AudioService.PlayerState.Stopped;
		if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (state == AudioService.PlayerState.Paused) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (state != AudioService.PlayerState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// Reset is offered while the track is active, or when its cache entry holds progress above
		// 0.
		if (state != AudioService.PlayerState.Stopped || entry.progress > 0) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
		}
		if (cached) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}
}
