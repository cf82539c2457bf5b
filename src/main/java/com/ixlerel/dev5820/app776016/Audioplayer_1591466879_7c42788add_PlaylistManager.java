package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread,
 * persisting its status to shared preferences and reporting results by local broadcast.
 */
public class Audioplayer_1591466879_7c42788add_PlaylistManager
  extends IntentService
{
  /**
   * Static so other components can read the last loaded or expanded playlist; it is replaced only
   * on a successful load or expand.
   */
  private static Playlist currentPlaylist;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; once
   * set it stays true for this service instance.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1591466879_7c42788add_PlaylistManager()
  {
    super(Audioplayer_1591466879_7c42788add_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Builds a load request with a maximum age of 0, which disables the staleness check, so any
   * readable file is accepted.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1591466879_7c42788add_PlaylistManager.class);
    localIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", paramString);
    // Without this extra onHandleIntent falls back to a one-day maximum age (86400000 ms).
    localIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, cancelled, failed or stale; the reason is
   * left in the status instead of being thrown.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    playlistLoader = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        playlistLoader.load(this, paramString);
        if (playlistLoader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed()))
        {
          // Age of the file: for example, now 1000000 and timestamp 400000 gives 600000 ms, which
          // is stale under a 500000 ms limit.
          long l2 = l1 - playlistLoader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        // A cancelled or failed read returns null; a failed one has set ERROR_LOADING.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the status from shared preferences rather than the field, so callers outside the service
   * see the last state even after it has stopped; with nothing stored it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored string is not a PlaylistStatus constant name.
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * The error broadcast carries the current status name so receivers can tell which failure
   * occurred; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Uses commit, which writes synchronously, so the status is on disk before the following
   * broadcast is sent.
   */
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast
   * without touching any file.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    playlistLoader = new Playlist.PlaylistFile(paramPlaylist);
    if (playlistLoader == null) {
      return;
    }
    try
    {
      playlistLoader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }
  
  /**
   * Keeps the in-memory field and the persisted copy in step; every status change should go
   * through here.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Does not cancel the loader while saving, so a write in progress can finish; an expander that
   * is running or pending is always cancelled.
   */
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
        playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME");
        // The default of one day applies only when the extra is absent.
        long l = paramIntent.getLongExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 == null) || ("".equals(str2)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str2, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str2, l);
        // Any cancellation, whether by flag, loader or expander, turns the result into
        // CANCELLED_LOADING rather than a loaded or not-loaded broadcast.
        if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
        {
          Intent localIntent1 = new Intent();
          if (localPlaylist != null)
          {
            localIntent1.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist;
            localIntent1.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", str2);
            localIntent1.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          localIntent1.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // The status here tells receivers why loading gave no playlist, for example STALE or
          // NOT_FOUND.
          localIntent1.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS", status.name());
          localIntent1.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", str2);
          broadcastManager.sendBroadcast(localIntent1);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str3 = localPlaylist1.id;
        boolean bool = false;
        // Resource ids default to 0; getStringArray throws for an id that does not exist.
        int i = paramIntent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME");
        // A null filename passes this check, so saving can still be requested; savePlaylist then
        // reports ERROR_SAVING.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          bool = true;
        }
        Playlist localPlaylist2;
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist2 = null;
          return;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            playlistExpander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
            if (playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = playlistExpander;
              localPlaylistExpander.category = localPlaylist1.category;
              localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
              localPlaylistExpander.description = localPlaylist1.description;
              localPlaylistExpander.author = localPlaylist1.author;
              localPlaylistExpander.ownerClassName = localPlaylist1.ownerClassName;
              localPlaylist2 = localPlaylistExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
        }
        else
        {
          localPlaylist2 = null;
        }
        // Cancellation is checked before the null result, so a cancelled expansion reports
        // CANCELLED_EXPANDING instead of ERROR_EXPANDING.
        if ((playlistExpander != null) && (playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist2);
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist2;
        localIntent2.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
        broadcastManager.sendBroadcast(localIntent2);
        // The expanded broadcast is sent before saving, so receivers may see EXPANDED before the
        // save status changes.
        if (!bool) {
          return;
        }
        savePlaylist(localPlaylist2, str4);
        return;
      }
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel is handled in onStartCommand; by the time it reaches the worker queue there is
      // nothing left to do.
      if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.CANCEL".equals(str1)) {}
    }
  }
  
  /**
   * Runs on the main thread before queueing, so cancel takes effect at once instead of waiting
   * behind the intent currently being handled.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.ixlerel.dev5820.app776016.Audioplayer_1591466879_7c42788add.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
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
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
