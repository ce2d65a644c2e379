/*
 * Shows a podcast's episode list, drives playback through a bound audio service and mirrors each
 * episode's download state from a bound audio cache service. The playlist is either built at once
 * from four parallel string-array resources in onCreate, or loaded, expanded and saved by a
 * playlist manager service whose results come back as local broadcasts. Each playlist that arrives
 * goes through syncWithServicePlaylist and refreshAdapter. onStart binds both services and
 * registers four receivers, and onStop saves, cancels, unbinds and unregisters in a fixed order,
 * clearing every bind flag and receiver field so the next onStart can repeat the setup. Ringtone,
 * notification and alarm requests pass through a write-settings step and a storage permission
 * step, carried between callbacks by a pending request code and track index.
 */
package cloud.torviria.alqaryamralkazmy;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ObjectsCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Podcast25438 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.EpisodeMenuListener {
    /**
     * Created in onCreate and attached to the list; saveScrollPosition and restoreScrollPosition
     * use it to keep the first fully visible row across visits.
     */
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The list the adapter shows. It can be swapped for the audio service's own instance when both
     * describe the same playlist, so the screen and the player then share one current index and
     * state.
     */
    private Playlist playlist;
    private AudioCacheApi selectedTrack;
    /**
     * Restored from and written to the saved state under the key LastBad7Html. isNewHtml compares
     * a live-stream URI with it, and a match makes the track-info fetch skip the stream query and
     * show empty metadata instead.
     */
    volatile String lastBadHtml;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
    /**
     * serviceBinding marks a bind that was requested but not yet connected, so onStart never binds
     * a second time. onStop unbinds while either flag is set and then clears both.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Mirrors the audio service flags for the cache service. The reference is nulled in onStop
     * after the unbind, and every caller tests it before use.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * State of the track-info feature. trackInfoTask is the running fetch behind progress dialog 3
     * and gettingTrackInfoItem is the item it is for. The trackInfo strings fill dialog 2 in
     * onPrepareDialog and survive recreation through onSaveInstanceState and onCreate.
     */
    InfoLoaderTask trackInfoTask;
    AudioItem gettingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Holds the latest reconciliation pass. Each new CacheSyncTask cancels the task stored here
     * from its constructor, before the new one is assigned, so at most one pass keeps running.
     */
    private Podcast25438.CacheSyncTask cacheSyncTask;
    protected RecyclerView episodeList;
    /**
     * These four flags gate the ringtone, notification, alarm and share actions in
     * onContextItemSelected and onCreateEpisodeMenu. The constructor sets all of them to false.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareEnabled;
    private boolean shareAvailable;
    private boolean retainingConfig;
    /**
     * Carry a ringtone request across the write-settings screen, the rationale dialog and the
     * runtime permission result. -1 in either field means no request, and every path that finishes
     * or abandons a request resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private int seekTarget;
    private int seekPosition;
    private boolean blinkState;
    /**
     * Static, so shared by all instances; onCreateEpisodeMenu adds the download and
     * download-and-play items only while it is true.
     */
    private static boolean downloadEnabled;
    /**
     * One helper shared by all instances, created in the static block below and queried by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper sharedHelper;
    /**
     * Set when refresh progress is asked for before the options menu exists. onCreateOptionsMenu
     * checks it and shows the spinner once the refresh item has been found.
     */
    private boolean progressWhenReady;
    /**
     * True only for an expandable playlist; when false, onCreateOptionsMenu removes the refresh
     * item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean playlistIsExpandable;
    /**
     * startPlayPending asks for track 0 and autoPlayTrack for a given track from the launching
     * intent (-1 for none). Each request is used once, either when the audio service connects or
     * when refreshAdapter runs with both a playlist and a service.
     */
    private boolean startPlayPending;
    private int autoPlayTrack;
    /**
     * True while the track details dialog is open. Saved with the state, and onCreate uses it to
     * pick a maximum playlist age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 until onCreate reads the theme color. The share fallback text passes it to
     * ThemeHelper.getLabel.
     */
    int themeColor;
    private int toolbarColor;
    private String statusText;
    /**
     * Created when the activity object is created, so runnables posted to it run on that thread's
     * looper. Track-info callbacks post through it to remove and show dialogs.
     */
    private final Handler handler;
    private Runnable progressRunnable;
    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop, so registrations and unregistrations stay paired.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private BlinkTimer blinkTimer;
    private int displayRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    private PlayMode streamType;

    static {
        sharedHelper = new AndromoActivity.NavigationHelper();
    }

    /**
     * Sets every index sentinel to -1 and builds the callbacks that later lifecycle methods hand
     * to the framework: the blink runnable, the progress runnable and the two service connections.
     */
    public Podcast25438() {
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.toast = null;
        this.seekTarget = -536870913;
        this.seekPosition = -536870913;
        this.streamType = PlayMode.STREAM;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareEnabled = false;
        this.shareAvailable = false;
        this.blinkState = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Each tick shows or hides the elapsed-time label. The flag is read before it is toggled,
        // and it starts false, so the first tick hides the label and the second shows it again.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkState ? View.VISIBLE: View.INVISIBLE);
                    blinkState = !blinkState;
                }
            }
        });

        // Copies the service's position to the seek bar and the time label, then reposts itself
        // 1000 ms later only while the service is playing, so the loop stops by itself on pause or
        // stop. Nothing happens while seekBar is null, as it is after onStop.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    // -1 means the service reports no position. The label then shows 0:00 instead
                    // of a formatted time.
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        // Looked up on first use and then kept in the field, so later ticks skip
                        // the lookup.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.formatMillis(newPosition));
                        }
                    } else {
                        seekBar.setProgress(newPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        };

        // Connects the screen to the audio service and reconciles their playlists once the binder
        // arrives. It then starts a cache sync and plays a pending track request. The options menu
        // is invalidated in every case, so the jump-to-current item reflects the new service.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // Without a playlist of its own, or without a service instance, the screen leaves
                // the service's playlist untouched and does not play anything.
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    // Three cases. If the service holds a non-empty list that is the same as this
                    // screen's, the screen adopts the service's instance and its current index. If
                    // the service holds no list or an empty one, it receives this screen's list.
                    // If it holds a different non-empty list, that list keeps playing untouched.
                    if (playlist != null && playlist.size() != 0) {
                        if (Podcast25438.this.playlist.isSameAs(playlist)) {
                            Podcast25438.this.playlist = playlist;
                            audioService.playerType = 2;
                            audioService.setPlaylistChanged(true);
                            final EpisodeAdapter adapter = (EpisodeAdapter) Podcast25438.this.episodeList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Podcast25438.this.playlist);
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                    }
                    // A new sync pass runs now that player state is available; its constructor
                    // cancels any pass started earlier, for example by the cache connection.
                    cacheSyncTask = new Podcast25438.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    // An AutoPlayTrack from the intent takes priority over a pending start of
                    // track 0. Both requests are cleared so a later reconnect does not play again.
                    if (autoPlayTrack >= 0) {
                        Podcast25438.this.playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayPending = false;
                    } else {
                        if (startPlayPending) {
                            Podcast25438.this.playTrack(0);
                            startPlayPending = false;
                        }
                    }
                }
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                serviceBound = false;
            }
        };

        // Connects the cache service: selects the shared cache and merges this screen's cache
        // file, in the same order onStart uses for a service that is still bound. It then gives
        // the adapter the cache and starts a sync pass.
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                audioCacheBound = true;
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast25438_cache.dat");
                // The service's playlist is flagged as changed only when it is this screen's list,
                // so a different list playing elsewhere is not disturbed.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setPlaylistChanged(true);
                }
                final EpisodeAdapter adapter = (EpisodeAdapter) Podcast25438.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache(audioCacheService);
                }
                cacheSyncTask = new Podcast25438.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // The adapter loses its cache reference, so rows stop querying a service that has
                // gone away.
                audioCacheBound = false;
                selectedTrack = null;
                final EpisodeAdapter adapter = (EpisodeAdapter) Podcast25438.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.setAudioCache((AudioCacheApi) null);
                }
            }
        };
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int tintColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The title is optional. Distinct request codes keep pending intents for different tracks
     * apart.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // With flags 0, PendingIntent returns an existing matching pending intent as it is instead
        // of replacing its extras, which is why callers pass a distinct request code for each
        // track.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY command for the audio service. It carries the track index, player type 2
     * (the value this screen sets on the service in every call), the playlist id when there is a
     * playlist, the manager's action prefix and an optional title. It also embeds a pending intent
     * that starts the manager's load of Podcast25438_playlist.json, with a request code from
     * RequestCodes.next.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYLIST_MANAGER_PREFIX", Podcast25438_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast25438_PlaylistManager.createLoadIntent(context, "Podcast25438_playlist.json");
        intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Returns the listening_to string filled with the item's title, an optional parenthesised part
     * and the URI. Without a title it uses the URI alone, and for a null item or an item with
     * neither it passes an empty string. Example: title Talk, artist Ann, empty album, null date,
     * uri u1 gives Talk (Ann) u1.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String text = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // The artist leads when present and the album follows it. With no artist the album
                // leads, and the date always comes last. Example: no artist, album Season 2 and a
                // date give Talk (Season 2, date) u1.
                if (hasArtist || hasAlbum || hasDate) {
                    text = text + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed with DateParser and shown as an
                            // abbreviated date.
                            final Date parsedDate = DateParser.parse(date);
                            text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        if (hasAlbum) {
                            text += album;
                            if (hasDate) {
                                final Date parsedDate = DateParser.parse(date);
                                text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else if (hasDate) {
                            final Date parsedDate = DateParser.parse(date);
                            text += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    text += ")";
                }
                // text always starts with the non-empty title here, so a space always separates it
                // from the URI.
                if (text.length() > 0) {
                    text += " ";
                }
                nowPlaying = text + audioItem.uri;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of a ringtone request, reached once system settings can be written. It checks
     * storage write permission and either applies the sound at once or parks the request. The
     * runtime request reuses the pending code 1, 2 or 3 as its request code, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void setRingtoneWithPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Without the permission, the pending code and index are kept until the permission
        // result or dialog answer arrives.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the app's own dialog explains first, and
            // only its OK button issues the runtime request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button or a cancel also clears the pending request, so a
                            // later result is ignored.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast25438.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast25438.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Podcast25438.this.pendingRequestCode = -1;
                                Podcast25438.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast25438.this.pendingRequestCode = -1;
                                Podcast25438.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast25438.this.pendingRequestCode = -1;
                        Podcast25438.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
            return;
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        // Reached only after the sound was applied or when the code matched no case. Clearing the
        // pending pair keeps any later callback from repeating the request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing a maximum age in
     * milliseconds. The results are handled by PlaylistManagerReceiver, whose filter includes
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.action.LOAD", null, this, Podcast25438_PlaylistManager.class);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.FILENAME", "Podcast25438_playlist.json");
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Completes a track-info fetch. The task fields are cleared at once, and the dialog change is
     * posted to the handler, so it runs on the handler's thread whatever thread called in. The
     * posted code closes progress dialog 3 and opens details dialog 2.
     */
    private void showTrackInfo(final AudioItem gettingTrackInfoItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast25438.this.removeDialog(3);
                    String streamInfo = "";

                    // No metadata, or the shared empty instance compared by reference, keeps the
                    // title alone and leaves the stream text empty, so onPrepareDialog hides that
                    // section.
                    if (streamMetadata == null || streamMetadata == StreamMetadata.empty()) {
                        trackInfoTitle = gettingTrackInfoItem.title;
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (streamMetadata.getSongTitle().length() > 0) {
                            // A live song title goes below the item title after a blank line, for
                            // example Morning Show, then a blank line, then Song A.
                            trackInfoTitle = gettingTrackInfoItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = gettingTrackInfoItem.title;
                        }
                        // A status of 0 shows as offline and any other value as online. The five
                        // lines (status, current and unique listeners, peak, maximum and bitrate)
                        // are joined with the platform line separator.
                        final boolean online = streamMetadata.status != 0;
                        streamInfo = new StringBuilder().append(getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)).append(lineSeparator).append(getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)).append(lineSeparator).append(getString(R.string.metadata_bitrate, streamMetadata.bitrate)).toString();
                    }
                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are emptied so values left over from an earlier
                    // file-tag lookup are hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = gettingTrackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(gettingTrackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, writes its enum name under
     * REPEAT_MODE with a synchronous commit, and shows the message when one is given. Menu choices
     * pass null and make no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("cloud.torviria.alqaryamralkazmy.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created on first use and reused, so quick repeated taps replace the
            // text instead of queueing several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // True when the cache service knows the path and the file is present on storage.
    private boolean cachedFileExists(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The text is also kept in statusText, so onSaveInstanceState can save it and onCreate can
     * show it again after recreation. The view is looked up again after onStop or playTrack clear
     * the cached reference.
     */
    private void showTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * First step of a ringtone request when the app cannot write system settings. OK opens the
     * system screen for this package; onActivityResult with code 50 resumes the request if access
     * was granted, while cancel or back drops it.
     */
    private void requestSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + Podcast25438.this.getPackageName()));
                        Podcast25438.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Podcast25438.this.pendingRequestCode = -1;
                        Podcast25438.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast25438.this.pendingRequestCode = -1;
                        Podcast25438.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast25438.this.pendingRequestCode = -1;
                Podcast25438.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the service's state over to a freshly loaded playlist.
    private void syncWithServicePlaylist(final Playlist playlist) {
        // Compares the screen's playlist field with the service's, first by reference and then
        // field by field. If they differ and the service's list is not the same as the new one,
        // the method returns and leaves the service alone. If it is the same list, the service's
        // current track is found again in the new list. The new list then takes the service's
        // state and is handed to the service.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                final Playlist current = this.playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        if (!ObjectsCompat.equals(servicePlaylist.name, current.name) || !ObjectsCompat.equals(servicePlaylist.id, current.id) || !ObjectsCompat.equals(servicePlaylist.kind, current.kind) || !ObjectsCompat.equals(servicePlaylist.folder, current.folder) || !ObjectsCompat.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectsCompat.equals(servicePlaylist.order, current.order) || !ObjectsCompat.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectsCompat.equals(servicePlaylist.timestamp, current.timestamp) || !ObjectsCompat.equals(servicePlaylist.items, current.items) || !ObjectsCompat.equals(servicePlaylist.source, current.source)) {
                            same = false;
                        }
                    }
                    else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is used only when the item at that index matches the
                    // item the service is playing. Otherwise the new list is searched, first by
                    // equals and then by URI. Example: the playing item was at 3, a reload
                    // inserted an episode at the top, equals finds it at 4, and 4 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = -1;
                            if (playlist.items != null) {
                                final int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 when nothing matched, leaves
                    // the new list's current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Runs whether the lists were equal or re-indexed, so the new list carries the
                // service's playing state before it is handed over.
                playlist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Starts the given track through the service's play action. The item is fetched from the
     * adapter, so nothing is played before the adapter exists or while no service instance is
     * known.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final EpisodeAdapter episodeAdapter = (EpisodeAdapter)this.episodeList.getAdapter();
        AudioItem audioItem = null;
        if (episodeAdapter != null) {
            audioItem = episodeAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setPlaylistChanged(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                // A cached progress of 0 or more is sent as SEEK_TO, so playback starts at the
                // stored point, and 0 restarts it from the beginning. A negative value adds no
                // seek.
                final int cacheProgress = this.audioCacheService.getCacheProgress(audioItem.uri);
                if (cacheProgress >= 0) {
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.SEEK_TO", cacheProgress);
                }
            }
            this.startService(intent);
            // Dropping the cached title view makes the next showTrackTitle look it up again.
            this.trackTitleView = null;
            // After a disconnect, serviceBound is false while the service reference remains, and
            // this call binds again. serviceBinding then stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The ringtone type must be one that getRingtoneTypeName accepts, or it throws.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        // Checks in order: storage is mounted, a playlist exists, the index is valid, the item is
        // not a live stream, and the device has a telephony radio when the type is a phone
        // ringtone. Each failure shows a long toast and stops. A passing item is sent with the
        // playlist folder and the sound type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone ringtone is refused on devices without a telephony radio.
                    // Notification and alarm sounds are still allowed.
                    if (!this.isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("cloud.torviria.alqaryamralkazmy.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(nameRes);
    }

    /**
     * Lower-cases the activity type and adds a suffix, so Podcast becomes podcast_event.
     */
    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager. A template with this screen's
     * source, id, manual updates, repeat off and the current shuffle mode goes into the manager's
     * static slot before the EXPAND command starts. The command also carries the four parallel
     * string-array resources and a request to save afterwards. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast25438_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.source = "Podcast25438/podcast_playlist_0";
        playlistExpander.updateMode = Playlist.UpdateMode.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = "cloud.torviria.alqaryamralkazmy.Podcast25438_Episode";
        Podcast25438_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25438_track_files);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25438_track_titles);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25438_track_descriptions);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25438_track_types);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.FILENAME", "Podcast25438_playlist.json");
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only gives it the current playlist and
     * cache, then restores the saved scroll row. With a playlist and a service, a pending play
     * request is carried out only when the service is stopped, or paused on another playlist, so
     * playback already under way is not replaced. The request is cleared whether or not it played.
     */
    private void refreshAdapter() {
        if (this.episodeList == null) {
            return;
        }
        if (this.episodeList.getAdapter() == null) {
            this.episodeList.setAdapter(new EpisodeAdapter(this, this, this, this.playlist, this.audioCacheService));
        }
        else {
            final EpisodeAdapter episodeAdapter = (EpisodeAdapter)this.episodeList.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    episodeAdapter.setAudioCache(this.audioCacheService);
                }
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.startPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.startPlayPending = false;
        }
    }

    /**
     * Starts from the sequential mode. expandPlaylist, onCreate and PlaylistManagerReceiver copy
     * its result onto each playlist they build or adopt.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 when nothing was saved, and
     * scrolls the list there.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state name and current index, in one synchronous commit. Nothing is stored until
     * the layout manager exists.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.state.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as the screen's. prev, next and
     * AudioServiceReceiver use it to choose between commanding the service and acting only locally
     * or ignoring the broadcast.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast25438_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return Podcast25438.sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no separate user grant, so the check passes
        // there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only a phone type of none counts as no radio; a device that returns no telephony manager is
     * treated as having one.
     */
    private boolean isCellularAvailable() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        boolean available = true;
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            available = false;
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        // Read-only media counts as not mounted here, while CacheSyncTask accepts both states.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for a progress view. Before the menu exists it only records the
     * request in progressWhenReady.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the request even when there is no menu item, so a later menu build does not show an
     * old spinner.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE command starts, with the
     * same file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.action.SAVE", null, this, Podcast25438_PlaylistManager.class);
        intent.putExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.FILENAME", "Podcast25438_playlist.json");
        Podcast25438_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the write-settings screen opened by requestSettingsPermission. Once access is
        // granted, the parked request continues into setRingtoneWithPermission, which may still
        // ask for storage permission. If access was refused, the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Transport controls dispatched by view id. A null view, or an id that matches no control,
        // does nothing.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Hands the playlist to the service and plays its current index, or index 0 when there
            // is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, this.audioService.getClass());
                intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the command goes to the service. Otherwise only
            // the local cursor moves and the rows redraw; without a playlist a long toast reports
            // it, 1 being Toast.LENGTH_LONG.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPrevAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.ChangeReason.MANUAL);
                final RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.getString(R.string.audio_shuffle_is_on);
            }
            else {
                this.getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap moves one step through OFF, ONE_TRACK and ALL_TRACKS and back to OFF,
            // announcing the new mode. Without a playlist the cycle starts from OFF, so the first
            // tap sets ONE_TRACK.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the list, restores dialog and status state, reads the auto-play request and obtains
     * a playlist. When the manager is idle, an expandable playlist is loaded from its file and any
     * other is built here from resources. When the manager is already loading or expanding, that
     * run's broadcast delivers the list, and only the flags and spinner are set here.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Fetched before onStart registers any receiver with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance((Context)this);
        this.setToolbarTitle(R.string.Podcast25438_activity_title);
        this.episodeList = (RecyclerView)this.findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes never change the size of the list
        // view itself.
        this.episodeList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.episodeList.setLayoutManager(this.layoutManager);
        // The field survives only as long as this instance, so -1 means the color still has to be
        // read.
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getColor((Context)this);
        }
        // The local flag also becomes true when a fetch was in progress at save time, which the
        // field alone does not record. Either flag makes the load below use a maximum age of 0.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys must match those written in onSaveInstanceState, including the spelling
            // LastBad7Html.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.showTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no particular track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startPlayPending = false;
        if (!Podcast25438_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While the details dialog was showing or being fetched,
                // 0 is passed instead.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander((Context)this);
                playlistExpander.source = "Podcast25438/podcast_playlist_0";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.EMPTY;
                final Resources resources = this.getResources();
                final String[] files = resources.getStringArray(R.array.Podcast25438_track_files);
                final String[] titles = resources.getStringArray(R.array.Podcast25438_track_titles);
                final String[] descriptions = resources.getStringArray(R.array.Podcast25438_track_descriptions);
                final String[] types = resources.getStringArray(R.array.Podcast25438_track_types);
                playlistExpander.items = null;
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.EMPTY;
                fill: {
                    // All four arrays must exist and have the same length; otherwise items stays
                    // null and the playlist is still built and marked done. Example: 5 files and 4
                    // titles leave items null.
                    if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                        playlistExpander.items = new ArrayList<>(files.length);
                        for (int length = files.length, j = 0; j < length; ++j) {
                            // A cancelled state breaks out of the labelled block, which skips the
                            // timestamp and the DONE state.
                            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break fill;
                            }
                            // valueOf throws IllegalArgumentException for a type string that names
                            // no TrackType constant.
                            final AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(types[j]);
                            final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[j];
                            itemBuilder.title = titles[j];
                            itemBuilder.description = descriptions[j];
                            itemBuilder.type = trackType;
                            playlistExpander.items.add(itemBuilder.build());
                        }
                    }
                    playlistExpander.timestamp = System.currentTimeMillis();
                    playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                playlistExpander.updateMode = Playlist.UpdateMode.MANUAL;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = "cloud.torviria.alqaryamralkazmy.Podcast25438_Episode";
                this.playlist = playlistExpander.build();
                this.refreshAdapter();
            }
        }
        else {
            // A fresh start reads the expandable flag itself; after recreation the values restored
            // from the bundle are kept.
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this);
                this.playlistIsExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Podcast25438_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Recorded once at creation.
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs. Id 2 shows the track details, filled in onPrepareDialog from the trackInfo
     * fields; id 3 is an indeterminate progress dialog shown while a fetch runs. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialogInterface, final int n) {
                                // OK and cancel both clear the flag, so onSaveInstanceState no
                                // longer records the dialog as showing or saves its scroll offset.
                                Podcast25438.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialogInterface) {
                                Podcast25438.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, forgets its item and
                        // removes the dialog. When no task is stored, cancel does nothing more.
                        if (Podcast25438.this.trackInfoTask != null) {
                            Podcast25438.this.trackInfoTask.cancel(true);
                            Podcast25438.this.trackInfoTask = null;
                            Podcast25438.this.gettingTrackInfoItem = null;
                            Podcast25438.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) shows its
     * heading, divider and text when its value is non-empty, and hides all three otherwise;
     * visibility 0 is View.VISIBLE and 8 is View.GONE. For dialog 3 it starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out. trackInfoScrollY is 0 after a fresh fetch and the saved
                            // value after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast25438.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams get stream metadata instead of file tags. A URI equal to
                // lastBadHtml skips the query and shows the item with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfoLoaded(final StreamMetadata metadata) {
                                Podcast25438.this.showTrackInfo(item, metadata);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                // Shared by the asset and URL lookups. It clears the fetch state, closes the
                // progress dialog, uses the item's title when the tags carry none, and opens the
                // details with no stream section.
                final TagTaskListener tagListener = new TagTaskListener() {
                    @Override
                    public void onTagsLoaded(final String title, final String album, final String artist, final String year) {
                        Podcast25438.this.trackInfoTask = null;
                        Podcast25438.this.gettingTrackInfoItem = null;
                        Podcast25438.this.removeDialog(3);
                        Podcast25438.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Podcast25438.this.trackInfoAlbum = album;
                        Podcast25438.this.trackInfoArtist = artist;
                        Podcast25438.this.trackInfoYear = year;
                        Podcast25438.this.trackInfoShoutcast = "";
                        Podcast25438.this.trackInfoDescription = item.description;
                        Podcast25438.this.trackInfoScrollY = 0;
                        Podcast25438.this.showingTrackInfo = true;
                        Podcast25438.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    final AssetTagTask assetTagTask = new AssetTagTask(tagListener);
                    this.trackInfoTask = assetTagTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist.folder;
                        // Assets sit under the playlist folder when one is set: folder pod and uri
                        // ep1.mp3 open pod/ep1.mp3, while an empty or null folder opens ep1.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTagTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast25438.this.showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read from its URI.
                final UrlTagTask urlTagTask = new UrlTagTask(tagListener);
                this.trackInfoTask = urlTagTask;
                urlTagTask.execute(new String[] { item.uri });
                return;
            }
            // With no item there is nothing to fetch; the progress dialog is removed through a
            // post rather than during this callback.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast25438.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The jump-to-current item is visible only when the service plays this list and the list has a
     * current index. onServiceConnected and the playlist receiver invalidate the menu, so this
     * runs again after each change.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null) {
                if (this.audioService != null) {
                    final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    visible = (samePlaylist && currentIndex != -1);
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareAvailable) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Its stored reference lets the
        // show and hide methods swap its action view, and a spinner requested before the menu
        // existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handled items return true, and an intent set by a case is started once after the switch. The
     * shuffle items, and the repeat items when there is no playlist, fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // The jump needs a playlist, a service playing that same list and a current index;
                // any gap shows no_current_track.
                if (this.playlist == null || this.audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (!samePlaylist || currentIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                // CLEAR_TOP reuses an episode screen already on the stack. The playlist goes
                // through the manager's static slot and only the index travels in the intent.
                intent = new Intent(this, Podcast25438_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast25438_PlaylistManager.setCurrentPlaylist(this.playlist);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // While the service is active, the text is its now-playing text, skipped when
                // empty or equal to no_track, followed by the current item's URI. Otherwise it
                // comes from the list's current item. An empty result falls back to listening_to
                // with the theme label.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String listeningText;
                if (shareText.length() == 0) {
                    listeningText = this.getString(R.string.listening_to, ThemeHelper.getLabel(this, this.themeColor));
                }
                else {
                    listeningText = shareText;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll row is saved before the expansion, so refreshAdapter can restore it
                // when the expanded list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }
        if (intent != null) {
            this.startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row is saved here so refreshAdapter can scroll back to it after the list is rebuilt
        // or the screen returns.
        this.saveScrollPosition();
        this.retainingConfig = false;
    }

    /**
     * Request codes 1, 2 and 3 are the pending codes setRingtoneWithPermission passed to
     * requestPermissions, so each maps back to its sound type while the pending index still names
     * the track. The pending pair is cleared afterwards for every code, including ones handed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grant array means the request was interrupted and is treated as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Returning to an expandable playlist re-reads it according to the manager's stored status.
     * EXPANDED expands again from resources, and SAVED reloads the file with a 24-hour maximum
     * age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.resetSession();
            final PlaylistStatus status = Podcast25438_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live dialog view only
     * while the details are showing; otherwise it is not written and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadBanner((Context)this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with a START intent, then starts and binds the cache service. If the
     * cache service is still bound from before, its caches are selected again instead. Each
     * receiver is registered only when its field is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read from the preferences on every start.
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            this.serviceBinding = true;
            final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            final Intent intent2 = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent2);
            // The cache service is started as well as bound so it keeps running after the unbind
            // in onStop.
            this.bindService(intent2, this.audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            // The same switch-then-merge order as in the cache connection.
            if (this.audioCacheBound && this.audioCacheService != null) {
                this.audioCacheService.switchCache("audio_cache.dat");
                this.audioCacheService.loadAndMerge("Podcast25438_cache.dat");
            }
        }
        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("cloud.torviria.alqaryamralkazmy.broadcast.STATE_CHANGED");
            intentFilter2.addAction("cloud.torviria.alqaryamralkazmy.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("cloud.torviria.alqaryamralkazmy.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("cloud.torviria.alqaryamralkazmy.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("cloud.torviria.alqaryamralkazmy.broadcast.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("cloud.torviria.alqaryamralkazmy.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("cloud.torviria.alqaryamralkazmy.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
    }

    /**
     * Undoes onStart in a fixed order: save the playlist, cancel the sync pass, unbind the audio
     * service, detach the cache from the adapter, save the cache and unbind its service,
     * unregister the receivers, and drop cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding; expandPlaylist asks
        // for the expanded result to be saved.
        if (this.playlistIsExpandable && !Podcast25438_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is released as well.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        final EpisodeAdapter episodeAdapter = (EpisodeAdapter)this.episodeList.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setAudioCache((AudioCacheApi) null);
        }
        // Runs while the service reference is still set, since it is nulled just below.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheBinding) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // With seekBar null, the progress runnable and position broadcasts update nothing until
        // the views are found again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled, and the item and service reference are dropped
        // before the superclass runs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions mean no row and are ignored. The episode screen gets the index as
     * TRACK_INDEX and the playlist through the manager's static slot, and is opened through
     * AdManager.launch.
     */
    @Override
    public void onEpisodeClicked(final int position) {
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast25438_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast25438_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.launch(this, new ActivityLaunch(this, intent));
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action and the
     * row position as its item id, which onContextItemSelected reads back. Group ids: 11 download
     * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete, 4 share.
     */
    @Override
    public void onCreateEpisodeMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only the share entry can be added.
        if (this.audioCacheService != null) {
            // A downloadable remote item that is not yet in the cache gets the download menu.
            // Anything else (local, not downloadable, already cached or null) gets the playback
            // menu further down.
            final boolean offersDownload = item != null && item.isDownloadable() && !item.isLocal() && !this.audioCacheService.isAvailable(item.uri);
            if (offersDownload) {
                CacheItem.CacheStatus status;
                if (downloadEnabled) {
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing. The combined download-and-play entry is also left out while it
                    // streams.
                    final boolean canDownload = this.audioCacheService != null && (status = this.audioCacheService.getCacheStatus(item.uri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (this.audioCacheService.getCacheStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                final boolean downloading = this.audioCacheService != null && this.audioCacheService.getCacheStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (downloading) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                final boolean canStream = this.audioCacheService != null && (status = this.audioCacheService.getCacheStatus(item.uri)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Pause needs this row to be the service's current track while it plays. Stop also
                // accepts paused, and rewind appears only when the service reports a position
                // above 0.
                final boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                if (isCurrentTrack && this.audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // For other rows, rewind appears only when the cache holds a positive saved
                    // position: 30000 adds it, 0 does not.
                    final int cacheProgress = this.audioCacheService.getCacheProgress(item.uri);
                    if (cacheProgress > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                // The playlist's recorded state decides here: play unless this is the current
                // track and it is playing, pause while playing or preparing, stop unless stopped,
                // and delete only for items the cache holds.
                final boolean isCurrentTrack = this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
                final AudioService.State state = this.playlist.state;
                if (!isCurrentTrack || state != AudioService.State.Playing) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.State.Stopped) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    final int cacheProgress = this.audioCacheService.getCacheProgress(item.uri);
                    if (cacheProgress > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && this.audioCacheService.isAvailable(item.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (this.shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row position set in onCreateEpisodeMenu, so -1 goes to the superclass.
     * Groups 1 to 3 start a ringtone, notification or alarm request, going through
     * requestSettingsPermission first when settings cannot be written. Handled groups return true
     * even when their flag or guard stopped them.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestSettingsPermission(2, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestSettingsPermission(3, itemId);
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestSettingsPermission(1, itemId);
                    }
                    break;
                }
                break;
            }
            // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.gettingTrackInfoItem = item;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Without a bound cache service the deletion is sent as a DELETE command
                        // instead.
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                        else {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Stream has no body and falls through to play, so both start the track through
            // playTrack.
            case 14: {
            }
            case 15: {
                this.playTrack(itemId);
                buildAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 17: {
                // Stop and pause act only on the service's current track of this list, and flag
                // the playlist as changed before sending the command.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistChanged(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setPlaylistChanged(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case 18: {
                boolean rewound = false;
                // Rewind seeks the service to 0 when this row is current, and in either case
                // zeroes the cached progress that playTrack sends as SEEK_TO. Rows redraw only
                // when something was rewound.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setPlaylistChanged(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                }
                if (rewound) {
                    final RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // Download and play. A pending play intent with a fresh request code is queued
                    // with the download, and a null pending intent ends in an error toast. Without
                    // a bound cache service the same request goes out as a DOWNLOAD command with
                    // the AUTOPLAY extras.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(item.uri, false, true, playIntent);
                            }
                            else {
                                final Intent intent2 = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", item.uri);
                                intent2.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", true);
                                intent2.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(intent2);
                            }
                            buildAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    // A plain download without autoplay, through the bound service or a DOWNLOAD
                    // command.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent3 = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", item.uri);
                            intent3.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", false);
                            this.startService(intent3);
                        }
                        else {
                            this.audioCacheService.startDownload(item.uri, false);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // Share uses the same listening text as the share menu item. It toasts when the
                // playlist or item is missing, and starts the send intent only when one was built.
                if (this.shareEnabled) {
                    Intent chooser = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String listeningText = this.buildNowPlayingText(item);
                            if (listeningText.length() == 0) {
                                listeningText = this.getString(R.string.listening_to, ThemeHelper.getLabel(this, this.themeColor));
                            }
                            final Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                            chooser = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooser != null) {
                        this.startActivity(chooser);
                        break;
                    }
                    break;
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Applies the manager's results to the screen. Loaded and expanded playlists go through the
     * same steps: adopt the manager's playlist, reset repeat to OFF and set the current shuffle
     * mode, sync with the service, refresh the list and invalidate the menu. Only a load is saved
     * back, and only an expansion hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, because it compares the service's list
                // with the outgoing playlist. A service with no playlist also takes the new one.
                final boolean serviceTakesPlaylist = Podcast25438.this.audioService != null && (Podcast25438.this.audioService.getPlaylist() == null || Podcast25438.this.audioService.getPlaylist().isSameAs(Podcast25438.this.playlist));
                final Playlist.ShuffleMode shuffleMode = Podcast25438.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast25438_PlaylistManager.getCurrentPlaylist();
                // A null playlist in the manager's slot leaves the screen as it is.
                if (currentPlaylist != null) {
                    Podcast25438.this.playlist = currentPlaylist;
                    Podcast25438.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Podcast25438.this.playlist.shuffleMode = shuffleMode;
                    Podcast25438.this.syncWithServicePlaylist(Podcast25438.this.playlist);
                    Podcast25438.this.refreshAdapter();
                    Podcast25438.this.savePlaylist();
                    if (serviceTakesPlaylist) {
                        Podcast25438.this.audioService.setPlaylist(Podcast25438.this.playlist);
                        Podcast25438.this.audioService.playerType = 2;
                    }
                    Podcast25438.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources.
                Podcast25438.this.expandPlaylist();
            }
            else if ("cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceTakesPlaylist = Podcast25438.this.audioService != null && (Podcast25438.this.audioService.getPlaylist() == null || Podcast25438.this.audioService.getPlaylist().isSameAs(Podcast25438.this.playlist));
                final Playlist.ShuffleMode shuffleMode = Podcast25438.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast25438_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast25438.this.playlist = currentPlaylist;
                    Podcast25438.this.playlist.repeatMode = Playlist.RepeatMode.OFF;
                    Podcast25438.this.playlist.shuffleMode = shuffleMode;
                    Podcast25438.this.syncWithServicePlaylist(Podcast25438.this.playlist);
                    Podcast25438.this.refreshAdapter();
                    if (serviceTakesPlaylist) {
                        Podcast25438.this.audioService.setPlaylist(Podcast25438.this.playlist);
                        Podcast25438.this.audioService.playerType = 2;
                    }
                    Podcast25438.this.supportInvalidateOptionsMenu();
                }
                Podcast25438.this.hideRefreshProgress();
            }
            else if (!"cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Podcast25438.this.hideRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"cloud.torviria.alqaryamralkazmy.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "cloud.torviria.alqaryamralkazmy.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this screen's list. State
     * changes redraw the rows, position changes move the seek bar and time label, and errors
     * replace the title text; now-playing and track changes need no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast25438.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("cloud.torviria.alqaryamralkazmy.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.STATE");
                intent.getIntExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast25438.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.alqaryamralkazmy.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast25438.this.seekBar != null) {
                    // 0 when the extra is missing; the label follows the same value as the bar.
                    final int position = intent.getIntExtra("cloud.torviria.alqaryamralkazmy.extra.SEEK_POSITION", 0);
                    Podcast25438.this.seekBar.setProgress(position);
                    if (Podcast25438.this.currentTimeView == null) {
                        Podcast25438.this.currentTimeView = Podcast25438.this.findViewById(R.id.time_current);
                    }
                    if (Podcast25438.this.currentTimeView != null) {
                        Podcast25438.this.currentTimeView.setText(TimeFormat.formatMillis(position));
                    }
                }
            }
            else if (!"cloud.torviria.alqaryamralkazmy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (!"cloud.torviria.alqaryamralkazmy.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("cloud.torviria.alqaryamralkazmy.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Podcast25438.this.showTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes actions through nested negative tests. DOWNLOADED and ALREADY_IN_CACHE skip the inner
     * block and reach the final check, while every other action is handled inside it and returns.
     * Status changes redraw the rows, deletions toast only for URIs in this list, loading either
     * cache file reruns the sync and redraws, errors with text are toasted, and cancellations do
     * nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast25438.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (!"cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                if (!"cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DELETED".equals(action)) {
                        final String uri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                        // indexOfUri returning -1 means the deleted file belongs to another list,
                        // so no toast is shown.
                        if (uri != null && uri.length() > 0 && Podcast25438.this.playlist != null && Podcast25438.this.playlist.indexOfUri(uri) != -1) {
                            Toast.makeText(Podcast25438.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.LOADED".equals(action)) {
                            final String fileName = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
                            // Only the two files this screen selects and merges start a new sync;
                            // other cache files are ignored.
                            if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast25438_cache.dat"))) {
                                Podcast25438.this.cacheSyncTask = new CacheSyncTask();
                                if (Podcast25438.this.cacheSyncTask != null) {
                                    Podcast25438.this.cacheSyncTask.execute(new Void[0]);
                                }
                                final RecyclerView.Adapter adapter2 = Podcast25438.this.episodeList.getAdapter();
                                if (adapter2 != null) {
                                    adapter2.notifyDataSetChanged();
                                }
                            }
                        }
                        else if (!"cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.CANCELLED".equals(action)) {
                            if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR".equals(action)) {
                                final String errorMessage = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE");
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    Toast.makeText(Podcast25438.this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return;
                }
            }
            if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast25438.this.playlist != null) {
                    Podcast25438.this.playlist.indexOfUri(uri);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with storage and the player on a background thread, then redraws
     * the list if anything changed. Each pass is cancelled by onStop or by the next pass's
     * constructor, and both loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /** Cancels the task that this one replaces, so that onStop's cancel reaches every run. */
        CacheSyncTask() {
            if (Podcast25438.this.cacheSyncTask != null) {
                Podcast25438.this.cacheSyncTask.cancel(true);
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = Podcast25438.this.playlist;
            // Read once: onStop and onDestroy set these fields to null while a pass may still be
            // running.
            final AudioCacheService audioCacheService = Podcast25438.this.audioCacheService;
            final AudioService audioService = Podcast25438.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                final String externalStorageState = Environment.getExternalStorageState();
                // Both mounted and read-only mounted count, so pinned files on read-only media
                // stay pinned.
                final boolean mounted = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                final boolean connected = ConnectivityCheck.isConnectionAvailable();
                if (audioService != null) {
                    // When the service is not playing this list, AudioItem.empty() is used as the
                    // comparison item instead of the playing one.
                    final boolean isCurrentPlaylist = Podcast25438.this.playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = Podcast25438.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = Podcast25438.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameTrack(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A pinned entry loses its pin when storage is unmounted or its
                                // file is gone. An unpinned DOWNLOADED entry is pinned when its
                                // file is present and reset to NONE when not.
                                if (cacheItem.pinned) {
                                    if (!(mounted && Podcast25438.this.cachedFileExists(cacheItem.path))) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && Podcast25438.this.cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // A queued download resumes only while a connection is available
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING status on a row that is not the player's current track
                                // is set to STOPPED.
                                if (connected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !sameTrack)) {
                                    audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the status alone and skips to the next row.
                            if (isCurrentPlaylist && sameTrack) {
                                CacheItem.CacheStatus playStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setCacheStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player connected only the storage checks run, and a row counts as
                    // changed only when a pin or status was actually updated.
                    final int count = Podcast25438.this.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = Podcast25438.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (mounted && Podcast25438.this.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && Podcast25438.this.cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setCacheStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;

            // Redraws only when a pass changed something and was not cancelled by onStop or by a
            // newer pass; the list must still exist.
            if (!isCancelled() && changed.booleanValue() && Podcast25438.this.episodeList != null) {
                final RecyclerView.Adapter adapter = Podcast25438.this.episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
