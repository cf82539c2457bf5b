/*
 * Runs playlist jobs (load from a file, expand with tracks from resource arrays, save to a file)
 * one at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Progress is kept as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static is... helpers. A load goes
 * through a Playlist.PlaylistFile and is rejected when too old. An expand builds a new playlist
 * from the current one, and a save writes the current or freshly expanded playlist. The static
 * currentPlaylist is shared by all instances and is assigned in broadcastPlaylistLoaded,
 * broadcastPlaylistExpanded and setCurrentPlaylist. A cancel is handled in onStartCommand, where
 * it sets flags that the worker checks between steps.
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

public class Audioplayer_1591466346_d73142b48a_PlaylistManager extends IntentService
{
	private final static String ACTION_PREFIX = "com.ixlerel.dev5820.app776016.Audioplayer_1591466346_d73142b48a.PlaylistManager.";
	
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public final static String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
	
	/**
	 * Static, so the playlist outlives this short-lived service instance and can be read by other
	 * components between jobs.
	 */
	private static Playlist currentPlaylist = null;
	
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Broadcasts read this field to fill EXTRA_STATUS, so setStatus must run before the broadcast
	 * that reports a result.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on each load and each save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from outside the worker.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never cleared within this instance, so every later step of the
	 * current job sees it.
	 */
	private volatile boolean cancelled = false;
	
	public Audioplayer_1591466346_d73142b48a_PlaylistManager()
	{
		super("Audioplayer_1591466346_d73142b48a_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; the preference file name must match the one
	 * used in saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591466346_d73142b48a.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus val)
	{
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591466346_d73142b48a.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(key, val.name());
				// commit() writes synchronously, so a readStatus call made right after setStatus
				// returns already sees the new value.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86,400,000 ms, that is 24 hours; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					
					// A cancel from any source (the service flag, the loader or the expander)
					// turns the result into CANCELLED_LOADING. Otherwise a null playlist is
					// reported as not loaded, with the STALE, NOT_FOUND or ERROR_LOADING status
					// that loadPlaylist set.
					if (!cancelled && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())))
					{
						if (pl != null)
						{
							broadcastPlaylistLoaded(pl, filename);
						}
						else
						{
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist is read once into a local variable, and without a current playlist
				// the expand fails at once.
				final Playlist pl = currentPlaylist;
				
				String plid = null;
				Playlist expandedPl = null;
				
				if (pl != null)
					plid = pl.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// All four ids are needed, because their arrays are handed to addTracks together.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving whatever the extra says; a null filename
				// passes this check but then leads savePlaylist to ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
				{	
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else if (pl != null)
				{
					Resources res = getResources();
					
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// Copies the metadata of the source playlist, so the built playlist
							// keeps it and differs only by the added tracks.
							expander.description = pl.description;
							expander.author = pl.author;
							expander.imageUrl = pl.imageUrl;
							expander.category = pl.category;
							expander.ownerClassName = pl.ownerClassName;
							
							expandedPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The expander can be cancelled from onStartCommand while it builds, so a result
				// produced after that is dropped.
				if (expander != null && expander.isCancelled())
				{	
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);
					return;
				}
				
				// On success the order is: status EXPANDED, AudioService notified, broadcast, then
				// an optional save that moves the status on to SAVING and then SAVED or
				// ERROR_SAVING.
				if (expandedPl != null)
				{	
					setStatus(PlaylistStatus.EXPANDED);
					
					// The expanded playlist becomes current only in broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(expandedPl);

					if (expandedPl != null)
						broadcastPlaylistExpanded(expandedPl);
					
					if (saveAfterExpanding)
						savePlaylist(expandedPl, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plid);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current at this moment; with none, savePlaylist
				// reports ERROR_SAVING.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null on a stale, missing, failed, unreadable or cancelled load and records which
	 * case it was in the status. After a cancel the status stays LOADING here, and the caller then
	 * sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist pl = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before the load, so age is measured from when the request ran
				// and not from when reading finished.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					
					// Example: with a maxAgeMillisecs of 86,400,000 and a file timestamp from 25
					// hours ago, age is 90,000,000, which is more than the limit, so the result is
					// STALE. A timestamp in the future also counts as stale, and a limit of 0 or
					// less accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else
					{
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
					// Reached only for a fresh playlist, because a stale one returns early.
					AudioService.onPlaylistLoaded(pl);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Success returns early, and every other path (null playlist, missing filename, IOException)
	 * ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared loader field; while the status is SAVING, onDestroy leaves it
			// uncancelled.
			loader = new Playlist.PlaylistFile(pl);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(Playlist pl, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (pl != null)
		{
			// Set before sending, so a receiver that calls getCurrentPlaylist gets the new
			// playlist.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist pl)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (pl != null)
		{
			currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * The status sent is whatever setStatus stored last, and filename and id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String plid)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (plid != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, plid);
		
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
	 * waiting behind the job that is running. The intent is still passed to super and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * EXPANDING counts as loading and as saving, since an expand may end with a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1591466346_d73142b48a_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a write in progress is not cut off
		// when the service stops.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
}
