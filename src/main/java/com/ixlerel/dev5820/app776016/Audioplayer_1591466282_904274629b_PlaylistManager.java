/*
 * Runs playlist load, expand and save requests on a background worker, picking the work from each
 * intent's action. Every step records a PlaylistStatus both in a volatile field and in private
 * shared preferences under one key, so other components can poll progress through the static
 * readStatus helpers. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or
 * an error that carries the status name plus a filename or playlist id when known. The loaded or
 * expanded playlist is kept in a static field, which later save and expand requests read. A cancel
 * intent is caught in onStartCommand, which sets a flag and cancels the live store or expander
 * before the worker checks them.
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

public class Audioplayer_1591466282_904274629b_PlaylistManager extends IntentService {
    // Actions the service handles
    private static final String ACTION_PREFIX = "com.ixlerel.dev5820.app776016.Audioplayer_1591466282_904274629b.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    // Extended Data
    private static final String EXTRA_PREFIX = "com.ixlerel.dev5820.app776016.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    // Preferences
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so results are delivered only inside the
     * app's own process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it to report the outcome. It is volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store of the load or save in progress, replaced by each loadPlaylist and savePlaylist call
     * and marked cancelled from the main thread by a cancel intent or by onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and read by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance; load writes it, expand reads and replaces it,
     * save reads it, and the static accessors expose it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591466282_904274629b_PlaylistManager() {
        super("Audioplayer_1591466282_904274629b_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist skip its staleness check, unlike the
     * 86400000 ms (24 hour) default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466282_904274629b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status written by setStatus from the preferences file named by ACTION_PREFIX,
     * giving UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Audioplayer_1591466282_904274629b_PlaylistManager.PREF_STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored string is not a
                // constant name of PlaylistStatus.
                result = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1591466282_904274629b_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These predicates read the persisted status, so they reflect the last step of the most recent
     * request, even after the service has stopped; after a successful load the stored value is
     * FRESH, so this returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Adds a trailing dot to the namespace shared by the service's action strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1591466282_904274629b_PlaylistManager.currentPlaylist;
    }

    /**
     * Replaces the shared playlist that later save and expand requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every broadcast path dereferences it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown an active load store is marked cancelled so the worker's checks see it, but
        // the store is left untouched while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // A running expansion is cancelled; the expand branch notices this only after build
        // returns.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; each branch first records a starting
        // status so readStatus callers see the work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent the default is 24 hours in milliseconds.
                final long maxAge = intent.getLongExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // Check we got a filename
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist;
                    // Load the playlist
                    playlist = this.loadPlaylist(filename, maxAge);
                    // Report a cancellation that happened meanwhile
                    if (cancelled || (playlistStore != null && playlistStore
                            .isCancelled()) || (expander != null && expander
                            .isCancelled())) {
                        // The error broadcast carries status CANCELLED_LOADING and the filename,
                        // but no playlist id.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // If loaded, keep and broadcast it
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1591466282_904274629b_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // on this broadcast gets the new playlist.
                            Audioplayer_1591466282_904274629b_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast an update
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1591466282_904274629b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left, such as NOT_FOUND, STALE
                            // or ERROR_LOADING, letting receivers tell why nothing was loaded.
                            broadcastIntent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // change the base between the null check and its use.
                final Playlist currentPlaylist = Audioplayer_1591466282_904274629b_PlaylistManager.currentPlaylist;
                final String basePlaylistId;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                final Playlist expandedPlaylist;
                // Check there is a playlist to expand
                if (currentPlaylist != null) {
                    basePlaylistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // below throws Resources.NotFoundException for an id that does not exist.
                    filesResId = intent.getIntExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME);
                    // Worked case: a null filename gives !"".equals(null) == true, so with the
                    // flag set saveAfterExpanding is true and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist; handle cancellation.
                    if (cancelled) {
                        // A cancel seen before expansion starts ends the request with
                        // CANCELLED_EXPANDING and the base playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than only in a local, so a cancel intent or
                            // onDestroy on the main thread can reach it while tracks are added.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                // Carry the base playlist's details over
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expansion outranks a built result: nothing is stored or
                    // broadcast, and the error names the base playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    // If successful, update the current playlist
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the static field is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // If expanded, keep and broadcast it
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audioplayer_1591466282_904274629b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1591466282_904274629b_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // If requested, save the expanded playlist
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no current playlist the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds, so a save depends on an earlier load,
                // expand or setCurrentPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = Audioplayer_1591466282_904274629b_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy repeating the cancellation
                // for any store or expander still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads into a new store kept in playlistStore, then checks for cancellation or failure, then
     * staleness, returning null with a matching status at each exit; only a playlist that passes
     * every check is built, marked FRESH and passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            PlaylistStatus loadStatus = PlaylistStatus.ERROR_LOADING;
            try {
                // Reference time is taken before the load, so time spent loading does not count
                // toward the playlist's age.
                long refTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Check the state is valid at this point
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // A cancelled store returns null with the status still LOADING; the caller's
                    // cancellation check then reports CANCELLED_LOADING.
                    return null;
                }
                long ageMilliSecs = refTime - playlistStore.timestamp;
                // Example: maxAge 86400000 and a timestamp 90000000 ms before refTime give an age
                // of 90000000, which exceeds maxAge, so the result is STALE; a negative age, from
                // a timestamp after refTime, is also stale, and a maxAge of 0 skips the check.
                if (maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file maps to NOT_FOUND; any other IOException keeps ERROR_LOADING, and
                // either is recorded after the catch.
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(loadStatus);
        }
        return playlist;
    }

    /**
     * Checks its inputs, wraps the playlist in a new store that onDestroy can also see, writes it,
     * then sends either the saved broadcast or an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand branch also calls this method, where the status is
        // EXPANDED up to this point.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591466282_904274629b_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Every status change is written at once with commit, a blocking write, so a readStatus call
     * from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts always carry the current status name; filename and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String basePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591466282_904274629b_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (basePlaylistId != null) {
            intent.putExtra(Audioplayer_1591466282_904274629b_PlaylistManager.EXTRA_PLAYLIST_ID, basePlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

}
