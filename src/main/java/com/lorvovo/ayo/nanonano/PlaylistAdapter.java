/*
 * Binds a Playlist to RecyclerView rows and builds each row's long-press menu. onBindViewHolder
 * joins two states into one line: the player state, shown only for the playlist's current index,
 * and the cache state, looked up in the shared cache map under CACHE_FILE. A tap goes straight to
 * the ItemClickListener with the row's adapter position. A long press first lets the
 * ContextMenuCreator add the screen's items, then addStateItems appends the play and cache items.
 * The playlist may be null, which shows no rows, and setPlaylist swaps it and redraws every row.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the track's title and its play and cache state. A tap selects the track; a
 * long press opens its context menu with the screen's items and then the play and cache items
 * (groups 11 to 19, item id = position) that the row's state allows.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Told of a tap on a row, with the row's adapter position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the screen's own items to a row's menu; they come before the play and cache items.
     */
    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The cache file that every screen's cache service uses. */
    static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Layout inflated for each row; it must hold TextViews with the ids row_title and row_state,
     * which RowHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * Not final, because setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener, final ContextMenuCreator menuCreator,
                           final Playlist playlist, final int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist's size and items may differ at each
        // position.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        AudioItem item = getItem(position);
        // A missing track shows an empty title rather than failing.
        holder.title.setText(item != null ? item.title : "");
        StringBuilder state = new StringBuilder();
        AudioService.PlaybackState playState = getPlayState(position);
        // Preparing counts as playing here, so a track that is still buffering already reads as
        // playing; the menu treats Preparing differently.
        if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Preparing) {
            state.append(context.getString(R.string.row_state_playing));
        } else if (playState == AudioService.PlaybackState.Paused) {
            state.append(context.getString(R.string.row_state_paused));
        }
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem != null) {
            // 0 stands for no text, since Android resource ids are never 0; an entry that is
            // neither pending nor cached, such as a cancelled one, adds nothing.
            int cacheText = 0;
            if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                cacheText = R.string.row_state_queued;
            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                cacheText = R.string.row_state_downloading;
            } else if (cacheItem.cached) {
                cacheText = R.string.row_state_cached;
            }
            if (cacheText != 0) {
                // The separator goes in only after a play text, so a playing cached row reads
                // "Playing · Cached" and a row that isn't current shows only its cache text.
                state.append(state.length() > 0 ? " · " : "").append(context.getString(cacheText));
            }
        }
        holder.state.setText(state);
    }

    /** The player state of the row's track: null unless it is the playlist's current track. */
    private AudioService.PlaybackState getPlayState(final int position) {
        // Only the current index has a play state, so every other row shows no play text and is
        // offered Play in its menu.
        if (playlist == null || !playlist.isCurrentIndex(position)) {
            return null;
        }
        return playlist.playerState;
    }

    /** The track's cache entry, when caching is on and the track can be cached. */
    private static CacheItem getCacheItem(final AudioItem item) {
        // Caching must be on and the track cacheable; otherwise the row shows no cache state at
        // all.
        if (item == null || !item.isCacheable() || !CacheSettings.isCacheEnabled()) {
            return null;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // The map may not exist yet; the row then counts as not cached.
        return cacheMap != null ? cacheMap.getItem(item.uri) : null;
    }

    /** Adds the play and cache items after the screen's own items. */
    private void addStateItems(final ContextMenu menu, final int position) {
        AudioItem item = getItem(position);
        // A position with no track gets no state items, only what the screen added.
        if (item == null) {
            return;
        }
        AudioService.PlaybackState playState = getPlayState(position);
        // Only Playing and Paused get pause or resume, stop and restart; Preparing and any other
        // state fall through to Play (14).
        if (playState == AudioService.PlaybackState.Playing || playState == AudioService.PlaybackState.Paused) {
            if (playState == AudioService.PlaybackState.Playing) {
                // Groups are 14 play, 15 resume, 16 pause, 17 stop and 18 restart; the item id is
                // the position, so the screen can tell which row was chosen.
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Checked here as well as inside getCacheItem, because the else branch must offer
        // downloads only when caching is on and the track can be cached.
        if (item.isCacheable() && CacheSettings.isCacheEnabled()) {
            CacheItem cacheItem = getCacheItem(item);
            if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                // 13 cancels a queued or running download.
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem != null && cacheItem.cached) {
                // Restart (18) is added for a cached track only when it isn't current, which also
                // keeps a playing or paused row from getting 18 twice; 19 deletes the cached file.
                if (playState == null) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            } else {
                // No entry, or one that is neither pending nor cached: 11 downloads and plays, 12
                // only downloads.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Holds a row's two TextViews and is its own click and context-menu listener, so each handler
     * reads the live adapter position rather than one fixed at bind time.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            state = (TextView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (menuCreator != null) {
                // The screen's items go in first, so they come before the state items in the menu.
                menuCreator.onCreateTrackContextMenu(menu, position);
            }
            addStateItems(menu, position);
        }
    }
}
