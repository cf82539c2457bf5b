/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a volatile field and
 * in SharedPreferences, so static helpers can query it without an instance. A loaded or expanded
 * playlist is stored in the static currentPlaylist, which expand and save then operate on, so one
 * of those must have run first. Cancel intents are acted on in onStartCommand: it sets the
 * cancelled flag and marks the loader and expander, and onHandleIntent checks these after its
 * work.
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

public class Audioplayer_1591465307_092efb5caa_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share the prefix returned by getActionPrefix, while the extras below
     * use a shorter prefix without the player id.
     */
    public static final String ACTION_LOAD = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, SAVED
     * carries filename, and EXPANDED carries playlist id. ERROR carries status plus filename
     * and/or playlist id when those are non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file that holds only STATUS_KEY, whose value is a PlaylistStatus constant name
     * written by saveStatus.
     */
    public static final String PREFS_FILE_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app776016.Audioplayer_1591465307_092efb5caa.PlaylistManager.";
    }
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty. It is written after a successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand on the main thread reads and cancels these while
     * onHandleIntent on the worker thread replaces them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand. It is checked after a load finishes and before
     * an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    public Audioplayer_1591465307_092efb5caa_PlaylistManager() {
        super("Audioplayer_1591465307_092efb5caa_PlaylistManager");
    }
    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist. By contrast, a load
     * intent without this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1591465307_092efb5caa_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        long defaultMaxAgeMillis = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
        return intent;
    }
    /**
     * Returns null and leaves a status for each failure: ERROR_LOADING on a failed load, NOT_FOUND
     * or ERROR_LOADING on an exception, and STALE on an age check. A cancelled load sets no status
     * here, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }
        try {
            // The clock is read before the load, so age is measured from its start. For example, a
            // max age of 86400000 with a timestamp two days earlier gives an age of 172800000,
            // which is too large, so the result is STALE and null.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;
                // a positive max age rejects playlists that are too old or dated in the future
                if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a load that neither failed, was cancelled nor was stale is converted,
                // marked FRESH and passed to AudioService, before the caller stores and broadcasts
                // it.
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Returns UNKNOWN when the key was never written. valueOf accepts the stored value because
     * saveStatus writes only enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Success sets SAVED, sends the saved broadcast and returns
     * early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The writer goes into the shared loader field, so a cancel from onStartCommand can
            // mark it. onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Writes the status to preferences as well as the field, so that the static isExpanding and
     * similar checks can see it from outside the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }
    /**
     * LocalBroadcastManager delivers only to receivers registered in this process.
     */
    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(Audioplayer_1591465307_092efb5caa_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(Audioplayer_1591465307_092efb5caa_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }
    /**
     * commit writes synchronously, so a readStatus right after setStatus sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Includes the current status name so receivers can tell which step failed, for example
     * CANCELLED_LOADING versus ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Audioplayer_1591465307_092efb5caa_PlaylistManager.BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audioplayer_1591465307_092efb5caa_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(Audioplayer_1591465307_092efb5caa_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Audioplayer_1591465307_092efb5caa_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status rather than the field, so callers with only a
     * ContextWrapper can use them.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs before any intent reaches onHandleIntent, so every
        // broadcast method can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Marks an unfinished loader cancelled unless a save is in progress, and cancels an
        // unfinished expander.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load flow: set LOADING, load, then check for cancellation before looking at the
            // result.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancellation signal wins over the result: even a loaded playlist is then
                    // reported as CANCELLED_LOADING through the error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist see it.
                                setCurrentPlaylist(loadedPlaylist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, tells receivers why nothing was loaded.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand flow: takes the current playlist, builds a new one from four parallel
                // string-array resources, and keeps the original's metadata.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist;
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    expandedPlaylist = null;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, but
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before expansion starts ends here with an error broadcast
                    // carrying the current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.ownerClassName = playlist.ownerClassName;
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after build, so a cancel that arrives during expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save sends its own SAVED or error broadcast after the expanded one,
                        // and it leaves status at SAVED or ERROR_SAVING instead of EXPANDED.
                        if (saveAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when there is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on valid input, or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation requests are processed in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
        // is still busy, rather than waiting in the queue behind it.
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

        // Every intent, cancel included, is still passed to super, which queues it for
        // onHandleIntent, where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
