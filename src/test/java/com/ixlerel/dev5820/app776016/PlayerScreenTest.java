/*
 * Runs one set of user-level checks against four player screens. Each screen comes with its
 * activity class, a setter for its manager's static current playlist, that manager's intent
 * prefix, its title array and whether it offers refresh. Before each test, one AudioService is
 * created and registered as the target of binds to AudioService, every asset descriptor is mapped
 * to one ten-second source, and the screen is opened; after each test, whichever screen is current
 * is destroyed. Each action is followed by dispatch, so assertions see the state after all queued
 * main-looper work and started services have run.
 */
package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Opens each player screen as Android does, bound to a real AudioService, and does its jobs the
 * way a user does: through its rows, its controls, its options menu and its rows' context menus.
 * The test stands in for Android's service dispatch: each intent a screen starts is handed to the
 * service it names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Length in milliseconds given to every registered media source; 10000 ms is what the screen
     * shows as 0:10 in its total-time field.
     */
    private static final int DURATION = 10000;

    /**
     * Each row holds the test label, the screen, its manager's current-playlist setter, the
     * manager's prefix (A2 reads it through getActionPrefix), the title array and whether the
     * options menu has a refresh item.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[]{"A1", Audioplayer_1591465920_10f52a863f.class,
                        (Consumer<Playlist>) Audioplayer_1591465920_10f52a863f_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1591465920_10f52a863f_PlaylistManager.getPrefix(), R.array.Audioplayer_1591465920_10f52a863f_track_titles, true},
                new Object[]{"A2", Audioplayer_1591466085_58c984b033.class,
                        (Consumer<Playlist>) Audioplayer_1591466085_58c984b033_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1591466085_58c984b033_PlaylistManager.getActionPrefix(), R.array.Audioplayer_1591466085_58c984b033_track_titles, false},
                new Object[]{"A3", Audioplayer_1591466730_b07a40a5d9.class,
                        (Consumer<Playlist>) Audioplayer_1591466730_b07a40a5d9_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1591466730_b07a40a5d9_PlaylistManager.getPrefix(), R.array.Audioplayer_1591466730_b07a40a5d9_track_titles, true},
                new Object[]{"A4", Audioplayer_1591466978_064577717a.class,
                        (Consumer<Playlist>) Audioplayer_1591466978_064577717a_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1591466978_064577717a_PlaylistManager.getPrefix(), R.array.Audioplayer_1591466978_064577717a_track_titles, false});
    }

    private final Class<? extends Activity> screen;
    private final Consumer<Playlist> setManagersPlaylist;
    private final String managerPrefix;
    private final int titlesRes;
    /**
     * True when the options menu has a refresh item that starts an EXPAND intent; otherwise the
     * refresh test asserts that the item is absent.
     */
    private final boolean expandable;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents addressed to SetRingtoneService; dispatch collects them instead of running them, so
     * the ringtone test can read their extras.
     */
    private final List<Intent> ringtoneRequests = new ArrayList<>();
    /**
     * One instance serves both the screen's binding and dispatch's direct onStartCommand calls, so
     * both paths change the same player state.
     */
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    /**
     * Replaced whenever a test reopens the screen, so the helpers always act on the newest
     * instance.
     */
    private Activity activity;

    /**
     * The name is used only as the parameterized test label and is not stored.
     */
    public PlayerScreenTest(String name, Class<? extends Activity> screen, Consumer<Playlist> setManagersPlaylist,
            String managerPrefix, int titlesRes, boolean expandable) {
        this.screen = screen;
        this.setManagersPlaylist = setManagersPlaylist;
        this.managerPrefix = managerPrefix;
        this.titlesRes = titlesRes;
        this.expandable = expandable;
    }

    @Before
    public void openScreen() {
        // Every asset opened as a file descriptor is the one silent asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // A MediaInfo with no preparation delay, so a player given any asset finishes preparing as
        // soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Only created, never started by Robolectric; its onBind result is registered so that
        // every bindService for AudioService connects to this instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // The bind target is registered first, so a bind the screen makes during setup reaches
        // this service.
        open();
    }

    @After
    public void closeScreen() {
        // Uses the current controller, which a test may have replaced by reopening the screen.
        controller.pause().stop().destroy();
    }

    private void open() {
        // setup drives create, start, resume and visible; the dispatch that follows handles any
        // service intents the startup queued before a test looks at the screen.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        dispatch();
    }

    /** Runs the main looper and hands each started intent to its service, until all is quiet. */
    private void dispatch() {
        // Idles before each check because handling one intent can post work that starts further
        // services; the loop ends only when idling leaves no started service queued.
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The shared service is called directly on this thread, with flags 0 and start id
                // 1 every time.
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtoneRequests.add(intent);
            } else {
                try {
                    // Any other service is treated as a playlist manager: a fresh instance is
                    // built for the intent, and its non-public onHandleIntent runs synchronously
                    // through reflection.
                    Object manager = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create().get();
                    Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(manager, intent);
                } catch (ReflectiveOperationException e) {
                    // Reflection failures become test failures instead of checked exceptions.
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and dispatches between sleeps so
        // that work posted from other threads reaches the main looper; the final assert fails if
        // the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            dispatch();
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private View row(int position) {
        RecyclerView list = view(R.id.recycler);
        // RecyclerView has view holders only for laid-out rows, so the list scrolls and idles to
        // run layout before the holder is looked up; without this an off-screen position returns
        // null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        dispatch();
    }

    private Menu optionsMenu() {
        // Robolectric's record of the menu that the activity built in onCreateOptionsMenu.
        return shadowOf(activity).getOptionsMenu();
    }

    private void selectOption(int id) {
        // Calls the activity's handler directly, without a menu click.
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        dispatch();
    }

    private void selectContextItem(int position, int group) {
        // Kept separate from pickContextItem so that the rotation test can pick an item without
        // dispatching, which leaves the progress dialog up.
        pickContextItem(position, group);
        dispatch();
    }

    /** Opens a row's context menu and picks the item of the group, as the screen added it. */
    private void pickContextItem(int position, int group) {
        // Creating the row's context menu on a fresh builder makes the row call the screen's
        // creation callback; items are then matched by group and by an item id equal to the row
        // position.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group && item.getItemId() == position) {
                // Stops at the first match; the handler's return value is ignored.
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context menu item " + group + " for row " + position);
    }

    /** Hands the screen a playlist the way its playlist manager does after a load. */
    private void handOver(Playlist playlist) {
        setManagersPlaylist.accept(playlist);
        // The manager's playlist is set first, so it is in place when the loaded broadcast
        // arrives; the default category matches what the managers' filters carry.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(managerPrefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        dispatch();
    }

    private String sharedText() {
        // Takes the next queued started activity, so each call reads the share after the previous
        // one; a chooser wrapper would fail the ACTION_SEND check.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsTracksAndPlaysThemThroughItsControls() {
        String[] titles = activity.getResources().getStringArray(titlesRes);
        RecyclerView list = view(R.id.recycler);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // The last title is the stream row, which the error case at the end uses.
        int stream = titles.length - 1;
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
            // Each track URI gets a ten-second source so that every row can prepare; the titles
            // are read through row, which scrolls each one into view.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getPlaylist().getUri(i)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }

        row(0).performClick();
        dispatch();
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], ((TextView) view(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals("0:10", ((TextView) view(R.id.time_total)).getText().toString());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        // The next control moves from the first title to the second and keeps playing.
        click(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], ((TextView) view(R.id.track_title)).getText().toString());

        SeekBar seekBar = view(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 5000 ms then reads 0:05
        // in the current-time field.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        dispatch();
        assertEquals(5000, service.getPosition());
        assertEquals("0:05", ((TextView) view(R.id.time_current)).getText().toString());

        // Stop is reached only through the options menu and leaves the play button visible.
        selectOption(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // A stream that can't be reached: the service's error takes the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getUri(stream)), new IOException("unreachable"));
        row(stream).performClick();
        dispatch();
        assertTrue(service.isStopped());
        // Playback stays stopped, and the title text takes the service's error message in place of
        // the track name.
        assertEquals("Unable to play " + titles[stream], ((TextView) view(R.id.track_title)).getText().toString());
    }

    /** An expanded playlist, and the saved file it comes from after a reopen, name the screen. */
    @Test
    public void playbackNotificationOpensTheScreenBeforeAndAfterAReopen() {
        // Two passes: the first runs on the screen opened by openScreen, and the second runs on a
        // reopened one.
        for (int pass = 0; pass < 2; pass++) {
            row(0).performClick();
            dispatch();
            // The notification's contentIntent is a PendingIntent; its saved intent names the
            // activity that opens and carries the fromNotification flag.
            Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals(screen.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));
            selectOption(R.id.stop);
            controller.pause().stop().destroy();
            // Clearing the manager's static playlist makes the reopened screen obtain the playlist
            // again instead of reusing the one already held.
            setManagersPlaylist.accept(null);
            open();
        }
    }

    @Test
    public void shuffleAndRepeatChangeAndSurviveARestart() {
        // Each indicator click changes the service's mode and shows a toast; the repeat indicator
        // goes from off to one track here.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen instance on the same service must show both modes as checked options; a
        // further repeat click from ALL_TRACKS turns repeat off.
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    /**
     * Robolectric keeps a screen's managed dialogs apart from Android's: removeDialog forgets a
     * dialog without closing it, and showDialog prepares only a dialog it creates. Each lookup
     * here therefore runs on a freshly opened screen, and waits for the screen to remove its
     * progress dialog (3).
     */
    @Test
    public void trackInfoShowsTheStreamsStatusPageOrNoStatusWithoutOne() throws Exception {
        // Switches the status page between a 404 and a 200.
        AtomicBoolean onTheAir = new AtomicBoolean(false);
        byte[] page = "<html><body>12,1,30,100,10,128,Artist - Song</body></html>".getBytes(StandardCharsets.ISO_8859_1);
        // Port 0 takes a free port on loopback; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A length of -1 sends no body with the 404; while on the air, the 200 carries the
            // page with its exact length.
            exchange.sendResponseHeaders(onTheAir.get() ? 200 : 404, onTheAir.get() ? page.length : -1);
            exchange.getResponseBody().write(onTheAir.get() ? page : new byte[0]);
            exchange.close();
        });
        server.start();
        // The only path served is /7.html, so the screen's status lookup for this stream must
        // request it from the stream's host and port.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            Dialog info = lookUpTrackInfo(stream);
            // With no page, the info dialog either never appears or hides its status section.
            assertTrue(info == null || info.findViewById(R.id.shoutcast_text).getVisibility() == View.GONE);

            onTheAir.set(true);
            // Reopens so the second lookup starts on a screen whose managed dialogs have not been
            // created yet.
            controller.pause().stop().destroy();
            open();
            info = lookUpTrackInfo(stream);
            String nl = System.lineSeparator();
            // The title text is the row title and the page's last field, separated by a blank
            // line.
            assertEquals("Local Radio" + nl + nl + "Artist - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            // The asserted lines show where the page's fields go: 12 listeners with 10 unique,
            // peak 30, maximum 100 and bitrate 128.
            assertEquals(String.join(nl, "Stream is online", "Listeners: 12 (10 unique)", "Peak listeners: 30",
                    "Maximum listeners: 100", "Bitrate: 128 kbit/s"), ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
            assertEquals("On the air", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            // No artist is shown for a stream whose page gave one combined artist-and-song field.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    /** Picks "track info" on a stream's row; the info dialog (2) that shows, if any. */
    private Dialog lookUpTrackInfo(String stream) throws InterruptedException {
        // The stream becomes row 1, behind the asset row.
        handOverLocal(stream);
        assertEquals("Local Radio", rowTitle(1));
        // Picks the group 6 item, track info, on the stream row.
        selectContextItem(1, 6);
        // Waits until progress dialog 3 has been removed, which shows the lookup has ended whether
        // or not it succeeded.
        waitUntil(() -> shadowOf(activity).getDialogById(3) == null);
        Dialog info = shadowOf(activity).getDialogById(2);
        // A created info dialog must be showing.
        assertTrue(info == null || info.isShowing());
        return info;
    }

    private void handOverLocal(String stream) {
        // An asset track, silence.wav, which openScreen maps to the silent source, followed by the
        // given stream; the four arrays give files, titles, descriptions and types in row order.
        handOver(new Playlist.PlaylistExpander("local", "Local").addTracks(new String[]{"silence.wav", stream},
                new String[]{"Quiet", "Local Radio"}, new String[]{"", "On the air"}, new String[]{"asset", "stream"}).build());
    }

    /**
     * Turned while the progress dialog (3) reads an asset track's tags: Android restores the dialog,
     * which an expandable screen prepares before its playlist is loaded again; the lookup still ends.
     */
    @Test
    public void trackInfoOfAnAssetTrackSurvivesARotation() throws Exception {
        // A port-1 loopback stream fills row 1; this test uses only the asset row.
        handOverLocal("http://127.0.0.1:1/;stream.mp3");
        // Picks track info on the asset row without dispatching, so progress dialog 3 is still
        // open when the state is saved.
        pickContextItem(0, 6);
        Bundle state = new Bundle();
        // The old screen saves its state into the bundle before it is destroyed.
        controller.pause().saveInstanceState(state).stop().destroy();
        // Robolectric keeps the screen's managed dialogs apart from Android's, so this stands in
        // for Android's save of the progress dialog.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        // The dialog's own saved state goes under the key that Activity reads for dialog 3 when it
        // restores managed dialogs.
        dialogs.putBundle("android:dialog_3", shadowOf(activity).getDialogById(3).onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // setup(state) hands the bundle to the new screen's create and restore steps, where
        // Activity rebuilds and prepares dialog 3.
        controller = Robolectric.buildActivity(screen).setup(state);
        activity = controller.get();
        dispatch();
        // The tag lookup must still finish and show info dialog 2 on the new screen.
        waitUntil(() -> shadowOf(activity).getDialogById(2) != null);
        assertEquals("Quiet", ((TextView) shadowOf(activity).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void sharesATrackOrTheAppsName() {
        String[] titles = activity.getResources().getStringArray(titlesRes);
        // Sharing from the options menu sends the app's name; group 4 on row 0 sends that track's
        // title.
        selectOption(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
        selectContextItem(0, 4);
        assertEquals("Listening to " + titles[0], sharedText());
    }

    @Test
    public void setsATrackAsRingtoneOrAlarmThroughSetRingtoneService() {
        // Mounted storage and the write permission let the screen start SetRingtoneService instead
        // of stopping short.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] titles = activity.getResources().getStringArray(titlesRes);
        selectContextItem(0, 1);
        selectContextItem(0, 3);
        assertEquals(2, ringtoneRequests.size());
        // Prefix of SetRingtoneService's extra keys.
        String p = "com.ixlerel.dev5820.app776016.SetRingtoneService.";
        assertEquals(titles[0], ((AudioItem) ringtoneRequests.get(0).getParcelableExtra(p + "AUDIO_ITEM")).title);
        // Group 1 gives type 1 and group 3 gives type 4, the values of
        // RingtoneManager.TYPE_RINGTONE and TYPE_ALARM.
        assertEquals(1, ringtoneRequests.get(0).getIntExtra(p + "RINGTONE_TYPE", 0));
        assertEquals(4, ringtoneRequests.get(1).getIntExtra(p + "RINGTONE_TYPE", 0));

        // The last track is a live stream, which can't be a sound.
        selectContextItem(titles.length - 1, 2);
        // Group 2 on the stream adds no request and shows a toast instead.
        assertEquals(2, ringtoneRequests.size());
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAnExpandablePlaylist() {
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        if (!expandable) {
            assertNull(refresh);
            return;
        }
        // Selecting refresh sets an action view on the item while the expansion runs.
        activity.onOptionsItemSelected(refresh);
        // Idles without dispatching, so the EXPAND intent stays queued and the action view is
        // still set.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(MenuItemCompat.getActionView(refresh));
        // Peeking leaves the intent queued for dispatch to run.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(managerPrefix + "action.EXPAND", expand.getAction());
        // Running the manager finishes the expansion, and its broadcast makes the screen clear the
        // action view.
        dispatch();
        assertNull(MenuItemCompat.getActionView(refresh));
    }
}
