/*
 * Keeps one MediaPlayer, the current Playlist and a State that setState mirrors into the playlist,
 * the current item's cache record, the foreground notification and a STATE_CHANGED broadcast. A
 * PLAY goes through play, which may park it in waitingPlay until the AudioCacheService binding
 * connects or until the playlist manager hands a loaded playlist over through the static instance;
 * prepare then builds a fresh player and onPrepared starts it. Completion, NEXT and PREV move the
 * playlist cursor and prepare again. While playing, a ticker broadcasts the position once a second
 * and stores it as the item's cache progress.
 */
package cloud.torviria.alqaryamralkazmy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the items of its playlist on a MediaPlayer, from the downloaded file when
 * AudioCacheService has one, else by streaming the item's uri. Screens drive it with started
 * intents (PLAY, PAUSE, STOP, PREV, NEXT, START) and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared starts the player; setState changes
     * neither the cache status nor the foreground state for it.
     */
    enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "cloud.torviria.alqaryamralkazmy.";
    /**
     * Actions handled by onStartCommand; the getters at the end return the same strings.
     */
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * PLAY reads TRACK_INDEX (default: the playlist's current index), SEEK_TO (default -1, no
     * seek), and PLAYLIST_ID with PLAYLIST_LOAD_INTENT to load another playlist first; TRACK_INDEX
     * also goes with TRACK_CHANGED.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * STATE_CHANGED carries STATE, PLAYER_TYPE and CURRENT_ITEM; FILE and SEEK_POSITION go with
     * POSITION_CHANGED, ERROR_MESSAGE with ERROR.
     */
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The channel is created in onCreate on Android O and later; the id is used with
     * startForeground.
     */
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist manager's hand-overs. */
    private static volatile AudioService instance;

    /**
     * Read from PLAYER_TYPE of every started intent, keeping the old value when the extra is
     * absent.
     */
    int playerType;
    /**
     * -1 until the first prepare; play compares it with the requested index to choose between
     * resuming and preparing anew.
     */
    int currentTrackIndex = -1;
    State state = State.Stopped;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /**
     * Set through setPlaylistChanged and cleared by the next play, which then prepares anew even
     * at the same index.
     */
    private boolean playlistChanged;
    /**
     * Set by prepare and setActive; nothing in this class clears it.
     */
    private boolean active;
    /**
     * Starts as the empty item, whose uri is null, so setCacheStatus skips it until a track is
     * prepared.
     */
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer; getPosition, getDuration and seekTo touch the
     * player only while it holds.
     */
    private boolean prepared;
    /**
     * Whether the current player reads the downloaded file; setState picks PLAYING over STREAMING
     * by it.
     */
    private boolean cached;
    /**
     * Applied in onPrepared when above 0.
     */
    private int pendingSeek;
    /** A PLAY waiting for the cache binding or for its playlist to load. */
    private Intent waitingPlay;
    private AudioCacheService cacheService;
    /**
     * Records that bindService succeeded, so the binding is requested once and onDestroy unbinds
     * only then.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Now that the cache can be queried, the PLAY that caused the binding is replayed.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            if (waitingPlay != null) {
                play(waitingPlay);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // play waits again; cacheBound stays true, so no new binding is requested.
            cacheService = null;
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            // The chain of posts ends by itself once the state leaves Playing.
            if (state == State.Playing) {
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called on the playlist manager's worker thread once it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the playlist manager's worker thread once it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // Read once from the volatile field; with no running service the loaded playlist is
        // dropped.
        final AudioService service = instance;
        if (service != null) {
            // Posted to the main looper, so takePlaylist runs on the thread of onStartCommand and
            // the binding callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    /** Takes over a loaded playlist that is the one held, or the one a waiting PLAY names. */
    private void takePlaylist(Playlist loaded) {
        // Example: a PLAY with PLAYLIST_ID "a" is waiting; a loaded playlist with id "a" is
        // installed and the PLAY replayed, while any other playlist is taken only when isSameAs
        // the held one.
        if (waitingPlay != null && loaded.id != null && loaded.id.equals(waitingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            setPlaylist(loaded);
            play(waitingPlay);
        } else if (loaded.isSameAs(playlist)) {
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets handOver find this service.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            playNext(Playlist.ChangeReason.MANUAL);
        } else if (ACTION_PREV.equals(action)) {
            playPrevious();
        }
        // START needs nothing: it only lets a bind start the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing instance first stops further hand-overs from being posted; then all pending
        // ticker and hand-over posts are dropped before the player is released.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist from SEEK_TO. Waits for the cache binding (made by the
     * first PLAY); for a playlist named by PLAYLIST_ID that is not held, sends its
     * PLAYLIST_LOAD_INTENT and waits for takePlaylist.
     */
    private void play(Intent intent) {
        // Stored first, so each early return below leaves the request for onServiceConnected or
        // takePlaylist to replay.
        waitingPlay = intent;
        if (cacheService == null) {
            // Only the first PLAY binds; later ones just replace the waiting intent.
            if (!cacheBound) {
                Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
                cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
            return;
        }
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is needed only when the request names a playlist other than the held one and
        // carries an intent to load it.
        if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                waitingPlay = null;
            }
            return;
        }
        waitingPlay = null;
        if (playlist == null) {
            return;
        }
        // Negative indexes, such as a current index of -1, become 0.
        int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()), 0);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        AudioItem item = playlist.getItem(index);
        // Resuming needs an existing player, no pending playlist change and the same index; the
        // change flag is cleared whatever follows.
        boolean resume = player != null && !playlistChanged && index == currentTrackIndex;
        playlistChanged = false;
        if (item == null) {
            return;
        }
        // The item at the same index may differ after a playlist update, so another uri or title
        // prepares anew; a seek of -1 starts at 0.
        if (!resume || !currentItem.isSameAs(item)) {
            prepare(index, Math.max(seek, 0));
            return;
        }
        // The loaded track goes on.
        if (seek >= 0) {
            seekTo(seek);
        }
        // Still preparing: marking it Preparing again lets onPrepared start it, also after a PAUSE
        // had made it Paused.
        if (!prepared) {
            setState(State.Preparing);
        } else if (state != State.Playing) {
            startPlayer();
        }
    }

    /** Releases the old player and prepares the item at index from the cache file or its uri. */
    private void prepare(int index, int seek) {
        active = true;
        releasePlayer();
        // The ticker and the STOPPED status still refer to the old item, since currentItem changes
        // only below.
        handler.removeCallbacks(ticker);
        setCacheStatus(CacheItem.CacheStatus.STOPPED);
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        pendingSeek = seek;
        // The download is used only when the cache reports it available and the file still exists;
        // otherwise the uri is streamed.
        String path = cacheService.isAvailable(currentItem.uri) ? cacheService.getLocalPath(currentItem.uri) : null;
        cached = path != null && new File(path).exists();
        sendLocal(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        sendLocal(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(cached ? path : currentItem.uri);
        } catch (IOException e) {
            // fail stops the service and broadcasts an error naming the new item's title.
            fail();
            return;
        }
        setState(State.Preparing);
        // Returns at once; onPrepared or onError follows.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek of 0 is the start already.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        // A PAUSE that came while preparing leaves it paused.
        if (state == State.Preparing) {
            startPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The saved position is reset to 0 so it does not stay at the end of the finished item.
        cacheService.setCacheProgress(currentItem.uri, 0);
        playNext(Playlist.ChangeReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail() {
        stop();
        sendLocal(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing, currentItem.title)));
    }

    private void startPlayer() {
        player.start();
        setState(State.Playing);
        // Removing any earlier post first keeps a single ticker chain running.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    private void pause() {
        if (state == State.Playing) {
            // Only a playing player is paused and its position saved; a preparing one is only
            // marked Paused, which keeps onPrepared from starting it.
            player.pause();
            broadcastPosition();
        }
        if (state == State.Playing || state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(ticker);
        releasePlayer();
        setState(State.Stopped);
        // The service stops itself, so any later PLAY binds and prepares from scratch.
        stopSelf();
    }

    /**
     * Moves the playlist on (its repeat mode decides where) and plays there, or stops at the end.
     * While stopped only the cursor moves.
     */
    private void playNext(Playlist.ChangeReason reason) {
        if (state == State.Stopped) {
            playlist.next(reason);
            // setState with the unchanged state resends STATE_CHANGED so screens see the moved
            // cursor.
            setState(state);
        } else if (playlist.next(reason)) {
            prepare(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    private void playPrevious() {
        playlist.previous();
        if (state == State.Stopped) {
            setState(state);
        } else if (playlist.getCurrentItem() != null) {
            prepare(playlist.getCurrentIndex(), 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even with no player, so getPosition and seekTo never touch a released one.
        prepared = false;
    }

    /**
     * Sets the state, mirrors it into the playlist and the current item's cache status, keeps the
     * service foreground while playing.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        // Preparing changes no cache status; otherwise Playing from the download gives PLAYING,
        // from the network STREAMING, Paused gives PAUSED and Stopped STOPPED.
        if (newState != State.Preparing) {
            setCacheStatus(newState == State.Playing ? (cached ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING)
                    : newState == State.Paused ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != State.Preparing) {
            // Paused keeps the notification shown; Stopped removes it.
            stopForeground(newState == State.Stopped);
        }
        sendLocal(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        // Skipped without a binding or while the current item has no uri.
        if (cacheService != null && currentItem.uri != null) {
            cacheService.setCacheStatus(currentItem.uri, status);
        }
    }

    /** Tells the screens the position and keeps it as the item's cache progress to resume from. */
    private void broadcastPosition() {
        // -1 when nothing is prepared, which the cache then holds as no position.
        int position = getPosition();
        cacheService.setCacheProgress(currentItem.uri, position);
        sendLocal(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_FILE, currentItem.uri)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void sendLocal(Intent intent) {
        // Every broadcast gets the default category, so receivers filtering for it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Tapping the notification opens Podcast25438 with fromNotification set.
        Intent open = new Intent(this, Podcast25438.class).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(R.string.app_name))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist that is the same as the held one (maybe another version of it) takes over the
     * play state, and the loaded track keeps its place in it.
     */
    void setPlaylist(Playlist newPlaylist) {
        // Example: the held track's uri sits at index 4 in the new version, so currentTrackIndex
        // and the cursor both become 4; a different playlist is installed without taking the play
        // state.
        if (newPlaylist != null && (playlist == null || newPlaylist.isSameAs(playlist))) {
            newPlaylist.state = state;
            if (state != State.Stopped) {
                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                newPlaylist.setCurrentIndex(currentTrackIndex);
            }
        }
        // Installed in every case, null included.
        playlist = newPlaylist;
    }

    /** Makes the next PLAY of the loaded track look up its source again instead of resuming. */
    void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    boolean isStreaming() {
        // Both are false with no player; otherwise exactly one holds.
        return player != null && !cached;
    }

    boolean isPlayingCached() {
        return player != null && cached;
    }

    int getPlayerType() {
        return playerType;
    }

    /** The position in ms, or -1 when no track is prepared. */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or 0 when no track is prepared. */
    int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    void seekTo(int ms) {
        // Before onPrepared the position is kept in pendingSeek and applied there.
        if (prepared) {
            player.seekTo(ms);
        } else {
            pendingSeek = ms;
        }
    }

    String getNowPlayingText() {
        // The title shows only while a player exists; otherwise the no-track text.
        return player != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
