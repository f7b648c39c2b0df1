/*
 * A RecyclerView adapter that asks onCreateViewHolder to inflate rowLayoutRes for each row and
 * onBindViewHolder to fill it from the playlist and the audio cache. Both row drawing and the
 * long-press menu get the row's state from rowState, so the icon and the offered actions always
 * agree. rowState lets the player state of the current track win over its cache state. setPlaylist
 * swaps the data and redraws every row. The menu group ids let the screen tell the cache actions
 * apart, and the item id (the position) lets it find the track again.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The rows of a screen's track list, in the screen's row layout: title, subtitle, the current
 * track in bold, and an icon for its playback or cache state. A tap goes to the screen's
 * ItemClickListener; a long press builds the context menu through the screen's
 * ContextMenuBuilder and adds the cache actions (groups 11 to 19) that fit the track. Every menu
 * item's id is the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /** Hears of a tap on a row. */
    public interface ItemClickListener {
        /** position may be RecyclerView.NO_POSITION (-1). */
        void onItemClick(int position);
    }

    /** Adds the screen's items to a row's context menu. */
    public interface ContextMenuBuilder {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayoutRes;
    /**
     * May be null: getItem and getItemCount then act as if the list were empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder,
                           Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No diff is made, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** The track of a row, null for an invalid position. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With zero rows RecyclerView never calls onBindViewHolder, so binding can rely on
        // playlist being set.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params resolve.
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        CacheItem cacheItem = cacheItem(item);
        // For the current row this is the player's state (PLAYING or PAUSED) when it has one;
        // otherwise it is the cache state.
        CacheItem.CacheState state = rowState(position, cacheItem);
        boolean current = playlist.isCurrent(position);

        // Falls back to the uri when the title is null or empty, so a row is never blank.
        holder.title.setText((item.title != null && !item.title.isEmpty()) ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.subtitle.setText(item.description);
        // Activated state marks the current row, so a state-aware background in the row layout can
        // set it apart.
        holder.itemView.setActivated(current);
        holder.progress.setVisibility((state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                ? View.VISIBLE : View.GONE);
        // Playback icons are checked first; the download icon reuses the progress decision made
        // just above, so this chain must stay after setVisibility.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            holder.status.setImageResource(R.drawable.control_play);
        } else if (state == CacheItem.CacheState.PAUSED) {
            holder.status.setImageResource(R.drawable.control_pause);
        } else if (holder.progress.getVisibility() == View.VISIBLE) {
            holder.status.setImageResource(android.R.drawable.stat_sys_download);
        } else if (cacheItem.cached) {
            holder.status.setImageResource(android.R.drawable.stat_sys_download_done);
        } else {
            holder.status.setImageDrawable(null);
        }
    }

    /** The audio cache's entry for a track; an empty one when there is no cache or no entry. */
    private static CacheItem cacheItem(AudioItem item) {
        // Looked up afresh on every bind and every long press, so a row always shows the cache's
        // latest entry.
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILENAME);
        return (cache != null && item != null) ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * PLAYING or PAUSED for the current track of a playlist being played or paused; otherwise
     * the track's cache state.
     */
    private CacheItem.CacheState rowState(int position, CacheItem cacheItem) {
        // Only the current row takes the player's state; Preparing counts as PLAYING so the play
        // icon shows before sound starts, and any other player state falls through to the cache
        // state.
        if (playlist.isCurrent(position)) {
            AudioService.PlaybackState playerState = playlist.playerState;
            if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                return CacheItem.CacheState.PLAYING;
            }
            if (playerState == AudioService.PlaybackState.Paused) {
                return CacheItem.CacheState.PAUSED;
            }
        }
        return cacheItem.state;
    }

    /**
     * The cache actions for a downloadable track: cancel while it downloads; pause or resume,
     * stop and play from start while it plays; play and delete when it is cached; else download
     * (and play).
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Tracks that can't be downloaded get only the screen's own items.
        if (item == null || !item.isDownloadable()) {
            return;
        }
        CacheItem cacheItem = cacheItem(item);

        // Example: the current track while paused gives PAUSED, so groups 15, 17 and 18 are added;
        // another row that is downloading gives DOWNLOADING and only group 13.
        switch (rowState(position, cacheItem)) {
            case QUEUED:
            case DOWNLOADING:
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                break;
            case PLAYING:
            case STREAMING:
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
                break;
            case PAUSED:
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
                break;
            default:
                // Any other state: a cached file offers play (14) and delete (19); otherwise
                // download and play (11) and download only (12).
                if (cacheItem.cached) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
                break;
        }
    }

    /** One row. */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView subtitle;
        final ImageView status;
        final ProgressBar progress;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            subtitle = (TextView) itemView.findViewById(R.id.subtitle);
            status = (ImageView) itemView.findViewById(R.id.status);
            progress = (ProgressBar) itemView.findViewById(R.id.progress);
            // Indeterminate, since no download percentage is shown here.
            progress.setIndeterminate(true);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives NO_POSITION while the row is being removed or before a
            // pending data change is laid out, so the listener must check it.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();

            // The screen's items come first, then the cache items, all with the same position; for
            // NO_POSITION getItem yields null and addCacheItems adds nothing.
            menuBuilder.onCreateTrackContextMenu(menu, position);
            addCacheItems(menu, position);
        }
    }
}
