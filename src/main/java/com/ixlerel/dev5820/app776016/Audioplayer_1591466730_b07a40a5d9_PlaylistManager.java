/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist or savePlaylist, or expands inline. Each step goes through setStatus, which updates
 * the field and persists the status name to shared preferences, so the static readers such as
 * isExpanding can see progress from other components. The latest loaded or expanded playlist is
 * kept in a static field that ACTION_SAVE and ACTION_EXPAND read. ACTION_CANCEL is handled at once
 * in onStartCommand on the main thread, by flagging the running file task and expander.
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

/**
 * An {@link Audioplayer_1591466730_b07a40a5d9_PlaylistManager} is an {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate handler thread.
 */
public class Audioplayer_1591466730_b07a40a5d9_PlaylistManager extends IntentService {
    /**
     * Intent actions that onHandleIntent dispatches on. ACTION_CANCEL is acted on in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers inside this app process
     * get them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.ERROR";

    /**
     * Package-visible so the static readStatus helpers and other classes use the same preferences
     * file and key. The value stored is a PlaylistStatus name.
     */
    static final String SP_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager";
    static final String SP_KEY_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the max age used when a load intent carries no
     * EXTRA_MAX_AGE.
     */
    private static final long TWENTY_FOUR_HOURS = 24L * 60L * 60L * 1000L;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    //keep references to these for cancellation
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile on both task references.
     */
    private volatile Playlist.PlaylistExpander expander;
    //always keep a reference to the latest loaded playlist
    private static Playlist loadedPlaylist;
    /**
     * Set by ACTION_CANCEL on the main thread and checked by onHandleIntent after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A file task in SAVING status is left running. Only a loading or pending task is marked
        // cancelled, and a live expander is cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
            fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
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
            // This branch runs on the main thread while a queued intent may be running on the
            // worker. The cancel intent still goes to super, so it is queued too, and
            // onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //cancel the file operation
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                //cancel the expander
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1591466730_b07a40a5d9_PlaylistManager() {
        super("Audioplayer_1591466730_b07a40a5d9_PlaylistManager");
    }

    /**
     * Creates intent to load a playlist in this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466730_b07a40a5d9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
        // loads.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        try {
            if (fileTask != null) {
                // The time is taken before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                // A failed load sets ERROR_LOADING. A cancelled one returns null without changing
                // status, and onHandleIntent then spots the cancel through the task's state.
                if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (fileTask.isCancelled() || fileTask.isFailed()) {
                    return playlist;
                }
                // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, which is
                // fresh under the 86,400,000 default. A timestamp later than now gives a negative
                // age, which counts as STALE whenever maxAge > 0.
                long age = now - fileTask.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is stored and AudioService is told only after conversion succeeds. The
                // caller sends the broadcast after this.
                playlist = fileTask.toPlaylist(this);
                //save status
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        //read status
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_KEY_STATUS)) {
            String statusStr = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    /**
     * These read the persisted status rather than the instance field, so callers need no running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus ps = readStatus(ctx);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives the service instance. The service stops itself once its queue is
     * empty.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Activities should check the result in the BROADCAST_ACTION_* intents.
     *
     * @param workIntent The value passed to {@link
     *                   #onHandleIntent(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent == null) {
            return;
        }

        final String action = workIntent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a missing name goes straight
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE, TWENTY_FOUR_HOURS);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over any result. If any cancel flag is set, CANCELLED_LOADING
                // is broadcast as an error even when a playlist was built.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why no playlist came back.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works only on the last loaded playlist. With none loaded, it ends in
            // ERROR_EXPANDING and an error broadcast with no extras besides status.
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                final Playlist rootPlaylist = playlist;
                String rootPlaylistId = playlist.id;
                // Missing resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for 0, so callers must supply all four ids.
                final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING. Only an empty string turns saving off here.
                final boolean save = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the root playlist's id and name and copies its
                        // metadata, so the built playlist keeps the same identity with the added
                        // tracks.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descs = r.getStringArray(descsResId);
                            String[] types = r.getStringArray(typesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.category = playlist.category;
                            expander.ownerClassName = playlist.ownerClassName;
                            playlist = expander.addTracks(files, titles, descs, types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel that arrives while tracks are added is reported with the root playlist
                // id, and the built result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rootPlaylistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before any save, so a later
                            // ACTION_SAVE writes the expanded version.
                            setCurrentPlaylist(playlist);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever getCurrentPlaylist would return. With none loaded, savePlaylist falls
            // through to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Success returns early after SAVED and its broadcast. Bad arguments and IOException both fall
     * through to the ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds EXTRA_STATUS in the broadcasts, and the stored copy feeds readStatus. Both
     * are updated together.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        storeStatus(SP_KEY_STATUS, ps);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void storeStatus(String key, PlaylistStatus ps) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, ps.name());
                // commit writes at once, so a readStatus call right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * The status name is read from the field, so callers must call setStatus before this to report
     * the right cause. filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Every ACTION_ and BROADCAST_ACTION_ string begins with this prefix, and SP_NAME is the
     * prefix without its final dot. The EXTRA_ keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.";
    }
}
