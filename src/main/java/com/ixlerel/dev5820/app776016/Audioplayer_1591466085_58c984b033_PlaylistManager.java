/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. It
 * reports each outcome through local broadcasts and through a status kept in private shared
 * preferences. onHandleIntent picks the branch by action. Load reads a file and checks its age,
 * expand adds tracks from string-array resources to the current playlist, and save writes the
 * current playlist to a file. The static currentPlaylist is shared by all instances: load and
 * expand replace it on success, and expand and save read it. Cancel intents are caught in
 * onStartCommand, so they can flag work that is already running.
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

public class Audioplayer_1591466085_58c984b033_PlaylistManager extends IntentService {

    /**
     * Last value passed to setStatus, sent as EXTRA_STATUS in error and not-loaded broadcasts. It
     * is volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, before any intent reaches onHandleIntent. Every broadcast this service
     * sends goes through it, so they stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a cancel intent in onStartCommand and never cleared here, so it stays true for
     * the rest of this service instance's life. The load branch checks it after reading and the
     * expand branch checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader or writer for the current load or save in a field, so onStartCommand and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the running expander in a field, so onStartCommand and onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so getCurrentPlaylist, setCurrentPlaylist and every service instance see the same
     * value.
     */
    static private Playlist currentPlaylist = null;

    /**
     * Prefix shared by the action and broadcast names below, and returned by getActionPrefix.
     */
    private static final String  ACTION_BASE = "com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.";


    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String KEY_STATUS = "STATUS";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /**
     * Default max age, used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS.
     * createLoadIntent always sets 0, which turns the age check off.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    public Audioplayer_1591466085_58c984b033_PlaylistManager() {
        super("Audioplayer_1591466085_58c984b033_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. Its max age of 0 makes loadPlaylist skip
     * the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466085_58c984b033_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Reads the same preferences file that storeStatus writes, so it returns whatever status the
     * last setStatus call stored. If the key was never written, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final String PREF_KEY_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager";
        SharedPreferences sharedPref = context.getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);
        if ((sharedPref != null) && (sharedPref.contains(KEY_STATUS)))
            result = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = readStatus(context);
        return STATUS == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts in isExpanding, isLoadingOrExpanding and isSavingOrExpanding alike.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = readStatus(context);
        return (STATUS == PlaylistStatus.LOADING) || (STATUS == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus STATUS = readStatus(context);
        return (STATUS == PlaylistStatus.SAVING) || (STATUS == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name, so receivers tell error kinds apart from EXTRA_STATUS;
     * callers therefore call setStatus first. The file name and id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if (id != null) intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING at once. Otherwise the status
     * moves to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an error
     * broadcast on IOException. While the status is SAVING, onDestroy leaves the writer alone.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null on any failure and leaves the reason in status: NOT_FOUND, ERROR_LOADING or
     * STALE. When the loader reports cancelled, the status stays LOADING for onHandleIntent to
     * change. On success it sets FRESH and calls AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader == null) return result;
        try {
            // The time is taken before the read, so the time spent reading does not count toward
            // the file's age.
            final long NOW = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) return result;
            final long AGE_MILLISECS = NOW - loader.timestamp;
            // Example: with a max age of 86400000 and a file stamped 90000000 ms before NOW, the
            // age is too great and the result is STALE. A negative age, meaning a timestamp after
            // NOW, is stale too. A max age of 0 or less skips the check.
            if ((maxAgeMillisecs > 0L) && ((AGE_MILLISECS < 0L) || (AGE_MILLISECS > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final String PREF_KEY_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager";
        SharedPreferences sharedPref = getSharedPreferences(PREF_KEY_NAME, Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the worker goes on to
        // broadcast.
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A writer is not cancelled while the status is SAVING; only a pending or running loader
        // is flagged.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a job is still running instead of waiting behind it. The intent is still passed to super
        // and later reaches the empty cancel branch.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String ACTION = intent.getAction();

        if (ACTION_LOAD.equals(ACTION)) {
            // LOADING is stored before reading, so isLoadingOrExpanding is true for the whole
            // load. The one-day default applies only when the max-age extra is missing.
            setStatus(PlaylistStatus.LOADING);
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            if ((FILENAME == null) || ("".equals(FILENAME))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(FILENAME, null);
            } else {
                final Playlist PLAYLIST = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
                // A cancel outranks a returned playlist, so a playlist that loads just as a cancel
                // arrives is dropped and reported as CANCELLED_LOADING.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                } else if (PLAYLIST != null) {
                    if (PLAYLIST != null) {
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = PLAYLIST;

                        outgoingIntent.putExtra(EXTRA_FILENAME, FILENAME);
                        outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST.id);
                        broadcaster.sendBroadcast(outgoingIntent);
                    }
                } else {
                    // Sent when loadPlaylist returns null; EXTRA_STATUS carries the reason, such
                    // as NOT_FOUND or STALE.
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoingIntent.putExtra(EXTRA_STATUS, status.name());
                    outgoingIntent.putExtra(EXTRA_FILENAME, FILENAME);
                    broadcaster.sendBroadcast(outgoingIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(ACTION)) {
            // Expanding needs a current playlist to build on. Without one the result is
            // ERROR_EXPANDING, with no file name or id in the broadcast.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist BASE_PLAYLIST = currentPlaylist;
            if (BASE_PLAYLIST == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String BASE_PLAYLIST_ID = BASE_PLAYLIST.id;
            Playlist playlist = null;
            // Each id names a string-array resource; the four arrays are passed to addTracks
            // together.
            final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name forces no save. A null name does not, and savePlaylist then rejects it
            // with ERROR_SAVING.
            final boolean SAVE_AFTER_EXPANDING = ("".equals(FILENAME)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, BASE_PLAYLIST.id);
                return;
            } else if (BASE_PLAYLIST != null) {
                final Resources RESOURCES = getResources();
                if (RESOURCES != null) {
                    // Copies the base playlist's id, name and other details, so the expanded
                    // playlist keeps them. It is stored in the field so that a cancel can reach it
                    // during addTracks.
                    expander = new Playlist.PlaylistExpander(BASE_PLAYLIST.id, BASE_PLAYLIST.name);
                    if (expander != null) {
                        String[] files = RESOURCES.getStringArray(FILES_RES_ID);
                        String[] titles = RESOURCES.getStringArray(TITLES_RES_ID);
                        String[] descriptions = RESOURCES.getStringArray(DESCRIPTIONS_RES_ID);
                        String[] trackTypes = RESOURCES.getStringArray(TRACK_TYPES_RES_ID);
                        expander.author = BASE_PLAYLIST.author;
                        expander.imageUrl = BASE_PLAYLIST.imageUrl;
                        expander.description = BASE_PLAYLIST.description;
                        expander.category = BASE_PLAYLIST.category;
                        expander.ownerClassName = BASE_PLAYLIST.ownerClassName;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled expander outranks a built playlist.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, BASE_PLAYLIST_ID);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and before the broadcast
                // goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent outgoingIntent = new Intent();
                    outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(outgoingIntent);
                }
                // Saving through savePlaylist moves the status from EXPANDED to SAVING and then to
                // SAVED or ERROR_SAVING, and sends a second broadcast after the expanded one.
                if (SAVE_AFTER_EXPANDING) savePlaylist(playlist, FILENAME);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, BASE_PLAYLIST_ID);
            }
        } else if (ACTION_SAVE.equals(ACTION)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves currentPlaylist, so a load or expand must have set it first; a null playlist
            // ends in ERROR_SAVING.
            Playlist playlistToSave = currentPlaylist;
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, FILENAME);
        } else if (ACTION_CANCEL.equals(ACTION)) {
            // cancellation is handled in onStartCommand
        }
    }
}
