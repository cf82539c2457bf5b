/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * result as a local broadcast. It also writes a status name to shared preferences, so other
 * components can poll it through readStatus and the is… helpers. onHandleIntent picks the path by
 * action: loading goes through loadPlaylist, and expanding builds a new playlist from four
 * string-array resources and can then chain into savePlaylist. The static currentPlaylist is
 * shared across requests: load and expand replace it, while save and expand read it. Cancel
 * requests arrive on the main thread through onStartCommand, which marks the active loader and
 * expander; the worker checks those marks after its step finishes.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audioplayer_1591466978_064577717a_PlaylistManager extends IntentService {
    /**
     * Extra keys use a shorter prefix than the action, broadcast and preference names, so
     * getPrefix does not match them.
     */
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
     * get them.
     */
    private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions dispatched by onHandleIntent; ACTION_CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.CANCEL";
    /**
     * Name of the preference file that keeps the last status under the key PREFS_STATUS;
     * saveStatus writes it and readStatus reads it.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 86400000 ms, which is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of four parallel string arrays (files, titles, descriptions, track types) used
     * to expand the current playlist; each defaults to 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because onStartCommand and onDestroy read it and cancel it on the main thread while
     * the worker thread builds it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by a cancel request and read by the worker thread between steps of
     * load and expand.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Usually only need one copy of the current playlist loaded in memory
    private static Playlist currentPlaylist;

    /**
     * The file object for the current load or save; each loadPlaylist and savePlaylist call
     * replaces it, so a cancel only reaches the latest one.
     */
    private volatile Playlist.PlaylistFile loader;

    public Audioplayer_1591466978_064577717a_PlaylistManager() {
        super("Audioplayer_1591466978_064577717a_PlaylistManager");
    }

    /**
     * Builds a load request whose max age is 0, which makes loadPlaylist skip the staleness check
     * and accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466978_064577717a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Force reload
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file missing or stale, or hits an
     * IO error, and sets the matching status each time except on a plain cancel. Example: with
     * maxAgeMillisecs 86400000 and a file timestamp 90000000 ms before now, diffMillisecs exceeds
     * the limit, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // The time is taken before the load starts, so time spent reading the file does not
            // count toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load sets no status here; onHandleIntent sees the cancelled loader and
            // records CANCELLED_LOADING itself.
            if (loader.isCancelled() || loader.isFailed()) {
                playlist = null;
            } else {
                long diffMillisecs = now - loader.timestamp;
                // A negative difference, meaning a timestamp in the future, is also treated as
                // stale.
                if (maxAgeMillisecs > 0 && (diffMillisecs < 0 || diffMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the new playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string must match a
     * PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Matches the start of the action, broadcast and preference-file names, but not the extra
     * keys.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1591466978_064577717a_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it moves through SAVING to either SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the saving wrapper; onDestroy leaves it unmarked while the
        // status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers outside the
     * service can see it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call right
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before onHandleIntent runs, because every path through
        // it sends a broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is destroyed, but not during a
        // save, so a pending write is left alone.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param intent The value passed to { @link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means one day; a value of 0, as set by createLoadIntent, forces a
                // reload.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, because a cancel can arrive
                    // while the file is being read.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // currentPlaylist is set before the broadcast, so receivers that call
                // getCurrentPlaylist get the new playlist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The not-loaded broadcast carries the reason in EXTRA_STATUS, for example
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already in currentPlaylist; without one it ends with
                // ERROR_EXPANDING and a broadcast that has no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audioplayer_1591466978_064577717a_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still requests a
                // save, which savePlaylist then rejects with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the current playlist's id, name and metadata, and
                        // takes its tracks from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            expander.ownerClassName = playlist.ownerClassName;
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, because a cancel from the main thread can land while tracks
                // are being added.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // AudioService gets the expanded playlist first; it then replaces currentPlaylist
                // and is broadcast with its id.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // When the save is chained, the status moves on from EXPANDED to SAVING and then
                // to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, which may be the result of
                // an earlier load or expand.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audioplayer_1591466978_064577717a_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
