/*
 * Runs playlist loading, expansion and saving as queued IntentService work, one intent at a time
 * on the worker thread, and reports each outcome through local broadcasts. Each stage records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static readStatus
 * helpers can check progress from any ContextWrapper. Loading reads a Playlist.PlaylistFile,
 * expansion builds a new playlist from string-array resources with a Playlist.PlaylistExpander,
 * and saving writes a playlist back through a PlaylistFile. The static currentPlaylist is set when
 * a load or expansion is broadcast, and EXPAND and SAVE read it, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the loader or expander that is running.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591466793_14d6fc5975_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
		"com.ixlerel.dev5820.app776016.Audioplayer_1591466793_14d6fc5975.PlaylistManager.";
	/**
	 * The preferences file name is ACTION_PREFIX with its trailing dot removed.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	    
	// files
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	    
	public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
	    
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	    
	/**
	 * The one preference key under which writeStatus stores the latest status name.
	 */
	private static final String STATUS = "STATUS";
	    
	/**
	 * These four fields are volatile because onStartCommand and onDestroy read or change them on
	 * the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here sets this back to false, so once CANCEL arrives, every later LOAD or EXPAND
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	    
	/**
	 * Static, so it is shared with the package through the getter and setter and is not tied to
	 * one service instance.
	 */
	private static Playlist currentPlaylist;
	    
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	    
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	    
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
    public Audioplayer_1591466793_14d6fc5975_PlaylistManager()
    {
        super("Audioplayer_1591466793_14d6fc5975_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent service = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466793_14d6fc5975_PlaylistManager.class);
 	    service.putExtra(EXTRA_FILENAME, filename);
 	    // A max age of 0 turns off the staleness check, so the file loads however old it is.
 	    service.putExtra(EXTRA_MAX_AGE, 0L);
 	    return service;
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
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
    	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// If the extra is absent, the limit is one day: a file whose timestamp is
    	    	// 90,000,000 ms before the load began exceeds 86,400,000 and is reported as STALE.
    	    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
    	        if ((filename == null) || "".equals(filename))
    	        {
    	        	setStatus(PlaylistStatus.ERROR_LOADING);
    	        	broadcastError(filename, null);
    	        	return;
    	        }
    	        Playlist playlist = loadPlaylist(filename, maxAge);
    	        // The cancel check runs after loading, so a cancelled load reports
    	        // CANCELLED_LOADING and not LOADED, even if loadPlaylist returned a playlist.
    	        if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled()))
    	        {
    	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        	broadcastError(filename, null);
    	        	return;
    	        }
    	        if (playlist != null)
    	        {
 	    		    broadcastPlaylistLoaded(filename, playlist);
    	        }
    	        else
    	        {
    	        	// A null playlist means stale, not found or failed; the broadcast carries
    	        	// whichever status loadPlaylist set.
    	        	broadcastPlaylistNotLoaded(filename);
    	        }
    	    }
    	    else if (ACTION_EXPAND.equals(action))
    	    {
    	    	setStatus(PlaylistStatus.EXPANDING);
    	    	Playlist playlist = currentPlaylist;
    	    	if (playlist == null)
    	    	{
    	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    		broadcastError(null, null);
    	    		return;
    	    	}
    	    	String playlistId = playlist.id;

    	    	// An absent extra gives 0, which is not a valid resource id, so getStringArray
    	    	// would throw Resources.NotFoundException.
    	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

    	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    	// An empty filename turns saving off, but a null filename still lets the flag be
    	    	// true; savePlaylist then rejects the null and broadcasts ERROR_SAVING.
    	    	boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

    	        Playlist expandedPlaylist = null;

    	        if (cancelled)
    	        {
    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        	broadcastError(null, playlist.id);
    	        	return;
    	        }
    	        else if (playlist != null) {
    	        	Resources res = getResources(); 
    	        	if (res != null)
    	        	{
    	        		// The expander is stored in the field before the work starts, so a CANCEL
    	        		// arriving meanwhile can call cancel() on it.
    	        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    	        		if (expander != null)
    	        		{
	        	        	String[] files = res.getStringArray(filesResId);
	        	            String[] titles = res.getStringArray(titlesResId);
	        	            String[] descriptions = res.getStringArray(descriptionsResId);
	        	            String[] trackTypes = res.getStringArray(trackTypesResId);
	        	            expander.description = playlist.description;
	        	            expander.category = playlist.category;
	        	            expander.author = playlist.author;
	        	            expander.imageUrl = playlist.imageUrl;
	        	            expander.ownerClassName = playlist.ownerClassName;

	        	            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	        		}
    	        	}
    	        }
    	        // Checked after build(), so a cancellation during track adding is reported even if
    	        // a playlist came back.
    	        if ((expander != null) && expander.isCancelled())
    	        {
    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
  	        	    broadcastError(null, playlistId);
    	        	return;
    	        }
    	        if (expandedPlaylist != null)
    	        {
    	        	setStatus(PlaylistStatus.EXPANDED);
    	    	    // AudioService is told first; broadcastPlaylistExpanded then makes the
    	    	    // expanded playlist the current one.
    	    	    AudioService.onPlaylistExpanded(expandedPlaylist);
    	            broadcastPlaylistExpanded(expandedPlaylist);
    	            // now save playlist if requested
    	            if (savePlaylist)
    	            {
    	            	// Saving runs after the broadcast, so the status moves from EXPANDED to
    	            	// SAVING and then SAVED or ERROR_SAVING.
    	            	savePlaylist(expandedPlaylist, filename);
    	            }
    	        }
    	        else
    	        {
    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	    	    broadcastError(null, playlistId);
    	        }
    	    }
    	    else if (ACTION_SAVE.equals(action))
    	    {
    	    	setStatus(PlaylistStatus.SAVING);
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
            	// broadcast.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    	    }
    	    else if (ACTION_CANCEL.equals(action))
    	    {
    	    	// cancelling is handled in onStartCommand
    	    }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
    		String action = intent.getAction();
    		// onStartCommand runs on the main thread before the intent is queued, so cancellation
    		// takes effect while an earlier intent is still being handled.
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if (playlistIo != null)
    			{
    				playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
		// The CANCEL intent is still queued and reaches onHandleIntent, which does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
    	// While saving, the PlaylistFile state is left alone when the service is destroyed.
    	if ((status != PlaylistStatus.SAVING) && (playlistIo != null) && (playlistIo.isPending() || playlistIo.isRunning()))
    	{
    		playlistIo.state = Playlist.PlaylistFile.LoadState.CANCELLED;
    	}
    	if ((expander != null) && ((expander.isPending() || expander.isRunning())))
    	{
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    	
    /**
     * Returns null when the file is missing, failed, cancelled or stale; only a fresh load yields
     * a playlist, and it also notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
	    this.playlistIo = new Playlist.PlaylistFile();
	    if (this.playlistIo != null) {
	        try
	        {
	        	long loadStarted = System.currentTimeMillis();
	        	playlistIo.load(this, filename);
	        	if (playlistIo.isFailed())
	        	{
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	if (!playlistIo.isCancelled() && !playlistIo.isFailed())
	        	{
		            // A negative age means the file's timestamp is later than the load start; when
		            // a limit is set, that counts as stale too.
		            long age = loadStarted - playlistIo.timestamp;
	        		if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
	        			setStatus(PlaylistStatus.STALE);
	        			return playlist;
	        		}
		    	    playlist = playlistIo.toPlaylist(this);
	        	    setStatus(PlaylistStatus.FRESH);
	        	    AudioService.onPlaylistLoaded(playlist);
	        	}
	        }
	        catch (FileNotFoundException ex)
	        {
	        	// This catch has to come before the IOException one, because FileNotFoundException
	        	// is its subclass.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ex)
	        {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Any failure, including null or empty input and an IOException from save, falls through
        // to ERROR_SAVING and one error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
		    // The field is replaced, so a later CANCEL or onDestroy acts on this save's
		    // PlaylistFile.
		    this.playlistIo = new Playlist.PlaylistFile(playlist);
		    if (this.playlistIo == null) {
		    	return;
		    }
		    try
		    {
		    	playlistIo.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		    	return;
		    }
		    catch (IOException ex)
		    {
		    	ex.printStackTrace();
		    }
        }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sets the shared current playlist before sending, so receivers that call
        // getCurrentPlaylist see the new one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status sent is the field's current value, so callers set the error status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    	{
            intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null)
    	{
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
	    broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every status change is persisted as well, so other components see it through readStatus.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
    	writeStatus(STATUS, status);
    }

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so the stored status is up to date when the next
				// step begins.
				editor.commit();
			}
		}
	}

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if ((prefs != null) && prefs.contains(STATUS))
	    {
	    	String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
	    	// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	    	// name; with no stored key, the result is UNKNOWN.
	    	resultStatus = PlaylistStatus.valueOf(status);
	    }
	    return resultStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}
