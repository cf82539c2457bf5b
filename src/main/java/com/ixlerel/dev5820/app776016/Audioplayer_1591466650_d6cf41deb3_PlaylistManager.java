/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. onHandleIntent picks the job from the
 * intent action: LOAD reads a file through loadPlaylist, EXPAND rebuilds the current playlist with
 * tracks from string-array resources, and SAVE writes the current playlist through savePlaylist.
 * Each phase change goes through setStatus, which sets a volatile field and commits the value to
 * private shared preferences, so the static getStatus helpers can read it without a service
 * instance. The static currentPlaylist carries a loaded or expanded playlist to later EXPAND and
 * SAVE requests. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Audioplayer_1591466650_d6cf41deb3_PlaylistManager extends IntentService {

    /**
     * Broadcast actions sent through the local broadcast manager; each broadcast also carries
     * CATEGORY_DEFAULT, so receivers match on these strings.
     */
    private static final String PLAYER_PREFIX = "com.ixlerel.dev5820.app776016" + ".Audioplayer_1591466650_d6cf41deb3";
    static final String PLAYLIST_LOADED = PLAYER_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = PLAYER_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = PLAYER_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = PLAYER_PREFIX + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = PLAYER_PREFIX + ".PlaylistManager.broadcast.ERROR";

    /**
     * Intent actions the service handles; CANCEL is still queued by super.onStartCommand, but
     * onHandleIntent has no branch for it, so its only effect comes from onStartCommand.
     */
    private static final String ACTION_LOAD = PLAYER_PREFIX + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PLAYER_PREFIX + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PLAYER_PREFIX + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PLAYER_PREFIX + ".PlaylistManager.action.CANCEL";
    /**
     * Extra keys use this prefix, not PLAYER_PREFIX, so they differ from the action strings.
     */
    private static final String PLAYLIST_MANAGER = "com.ixlerel.dev5820.app776016" + ".PlaylistManager";
    static final String EXTRA_STATUS = PLAYLIST_MANAGER + ".extra.STATUS";
    static final String EXTRA_FILENAME = PLAYLIST_MANAGER + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MS = PLAYLIST_MANAGER + ".extra.MAX_AGE_MILLISECS";

    /**
     * KEY_PREFIX ends in a dot; getStatus and persistStatus both drop that last character to get
     * the preferences file name, so reads and writes use the same file.
     */
    private static final String KEY_PREFIX = PLAYER_PREFIX + ".PlaylistManager.";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy and onStartCommand on the main thread,
     * hence volatile; its name is what EXTRA_STATUS carries in NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so it stays true for the rest of this
     * instance's life and later LOAD and EXPAND requests take their cancelled paths.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile for both loading and saving; the main thread marks it cancelled
     * through its state field.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance that loaded it; LOAD and EXPAND replace it only
     * on success.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1591466650_d6cf41deb3_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audioplayer_1591466650_d6cf41deb3_PlaylistManager");
    }

    /**
     * Runs on the main thread, so it can flag a job that onHandleIntent is still running on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
     * A max age of 0 turns off the age check in loadPlaylist, which only applies a positive limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466650_d6cf41deb3_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return i;
    }

    /**
     * Takes the current time before reading, so the age compares that moment with the file's
     * stored timestamp. Example: maxAgeMS 86400000 and a timestamp 90000000 ms before now gives
     * STALE and null; 3600000 ms before gives FRESH and a playlist.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMS) {
        loader = new Playlist.PlaylistFile();
        Playlist result = null;
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed load returns null; a failed one has set ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist before onHandleIntent sends any
                        // broadcast for it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * These checks read the persisted status, so they work while no instance of the service
     * exists.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException for
     * a string that is not a constant name; persistStatus only writes name(), so the stored value
     * round-trips.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                final String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Returns the prefix with its trailing dot.
     */
    public static String getActionPrefix() {
        return KEY_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, which is set here before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Committed before the extras are read, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent always
                // sends 0.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

                // A missing or empty file name goes straight to ERROR_LOADING; broadcastError
                // leaves out a null name.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist result = loadPlaylist(fileName, maxAgeMS);

                    // Cancellation is checked again after the load, since CANCEL can arrive from
                    // the main thread while loading; an expander left from an earlier EXPAND in
                    // this instance also counts.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (result != null) {
                            if (result != null) {
                                final Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                i.putExtra(EXTRA_FILENAME, fileName);
                                i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            final Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);

                            broadcastManager.sendBroadcast(i);

                        }
                    } else {
                        // Cancellation wins even when the load produced a playlist, and
                        // currentPlaylist is then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;

                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty target file name forces saving off whatever the boolean extra says;
                    // a null name keeps the extra, and savePlaylist then rejects the null name.
                    final boolean saveAfterExpanding = "".equals(saveToFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {

                                // The expander starts from the current playlist's id and name, and
                                // the lines below copy its other metadata so the expanded playlist
                                // keeps it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    int filesResTypeId = filesResId;
                                    int titlesResTypeId = titlesResId;
                                    int descsResTypeId = descsResId;
                                    int typesResTypeId = typesResId;

                                    // Four string arrays that addTracks receives side by side,
                                    // read from the resource ids given in the intent.
                                    final String[] files = res.getStringArray(filesResTypeId);
                                    final String[] titles = res.getStringArray(titlesResTypeId);
                                    final String[] descriptions = res.getStringArray(descsResTypeId);
                                    final String[] trackTypes = res.getStringArray(typesResTypeId);

                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.ownerClassName = playlist.ownerClassName;

                                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before any work: reports with the old playlist's id and
                        // returns, skipping the checks below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    // Catches a cancel that arrived while addTracks or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Status, audio service, currentPlaylist and then the broadcast, so
                            // receivers of PLAYLIST_EXPANDED see the new playlist through
                            // getCurrentPlaylist.
                            AudioService.onPlaylistExpanded(result);

                            if (result != null) {
                                final Intent i = new Intent();
                                i.setAction(PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;
                                i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Runs on the same worker thread, so PLAYLIST_SAVED or the save error
                            // always follows PLAYLIST_EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(result, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // EXPAND with no current playlist reports an error without file name or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here also covers the case
                // where savePlaylist rejects its input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Replaces loader with a PlaylistFile wrapping the playlist. A null playlist, or a null or
     * empty name, or an IOException, falls through to ERROR_SAVING and an error broadcast naming
     * the file.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here keeps a successful save from reaching the error tail.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();

                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other classes in the package set the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the in-memory field first, then persists it, so broadcasts and getStatus agree once
     * this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(KEY_STATUS, newStatus);
    }

    private void persistStatus(final String statusKey, final PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so each caller runs setStatus before calling this; null file
     * name and id are left out of the intent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Carries only the file name; receivers find the saved playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }
}
