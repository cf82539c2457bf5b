/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A LOAD reads a playlist file and may reject it by
 * age. An EXPAND adds tracks from four string-array resources to the current playlist and may then
 * save it. A SAVE writes the current playlist to a file. The loaded or expanded playlist lives in
 * a static field, so it outlasts the service instance, and each PlaylistStatus is both kept in a
 * field and written to shared preferences for the static query methods; a CANCEL is acted on in
 * onStartCommand so it can reach running work.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591466879_7c42788add_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances within the process; replaced by a successful LOAD or EXPAND or by
   * setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by a CANCEL in onStartCommand on the main thread and read on the worker thread, hence
   * volatile.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * The loader and expander of the running request are kept in fields so onStartCommand and
   * onDestroy can mark them cancelled from another thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  /**
   * Mirrors the last value written to preferences; error and not-loaded broadcasts report its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1591466879_7c42788add_PlaylistManager()
  {
    super(Audioplayer_1591466879_7c42788add_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Builds a LOAD request with a maximum age of 0, which turns the age check in loadPlaylist off;
   * an intent without that extra would get the 24-hour default from onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.LOAD", null, context, Audioplayer_1591466879_7c42788add_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the parsed playlist, or null when the file is missing, unreadable, failed, cancelled
   * or stale; each of those cases except cancellation leaves a matching status behind. The loader
   * is stored in the field before reading so a CANCEL arriving meanwhile can reach it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    playlistLoader = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus loadStatus;
      try
      {
        // Taken before load so the time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed()))
        {
          // For example, now 10000 and timestamp 4000 give age 6000, which exceeds a maximum of
          // 5000 and yields STALE; a timestamp of 12000 gives -2000 and is STALE as well.
          long age = now - playlistLoader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent publishes the playlist as current and
          // broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
        }
        // A cancelled or failed read returns null; a failed one has set ERROR_LOADING.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to report
        // NOT_FOUND rather than ERROR_LOADING.
        loadStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        loadStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(loadStatus);
    }
    return playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted status rather than the field, so callers need no service instance; a
   * stored name that matches no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  /**
   * Every action and broadcast name used in this class begins with this string, followed by
   * action. or broadcast.
   */
  public static String getActionPrefix()
  {
    return "com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Carries the current status name so receivers learn which failure or cancellation occurred;
   * filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * commit waits for the write; every setStatus call comes from onHandleIntent on the worker
   * thread, so the main thread does not wait on it.
   */
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
   * before touching any file; on success it sets SAVED and sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistFile(playlist);
    if (playlistLoader == null) {
      return;
    }
    try
    {
      playlistLoader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }
  
  /**
   * Updates the in-memory and persisted status together so getStatus and the broadcasts agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // While a save is in progress the loader is not marked cancelled; otherwise a loader still
    // pending or running is.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
        playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status.
    if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Dispatches on the action; each branch sets an in-progress status first, then ends with exactly
   * one success or error broadcast, plus PLAYLIST_SAVED or a save error when an expansion is
   * saved.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME");
        // Falls back to 86400000 ms, that is 24 hours, only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
        // playlist was read.
        if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
        {
          Intent broadcastIntent = new Intent();
          if (playlist != null)
          {
            broadcastIntent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          // The status sent here is whichever one loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          broadcastIntent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS", status.name());
          broadcastIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.EXPAND".equals(action))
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
        boolean saveAfterExpanding = false;
        // Each resource id is 0 when its extra is missing, so the requesting intent has to supply
        // all four arrays.
        int filesResId = intent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME");
        // Saving needs the flag and a filename other than empty; a missing filename still passes
        // here and is then rejected by savePlaylist with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A CANCEL received before this request began ends it before anything is built.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          expandedPlaylist = null;
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = playlistExpander;
              // The new playlist keeps the source's id, name and descriptive fields; only the
              // tracks come from the resources.
              expander.category = playlist.category;
              expander.imageUrl = playlist.imageUrl;
              expander.description = playlist.description;
              expander.author = playlist.author;
              expander.ownerClassName = playlist.ownerClassName;
              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel that arrived while tracks were being added wins over a playlist that was built
        // anyway.
        if ((playlistExpander != null) && (playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced after AudioService has been told; the optional save below is passed the
        // expanded playlist directly.
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        if (!saveAfterExpanding) {
          return;
        }
        savePlaylist(expandedPlaylist, filename);
        return;
      }
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current, so a SAVE with nothing loaded ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Nothing is done for CANCEL here; its effect was applied in onStartCommand when the intent
      // arrived.
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Runs on the main thread for every start request before IntentService queues it, so a cancel
   * can reach work already running on the worker thread; the CANCEL intent is still passed to
   * super and later reaches onHandleIntent.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
