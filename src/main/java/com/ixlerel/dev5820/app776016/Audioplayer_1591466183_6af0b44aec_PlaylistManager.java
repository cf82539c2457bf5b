/*
 * Runs playlist loading, expansion from string-array resources, and saving one job at a time on
 * the IntentService worker thread. The working playlist lives in a static field that callers can
 * read or set, and each job's status is written both to a field and to private SharedPreferences,
 * so static helpers can poll progress through readStatus. Every outcome is announced through
 * LocalBroadcastManager with a filename, playlist id or status extra. Cancel requests are handled
 * on the main thread in onStartCommand by setting volatile flags, which the worker checks after
 * its load or expansion finishes. Expansion and saving both work on the playlist already held in
 * the static field.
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

public class Audioplayer_1591466183_6af0b44aec_PlaylistManager extends IntentService {
    /**
     * Serves as the SharedPreferences file name and as the prefix of every action and broadcast
     * string below, so those names stay unique to this class.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app776016.Audioplayer_1591466183_6af0b44aec.PlaylistManager";

    private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
    private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String STATUS_KEY = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread. mPlaylistLoader is reused for both loading
     * and saving, so it always refers to the most recent file job.
     */
    private volatile Playlist.PlaylistFile mPlaylistLoader;
    private volatile Playlist.PlaylistExpander mPlaylistExpander;
    private volatile boolean mCancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager mLBM;

    /**
     * Static so the playlist outlives each service instance, which the IntentService stops once
     * its queue is empty. It is replaced only by a successful load or expansion, or by
     * setCurrentPlaylist.
     */
    private static Playlist playlist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        playlist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise the stored string is parsed
     * with valueOf, which works because setStatus only ever stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check requires
     * maxAgeMillis > 0. The one-day default in onHandleIntent therefore applies only to intents
     * that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {

        long maxAgeMillis = 0;
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591466183_6af0b44aec_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    public Audioplayer_1591466183_6af0b44aec_PlaylistManager() {

        super(Audioplayer_1591466183_6af0b44aec_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {

        super.onCreate();
        mLBM = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while an
     * earlier job is still running instead of waiting its turn. The cancel intent is still passed
     * to super and so is queued as well, but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // The loaded result is discarded if a cancel arrived during the load, whether it came
            // through mCancelled or through the cancel flags on the loader or expander.
            if (!mCancelled
                    && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled())
                    && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled())) {

                // loadPlaylist returns null on a missing file, a failed, cancelled or stale load,
                // or an IOException. The status it left behind (for example STALE or NOT_FOUND) is
                // sent as EXTRA_STATUS so receivers can tell these cases apart.
                if (loadedPlaylist != null) {
                    Intent publishIntent = new Intent();
                    publishIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist = loadedPlaylist;
                    publishIntent.putExtra(EXTRA_FILENAME, filename);
                    publishIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mLBM.sendBroadcast(publishIntent);
                } else {
                    Intent publishIntent = new Intent();
                    publishIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    publishIntent.putExtra(EXTRA_STATUS, status.name());
                    publishIntent.putExtra(EXTRA_FILENAME, filename);
                    mLBM.sendBroadcast(publishIntent);
                }

            } else {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion works on a local copy of the static reference, so a concurrent
            // setCurrentPlaylist cannot swap the playlist partway through.
            final Playlist playlistInMemory = playlist;
            if (playlistInMemory == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlistInMemory.id;
            // Each id must name a string-array resource; getStringArray throws
            // Resources.NotFoundException otherwise, including for the default of 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // The save flag is read only when a filename is given and is not empty. A null
            // filename still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(playlistFilename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (mCancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistInMemory.id);
                return;
            } else if (playlistInMemory != null) {

                expandedPlaylist = null;
                final Resources res = getResources();
                if (res != null) {

                    // The expanded playlist keeps the in-memory playlist's id and name, and the
                    // metadata copied below, so receivers see it as the same playlist with tracks
                    // added.
                    mPlaylistExpander = new Playlist.PlaylistExpander(playlistInMemory.id, playlistInMemory.name); // id, name using original playlist name

                    if (mPlaylistExpander != null) {
                        // loading resources
                        String[] mediaFiles = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descrResId);
                        String[] trackTypes = res.getStringArray(typesResId);
                        mPlaylistExpander.description = playlistInMemory.description;
                        mPlaylistExpander.imageUrl = playlistInMemory.imageUrl;
                        mPlaylistExpander.author = playlistInMemory.author;
                        mPlaylistExpander.category = playlistInMemory.category;
                        mPlaylistExpander.ownerClassName = playlistInMemory.ownerClassName;
                        expandedPlaylist = mPlaylistExpander.addTracks(mediaFiles, titles, descriptions, trackTypes).build();

                    }

                }
            }
            // Checked after build, so a cancel that arrives during expansion discards the result
            // and reports the id captured before expansion started.
            if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before the broadcast goes out and
                // before the static playlist is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent publishIntent;
                if (expandedPlaylist != null) {

                    publishIntent = new Intent();
                    publishIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    publishIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlist = expandedPlaylist;
                    publishIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    mLBM.sendBroadcast(publishIntent);
                }

                // The save runs on the same worker thread, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING, and a separate SAVED broadcast follows
                // the EXPANDED one.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds; a null playlist or filename ends in
            // ERROR_SAVING and an error broadcast.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {

        }
    }

    /**
     * Returns a playlist only when the file loaded without failing or being cancelled and is not
     * stale. For example, with a max age of 86,400,000 and a file timestamp 90,000,000 ms before
     * now, the age exceeds the limit, so the status becomes STALE and null is returned. A
     * timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist pl = null;
        mPlaylistLoader = new Playlist.PlaylistFile();
        if (mPlaylistLoader != null) {
            try {
                // The time is taken before the load, so the load's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                mPlaylistLoader.load(this, filename);
                if (mPlaylistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.isFailed()) {

                    long age = now - mPlaylistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        pl = mPlaylistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException fnfe) {

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Wraps the playlist in a PlaylistFile held in mPlaylistLoader, so a cancel arriving during a
     * save sees the save job. Success returns early after broadcasting SAVED; an IOException falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String filename) {

        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        mPlaylistLoader = new Playlist.PlaylistFile(pl);
        if (mPlaylistLoader != null) {
            try {

                mPlaylistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {


        // A running save is not marked cancelled here; only a pending or running load is.
        if (status != PlaylistStatus.SAVING
                && mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
            mPlaylistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Exposes the shared prefix of the action and broadcast names; for example, appending
     * "broadcast.ERROR" to it gives BROADCAST_ERROR.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * The field feeds the broadcasts, and the stored copy feeds the static readers in other
     * components. Because commit writes synchronously, the new status is visible to readStatus as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_KEY, status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {

        SharedPreferences sharedPrefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {

            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mLBM.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status before
     * broadcasting. Null filename or id extras are left out rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLBM.sendBroadcast(intent);
    }
}
