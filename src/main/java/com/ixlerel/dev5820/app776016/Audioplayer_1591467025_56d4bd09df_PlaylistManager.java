/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. The current playlist lives in a
 * static field, so it outlives any single service instance: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it. Every status change is also written to private shared preferences, so other
 * components can ask whether work is in progress through the static read helpers without binding
 * to the service. A cancel is caught in onStartCommand on the main thread, because it would
 * otherwise wait in the queue behind the work it is meant to stop.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591467025_56d4bd09df_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in flight.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so a loaded or expanded playlist survives after this service stops itself. It is only
	 * replaced after a successful load or expansion, never by a failure.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Only ever set to true, so once a cancel arrives, every later intent handled by this same
	 * instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public static final String ACTION_LOAD = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file and key that hold the last status name, shared by setStatus and readStatus.
	 */
	private static final String PREF_FILENAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager";
	private static final String PKEY_STATUS = "STATUS";
	
    public static String getActionPrefix() { 
    	return "com.ixlerel.dev5820.app776016.Audioplayer_1591467025_56d4bd09df.PlaylistManager.";
    }
    
	public Audioplayer_1591467025_56d4bd09df_PlaylistManager() {
		super("Audioplayer_1591467025_56d4bd09df_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, fileLoader wraps the playlist being written rather than a load, so it is
		// left alone and the write is not marked cancelled.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isPending() || fileLoader.isRunning())
				fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel is handled here, before the intent is queued, so a running load or expansion
		// sees the flag at once. The intent is still passed to super and queued, which is why
		// onHandleIntent has an empty branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				// Cancellation is checked after the call returns, because the loader may have been
				// cancelled from the main thread while it ran.
				final Playlist pl = loadPlaylist(fileName, maxAgeMillis);
				if (cancelled || 
					(fileLoader != null && fileLoader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (pl != null) {
						if (pl != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audioplayer_1591467025_56d4bd09df_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(Audioplayer_1591467025_56d4bd09df_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(Audioplayer_1591467025_56d4bd09df_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1591467025_56d4bd09df_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The status name tells receivers why nothing was loaded, for example
					    // STALE, NOT_FOUND or ERROR_LOADING as set inside loadPlaylist.
					    broadcastIntent.putExtra(Audioplayer_1591467025_56d4bd09df_PlaylistManager.EXTRA_STATUS, status.name());
					    broadcastIntent.putExtra(Audioplayer_1591467025_56d4bd09df_PlaylistManager.EXTRA_FILENAME, fileName);
					    broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = pl.id;
			// Missing ids default to 0. Callers must send all four, because expandPlaylist looks
			// up a string array for each one.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveAfterFileName = intent.getStringExtra(EXTRA_FILENAME);
			// A save only follows when a file name was sent and the flag is true. A null name
			// passes this check, but savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfter = !"".equals(saveAfterFileName) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
			final Playlist expandedPl;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				// Assigned only to satisfy the final local before returning.
				expandedPl = null;
				return;
			} else {
				expandedPl = expandPlaylist(filesResId, titlesResId, descResId, typesResId, pl);
			}
			// This catches a cancel that arrived while expandPlaylist was running, which the
			// cancelled check above could not see.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told about the new playlist before listeners get the
				// expanded broadcast.
				AudioService.onPlaylistExpanded(expandedPl);
				if (expandedPl != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audioplayer_1591467025_56d4bd09df_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPl;
					broadcastIntent.putExtra(Audioplayer_1591467025_56d4bd09df_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPl.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfter)
					savePlaylist(expandedPl, saveAfterFileName);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current. If none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or stale. The status
	 * set along the way is what tells these cases apart. On success it also notifies the audio
	 * service.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null)
			return null;
		Playlist pl = null;
		try {
			// The time is taken before loading, so a slow read does not add to the file's measured
			// age.
			long now = System.currentTimeMillis();
			fileLoader.load(this, fileName);
			if (fileLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (fileLoader.isCancelled() || fileLoader.isFailed())
				return null;
			final long deltaTimeMillis = now - fileLoader.timestamp;
			// A maxAgeMillis of 0 or less turns the age check off. With a one-day limit, a file
			// saved 25 hours ago gives a delta of 90000000, which exceeds 86400000, so it is
			// STALE. A timestamp in the future gives a negative delta and is also treated as
			// stale.
			if (maxAgeMillis > 0 && (deltaTimeMillis < 0L || deltaTimeMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				pl = null;
			} else {
				pl = fileLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}
	
	/**
	 * The status ends as SAVED or ERROR_SAVING, and a matching broadcast is sent in each case.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saver is stored in fileLoader, so a cancel arriving during the write can reach it.
		// onDestroy spares it because of the SAVING status set just above.
		fileLoader = new Playlist.PlaylistFile(pl);
		if (fileLoader == null)
			return;
		try {
			fileLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Builds a new playlist that keeps the base playlist's id, name and metadata, with tracks
	 * taken from four parallel string arrays. Returns null only when resources or the base
	 * playlist are missing.
	 */
	private Playlist expandPlaylist(int filesResId, int titlesResId, int descrResId, int typesResId, Playlist basePl) {
		Playlist pl = null;
		Resources res = getResources();
		if (res == null || basePl == null)
			return pl;
		expander = new Playlist.PlaylistExpander(basePl.id, basePl.name);
		if (expander == null)
			return pl;
		final String[] fileUrlArr = res.getStringArray(filesResId);
		final String[] titlesArr = res.getStringArray(titlesResId);
		final String[] descrArr = res.getStringArray(descrResId);
		final String[] typesArr = res.getStringArray(typesResId);
		expander.description = basePl.description;
		expander.imageUrl = basePl.imageUrl;
		expander.author = basePl.author;
		expander.category = basePl.category;
		expander.ownerClassName = basePl.ownerClassName;
		pl = expander.addTracks(fileUrlArr, titlesArr, descrArr, typesArr).build();
		return pl;
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1591467025_56d4bd09df_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audioplayer_1591467025_56d4bd09df_PlaylistManager.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name is always attached. The file name and playlist id are attached only
	 * when known, so receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1591467025_56d4bd09df_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (fileName != null)
	    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    if (playlistId != null)
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The in-memory field serves this instance, and the preference copy serves other components
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(Audioplayer_1591467025_56d4bd09df_PlaylistManager.PKEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(Audioplayer_1591467025_56d4bd09df_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			// commit writes synchronously, so a readStatus call right after setStatus already sees
			// the new value.
			editor.commit();
		}
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences(Audioplayer_1591467025_56d4bd09df_PlaylistManager.PREF_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audioplayer_1591467025_56d4bd09df_PlaylistManager.PKEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1591467025_56d4bd09df_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a saved file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591467025_56d4bd09df_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}
}
