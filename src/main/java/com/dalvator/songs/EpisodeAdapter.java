/*
 * Shows a Playlist in a RecyclerView and reads each row's cache state from an AudioCacheApi when
 * the row is bound. Either source can be replaced later through its setter, which redraws every
 * row. A null playlist gives an empty list, and a null cache shows every row as NONE. The
 * listeners receive only the row position and decide what a tap or menu choice does.
 */
package com.dalvator.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast screen's episode list: each episode's title, date and cache state, with
 * the current episode marked. A tap goes to the ItemClickListener, and a long press builds the
 * row's context menu through the ContextMenuListener, so that the choice reaches the screen's
 * onContextItemSelected.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's views once per inflated row, so binding a recycled row does not search
     * its layout again.
     */
    static class EpisodeHolder extends RecyclerView.ViewHolder {
        final View current;
        final TextView title;
        final TextView date;
        final TextView status;

        EpisodeHolder(View itemView) {
            super(itemView);
            current = itemView.findViewById(R.id.episode_current);
            title = itemView.findViewById(R.id.episode_title);
            date = itemView.findViewById(R.id.episode_date);
            status = itemView.findViewById(R.id.episode_status);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheApi audioCache;

    public EpisodeAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                          Playlist playlist, AudioCacheApi audioCache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds every row, because the new list may differ in length and order.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * Returns null instead of failing when no playlist is set; any other index goes straight to
     * Playlist.getItem.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    /**
     * Positions are bound only below getItemCount, which is 0 when playlist is null, so playlist
     * is set here.
     */
    @Override
    public void onBindViewHolder(EpisodeHolder holder, final int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.date.setText(item.date);
        // Until a cache service is supplied, every row shows the NONE label.
        CacheItem.CacheState state = audioCache != null ? audioCache.getItemState(item.uri) : CacheItem.CacheState.NONE;
        // The label array is indexed by ordinal, so cache_state_labels needs one entry for each
        // CacheState in declaration order; for example, DOWNLOADED, the fifth constant, reads
        // index 4.
        holder.status.setText(context.getResources().getStringArray(R.array.cache_state_labels)[state.ordinal()]);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up in every row.
        holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        // Both listeners capture the position at bind time and pass that value on.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }
}
