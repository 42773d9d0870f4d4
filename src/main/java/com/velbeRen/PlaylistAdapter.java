/*
 * Binds a Playlist's items to RecyclerView rows and hands taps and long presses to two listeners,
 * identified by the row's adapter position. The playlist can be replaced later or be null, which
 * shows no rows.
 */
package com.velbeRen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a Playlist: title, description, and an indicator on the current track that shows
 * the player state. A tap reports the row's index; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Inner, not static, so that each holder can reach the adapter's two listeners.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView indicator;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title_text);
			description = (TextView) view.findViewById(R.id.description_text);
			indicator = (ImageView) view.findViewById(R.id.now_playing_indicator);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// During a layout change the position can be RecyclerView.NO_POSITION (-1);
			// Playlist.getItem returns null for it.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * When null, getItemCount is 0, so no row is bound and onBindViewHolder never reads it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is redrawn, since the new list can differ in size, items and current index.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// RecyclerView asks only for positions below getItemCount, so the playlist is non-null and
		// the item is in range here.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The activated state lets the row layout's background highlight the current track.
		holder.itemView.setActivated(current);
		// The pause icon shows only for Paused; every other state, Stopped included, gets the play
		// icon.
		holder.indicator.setImageResource((playlist.playerState == AudioService.PlayerState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		// INVISIBLE rather than GONE keeps the indicator's space in every row, so the text does
		// not shift on the current row.
		holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
	}
}
