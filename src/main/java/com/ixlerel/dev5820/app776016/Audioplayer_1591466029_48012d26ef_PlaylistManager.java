/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it if
 * it is older than the allowed age, and makes it the shared current playlist. An EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and a SAVE
 * writes the current playlist to a file. Every state change goes through setStatus, which also
 * stores the status in shared preferences so the static helpers can query it from any context. A
 * CANCEL is caught in onStartCommand, which flags the running PlaylistFile or PlaylistExpander;
 * work that finishes after that is reported as an error.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app776016.Playlist.PlaylistExpander;
import com.ixlerel.dev5820.app776016.Playlist.PlaylistFile;
import com.ixlerel.dev5820.app776016.Playlist.PlaylistFile.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591466029_48012d26ef_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the prefix returned by getActionPrefix, but the EXTRA_ keys
     * use a shorter prefix without the player segment, so they cannot be built from that method.
     */
    public static final String ACTION_CANCEL = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.action.CANCEL",
            ACTION_EXPAND = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.action.EXPAND",
            ACTION_LOAD = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.action.LOAD",
            ACTION_SAVE = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.action.SAVE",
            BROADCAST_ERROR = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.broadcast.ERROR",
            BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.broadcast.PLAYLIST_SAVED", EXTRA_DESCRIPTIONS_RESID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", EXTRA_FILES_RESID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS", EXTRA_TITLES_RESID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID", EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 86400000 ms is 24 hours, and it applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = (86400000L);
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static so it outlives service instances: the service stops when its queue drains, and a
     * later request may run in a new instance that still needs the playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand on the main thread and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the object doing the current work so that cancellation and onDestroy can reach it.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistStatus status;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The allowed age is passed to loadPlaylist, where a value of 0 or less turns off
                // the staleness check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading returns, so the service flag or a
                    // cancelled file or expander turns any result, even a loaded playlist, into a
                    // CANCELLED_LOADING error.
                    if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                        // A null playlist means loadPlaylist already recorded the reason, such as
                        // NOT_FOUND, STALE or ERROR_LOADING, and that reason travels as
                        // EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A missing or empty filename is rejected before any file is touched.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // All four array ids are required; 0 is what a missing extra yields, and it is
                    // not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename; savePlaylist
                    // turns a null or empty name into ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expanded = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so that a CANCEL arriving
                            // meanwhile can call cancel on it.
                            this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            PlaylistExpander expander = this.playlistExpander;
                            // The expanded playlist keeps the metadata of the original one
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.ownerClassName = playlist.ownerClassName;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancelled expander is reported as cancelled even if build returned a
                    // playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the current playlist is replaced and
                        // the broadcast is sent, all before any save.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // Cancel requests are acted on in onStartCommand
        }
    }

    /**
     * Runs on the main thread for every start request; the intent reaches the worker queue only
     * through super.onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellation is handled right away instead of waiting in the work queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any file or expander still running or
            // pending. The CANCEL intent is still queued by super, and onHandleIntent matches none
            // of its branches for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1591466029_48012d26ef_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audioplayer_1591466029_48012d26ef_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "com.ixlerel.dev5820.app776016.Audioplayer_1591466029_48012d26ef.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method needs this, and onHandleIntent runs only after onCreate.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist being saved is left to finish; otherwise a load that is running or pending is
        // marked cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null)) {
            if (this.playlistFile.isRunning() || this.playlistFile.isPending()) {
                this.playlistFile.state = LoadState.CANCELLED;
            }
        }
        if (!(this.playlistExpander == null || !(this.playlistExpander.isRunning() || this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466029_48012d26ef_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new PlaylistFile();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before loading so the age compares the file with the moment the
            // request started.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // A failed file records ERROR_LOADING. A cancelled file returns null with the status
            // left at LOADING, and onHandleIntent then sees the cancellation.
            if (this.playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                return null;
            }
            long ageMillis = now - this.playlistFile.timestamp;
            // For example, maxAgeMillis 86400000 and a timestamp 90000000 ms old give an age of
            // 90000000, which is over the limit, so the status is STALE. A timestamp in the future
            // gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified on the worker thread before onHandleIntent sends its
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // The status is set here as well, so a save started from EXPAND records SAVING.
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new PlaylistFile(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            // On success the method returns early; an IOException falls through to ERROR_SAVING
            // and an error broadcast.
            this.playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status is kept in memory for broadcasts and also persisted for getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the stored status is
                // current before the next broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance, and
     * returns UNKNOWN if no status was ever saved.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks reflect the last status written, which can be left over from an earlier run of
     * the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXTRA_STATUS always carries the current status, while filename and playlist id are added
     * only when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
