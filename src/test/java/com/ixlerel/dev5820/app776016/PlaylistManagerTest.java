/*
 * Checks each playlist manager class by intent alone, with no screen; the class is found by name
 * from its id. Each test registers a local receiver for the manager's five broadcast actions,
 * starts a fresh manager for each intent, calls onHandleIntent through reflection, and reads the
 * collected broadcasts in order. The manager's static current playlist and status are reached by
 * signature through invokeStatic, because their names differ between managers. Saved playlists use
 * one private file, written either by the test or by the manager.
 */
package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Drives each of the 15 playlist managers by intent, as its screen does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this prefix across all managers, while actions and broadcasts use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.ixlerel.dev5820.app776016.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> ids = new ArrayList<>();
        for (String id : new String[] {"1591465307_092efb5caa", "1591465782_4099ecc146", "1591465920_10f52a863f",
                "1591466029_48012d26ef", "1591466085_58c984b033", "1591466183_6af0b44aec", "1591466282_904274629b",
                "1591466346_d73142b48a", "1591466556_93bbe19b19", "1591466650_d6cf41deb3", "1591466730_b07a40a5d9",
                "1591466793_14d6fc5975", "1591466879_7c42788add", "1591466978_064577717a", "1591467025_56d4bd09df"}) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final Class<?> managerClass;
    private final String prefix;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    /**
     * The class name and the action prefix are both built from the id; an unknown id fails
     * construction.
     */
    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        managerClass = Class.forName("com.ixlerel.dev5820.app776016.Audioplayer_" + id + "_PlaylistManager");
        prefix = "com.ixlerel.dev5820.app776016.Audioplayer_" + id + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // The filter carries CATEGORY_DEFAULT so that broadcasts which add that category still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void loadsASavedFileAndMakesItCurrent() throws Exception {
        // The saved playlist has current index 1 and repeat ALL_TRACKS, so the assertions below
        // check that both survive the round trip.
        savedPlaylist("list-1").save(app, FILE);

        // A maximum age of 0 does not mark the file stale here, as the FRESH status shows.
        Intent sent = send(load(0L));

        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", sent.getAction());
        assertEquals("list-1", sent.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = current();
        assertEquals("list-1", current.id);
        assertEquals(2, current.size());
        assertEquals("b.mp3", current.getItem(1).uri);
        assertEquals(1, current.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, current.repeatMode);
    }

    @Test
    public void reportsMissingStaleAndUnreadableFiles() throws Exception {
        Intent sent = send(load(0L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));

        savedPlaylist("old").save(app, FILE);
        // After 20 ms the file is already past the 5 ms limit used next.
        Thread.sleep(20);
        sent = send(load(5L));
        assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());

        // Overwrites the file with text that is not JSON.
        try (java.io.FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        sent = send(load(0L));
        assertEquals("ERROR_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        // Sets the manager's current playlist through its static one-argument setter that takes a
        // Playlist.
        invokeStatic(Playlist.class, playlist("to-save"));
        Intent save = new Intent(prefix + "action.SAVE", null, app, managerClass);
        save.putExtra(EXTRA + "FILENAME", FILE);

        Intent sent = send(save);

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals("to-save", file.toPlaylist(app).id);

        // Without a file name the save fails with an ERROR broadcast.
        save.removeExtra(EXTRA + "FILENAME");
        sent = send(save);
        assertEquals(prefix + "broadcast.ERROR", sent.getAction());
        assertEquals("ERROR_SAVING", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheResourceArraysAndSavesTheResult() throws Exception {
        // An expander with no tracks builds an empty shell that EXPAND fills from the resource
        // arrays.
        invokeStatic(Playlist.class, new Playlist.PlaylistExpander("shell-1", "Shell").build());
        Intent expand = expand();

        send(expand);

        // Expansion is broadcast first and the save second, because expand() asks for a save
        // afterwards.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("shell-1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = current();
        assertEquals("shell-1", expanded.id);
        String[] files = app.getResources().getStringArray(R.array.Audioplayer_1591465920_10f52a863f_track_files);
        assertEquals(files.length, expanded.size());
        assertEquals(files[1], expanded.getItem(1).uri);
        assertTrue(expanded.getItem(1).isCacheable());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertEquals(files.length, file.toPlaylist(app).size());

        // With no current playlist there is nothing to expand; send cleared the list, so index 0
        // is this run's first broadcast.
        invokeStatic(Playlist.class, null);
        send(expand);
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        savedPlaylist("list-1").save(app, FILE);
        // One manager instance is kept for the whole test so that the CANCEL it received applies
        // to later intents; send would build a new one each time.
        Object manager = Robolectric.buildService((Class) managerClass).create().get();
        ((IntentService) manager).onStartCommand(new Intent(prefix + "action.CANCEL", null, app, managerClass), 0, 1);

        handle(manager, load(0L));

        // handle does not clear the list, so the latest broadcast is the last one recorded.
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast.ERROR", sent.getAction());
        assertEquals("CANCELLED_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        invokeStatic(Playlist.class, new Playlist.PlaylistExpander("shell-1", "Shell").build());
        broadcasts.clear();
        handle(manager, expand());
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    /**
     * Every manager is given the same track arrays, with a save to FILE afterwards.
     */
    private Intent expand() {
        Intent expand = new Intent(prefix + "action.EXPAND", null, app, managerClass);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_types);
        expand.putExtra(EXTRA + "FILENAME", FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Intent load(long maxAge) {
        Intent load = new Intent(prefix + "action.LOAD", null, app, managerClass);
        load.putExtra(EXTRA + "FILENAME", FILE);
        // The file counts as stale once it is older than this many milliseconds; 0 is used for no
        // limit in these tests.
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    /** Starts a fresh manager, hands it the intent as IntentService does, and returns the last broadcast. */
    private Intent send(Intent intent) throws Exception {
        broadcasts.clear();
        handle(Robolectric.buildService((Class) managerClass).create().get(), intent);
        // Every intent must produce at least one broadcast.
        assertFalse(broadcasts.isEmpty());
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void handle(Object manager, Intent intent) throws Exception {
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so idling is
        // needed before the receiver has recorded anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PlaylistStatus status() throws Exception {
        // The Application is passed as the status reader's ContextWrapper argument.
        return (PlaylistStatus) invokeStatic(ContextWrapper.class, app);
    }

    private Playlist current() throws Exception {
        // A null parameter selects the no-argument getter that returns a Playlist.
        return (Playlist) invokeStatic(null, null);
    }

    /** Calls the manager's static status reader, current-playlist getter or setter, whatever its name. */
    private Object invokeStatic(Class<?> parameter, Object argument) throws Exception {
        for (Method m : managerClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            // Without a parameter type, a method matches when it takes no arguments and returns
            // Playlist; otherwise its single parameter type must be exactly the given one, and for
            // ContextWrapper its return type must also be PlaylistStatus.
            boolean matches = parameter == null
                    ? m.getParameterCount() == 0 && m.getReturnType() == Playlist.class
                    : m.getParameterCount() == 1 && m.getParameterTypes()[0] == parameter
                            && (parameter != ContextWrapper.class || m.getReturnType() == PlaylistStatus.class);
            if (matches) {
                m.setAccessible(true);
                // The first match in getDeclaredMethods order wins, and that order is unspecified,
                // so each signature must be unique among the manager's static methods.
                return parameter == null ? m.invoke(null) : m.invoke(null, argument);
            }
        }
        throw new AssertionError("no such static member in " + managerClass);
    }

    private static Playlist.PlaylistFile savedPlaylist(String id) {
        return new Playlist.PlaylistFile(playlist(id));
    }

    /**
     * Two asset tracks, repeat ALL_TRACKS and current index 1; the load test checks these after a
     * save and load.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Test");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist playlist = expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        return playlist;
    }
}
