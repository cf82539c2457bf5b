/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, choosing the
 * job from the action of each incoming intent. A load reads a file through Playlist.PlaylistFile
 * and rejects it if it is too old. An expand builds a longer playlist from four resource string
 * arrays through Playlist.PlaylistExpander. A save writes the current playlist back to a file.
 * Results are kept in the static currentPlaylist and announced as local broadcasts, and every
 * status change is written to private shared preferences so other components can read it through
 * getStatus. Cancel intents are acted on in onStartCommand, which flags the running job, and the
 * worker checks those flags after each long step.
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

public class Audioplayer_1591465920_10f52a863f_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and read through the static getters. onHandleIntent replaces it
     * only after a successful load or expand, so a failed load leaves the earlier playlist in
     * place.
     */
    private static Playlist currentPlaylist;

    // Requests from clients
    private static final String
            ACTION_LOAD = getPrefix() + "action.LOAD",
            ACTION_EXPAND = getPrefix() + "action.EXPAND",
            ACTION_SAVE = getPrefix() + "action.SAVE",
            ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Events for clients
    private static final String
            ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
            ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
            ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Clients must use these exact keys. They are literal strings, not built from getPrefix(), so
     * they do not share the prefix of the action names.
     */
    private static final String
            EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";

    /**
     * Stays null until onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file job in progress, whether a load or a save, so that a cancel request from the
     * main thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a cancel intent sets this, and nothing clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private static final String STATUS = "STATUS";

    public Audioplayer_1591465920_10f52a863f_PlaylistManager() {
        super("Audioplayer_1591465920_10f52a863f_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1591465920_10f52a863f_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, filename);
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load_intent;
    }

    /**
     * Returns null whenever no playlist results: on cancel, on a read failure, on a stale file or
     * on a missing file. Status records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist new_playlist = null;
        playlistFile =
            new Playlist.PlaylistFile();

        if (playlistFile == null) {
            return new_playlist; }

        try {
            // The clock is read before the file is read, so the age is measured from the start of
            // this load.
            long file_stamp = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING); }

            // stop if reading was cancelled or failed
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                return new_playlist; }

            // if it's too old, shan't proceed further
            long time_elapsed = (file_stamp - playlistFile.timestamp);
            // For example, with max age 86400000 and a file stamped 90000000 ms before file_stamp,
            // elapsed is 90000000, which is more than the limit, so the result is STALE. A
            // negative elapsed value, meaning the file is stamped in the future, is also treated
            // as stale.
            if (max_age_milliseconds > 0 && (time_elapsed < 0 || time_elapsed > max_age_milliseconds )) {
                setStatus(PlaylistStatus.STALE);
                return new_playlist; }

            new_playlist = playlistFile.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears about the playlist here, before onHandleIntent checks for
            // cancellation or broadcasts anything.
            AudioService.onPlaylistLoaded(new_playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return new_playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends the save with ERROR_SAVING and an error
     * broadcast that carries the filename. A successful write broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist_to_save, String filename) {
        if (playlist_to_save == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistFile points any cancel request at this save. onDestroy skips that
        // cancellation while status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist_to_save);

        if (playlistFile == null) {
            return; }

        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(ACTION_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * The field and the stored preference are updated together. commit() writes synchronously, so
     * a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        // This preferences name must match the one in getStatus, or the static helpers would
        // always report UNKNOWN.
        SharedPreferences settings = getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(key, status.name());
                prefs.commit();
            }
        }
    }

    /**
     * Every error broadcast includes the current status name so receivers can tell the cause
     * apart. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(ACTION_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename); }

        if (playlist_id != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id); }

        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()) ); }
        return status;
    }

    /**
     * Static, so the static action-name initializers can call it while the class loads.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.";
    }

    /**
     * These helpers reflect the last status that was persisted, not whether work is running right
     * now. For example, after an expand finishes the status is EXPANDED, so isExpanding returns
     * false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled when the service is destroyed, but not while saving, so
        // a write in progress is not marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return; }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is recorded before the filename is checked, so readers may see it briefly
            // even when the request turns out to be invalid.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // maximum age of playlist cache in milliseconds (one day by default)
            long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return; }

            Playlist new_playlist = loadPlaylist(filename, max_age);

            // Cancellation wins over the result: a playlist that did load is thrown away and
            // reported as CANCELLED_LOADING. AudioService was already notified inside loadPlaylist
            // by this point.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return; }

            if (new_playlist != null) {
                if (new_playlist != null) {
                    // notify our client about the loaded playlist
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is updated before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist gets the new playlist.
                    setCurrentPlaylist(new_playlist);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
            } else {
                // notify our client the playlist wasn't loaded
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status shows why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast_intent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // for expanding, just re-use what's been loaded
            Playlist playlist_to_expand = getCurrentPlaylist();

            // Expanding needs a playlist already held in currentPlaylist. Without one, the request
            // ends as ERROR_EXPANDING.
            if (playlist_to_expand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return; }

            String playlist_id = playlist_to_expand.id;
            Playlist new_playlist = null;

            // Each resource id defaults to 0 when its extra is missing, so callers must supply all
            // four ids for the getStringArray calls below.
            int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // using the file name to save the expanded playlist
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename gets past the empty check because "".equals(null) is false. In
            // that case savePlaylist later rejects the null name and reports ERROR_SAVING.
            boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_to_expand.id);
                return;
            } else {
                // build the expanded playlist from the resource arrays
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the id and name of the one being expanded, and the
                    // lines below copy over its other metadata before the tracks are added and
                    // build() is called.
                    playlistExpander = new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.name);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(files_res_id);
                        String[] titles = resources.getStringArray(titles_res_id);
                        String[] descriptions = resources.getStringArray(descriptions_res_id);
                        String[] track_types = resources.getStringArray(track_types_res_id);

                        playlistExpander.imageUrl = playlist_to_expand.imageUrl;
                        playlistExpander.author = playlist_to_expand.author;
                        playlistExpander.description = playlist_to_expand.description;
                        playlistExpander.category = playlist_to_expand.category;
                        playlistExpander.ownerClassName = playlist_to_expand.ownerClassName;

                        new_playlist = playlistExpander.addTracks(files, titles, descriptions, track_types).build(); }
                } }

            // Cancellation is checked before the null check, so a cancelled expand is reported as
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return; }

            if (new_playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return; }

            // The order here is: record EXPANDED, tell AudioService, replace currentPlaylist and
            // broadcast, and only then save if asked.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(new_playlist);

            if (new_playlist != null) {
                // notify our client
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(new_playlist);
                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
                broadcastManager.sendBroadcast(broadcast_intent); }

            if (save_after_expanding) {
                savePlaylist(new_playlist, filename);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist. If the input is invalid, it is
            // replaced by ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            // save the current playlist
            Playlist playlist_to_save = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist_to_save, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect even while onHandleIntent is
        // busy. The intent is still passed to super and queued, but onHandleIntent does nothing
        // with it. stopSelf then ends the service, and onDestroy repeats the cancellation.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
