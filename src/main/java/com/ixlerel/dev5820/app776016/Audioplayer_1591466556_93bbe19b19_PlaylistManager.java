/*
 * Runs playlist load, expand and save jobs as queued intents on a background worker. It reports
 * each outcome through local broadcasts and through a status kept in shared preferences. A load
 * reads a playlist file, rejects it as stale when it is older than a requested age, and on success
 * stores it as the process-wide current playlist. An expand rebuilds that current playlist from
 * four string-array resources and may then save it; a save writes the current playlist. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the running job's reader or
 * expander so the worker's checks see it.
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

public class Audioplayer_1591466556_93bbe19b19_PlaylistManager extends IntentService {
    /**
     * Mirrors the last status passed to setStatus so broadcasts can carry it; volatile because
     * onDestroy reads it on the main thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the reader or writer of the job in progress in a field, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set by a cancel intent and not cleared anywhere here, so once set it stays set for this
     * service instance and later load or expand jobs report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by every instance and caller in the process; expand and save work from whatever a
     * successful load or expand, or setCurrentPlaylist, last stored here.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1591466556_93bbe19b19_PlaylistManager() {
        super(Audioplayer_1591466556_93bbe19b19_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request with a maximum age of zero, which turns off the staleness test in
     * loadPlaylist, so a saved file of any age is accepted; the 24 hour default in onHandleIntent
     * applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1591466556_93bbe19b19_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the parsed playlist, or null when the file is missing, unreadable, cancelled or
     * stale; the reason goes into status rather than the return value, and the caller picks its
     * broadcast from it.
     */
    private Playlist loadPlaylist(String filename, final long maxSaveAgeMillisecs) {
        Playlist playlist = null;

        // Set up file reader
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return playlist;

        try {
            // Taken before the file is read, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();

            // Open the file
            playlistFile.load(this, filename);
            if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

            // Cancelled or failed?
            if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;

            // Was the file saved recently enough?
            long age = now - playlistFile.timestamp;
            // Example: with the 24 hour limit of 86,400,000 ms and a file stamped 25 hours ago,
            // age is 90,000,000, which exceeds the limit, so the result is STALE. A negative age,
            // a timestamp later than now, is also stale. A limit of zero or less skips the test.
            if (maxSaveAgeMillisecs > 0 && (age < 0 || age > maxSaveAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Otherwise load it
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores this playlist as current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The trailing dot lets action, broadcast and preference names be built by appending; the
     * preference file name drops the dot.
     */
    private static final String ACTION_BASE = "com.ixlerel.dev5820.app776016.Audioplayer_1591466556_93bbe19b19.PlaylistManager.";
    private static final String ACTION_BASE_BROADCAST = ACTION_BASE + "broadcast.";

    /**
     * Exposes the prefix, for example so receivers can match any action or broadcast from this
     * service.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_BASE_BROADCAST + "ERROR";

    /**
     * Extras use a prefix separate from the actions; senders and receivers must use these exact
     * keys.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends in ERROR_SAVING with an error broadcast when playlist is null, filename is null or
     * empty, or the write throws; only a completed write gives SAVED and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Set up file writer
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;

            try {
                // Write playlist
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change goes both to the field and to shared preferences, so other components can
     * see it through readStatus.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the calling thread, so the stored value is in place before
     * setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Same preference file as readStatus: the action prefix without its trailing dot.
        SharedPreferences prefs = getSharedPreferences(
                ACTION_BASE.substring(0, ACTION_BASE.length() - 1),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell a missing file, a stale file, a
     * cancellation or a failed save apart; filename and playlist ID are added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the last status stored by
     * setStatus, which persists in preferences across service runs.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                ACTION_BASE.substring(0, ACTION_BASE.length() - 1),
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so they report LOADING, EXPANDING or SAVING only
     * until the running job stores its next status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because the broadcast helpers and onHandleIntent use it on the worker, which
        // only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled here; only a load that is running or pending is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Default limit of 86,400,000 ms, used by a load intent that has no max-age extra.
            long maxSaveAgeMillisecs = 1000 * 60 * 60 * 24; // 24 hours

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                maxSaveAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxSaveAgeMillisecs);

                // An absent or empty filename fails before any file access, with ERROR_LOADING in
                // the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxSaveAgeMillisecs);

                    // Cancelled?
                    if (cancelled
                            || playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        // Cancellation is checked after loadPlaylist returns and overrides its
                        // result, so even a fully read playlist is dropped and reported as
                        // CANCELLED_LOADING if a cancel arrived meanwhile.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Empty playlist?
                    else if (playlist == null) {
                        // A null result carries the status loadPlaylist set, such as NOT_FOUND,
                        // STALE or ERROR_LOADING, in the not-loaded broadcast.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                        return;
                    }
                    else if (playlist != null) {
                        // Loaded playlist successfully
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored as current before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist, so a load or expand must have
                // succeeded earlier in the process; otherwise the job ends with ERROR_EXPANDING
                // and a broadcast with no IDs.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each extra is a string-array resource ID; the four arrays go to addTracks in
                    // the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // after the expanded playlist has been broadcast.
                    final boolean savePlaylist = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // We've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Set up playlist expander
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander is built from the ID and folder alone, so the
                                // remaining metadata is copied across to carry it onto the rebuilt
                                // playlist.
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.category = currentPlaylist.category;
                                expander.ownerClassName = currentPlaylist.ownerClassName;

                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel that reached the expander overrides any playlist it built, and the
                    // current playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // We've been cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (playlist != null) {
                        // Expanded successfully
                        setStatus(PlaylistStatus.EXPANDED);
                        // As with loading, AudioService is told before the playlist becomes
                        // current and is broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        final Playlist expandedPlaylist = playlist;
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Should the expanded playlist be saved?
                        if (savePlaylist) {
                            // The save gets its own status and broadcast, after EXPANDED and the
                            // expanded broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Something went wrong, we're keeping the current playlist (no change)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Something went wrong, there's nothing to expand from
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // For valid input, savePlaylist sets SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the running job at once instead of waiting behind it in the IntentService
            // queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super.onStartCommand afterwards;
                // onHandleIntent does nothing for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
