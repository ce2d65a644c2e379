/*
 * An Android activity that shows one episode of a shared podcast playlist with play, pause, seek
 * and download-cache controls. In onStart it takes the playlist from Podcast25438_PlaylistManager
 * and binds to AudioService and AudioCacheService. It also registers three local broadcast
 * receivers, and onStop releases all of these again. Both services arrive asynchronously through
 * the two ServiceConnection callbacks, so playlist, audioService and audioCacheService may each be
 * null at any moment, and nearly every helper checks them first. User actions, connection
 * callbacks and broadcasts all funnel into shared helpers such as showTrack, refreshSeekBar,
 * setStatus and updateMenuItems, which redraw the screen from trackIndex and the two services.
 */
package cloud.torviria.alqaryamralkazmy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cloud.torviria.alqaryamralkazmy.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast25438_Episode extends AndromoActivity {
	/**
	 * Private and only assigned false in the static block. It gates the download entries in the
	 * context menu and the download, cancel and delete entries in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled;
	
	/**
	 * Shared by all instances; isParentReachable delegates to it.
	 */
	private static AndromoActivity.NavigationHelper parentChecker;
	
	static {
		Podcast25438_Episode.downloadsEnabled = false;
		parentChecker = new AndromoActivity.NavigationHelper();
	}
	
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped by the blink runnable on each tick so the elapsed-time text alternates between shown
	 * and hidden.
	 */
	private boolean statusBlinkVisible;
	private int toolbarColor;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Set when bindService has been called for the player even though onServiceConnected may not
	 * have run yet. It prevents a second bind in onStart and makes onStop unbind a pending
	 * connection too.
	 */
	private boolean playerBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Same role as playerBindRequested, for the cache service connection.
	 */
	private boolean cacheBindRequested;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private boolean serviceConnected;
	/**
	 * Position of this class in the parent class array, found once in onCreate; -1 while unknown
	 * or not listed.
	 */
	int parentIndex;
	/**
	 * Index into playlist of the episode on screen, -1 when none. It is saved under "Track" in
	 * onSaveInstanceState and compared against the service's currentTrackIndex to decide whether
	 * live playback belongs to this screen.
	 */
	private int trackIndex;
	private boolean showShare;
	private AudioService audioService;
	/**
	 * Mode passed to playOrDownload by the play button and the context menu's play entry; onStart
	 * replaces this default with the user's preference.
	 */
	private PlayMode streamMode;
	private final Handler handler;
	/**
	 * Colour applied to the control icons and texts by applyToolbarColor. This value stays in use
	 * when the theme gives no toolbar theme and no swatch arrives.
	 */
	private int toolbarTint;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private ServiceConnection audioConnection;
	private ServiceConnection audioCacheConnection;
	private BlinkTimer blinkController;
	private Runnable progressUpdater;
	
	public Podcast25438_Episode() {
		super();
		this.parentIndex = -1;
		this.trackIndex = -1;
		this.showShare = false;
		this.streamMode = PlayMode.STREAM;
		this.handler = new Handler();
		this.toolbarTint = 0xDFFFFFFF;
		this.playClickListener = new PlayClickListener();
		this.pauseClickListener = new PauseClickListener();
		// Reconciles the service's playlist with this screen's. If the service has none or an
		// empty one, ours is handed over. If both are the same, the service's instance is adopted
		// so its current index is shared. If they differ, ours replaces it only when the service
		// is not preparing, playing or paused, so a running episode from another list keeps
		// playing. Without a local playlist, the service's own is adopted when its player type and
		// owner match this class.
		this.audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// serviceRef.get() can yield null; the screen then stays unconnected and later
				// helpers see audioService as null.
				Podcast25438_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				if (Podcast25438_Episode.this.audioService == null) {
					return;
				}
				Podcast25438_Episode.this.serviceConnected = true;
				// Runs before the reconciliation below, so the seek bar reflects the service state
				// as it is at connection time.
				Podcast25438_Episode.this.refreshSeekBar();
				if (Podcast25438_Episode.this.playlist != null) {
					final Playlist servicePlaylist = Podcast25438_Episode.this.audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						Podcast25438_Episode.this.audioService.setPlaylist(Podcast25438_Episode.this.playlist);
						Podcast25438_Episode.this.audioService.playerType = 2;
					}
					else if (Podcast25438_Episode.this.playlist.isSameAs(servicePlaylist)) {
						Podcast25438_Episode.this.playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != AudioService.State.Preparing && servicePlaylist.state != AudioService.State.Playing && servicePlaylist.state != AudioService.State.Paused) {
						Podcast25438_Episode.this.audioService.setPlaylist(Podcast25438_Episode.this.playlist);
						Podcast25438_Episode.this.audioService.playerType = 2;
					}
					// The goto-current item depends on whether the service holds this playlist,
					// which may have just changed.
					Podcast25438_Episode.this.supportInvalidateOptionsMenu();
					// When the service is paused on exactly this episode, stopTimer starts the
					// blinking of the elapsed time, the same cue the paused broadcast gives.
					if (Podcast25438_Episode.this.audioService != null && Podcast25438_Episode.this.playlist.getCurrentIndex() == Podcast25438_Episode.this.trackIndex && Podcast25438_Episode.this.audioService.state == AudioService.State.Paused) {
						final AudioItem currentItem = Podcast25438_Episode.this.playlist.getCurrentItem();
						if (currentItem != null && currentItem.isSameAs(Podcast25438_Episode.this.audioService.getCurrentItem())) {
							Podcast25438_Episode.this.stopTimer();
						}
					}
				}
				else {
					final Playlist servicePlaylist = Podcast25438_Episode.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast25438_Episode.this.audioService.getPlayerType() == 2) {
						final String className = Podcast25438_Episode.this.getClass().getName();
						// Ownership matches either on the full class name or when the class name
						// contains the playlist's ownerName.
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
							Podcast25438_Episode.this.playlist = servicePlaylist;
							Podcast25438_Episode.this.showTrack(Podcast25438_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Podcast25438_Episode.this.serviceConnected = false;
				Podcast25438_Episode.this.audioService = null;
			}
		};
		// Points the cache service at the shared cache file and merges this podcast's own cache
		// into it before any status or progress is read. Status and saved progress of the shown
		// episode are then applied. Saved progress is skipped while the player is on this episode,
		// because the live position from refreshSeekBar is newer.
		this.audioCacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Podcast25438_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Podcast25438_Episode.this.cacheBound = true;
				if (Podcast25438_Episode.this.audioCacheService != null) {
					// This order matters: switchCache selects the shared file first, then
					// loadAndMerge adds this podcast's entries. onStart repeats both calls when
					// the service is already bound.
					Podcast25438_Episode.this.audioCacheService.switchCache("audio_cache.dat");
					Podcast25438_Episode.this.audioCacheService.loadAndMerge("Podcast25438_cache.dat");
					if (Podcast25438_Episode.this.playlist != null) {
						final AudioItem item = Podcast25438_Episode.this.playlist.getItem(Podcast25438_Episode.this.trackIndex);
						if (item != null) {
							Podcast25438_Episode.this.updateStatusFor(item.uri);
							final boolean playingThisTrack = Podcast25438_Episode.this.audioService != null
									&& Podcast25438_Episode.this.playlist.isSameAs(Podcast25438_Episode.this.audioService.getPlaylist())
									&& Podcast25438_Episode.this.audioService.currentTrackIndex == Podcast25438_Episode.this.trackIndex;
							if (!playingThisTrack) {
								Podcast25438_Episode.this.restoreProgress(item.uri);
							}
						}
						Podcast25438_Episode.this.updateMenuItems();
					}
				}
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Podcast25438_Episode.this.cacheBound = false;
				Podcast25438_Episode.this.audioCacheService = null;
			}
		};
		// Each run toggles the elapsed-time text between View.VISIBLE (0) and View.INVISIBLE (4).
		// The BlinkTimer decides when it runs. Before timeCurrentText has been looked up, a run
		// does nothing.
		this.blinkController = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Podcast25438_Episode.this.timeCurrentText != null) {
					Podcast25438_Episode.this.timeCurrentText.setVisibility(Podcast25438_Episode.this.statusBlinkVisible ? 0 : 4);
					Podcast25438_Episode.this.statusBlinkVisible = !Podcast25438_Episode.this.statusBlinkVisible;
				}
			}
		});
		// Polls the player once a second. It copies the position into the seek bar only when the
		// service holds this playlist on this episode. It reposts itself on the seek bar only
		// while playing, so pause, stop or a missing service or seek bar ends the loop.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Podcast25438_Episode.this.seekBar != null && Podcast25438_Episode.this.audioService != null) {
					if (Podcast25438_Episode.this.audioService.isPlaying() || Podcast25438_Episode.this.audioService.isPaused()) {
						final boolean playingThisTrack = Podcast25438_Episode.this.playlist != null
								&& Podcast25438_Episode.this.playlist.isSameAs(Podcast25438_Episode.this.audioService.getPlaylist())
								&& Podcast25438_Episode.this.audioService.currentTrackIndex == Podcast25438_Episode.this.trackIndex;
						if (playingThisTrack) {
							final int position = Podcast25438_Episode.this.audioService.getPosition();
							// A position of zero or less is shown as the start, "0:00", rather
							// than being formatted.
							if (position > 0) {
								Podcast25438_Episode.this.seekBar.setProgress(position);
								Podcast25438_Episode.this.setCurrentTime(TimeFormat.formatMillis(position));
							}
							else {
								Podcast25438_Episode.this.seekBar.setProgress(0);
								Podcast25438_Episode.this.setCurrentTime("0:00");
							}
						}
						if (Podcast25438_Episode.this.audioService.isPlaying()) {
							Podcast25438_Episode.this.seekBar.postDelayed(Podcast25438_Episode.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Lazy lookup; onStop clears the field, so the next call after a restart finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}
	
	/**
	 * Prefers the cache service's status and uses fallback only when that status is NONE or no
	 * cache service is bound. For example, DOWNLOADED with fallback PLAYING gives DOWNLOADED,
	 * while NONE with fallback PLAYING gives PLAYING.
	 */
	private CacheStatus resolveCacheState(final String file, final CacheStatus fallback) {
		CacheStatus status;
		if (this.audioCacheService != null) {
			status = this.audioCacheService.getCacheStatus(file);
		}
		else {
			status = CacheStatus.NONE;
		}
		if (status != CacheStatus.NONE) {
			return status;
		}
		return fallback;
	}
	
	/**
	 * A color of -1 means "take the tint from the theme": the toolbar_theme attribute is resolved
	 * and its tint colour used. If that attribute is absent, the previous toolbarTint is kept. Any
	 * other value is used as is. The tint goes onto the play and pause icons with SRC_IN, so only
	 * their shape is coloured, and onto the time, status, track and date texts.
	 */
	private void applyToolbarColor(final int color) {
		if (color == -1) {
			final int themeRes = ThemeUtils.getAttributeResource(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, themeRes));
			}
		}
		else {
			this.toolbarTint = color;
		}
		final int toolbarTint = this.toolbarTint;
		final ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(toolbarTint);
		}
		final TextView statusView = (TextView) this.findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(toolbarTint);
		}
		final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(toolbarTint);
		}
		final TextView trackView = (TextView) this.findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(toolbarTint);
		}
		final TextView dateView = (TextView) this.findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(toolbarTint);
		}
	}
	
	/**
	 * Starting the service as well as binding lets playback continue after onStop unbinds. Binding
	 * happens only when not yet connected; an existing connection just gets its seek bar
	 * refreshed.
	 */
	private void startAndBind(final Intent intent) {
		this.startService(intent);
		if (!this.serviceConnected) {
			this.playerBindRequested = true;
			this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}
		else {
			this.refreshSeekBar();
		}
	}
	
	/**
	 * Adds at most one entry per id, so reaching the same id from two branches of
	 * onCreateContextMenu leaves a single item.
	 */
	private static void addMenuItem(final ContextMenu contextMenu, final int itemId, final int titleRes) {
		if (contextMenu.findItem(itemId) == null) {
			contextMenu.add(0, itemId, 0, titleRes);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other status shows its own label from
	 * getLabel.
	 */
	private void setStatus(final CacheStatus status) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				this.statusText.setText(status.getLabel(this));
			}
			else {
				this.statusText.setText("");
			}
		}
	}
	
	/**
	 * Chooses how the shown episode is played. Local files and bundled resources are sent straight
	 * to the player. For remote, non-live items, a cached copy is played if present; otherwise
	 * STREAM mode streams it and any other mode starts a download. Live streams and other items
	 * fall through without action. Nothing happens if trackIndex is not valid for the playlist.
	 */
	private void playOrDownload(final PlayMode mode) {
		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			// The service gets this playlist before the PLAY intent is sent, so the track index in
			// the intent refers to the same list.
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setActive(true);
			}
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				if (!item.isLocalFile() && !item.isResource()) {
					if (!item.isLiveStream() && item.isRemote()) {
						// Remote items need the cache service to decide between cached play,
						// streaming and download; without it only an error toast appears.
						if (this.audioCacheService != null) {
							if (this.audioCacheService.isAvailable(item.uri)) {
								final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
								// Playback resumes at the seek bar's position in milliseconds. The
								// same value is stored as cache progress so later screens restore
								// it.
								final int position = this.getSeekPosition();
								intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.SEEK_TO", position);
								this.audioCacheService.setCacheProgress(item.uri, position);
								// Shows STREAMING only if the player is already streaming this
								// same file, otherwise PLAYING, because the cached copy is what
								// will play.
								this.setStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
								this.startAndBind(intent);
								return;
							}
							if (mode == PlayMode.STREAM) {
								final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
								intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", this.trackIndex);
								intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
								final int position = this.getSeekPosition();
								intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.SEEK_TO", position);
								this.audioCacheService.setCacheProgress(item.uri, position);
								// In stream mode the reverse holds: the label is PLAYING only if
								// the player is already on the cached copy of this file, otherwise
								// STREAMING.
								this.setStatus(this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
								this.startAndBind(intent);
								return;
							}
							// Reached when the mode is not STREAM and the file is not cached.
							// isDownloadable is false while the file is queued, downloading,
							// downloaded or playing, and in those cases nothing is started.
							if (this.isDownloadable(item.uri)) {
								final String url = item.uri;
								if (url != null && url.length() > 0) {
									// Downloads need external storage. Without it a long toast is
									// shown (duration constant 1 is Toast.LENGTH_LONG) and nothing
									// is queued.
									if (StorageUtils.isExternalStorageAvailable()) {
										this.audioCacheService.setCacheProgress(item.uri, this.getSeekPosition());
										// The saved progress is written first, so a download that
										// autoplays can start from the position the user had
										// selected.
										if (!this.audioCacheService.startDownload(url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, 1).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, 1).show();
								}
								return;
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, 1).show();
						}
					}
				}
				else {
					// Local files and bundled resources have no cache or stream decision to make,
					// so they always go straight to the player with status PLAYING.
					final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
					final int position = this.getSeekPosition();
					intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.SEEK_TO", position);
					if (this.audioCacheService != null) {
						this.audioCacheService.setCacheProgress(item.uri, position);
					}
					this.setStatus(CacheStatus.PLAYING);
					this.startAndBind(intent);
				}
			}
		}
	}
	
	/**
	 * With playing true, the play button becomes View.GONE (8) and pause becomes VISIBLE (0). The
	 * surrounding buttons container then pauses on click, and the reverse applies when not
	 * playing.
	 */
	private void setControlsPlaying(final boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(playing ? 8 : 0);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(!playing ? 8 : 0);
		}
	}
	
	/**
	 * A file may be downloaded in any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
	 * Without a bound cache service the answer is always false.
	 */
	private boolean isDownloadable(final String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		final CacheStatus status = this.audioCacheService.getCacheStatus(file);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING;
	}
	
	/**
	 * Makes index the shown episode and redraws all its views. An index with no item leaves
	 * trackIndex and the screen unchanged.
	 */
	private void showTrack(final int index) {
		if (this.playlist != null) {
			final AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				final String title = item.title;
				final String description = item.description;
				String dateText = "";
				// A parseable date is shown relative to now with a minimum resolution of one
				// minute (60000 ms); an unparseable one is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					final Date date = DateParser.parse(item.date);
					final Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
					}
					else {
						dateText = item.date;
					}
				}
				final TextView titleView = (TextView) this.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}
				final TextView trackView = (TextView) this.findViewById(R.id.track_text);
				if (this.trackIndex != -1 && this.playlist != null) {
					// The counter is one-based. For example, trackIndex 2 in a 10-item playlist is
					// formatted from 3 and 10 by the x_of_y string.
					final String trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(0);
					}
				}
				else if (trackView != null) {
					trackView.setVisibility(8);
				}
				final TextView dateView = (TextView) this.findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(0);
					}
				}
				else if (dateView != null) {
					dateView.setVisibility(8);
				}
				final TextView descriptionView = (TextView) this.findViewById(R.id.description_text);
				if (descriptionView != null) {
					descriptionView.setText(description == null ? this.getString(R.string.no_description) : description);
				}
				final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				final View artistLine = this.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) this.findViewById(R.id.artist_text);
				// artist is a constant empty string here, so only the hiding branch below takes
				// effect.
				final String artist = "";
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(0);
					}
					if (artistLine != null) {
						artistLine.setVisibility(0);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(0);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(8);
					}
					if (artistLine != null) {
						artistLine.setVisibility(8);
					}
					if (artistView != null) {
						artistView.setVisibility(8);
					}
				}
				this.updateStatusFor(item.uri);
				// A progress bar left from another episode is hidden unless this file is
				// downloading right now.
				if (this.getCacheStatusFor(item.uri) != CacheStatus.DOWNLOADING) {
					this.hideDownloadProgress();
				}
				// Saved cache progress is applied before the seek bar's maximum is set from the
				// item's duration.
				this.restoreProgress(item.uri);
				// The item duration is in seconds and the seek bar works in milliseconds, so 1800
				// s becomes a maximum of 1,800,000 ms. This matches the millisecond positions the
				// service and cache report. A duration of 0 leaves the previous maximum and total
				// time.
				if (item.duration > 0) {
					this.setTotalTime(TimeFormat.formatSeconds(item.duration));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(item.duration * 1000);
					}
				}
				this.updateGotoItem();
				this.updateMenuItems();
				this.updatePlaybackState();
				this.getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ParentLabels.get(this, this.parentIndex)).append(")");
			}
		}
	}
	
	/**
	 * True when the service holds this playlist, whichever of its episodes it is on.
	 */
	private boolean isPlaylistActive() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	private boolean isDownloading(final String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		return this.audioCacheService.getCacheStatus(file) == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Compares the playlist's own current index, not the service's, with the shown episode.
	 */
	private boolean isShowingCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}
	
	private boolean isQueuedOrDownloading(final String file) {
		if (this.audioCacheService == null) {
			return false;
		}
		final CacheStatus status = this.audioCacheService.getCacheStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * True when the service holds this playlist and sits on this exact episode, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
				&& this.audioService.currentTrackIndex == this.trackIndex;
	}
	
	/**
	 * getCurrentFile returns "" when no episode is shown, so the length check keeps null and empty
	 * strings from matching.
	 */
	private boolean isCurrentFile(final String file) {
		return file != null && file.length() > 0 && file.equals(this.getCurrentFile());
	}
	
	private CacheStatus getCacheStatusFor(final String file) {
		if (this.audioCacheService != null) {
			return this.audioCacheService.getCacheStatus(file);
		}
		return CacheStatus.NONE;
	}
	
	/**
	 * Acts only when the player is on this episode, so a pause click never stops another episode.
	 * The cache status is marked PAUSED before the PAUSE intent is sent.
	 */
	private void pausePlayback() {
		if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
				&& this.audioService.currentTrackIndex == this.trackIndex) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setCacheStatus(this.getCurrentFile(), CacheStatus.PAUSED);
			}
			this.startService(new Intent("cloud.torviria.alqaryamralkazmy.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}
	
	/**
	 * Position in milliseconds, or 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition() {
		if (this.getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}
	
	private void setStatusText(final String text) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}
	
	/**
	 * Returns the shown episode's uri, which is also the key for every cache lookup, or "" when
	 * there is no playlist or item.
	 */
	private String getCurrentFile() {
		if (this.playlist != null) {
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	/**
	 * Without a bound cache service the status line is left as it is.
	 */
	private void updateStatusFor(final String file) {
		if (this.audioCacheService != null) {
			this.setStatus(this.audioCacheService.getCacheStatus(file));
		}
	}
	
	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(8);
		}
	}
	
	/**
	 * Only a positive saved progress is applied, so a value of 0 leaves whatever the seek bar
	 * already shows.
	 */
	private void restoreProgress(final String file) {
		if (this.audioCacheService != null) {
			final int progress = this.audioCacheService.getCacheProgress(file);
			if (progress > 0 && this.getSeekBar() != null) {
				this.seekBar.setProgress(progress);
				this.setCurrentTime(TimeFormat.formatMillis(progress));
			}
		}
	}
	
	/**
	 * The goto-current item appears only when the service holds this playlist and its current
	 * episode differs from the one on screen. The menu is rebuilt only when the visibility
	 * actually changes.
	 */
	private void updateGotoItem() {
		if (this.gotoCurrentItem != null) {
			final boolean wasVisible = this.gotoCurrentItem.isVisible();
			final boolean visible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistActive() && !this.isShowingCurrentTrack();
			if (wasVisible != visible) {
				this.gotoCurrentItem.setVisible(visible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}
	
	private void setTotalTime(final String text) {
		if (this.timeTotalText == null) {
			this.timeTotalText = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.timeTotalText != null) {
			this.timeTotalText.setText(text);
		}
	}
	
	/**
	 * Download and cancel apply only to remote items not yet in the cache, delete to remote items in it. Without a cache
	 * service or playlist all three are hidden. The menu is rebuilt only if something changed.
	 */
	private void updateMenuItems() {
		boolean changed = false;
		// These items are recomputed from cache status here. supportInvalidateOptionsMenu then
		// makes the framework call onPrepareOptionsMenu, which sets them again with its own rules.
		if (this.audioCacheService != null && this.playlist != null) {
			final String currentFile = this.getCurrentFile();
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			// Computed once and shared by the download and cancel items.
			final boolean remoteNotCached = item != null && item.isRemote() && !this.audioCacheService.isAvailable(currentFile);
			if (this.downloadItem != null) {
				final boolean wasVisible = this.downloadItem.isVisible();
				final boolean visible = remoteNotCached && this.isDownloadable(currentFile);
				if (wasVisible != visible) {
					this.downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				final boolean wasVisible = this.cancelDownloadItem.isVisible();
				final boolean visible = remoteNotCached && this.isDownloading(currentFile);
				if (wasVisible != visible) {
					this.cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (this.deleteItem != null) {
				final boolean wasVisible = this.deleteItem.isVisible();
				final boolean visible = item != null && item.isRemote() && this.audioCacheService.isAvailable(this.getCurrentFile());
				if (wasVisible != visible) {
					this.deleteItem.setVisible(visible);
					changed = true;
				}
			}
		}
		else {
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed) {
			this.supportInvalidateOptionsMenu();
		}
	}
	
	private void setCurrentTime(final String text) {
		if (this.timeCurrentText == null) {
			this.timeCurrentText = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentText != null) {
			this.timeCurrentText.setText(text);
		}
	}
	
	/**
	 * Brings the controls in line with the player's current state. Playing refreshes the seek bar
	 * and its polling, stops the blinking and prefers the cache status over PLAYING. Paused blinks
	 * the time. Stopped resets progress to zero. Preparing shows "buffering" only for remote files
	 * that are not cached.
	 */
	private void updatePlaybackState() {
		if (this.audioService != null) {
			this.setControlsPlaying(this.audioService.isPlaying());
			final AudioService.State state = this.audioService.getState();
			if (state == AudioService.State.Playing) {
				this.refreshSeekBar();
				this.startTimer();
				this.setStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.PLAYING));
			}
			else if (state == AudioService.State.Paused) {
				this.stopTimer();
				this.setStatus(CacheStatus.PAUSED);
			}
			else if (state == AudioService.State.Stopped) {
				this.resetProgress();
				this.startTimer();
				this.setStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.STOPPED));
			}
			else if (state == AudioService.State.Preparing) {
				this.startTimer();
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(this.trackIndex);
					if (item != null && item.isRemote() && (this.audioCacheService == null || !this.audioCacheService.isAvailable(item.uri))) {
						this.setStatusText(this.getString(R.string.buffering));
					}
				}
			}
		}
	}
	
	/**
	 * Zeroes both the seek bar and the elapsed-time text.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again, since onStop clears the cached reference. When the
	 * player is prepared on this episode, the seek bar takes the live duration and position and
	 * starts the one-second poll if playing. Otherwise it shows the cached progress, or 0 when
	 * there is none.
	 */
	private void refreshSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null && this.audioService != null) {
			final boolean playingThisTrack = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
					&& this.audioService.currentTrackIndex == this.trackIndex;
			if (this.audioService.isPrepared() && playingThisTrack) {
				this.seekBar.setMax(this.audioService.getDuration());
				final int position = this.audioService.getPosition();
				String positionText;
				if (position > 0) {
					this.seekBar.setProgress(position);
					positionText = TimeFormat.formatMillis(position);
				}
				else {
					this.seekBar.setProgress(0);
					positionText = "0:00";
				}
				this.setCurrentTime(positionText);
				// The total time follows the player's duration in milliseconds here, unlike
				// showTrack, which uses the item's duration in seconds.
				final int duration = this.audioService.getDuration();
				this.setTotalTime(duration > 0 ? TimeFormat.formatMillis(duration) : "0:00");
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			}
			else {
				AudioItem item;
				if (this.playlist != null) {
					item = this.playlist.getItem(this.trackIndex);
				}
				else {
					item = null;
				}
				if (this.audioCacheService != null && item != null) {
					final int progress = this.audioCacheService.getCacheProgress(item.uri);
					String positionText;
					if (progress > 0) {
						this.seekBar.setProgress(progress);
						positionText = TimeFormat.formatMillis(progress);
					}
					else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTime(positionText);
				}
				else {
					this.seekBar.setProgress(0);
				}
			}
			// A fresh listener is installed on every refresh. Only user drags are handled.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
					// A drag seeks the player only when it is on this episode. It always updates
					// the time label and the cached progress, so a later play starts at the
					// dragged position through getSeekPosition.
					if (fromUser && Podcast25438_Episode.this.audioService != null) {
						if (Podcast25438_Episode.this.playlist != null
								&& Podcast25438_Episode.this.playlist.isSameAs(Podcast25438_Episode.this.audioService.getPlaylist())
								&& Podcast25438_Episode.this.audioService.currentTrackIndex == Podcast25438_Episode.this.trackIndex) {
							Podcast25438_Episode.this.audioService.seekTo(progress);
						}
						Podcast25438_Episode.this.setCurrentTime(TimeFormat.formatMillis(progress));
						if (Podcast25438_Episode.this.audioCacheService != null) {
							Podcast25438_Episode.this.audioCacheService.setCacheProgress(Podcast25438_Episode.this.getCurrentFile(), progress);
						}
					}
				}
				
				@Override
				public final void onStartTrackingTouch(final SeekBar bar) {
				}
				
				@Override
				public final void onStopTrackingTouch(final SeekBar bar) {
				}
			});
			// The pause control is shown only when the player is playing this very episode.
			this.setControlsPlaying(this.audioService.isPlaying() && playingThisTrack);
		}
	}
	
	/**
	 * Starts the BlinkTimer, which makes the elapsed time flash; it is called when playback of
	 * this episode is paused.
	 */
	private void stopTimer() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}
	
	/**
	 * Stops the blinking and forces the elapsed time visible (0 is View.VISIBLE). It needs
	 * timeCurrentText to have been found already, otherwise it does nothing.
	 */
	private void startTimer() {
		if (this.blinkController != null && this.timeCurrentText != null) {
			this.blinkController.stop();
			this.timeCurrentText.setVisibility(0);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast25438_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// The same array is searched in onCreate to find parentIndex.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Podcast25438_Episode.parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
	
	/**
	 * Ids 11 to 19 are the context menu entries added in onCreateContextMenu. Their titles are: 11
	 * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
	 * 18 rewind, 19 delete. Every other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			default: {
				return super.onContextItemSelected(menuItem);
			}
			case 15: {
				// Play uses the user's preferred mode, while stream forces PlayMode.STREAM.
				this.playOrDownload(this.streamMode);
				break;
			}
			case 14: {
				this.playOrDownload(PlayMode.STREAM);
				break;
			}
			case 16: {
				if (this.isPlayingCurrentTrack()) {
					this.pausePlayback();
				}
				return true;
			}
			// Rewind seeks the player to 0 and clears the saved progress of the playlist's current
			// episode. The seek bar is zeroed only if that episode is also the one shown.
			case 18: {
				if (this.isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						final AudioItem currentItem = this.playlist.getCurrentItem();
						if (currentItem != null) {
							this.audioCacheService.setCacheProgress(currentItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 17: {
				if (this.isPlaylistActive()) {
					this.startService(new Intent("cloud.torviria.alqaryamralkazmy.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				return true;
			}
			// Queues a download that autoplays through a PendingIntent built from this playlist
			// and index; RequestCodes.next supplies its request code. Without a bound cache
			// service the same request is sent as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY
			// and AUTOPLAY_INTENT extras.
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(this.trackIndex);
					if (item != null) {
						final PendingIntent playPendingIntent = Podcast25438.createPlayPendingIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next());
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(this.getCurrentFile(), false, true, playPendingIntent);
						}
						else {
							final Intent intent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", this.getCurrentFile());
							intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", true);
							intent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY_INTENT", playPendingIntent);
							this.startService(intent);
						}
						break;
					}
				}
				return true;
			}
			// A plain download with no autoplay, sent either directly or as a DOWNLOAD intent when
			// the cache service is not bound.
			case 12: {
				if (this.audioCacheService != null) {
					this.audioCacheService.startDownload(this.getCurrentFile(), false);
				}
				else {
					final Intent downloadIntent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", this.getCurrentFile());
					downloadIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
				}
				return true;
			}
			case 19: {
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				}
				else {
					final Intent deleteIntent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", this.getCurrentFile());
					this.startService(deleteIntent);
				}
				return true;
			}
			// Cancel works only through a bound cache service; otherwise the selection is consumed
			// without effect.
			case 13: {
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}
				return true;
			}
		}
		this.getActivityTitleForAnalytics();
		return true;
	}
	
	/**
	 * Sets up the view side only: it inflates the controls, wires the buttons and finds
	 * parentIndex. Playlist loading and service binding happen later in onStart.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Podcast25438_activity_title);
		// The controls layout is swapped into the stub before any control lookup.
		// setInflatedId(-1) (View.NO_ID) keeps the inflated view's own id, and a failed inflate
		// hides the stub.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		// Each control gets a context menu, so a long press on play, pause or their container
		// opens the audio menu built in onCreateContextMenu.
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			this.registerForContextMenu(this.playButton);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			this.registerForContextMenu(this.pauseButton);
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.registerForContextMenu(this.buttonsView);
		}
		if (this.parentIndex == -1) {
			// Position of this activity in the parent class list, or -1 if it is not listed.
			final int[] classArrays = { R.array.activity_000_classes };
			int foundIndex = -1;
			search:
			for (int arrayIndex = 0; arrayIndex < classArrays.length; ++arrayIndex) {
				final String[] stringArray = this.getResources().getStringArray(classArrays[arrayIndex]);
				final String prefix = this.getPackageName() + ".";
				for (int length = stringArray.length, classIndex = 0; classIndex < length; ++classIndex) {
					if ("cloud.torviria.alqaryamralkazmy.Podcast25438".equals(prefix + stringArray[classIndex])) {
						foundIndex = classIndex;
						break search;
					}
				}
			}
			this.parentIndex = foundIndex;
		}
		// The restored "Track" index is displayed later by onStart, once the playlist is loaded.
		if (bundle != null) {
			this.trackIndex = bundle.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				this.showTrack(this.trackIndex);
			}
		}
		if (this.playlist != null && this.trackIndex == -1) {
			final Intent intent = this.getIntent();
			if (intent != null) {
				final int index = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast25438_PlaylistManager.getCurrentPlaylist();
				this.showTrack(index);
			}
		}
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust playback
		// volume on this screen.
		this.setVolumeControlStream(3);
		this.applyToolbarColor(-1);
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
		if (contextMenu == null) {
			return;
		}
		contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a cache service or playlist the menu keeps only its header.
		if (this.audioCacheService != null && this.playlist != null) {
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			// Remote episodes that are not cached get download, cancel and stream entries. Pause
			// and stop appear only when the player is on this episode.
			if (item != null && item.isRemote() && !this.audioCacheService.isAvailable(this.getCurrentFile())) {
				if (Podcast25438_Episode.downloadsEnabled && this.isDownloadable(this.getCurrentFile())) {
					addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
				}
				if (this.isQueuedOrDownloading(this.getCurrentFile())) {
					addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
				}
				final String currentFile = this.getCurrentFile();
				boolean streamable = false;
				if (this.audioCacheService != null) {
					// Stream is offered only while the file is not already streaming, downloading,
					// downloaded, playing or paused.
					final CacheStatus status = this.audioCacheService.getCacheStatus(currentFile);
					streamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
				}
				if (streamable) {
					addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
				}
				if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (this.audioService == null) {
				if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
			}
			else {
				if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
					addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
				}
				if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
					addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
				}
				if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only once the seek bar has moved past zero.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
			}
			if (this.audioCacheService.isAvailable(this.getCurrentFile())) {
				addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Item references are kept so updateMenuItems and onPrepareOptionsMenu can toggle them later
	 * without looking them up again.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		// When share is kept it is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with
		// its icon; otherwise it is removed from the menu.
		if (this.showShare) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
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
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Called when this activity is reused for another episode. It adopts the manager's current
	 * playlist, if any, and shows the index from TRACK_INDEX; -1 keeps the current display.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			this.setIntent(intent);
			final Playlist currentPlaylist = Podcast25438_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.playlist = currentPlaylist;
			}
			final int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				this.showTrack(index);
			}
		}
	}
	
	/**
	 * Items that return true act on the spot. Only share and preferences break out of the switch
	 * to reach startActivity below.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		Intent intent = null;
		switch (menuItem.getItemId()) {
			default: {
				return super.onOptionsItemSelected(menuItem);
			}
			case R.id.download: {
				if (this.audioCacheService != null) {
					this.audioCacheService.startDownload(this.getCurrentFile(), false);
				}
				else {
					final Intent downloadIntent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", this.getCurrentFile());
					downloadIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}
				return true;
			}
			case R.id.delete: {
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				}
				else {
					final Intent deleteIntent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI", this.getCurrentFile());
					this.startService(deleteIntent);
				}
				return true;
			}
			case R.id.rewind: {
				if (this.isPlaylistActive()) {
					this.audioService.seekTo(0);
					if (this.audioCacheService != null && this.playlist != null) {
						final AudioItem currentItem = this.playlist.getCurrentItem();
						if (currentItem != null) {
							this.audioCacheService.setCacheProgress(currentItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			}
			// Jumps to the playlist's current episode. A toast explains whether there is no
			// current track or no playlist at all.
			case R.id.goto_current_track: {
				int messageRes;
				if (this.playlist != null) {
					final int currentIndex = this.playlist.getCurrentIndex();
					if (currentIndex != -1) {
						this.showTrack(currentIndex);
						return true;
					}
					messageRes = R.string.no_current_track;
				}
				else {
					messageRes = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageRes, 1).show();
				return true;
			}
			case R.id.stop: {
				if (this.isPlaylistActive()) {
					this.startService(new Intent("cloud.torviria.alqaryamralkazmy.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
				}
				return true;
			}
			// Builds "title (artist, album, date) uri" and leaves out the parts that are empty.
			// For example, title "Ep", artist "A", no album and a parseable date give "Ep (A,
			// <formatted date>) <uri>". Without playlist the activity title is shared, and without
			// an item an empty string. The result fills the listening_to text of a plain-text SEND
			// intent.
			case R.id.share: {
				final String empty = "";
				String shareText = this.getTitle().toString();
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(this.trackIndex);
					shareText = empty;
					if (item != null) {
						final String title = item.title;
						final String artist = item.artist;
						final String album = item.album;
						final String date = item.date;
						final boolean hasArtist = artist != null && artist.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;
						String heading;
						if (hasArtist || hasAlbum || hasDate) {
							String details = String.valueOf(title) + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum) {
									details = details + ", " + album;
								}
								if (hasDate) {
									final Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
									}
								}
							}
							else if (hasAlbum) {
								details = details + album;
								if (hasDate) {
									final Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
									}
								}
							}
							else if (hasDate) {
								final Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
								}
							}
							heading = details + ")";
						}
						else {
							heading = title;
						}
						shareText = heading + " " + item.uri;
					}
				}
				final Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
				intent = shareIntent;
				break;
			}
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}
		}
		this.startActivity(intent);
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The goto item is shown only when the service holds this playlist, the playlist has a
		// current episode, and that episode is not the one on screen.
		if (this.gotoCurrentItem != null) {
			if (this.playlist != null && this.audioService != null) {
				final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				final int currentIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
			}
			else {
				this.gotoCurrentItem.setVisible(false);
			}
		}
		// Download, cancel and delete appear only while downloadsEnabled is true and a cache
		// service and playlist exist; otherwise all three are hidden.
		if (Podcast25438_Episode.downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
			final String currentFile = this.getCurrentFile();
			final AudioItem item = this.playlist.getItem(this.trackIndex);
			final boolean remoteNotCached = item != null && item.isRemote() && !this.audioCacheService.isAvailable(currentFile);
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(remoteNotCached && this.isDownloadable(currentFile));
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(remoteNotCached && this.isQueuedOrDownloading(currentFile));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(item != null && item.isRemote() && this.audioCacheService.isAvailable(this.getCurrentFile()));
			}
		}
		else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back in onCreate so the same episode is shown after the activity is recreated.
		bundle.putInt("Track", this.trackIndex);
	}

	/**
	 * Loads the playlist if missing and shows the episode, preferring the restored trackIndex over
	 * the intent's TRACK_INDEX. It then binds both services, registers the receivers and refreshes
	 * the seek bar. Each step checks its flag or reference, so repeated start and stop cycles
	 * never bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (this.playlist == null) {
			this.playlist = Podcast25438_PlaylistManager.getCurrentPlaylist();
		}
		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				this.showTrack(this.trackIndex);
			}
			else {
				final Intent intent = this.getIntent();
				if (intent != null) {
					final int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						this.showTrack(index);
					}
				}
			}
		}
		this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
		// The player is only bound here, not started; startAndBind starts it when the user
		// actually plays.
		if (!this.serviceConnected && !this.playerBindRequested) {
			this.playerBindRequested = true;
			final Intent audioIntent = new Intent("cloud.torviria.alqaryamralkazmy.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			audioIntent.putExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 2);
			this.bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			final Intent cacheIntent = new Intent("cloud.torviria.alqaryamralkazmy.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(cacheIntent);
			// The cache service is both started and bound, so it survives this activity's unbind.
			this.bindService(cacheIntent, this.audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (this.cacheBound && this.audioCacheService != null) {
			// After a restart with the cache connection still alive, the cache files are
			// reselected and merged as in onServiceConnected.
			this.audioCacheService.switchCache("audio_cache.dat");
			this.audioCacheService.loadAndMerge("Podcast25438_cache.dat");
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and sets
		// the field back to null.
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("cloud.torviria.alqaryamralkazmy.broadcast.STATE_CHANGED");
			audioFilter.addAction("cloud.torviria.alqaryamralkazmy.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("cloud.torviria.alqaryamralkazmy.broadcast.POSITION_CHANGED");
			audioFilter.addAction("cloud.torviria.alqaryamralkazmy.broadcast.TRACK_CHANGED");
			audioFilter.addAction("cloud.torviria.alqaryamralkazmy.broadcast.ERROR");
			audioFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}
		if (this.fileDownloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory("android.intent.category.DEFAULT");
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
			}
		}
		if (this.audioCacheServiceReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
			}
		}
		// Runs even before either service connects, so the seek bar shows 0 until the connection
		// callbacks refresh it.
		this.refreshSeekBar();
	}
	
	/**
	 * Cache changes are saved while the service reference is still held, before it is cleared
	 * below.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
		// A bind still pending, or one whose service disconnected, is released as well.
		if (this.serviceConnected || this.playerBindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.playerBindRequested = false;
			this.audioService = null;
		}
		if (this.cacheBound || this.cacheBindRequested) {
			this.unbindService(this.audioCacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		// Cleared so the lazy lookups find the views again next time and nothing polls a view
		// across the stop.
		this.statusText = null;
		this.seekBar = null;
	}
	
	/**
	 * A background of -1 leaves the controls and header colours unchanged. The tint is passed on
	 * even then, and applyToolbarColor treats a tint of -1 as "use the theme's tint".
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int tintColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			final LinearLayout episodeHeader = (LinearLayout) this.findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(tintColor);
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Shared by the pause button and, while playing, the controls container, as chosen in
	 * setControlsPlaying.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View view) {
			Podcast25438_Episode.this.pausePlayback();
		}
	}
	
	/**
	 * Starts the shown episode in the user's preferred play mode.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View view) {
			Podcast25438_Episode.this.playOrDownload(Podcast25438_Episode.this.streamMode);
			Podcast25438_Episode.this.getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Reacts to cache broadcasts. Except for LOADED, which is matched by cache file name, every
	 * action is ignored unless its file extra equals the shown episode's uri.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILENAME");
				// Only the two cache files this screen loads trigger a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast25438_cache.dat"))) {
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					Podcast25438_Episode.this.hideDownloadProgress();
					Podcast25438_Episode.this.updateMenuItems();
					// A finished download and a file already in the cache are handled alike: the
					// progress bar is hidden and the status becomes DOWNLOADED.
					Podcast25438_Episode.this.setStatus(CacheStatus.DOWNLOADED);
					if (fromUri != null && Podcast25438_Episode.this.audioCacheService != null && Podcast25438_Episode.this.playlist != null) {
						// When the download finishes, the live position is stored as the cached
						// progress with status DOWNLOADED, so playback from the file resumes
						// there. Without a player on this file only the status is set.
						final int position = (Podcast25438_Episode.this.audioService != null && fromUri.equals(Podcast25438_Episode.this.audioService.getCurrentItem().uri)) ? Podcast25438_Episode.this.audioService.getPosition() : -1;
						if (position != -1) {
							Podcast25438_Episode.this.audioCacheService.setCacheProgressWithStatus(fromUri, position, CacheStatus.DOWNLOADED);
						}
						else {
							Podcast25438_Episode.this.audioCacheService.setCacheStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					// "deleted" is shown for 4500 ms. After that the status goes back to PLAYING
					// or PAUSED from the player, or to the file's cache status when the player is
					// idle or unbound.
					Podcast25438_Episode.this.setStatusText(context.getString(R.string.status_deleted));
					if (Podcast25438_Episode.this.handler != null) {
						Podcast25438_Episode.this.handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								if (Podcast25438_Episode.this.audioService != null) {
									if (Podcast25438_Episode.this.audioService.isPlaying()) {
										Podcast25438_Episode.this.setStatus(CacheStatus.PLAYING);
									}
									else if (Podcast25438_Episode.this.audioService.isPaused()) {
										Podcast25438_Episode.this.setStatus(CacheStatus.PAUSED);
									}
									else if (Podcast25438_Episode.this.audioCacheService != null) {
										Podcast25438_Episode.this.setStatus(Podcast25438_Episode.this.audioCacheService.getCacheStatus(Podcast25438_Episode.this.getCurrentFile()));
									}
								}
								else if (Podcast25438_Episode.this.audioCacheService != null) {
									Podcast25438_Episode.this.setStatus(Podcast25438_Episode.this.audioCacheService.getCacheStatus(Podcast25438_Episode.this.getCurrentFile()));
								}
								Podcast25438_Episode.this.updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast25438_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					Podcast25438_Episode.this.setStatus(CacheStatus.CANCELLED);
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.ERROR".equals(action)) {
				// Unlike the other cache actions, the error names its file in the FILE extra
				// rather than FROM_URI.
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						// A non-empty error message is shown verbatim; otherwise the generic ERROR
						// label is used.
						Podcast25438_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						Podcast25438_Episode.this.setStatus(CacheStatus.ERROR);
					}
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String file = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(Podcast25438_Episode.this.getCurrentFile())) {
					final String status = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be a CacheStatus constant name, since Enum.valueOf
						// throws for any other string.
						Podcast25438_Episode.this.setStatus(CacheStatus.valueOf(status));
						Podcast25438_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to player broadcasts: state changes, position updates, track changes and errors;
	 * now-playing text changes are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("cloud.torviria.alqaryamralkazmy.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.STATE");
				final int playerType = intent.getIntExtra("cloud.torviria.alqaryamralkazmy.extra.PLAYER_TYPE", 0);
				final AudioItem audioItem = (AudioItem) intent.getParcelableExtra("cloud.torviria.alqaryamralkazmy.extra.CURRENT_ITEM");
				// A state change for another player type, another playlist position or another
				// item resets this screen to idle: zero progress, the play control and a steady
				// time display.
				if (playerType != 2 || Podcast25438_Episode.this.playlist == null || audioItem == null || Podcast25438_Episode.this.playlist.getCurrentIndex() != Podcast25438_Episode.this.trackIndex || !audioItem.isSameAs(Podcast25438_Episode.this.playlist.getCurrentItem())) {
					Podcast25438_Episode.this.resetProgress();
					Podcast25438_Episode.this.setControlsPlaying(false);
					Podcast25438_Episode.this.startTimer();
					return;
				}
				// stateName must name an AudioService.State constant, since valueOf throws
				// otherwise.
				final AudioService.State state = AudioService.State.valueOf(stateName);
				Podcast25438_Episode.this.setControlsPlaying(state == AudioService.State.Playing);
				if (state == AudioService.State.Playing) {
					Podcast25438_Episode.this.refreshSeekBar();
					Podcast25438_Episode.this.startTimer();
					Podcast25438_Episode.this.setStatus(Podcast25438_Episode.this.resolveCacheState(Podcast25438_Episode.this.getCurrentFile(), CacheStatus.PLAYING));
				}
				else if (state == AudioService.State.Paused) {
					Podcast25438_Episode.this.stopTimer();
					Podcast25438_Episode.this.setStatus(CacheStatus.PAUSED);
				}
				else if (state == AudioService.State.Stopped) {
					Podcast25438_Episode.this.resetProgress();
					Podcast25438_Episode.this.startTimer();
					Podcast25438_Episode.this.setStatus(Podcast25438_Episode.this.resolveCacheState(Podcast25438_Episode.this.getCurrentFile(), CacheStatus.STOPPED));
				}
				else if (state == AudioService.State.Preparing) {
					Podcast25438_Episode.this.startTimer();
					if (Podcast25438_Episode.this.playlist != null) {
						final AudioItem item = Podcast25438_Episode.this.playlist.getItem(Podcast25438_Episode.this.trackIndex);
						if (item != null && item.isRemote() && (Podcast25438_Episode.this.audioCacheService == null || !Podcast25438_Episode.this.audioCacheService.isAvailable(item.uri))) {
							Podcast25438_Episode.this.setStatusText(Podcast25438_Episode.this.getString(R.string.buffering));
						}
					}
				}
				// Once playback starts, the goto-current item is rechecked, since the service may
				// now hold this playlist.
				if (AudioService.State.valueOf(stateName) == AudioService.State.Playing) {
					Podcast25438_Episode.this.updateGotoItem();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FILE");
				// Position updates for other files are ignored. A matching one moves the seek bar
				// and is also stored as cache progress so the spot survives leaving the screen.
				if (Podcast25438_Episode.this.isCurrentFile(file)) {
					final int position = intent.getIntExtra("cloud.torviria.alqaryamralkazmy.extra.SEEK_POSITION", 0);
					if (Podcast25438_Episode.this.getSeekBar() != null) {
						Podcast25438_Episode.this.seekBar.setProgress(position);
						Podcast25438_Episode.this.setCurrentTime(TimeFormat.formatMillis(position));
					}
					if (Podcast25438_Episode.this.audioCacheService != null) {
						Podcast25438_Episode.this.audioCacheService.setCacheProgress(file, position);
					}
				}
			}
			else if (!"cloud.torviria.alqaryamralkazmy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if ("cloud.torviria.alqaryamralkazmy.broadcast.TRACK_CHANGED".equals(action)) {
					final int newIndex = intent.getIntExtra("cloud.torviria.alqaryamralkazmy.extra.TRACK_INDEX", -1);
					// A change to another index redraws the screen for the episode the player
					// moved to.
					if (newIndex != Podcast25438_Episode.this.trackIndex) {
						Podcast25438_Episode.this.showTrack(newIndex);
					}
				}
				else if ("cloud.torviria.alqaryamralkazmy.broadcast.ERROR".equals(action) && Podcast25438_Episode.this.audioService != null) {
					Podcast25438_Episode.this.setStatus(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Shows download progress, cancellation and errors for the shown episode's file, matched
	 * through FROM_URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					final long progressBytes = intent.getLongExtra("cloud.torviria.alqaryamralkazmy.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("cloud.torviria.alqaryamralkazmy.extra.TOTAL_BYTES", 0L);
					// When the total size is known, the status reads "x of y". The bar is scaled
					// through TimeFormat.toProgressUnits and stays visible only while progress is
					// below the maximum, so it disappears once they match. With an unknown total
					// only the downloaded bytes are shown and the bar is left as it is.
					if (totalBytes > 0L) {
						Podcast25438_Episode.this.setStatusText(TimeFormat.formatBytesOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						final int progress = TimeFormat.toProgressUnits(progressBytes);
						final int max = TimeFormat.toProgressUnits(totalBytes);
						if (Podcast25438_Episode.this.downloadProgress == null) {
							Podcast25438_Episode.this.downloadProgress = (ProgressBar) Podcast25438_Episode.this.findViewById(R.id.download_progress);
						}
						if (Podcast25438_Episode.this.downloadProgress != null) {
							Podcast25438_Episode.this.downloadProgress.setMax(max);
							Podcast25438_Episode.this.downloadProgress.setProgress(progress);
							Podcast25438_Episode.this.downloadProgress.setVisibility((progress < max) ? 0 : 8);
						}
					}
					else {
						Podcast25438_Episode.this.setStatusText(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					Podcast25438_Episode.this.setStatus(CacheStatus.CANCELLED);
					// Cancellation and errors both hide the progress bar and refresh the menu, so
					// the download entry can return.
					Podcast25438_Episode.this.hideDownloadProgress();
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
			else if ("cloud.torviria.alqaryamralkazmy.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast25438_Episode.this.getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("cloud.torviria.alqaryamralkazmy.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast25438_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else {
						Podcast25438_Episode.this.setStatus(CacheStatus.ERROR);
					}
					Podcast25438_Episode.this.hideDownloadProgress();
					Podcast25438_Episode.this.updateMenuItems();
				}
			}
		}
	}
}
