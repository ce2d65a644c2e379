/*
 * Binds a Playlist into RecyclerView rows and reads each row's status from the current
 * AudioCacheApi only when the row is bound. Either source can be swapped through its setter, and
 * each setter redraws every row. RowHolder hands a row's events back to the two listeners as the
 * row's adapter position, which they can turn into an episode through getItem.
 */
package cloud.torviria.alqaryamralkazmy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of a playlist: each row shows the episode's title, date and cache status, and
 * marks the playlist's current episode. A tap and a long press go to the listeners.
 */
class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION while the
     * list is changing; getItem then returns null.
     */
    interface EpisodeClickListener {
        void onEpisodeClicked(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    interface EpisodeMenuListener {
        void onCreateEpisodeMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final EpisodeMenuListener menuListener;
    /**
     * Null while no playlist is set; the list then shows no rows.
     */
    private Playlist playlist;
    private AudioCacheApi audioCache;

    EpisodeAdapter(final Context context, final EpisodeClickListener clickListener, final EpisodeMenuListener menuListener, final Playlist playlist, final AudioCacheApi audioCache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Any row may differ in the new playlist, so every row is redrawn rather than only the
        // changed ones.
        this.notifyDataSetChanged();
    }

    /** The cache whose status each row shows; null shows none. */
    void setAudioCache(final AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        this.notifyDataSetChanged();
    }

    /** The episode at position, or null. */
    AudioItem getItem(final int position) {
        return this.playlist == null ? null : this.playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder never runs without a playlist and
        // needs no null check of it.
        return this.playlist == null ? 0 : this.playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new RowHolder(LayoutInflater.from(this.context).inflate(R.layout.episode_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.getItem(position);
        holder.title.setText(item.title);
        // When DateParser cannot read the feed's text, the row shows that raw text instead of a
        // formatted date.
        final Date date = DateParser.parse(item.date);
        holder.date.setText(date != null ? DateUtils.formatDateTime(this.context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH) : item.date);
        // As on the Episode screen, NONE, READY and STOPPED show no label.
        final CacheItem.CacheStatus status = this.audioCache == null ? CacheItem.CacheStatus.NONE : this.audioCache.getCacheStatus(item.uri);
        // Every other status, such as DOWNLOADING or PAUSED, shows its label.
        final boolean shown = status != CacheItem.CacheStatus.NONE && status != CacheItem.CacheStatus.READY && status != CacheItem.CacheStatus.STOPPED;
        holder.status.setText(shown ? status.getLabel(this.context) : "");
        // Rows are reused, so selection is set on every bind; with no current track the index is
        // -1 and no row is selected.
        holder.itemView.setSelected(this.playlist.isCurrent(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(final View row) {
            super(row);
            this.title = row.findViewById(R.id.episode_title);
            this.date = row.findViewById(R.id.episode_date);
            this.status = row.findViewById(R.id.episode_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // This can also pass NO_POSITION; see EpisodeClickListener.
            EpisodeAdapter.this.clickListener.onEpisodeClicked(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            EpisodeAdapter.this.menuListener.onCreateEpisodeMenu(menu, this.getAdapterPosition());
        }
    }
}
