package cloud.torviria.alqaryamralkazmy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.alqaryamralkazmy.Playlist.PlaylistExpander;
import cloud.torviria.alqaryamralkazmy.Playlist.PlaylistExpander.ExpanderState;
import cloud.torviria.alqaryamralkazmy.Playlist.PlaylistLoader;
import cloud.torviria.alqaryamralkazmy.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists.
 * A saved playlist is loaded as long as it is no older than a specified age in milliseconds.
 * The current playlist status can be read by clients through {@link #readStatus(ContextWrapper)} and
 * is sent to clients through local broadcasts.
 * 
 * @see Playlist
 */
public class Podcast25438_PlaylistManager extends IntentService
{
	/** Actions */
	static final String ACTION_PREFIX = "cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.action.";

	/**
	 * Private action strings: clients get intents from factory methods such as createLoadIntent
	 * instead of building them.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Broadcast actions use their own prefix so they never match the service's request actions.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.broadcast.";
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/** Shared preferences holding the status */
	private static final String PREFS_NAME = "cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager";

	/** Extras */
	private static final String EXTRA_FILENAME = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Mandatory extras for expanding
	private static final String EXTRA_FILES_RES_ID = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "cloud.torviria.alqaryamralkazmy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Misc. */
	private static Playlist currentPlaylist = null;

	/** Indicates whether the operation has been cancelled. */
	private volatile boolean cancelled;

	/** The current status of the service, saved in shared preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread and reads these.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager; // support library

	/**	Constructors ************************************************************************************************************************************************/
	public Podcast25438_PlaylistManager()
	{
		super("Podcast25438_PlaylistManager");
	}
	
	/** Creates an {@code Intent} to load a saved playlist.
	 * 
	 * @param context
	 * @param filename The file to read the playlist from.
	 * @return An {@code Intent} that can be used to start loading.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{

		// Return intent for the IntentService
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast25438_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so any existing file loads as
		// FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Use max age of 0 to get FRESH in every case
		
		return intent;
	}
	
	/** Loads a {@link Playlist} from a stored file, if that file exists and is no older than {@code maxAgeMillis}.
	 * (A max age of 0 or less accepts a file of any age.)
	 * 
	 * @param filename The file to read the playlist from.
	 * @param maxAgeMillis Ignores a saved playlist older than this.
	 * @return The {@code Playlist} loaded or null if it is invalid or too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Each load replaces the loader, so a cancel from onStartCommand reaches only the most
		// recent one.
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null)
		{
			try
			{
				// Get current time to compare with expanded playlist's timestamp
 				final long timeNowMillis = System.currentTimeMillis();
 				
 				// Load expanded playlist
 				playlistLoader.load(this, filename);
 				// A cancelled load returns null without setting a status; the caller checks the
 				// cancel flags afterwards. A failed one is ERROR_LOADING.
 				if ( !playlistLoader.isCancelled() && (playlistLoader.state != LoaderState.FAILED) ) // If not cancelled and not failed
 				{
					// Timestamp and now are both in epoch milliseconds. With a max age of
					// 86400000, a file saved 90000000 ms ago is STALE.
					final long timeDiff = timeNowMillis - playlistLoader.timestampMillis;
					// If playlist is old
					if (maxAgeMillis > 0L && (timeDiff < 0L || timeDiff > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;  // Null
					}
					else  // Return expanded playlist
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the LOADED broadcast goes out in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
 				}
 				else if (playlistLoader.state == LoaderState.FAILED)
 				{
 					setStatus(PlaylistStatus.ERROR_LOADING);
 				}
			}
			catch (FileNotFoundException e)
			{
				// Checked before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();	
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;  // Null
	}
	
	/** Reads the current status of {@link Podcast25438_PlaylistManager} for a client if it has been saved to {@link SharedPreferences}. 
	 * Used by clients whose registered broadcast receivers may miss loading a playlist.
	 * 
	 * @param context
	 * @return The loading status code.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read shared preferences
		SharedPreferences statusPrefs = null;
		// Mode 0 is Context.MODE_PRIVATE. The service and its clients must use the same PREFS_NAME
		// to see the same status.
		if ( ( statusPrefs = context.getSharedPreferences(PREFS_NAME, 0) ) != null
			&&
			 statusPrefs.contains("STATUS") )
		{
			// Throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Gets the package-qualified prefix used by {@code PlaylistManager}.
	 * 
	 * @return The prefix.
	 */
	public static String getActionPrefix()
	{
		return "cloud.torviria.alqaryamralkazmy.Podcast25438.PlaylistManager.";
	}
	
	/**
	 * Sets the {@link #currentPlaylist}.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist if the input filename is valid and the playlist exists.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param filename The file to store the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or null filename is rejected before the status changes to SAVING.
		if ( playlist == null || (filename == null) || ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		setStatus(PlaylistStatus.SAVING);

		// The loader also does saving, so this replaces any loader left over from a previous load.
		playlistLoader = new PlaylistLoader(playlist);

		if (playlistLoader == null)
		{
			return;
		}
		else
		{
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/** Sets the internal status and saves it to shared preferences.
	 * 
	 * @param status The loading status code.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is written to preferences on every change so that clients polling readStatus
		// see it even if they missed a broadcast.
		saveStatus("STATUS", status);
	}
	
	/** Broadcasts that a playlist is saved.
	 * 
	 * @param filename The name of the file the playlist was saved in.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Saves a playlist status in shared preferences.
	 * 
	 * @param statusKey The key under which the status is stored.
	 * @param status The status code.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		// Save status to shared prefs
		SharedPreferences statusPrefs = null;
		if ( ( statusPrefs = getSharedPreferences(PREFS_NAME, 0) ) != null )
		{
			SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null)
			{
				statusEditor.putString(statusKey, status.name());
				// commit writes synchronously, so the stored status is current before the
				// following broadcast is sent.
				statusEditor.commit();
			}
		}
	}
	
	/** Broadcasts a message informing listeners of a {@link #ACTION_ERROR} during loading, expansion or saving of playlist.
	 * 
	 * @param filename The filename that was used to load/save the playlist, or null.
	 * @param playlistId The id of the playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status in force at call time, so setStatus must come before every
		// broadcastError.
		intent.putExtra( EXTRA_STATUS, status.name() );  // Error status
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Getters ********************************************************************************************************************************************************/

	/** Gets the current playlist managed by {@code PlaylistManager}.
	 * 
	 * @return The playlist or null if none has been loaded or expanded.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/** Returns whether {@link Podcast25438_PlaylistManager} is busy expanding.
	 * 
	 * @param context
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		if ( readStatus(context) == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
	
	/** Returns whether {@link Podcast25438_PlaylistManager} is busy loading or expanding.
	 * 
	 * @param context
	 * @return True if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
	
	/** Returns whether {@link Podcast25438_PlaylistManager} is busy saving or expanding.
	 * 
	 * @param context
	 * @return True if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING )
			return true;
		return false;
	}
	
	/** IntentService methods ********************************************************************************************************************************************
	 * Clients start the service through intents and are notified through local broadcasts. */

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);   // Initialize Local Broadcast Manager
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// If the loader is in the middle of an operation and not saving, cancel it before stopping 
		// service
		final PlaylistStatus currStatus = this.status;
		// A save is never interrupted on destroy, so the file is not left half written.
		if ( currStatus != PlaylistStatus.SAVING )
		{		
			if ( playlistLoader != null && ( (playlistLoader.state == LoaderState.STARTED) || (playlistLoader.state == LoaderState.RUNNING) ) )
			{
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}

		// If the expander is in the middle of an operation, cancel it before stopping service
		if ( playlistExpander != null && ( (playlistExpander.state == ExpanderState.STARTED) || (playlistExpander.state == ExpanderState.RUNNING) ) )
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))  // Load section //////////////////////////////////////////////////
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents without this extra fall back to a one-day maximum age (86400 s × 1000).
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400L * 1000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else   // Filename is OK
				{
					playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the load result, even when a playlist was
					// loaded.
					if ( cancelled || ( (playlistLoader != null) && (playlistLoader.isCancelled() == true) )
							|| ( (playlistExpander != null) && (playlistExpander.isCancelled() == true) ) ) // Loading/expansion cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// Send LOADED or NOT_LOADED broadcast
					if (playlist != null)  // Playlist OK
					{
						if (playlist != null)
						{
							final Intent newIntent = new Intent();
							newIntent.setAction(ACTION_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
					else  // Playlist not OK
					{
						final Intent newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
						newIntent.putExtra( EXTRA_STATUS, status.name() );  // Reason for not loading
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))   // Expand section //////////////////////////////////////////////////
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the playlist fixed for the whole expansion even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Read in resource IDs and filename from extras
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				final String mapId = playlistToExpand.id;
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename still passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
				
				// Expand
				Playlist expandedPlaylist = null;
				if (cancelled)   // Playlist already cancelled
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{
					Resources res = getResources();
					if (res != null)  // null if service couldn't create its Context
					{
						// Create PlaylistExpander and expand
						playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null)
						{
							// All four resource IDs must point to string arrays. The default of 0
							// makes getStringArray throw Resources.NotFoundException.
							final String[] playlistFiles = res.getStringArray(filesResId);
							final String[] playlistTitles = res.getStringArray(titlesResId);
							final String[] playlistDescriptions = res.getStringArray(descriptionsResId);
							final String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
							// The expander gets these playlist settings before expanding, so they
							// carry over to the expanded playlist.
							playlistExpander.imams = playlistToExpand.imams;  // Set imams;
							playlistExpander.playCountThresholds = playlistToExpand.playCountThresholds;  // Set play count thresholds;
							playlistExpander.playModes = playlistToExpand.playModes;  // Set play modes;
							playlistExpander.repeatCounts = playlistToExpand.repeatCounts;  // Set repeat counts;
							expandedPlaylist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).getPlaylist();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled() == true) // Expansion cancelled
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, mapId);
					return;
				}
				
				if (expandedPlaylist != null)
				{
					
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which becomes the current playlist
					// just below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						// Update current playlist
						final Intent newIntent = new Intent();
						newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}
					if (saveAfterExpanding)
					{
						// Saving happens after the EXPANDED broadcast, so clients also receive
						// SAVING and SAVED or ERROR_SAVING.
						this.savePlaylist(expandedPlaylist, filename);
					}					
				}
				else   // Expansion failed 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, mapId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread; as a queued intent it would wait until the
		// running work had finished.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) )
		{
			// Flag cancellation, cancel any running loader or expander and stop the service
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		
		// The cancel intent is still passed to the superclass, which queues it; onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
