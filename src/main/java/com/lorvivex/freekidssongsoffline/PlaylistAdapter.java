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

	interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ItemContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	/**
	 * @param clickListener may be null: rows then take no taps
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
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		if (item.title != null && item.title.length() > 0) {
			holder.title.setText(item.title);
		} else {
			holder.title.setText(R.string.track_has_no_title);
		}
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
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
			if (position != RecyclerView.NO_POSITION) {
				clickListener.onTrackClicked(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
