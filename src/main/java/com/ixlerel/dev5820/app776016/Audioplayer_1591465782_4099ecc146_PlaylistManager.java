/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread. Each result is reported by a local broadcast, and each step is recorded as a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is… helpers. A successful load or expand puts the playlist in the
 * static loadedPlaylist. Expand and save then work on that shared playlist, so a load (or
 * setCurrentPlaylist) must come first. CANCEL is acted on in onStartCommand on the main thread, by
 * flagging the loader and expander that the worker checks.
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

public class Audioplayer_1591465782_4099ecc146_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.ixlerel.dev5820.app776016";
	/**
	 * Broadcast action suffixes; the full action is PACKAGE_NAME followed by the suffix, built
	 * where each broadcast is sent.
	 */
	private static final String
		PLAYLIST_NOT_LOADED = ".Audioplayer_1591465782_4099ecc146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_LOADED = ".Audioplayer_1591465782_4099ecc146.PlaylistManager.broadcast.PLAYLIST_LOADED",
		PLAYLIST_SAVED = ".Audioplayer_1591465782_4099ecc146.PlaylistManager.broadcast.PLAYLIST_SAVED",
		PLAYLIST_EXPANDED = ".Audioplayer_1591465782_4099ecc146.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		ERROR = ".Audioplayer_1591465782_4099ecc146.PlaylistManager.broadcast.ERROR";
	/**
	 * Also serves as the suffix of the preferences file name and of ACTION_PREFIX, so changing it
	 * moves the stored status and renames every action.
	 */
	public static final String PREFERENCES = ".Audioplayer_1591465782_4099ecc146.PlaylistManager";
	public static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String
		ACTION_PREFIX = PACKAGE_NAME + PREFERENCES + ".action.";
	private static final String
		ACTION_LOAD = ACTION_PREFIX + "LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String
		EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	// Default maximum playlist file age when the load intent carries none (one day)
	private static final long MAX_LOAD_AGE_MSECS = 86400000L;
	/**
	 * Static, so it outlives each service instance: set after a successful load or expand and read
	 * by later expand and save requests.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These three are volatile because onStartCommand and onDestroy change them on the main thread
	 * while the worker is running.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1591465782_4099ecc146_PlaylistManager() {
		super(Audioplayer_1591465782_4099ecc146_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Sets the max age to 0, which turns off the age check; the one-day default applies only to
	 * load intents that carry no age extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audioplayer_1591465782_4099ecc146_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the passed in playlist file.
	 * 
	 * @param fileName Name of the playlist file.
	 * @param maxAgeMSecs Optional age of file in millis that is acceptable to load (if the playlist is too old the function returns null). If set to 0 the last modified time stamp is not checked.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMSecs) {
		Playlist playlist = null;
		// Assigned to the field before loading so that a CANCEL arriving meanwhile can mark this
		// loader cancelled.
		fileLoader = new Playlist.PlaylistFile();
		PlaylistStatus afterLoadStatus = null;
		if (fileLoader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, fileName);
				if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
					// Example: with maxAgeMSecs 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit, so the status becomes STALE and null is returned.
					// A timestamp later than now gives a negative age and is also treated as
					// stale.
					long fileAgeMSecs = now - fileLoader.timestamp;
					if (maxAgeMSecs > 0 && (fileAgeMSecs < 0 || fileAgeMSecs > maxAgeMSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = fileLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				// Returns null when the loader ended cancelled or failed; only a failed load sets
				// ERROR_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one because FileNotFoundException is
				// a subclass of it; otherwise NOT_FOUND would never be set.
				afterLoadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				afterLoadStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(afterLoadStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the value persisted by saveStatus, so it works from any context without a running
	 * service; if nothing has been saved yet it gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PACKAGE_NAME + PREFERENCES,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PACKAGE_NAME + PREFERENCES + ".";
	}

	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1591465782_4099ecc146_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Save the passed in playlist to file with the passed in name.
	 * 
	 * @param playlist The playlist to save.
	 * @param fileName Name of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null name or an empty name skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Must run before any broadcastError call, because the error broadcast sends the status
	 * field's current name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}
	
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_NAME + PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call made after this returns sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				PACKAGE_NAME + PREFERENCES,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE_NAME + ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1591465782_4099ecc146_PlaylistManager.loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast method uses it, so it must exist before
		// onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel an ongoing load or expand when the service is destroyed; a running save is left alone.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning()))
			fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		// Cancelling lets a running addTracks or build stop early; onHandleIntent then reports
		// CANCELLED_EXPANDING.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers queued intents here one at a time on a single worker thread.
		if (intent != null) {
			Playlist playlist = null;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the one-day default applies; an explicit 0 turns the
				// age check off.
				final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_LOAD_AGE_MSECS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAgeMSecs);
				// Checked after loading because a CANCEL may have arrived while the file was read;
				// the cancel flag or the loader's state then turns the result into
				// CANCELLED_LOADING.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Intent broadcastIntent = null;
				if (playlist != null) {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored only when the load succeeds, so a failed or stale load leaves the
						// previous playlist in place.
						Audioplayer_1591465782_4099ecc146_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells receivers why nothing was loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so later changes to the static field by other calls do not
				// affect this expansion.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = sourcePlaylist.id;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypeNames = null;
				// Each extra is the id of a string-array resource; all four arrays are read and
				// passed to addTracks together.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				// Saving is only considered when a save file name is given; a null name passes
				// this test, and savePlaylist then reports ERROR_SAVING if the save flag is set.
				if (!"".equals(fileName)) {
					savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					// Report the cancellation and stop here
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the source playlist's id and name and copies its
						// metadata below, so the expanded playlist replaces the source under the
						// same id.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
							files = res.getStringArray(filesId);
							titles = res.getStringArray(titlesId);
							descriptions = res.getStringArray(descriptionsId);
							trackTypeNames = res.getStringArray(trackTypesId);
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.folder = sourcePlaylist.folder;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.ownerClassName = sourcePlaylist.ownerClassName;
							playlist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out, just as after a load.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcastIntent = null;
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(PACKAGE_NAME + PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1591465782_4099ecc146_PlaylistManager.loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (savePlaylist) {
						// Moves the status from EXPANDED through SAVING to SAVED or ERROR_SAVING,
						// and sends the matching broadcast.
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist p = loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it joins the queue, so CANCEL
	 * can affect a request that is already running. The CANCEL intent is still queued afterwards,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				// Asks the service to stop; when it is destroyed, onDestroy marks any loader or
				// expander that is still running as cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
