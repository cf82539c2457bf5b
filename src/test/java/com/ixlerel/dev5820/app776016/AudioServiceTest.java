/*
 * Exercises AudioService under Robolectric by handing it playlists whose track URLs are registered
 * with the MediaPlayer shadow, sending it action intents through onStartCommand, and checking its
 * state, the Playlist fields and the local broadcasts it sent. The main looper is paused, so each
 * send runs idle() afterwards to let posted work and shadow player callbacks run, and finishTrack
 * advances the clock by one track length to reach a track's end. One receiver, registered before
 * the service is created, appends every broadcast to a shared list. takeBroadcasts drains that
 * list, so each assertion sees only what followed the previous drain.
 */
package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService the way the screens do: bound through ServiceBinder, controlled by intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's action, extra and broadcast names; the receiver strips P +
     * "broadcast." so that entries read as bare action names.
     */
    private static final String P = "com.ixlerel.dev5820.app776016.";
    /**
     * Length in milliseconds of every registered track, which both getDuration and finishTrack
     * rely on.
     */
    private static final int DURATION = 10000;

    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The broadcasts the service sent, as "ACTION" or "ACTION:extra". */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void bind() {
        // An action left out of this filter would never reach broadcasts. The default category is
        // added because every category an intent names must also be in the filter for it to match.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Builds entries such as "STATE_CHANGED:Playing" by cutting off the prefix and
                // appending each extra's value after a colon, in the bundle's key order.
                StringBuilder entry = new StringBuilder(intent.getAction().substring((P + "broadcast.").length()));
                if (intent.getExtras() != null) {
                    for (String key : intent.getExtras().keySet()) {
                        // Extras whose key ends in PLAYER_TYPE are skipped, so the expected
                        // strings hold only the other values, such as the state, title, position
                        // or error text.
                        if (!key.endsWith("PLAYER_TYPE")) {
                            entry.append(':').append(intent.getExtras().get(key));
                        }
                    }
                }
                broadcasts.add(entry.toString());
            }
        }, filter);
        // The START intent is used only to build and bind the service; onStartCommand is not
        // called here.
        Intent bindIntent = new Intent(P + "audio.action.START", null, ctx, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
        service = (AudioService) ((ServiceBinder) created.onBind(bindIntent)).serviceRef.get();
    }

    /** A playlist of tracks "Track 0".. that the MediaPlayer shadow knows, each DURATION long. */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + id + "/" + i + ".mp3";
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "download";
            // MediaInfo takes the duration and a preparation delay of 0, so preparing needs no
            // clock advance, only an idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        Playlist playlist = new Playlist.PlaylistExpander(id, "Playlist " + id).addTracks(files, titles, descriptions, types).build();
        // The notification's content intent must name this class, as checked in
        // playsThePlaylistThroughItsControls.
        playlist.ownerClassName = P + "Audioplayer_1591465920_10f52a863f";
        return playlist;
    }

    /** What a screen does before it plays: hands its playlist over and asks for a track. */
    private void playTrack(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Both values are set as a screen sets them before playing, so the track starts at
        // position 0 with no resume pending.
        service.startPosition = 0;
        service.setResumeRequested(false);
        send(new Intent(service.getPlayAction(), null, ctx, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        // The intent is delivered straight to onStartCommand, with flags 0 and start id 1, rather
        // than through startService.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void send(String action) {
        send(new Intent(action, null, ctx, service.getClass()));
    }

    private static void idle() {
        // Runs only the tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the current track to its end. */
    private static void finishTrack() {
        // By the time the clock has moved DURATION past a track started at 0, the shadow player
        // has reached that track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    private List<String> takeBroadcasts() {
        // The list is copied before clearing, so the returned list keeps its entries.
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void playsThePlaylistThroughItsControls() {
        Playlist playlist = playlist("controls", 3);
        playTrack(playlist, 0);
        // Preparing comes first, then the title and TRACK_CHANGED, and Playing only after the
        // shadow player finishes preparing during idle.
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 0", "TRACK_CHANGED", "STATE_CHANGED:Playing"),
                takeBroadcasts());
        assertTrue(service.isPlaying());
        assertTrue(service.hasTrack());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals("Track 0", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 0", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);
        assertEquals(playlist.ownerClassName, shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction());
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        // Drains the pause broadcasts so that the next assertion sees only what resuming sends.
        takeBroadcasts();
        // The play button resumes the paused track rather than preparing it again.
        send(new Intent(service.getPlayAction(), null, ctx, service.getClass())
                .putExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
        assertEquals(List.of("STATE_CHANGED:Playing"), takeBroadcasts());

        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // From index 1, the first previous goes to 0 and the second wraps to the last track, index
        // 2 of 3.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        takeBroadcasts();
        // seekTo is called directly rather than by intent, and the POSITION_CHANGED broadcast
        // carries the new position in ms.
        service.seekTo(5000);
        idle();
        assertEquals(List.of("POSITION_CHANGED:5000"), takeBroadcasts());
        assertEquals(5000, service.getPosition());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // -1 is the position reported once the service no longer holds a track.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextTrackFollowsRepeatAndShuffle() {
        Playlist playlist = playlist("modes", 4);
        playTrack(playlist, 2);
        // Starting at index 2 of 4, one completion moves to 3. A second completion stops playback,
        // since repeat mode has not been set before this point.
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue("repeat OFF stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playTrack(playlist, 3);
        takeBroadcasts();
        // ONE_TRACK replays index 3, and the full prepare sequence of broadcasts appears again.
        finishTrack();
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 3", "TRACK_CHANGED", "STATE_CHANGED:Playing"),
                takeBroadcasts());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        // ALL_TRACKS wraps from the last index, 3, back to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Under shuffle the tracks follow the playlist's own play order, read here from its cursor.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] order = new int[4];
        // With the cursor at -1, the first MANUAL next lands on the first track of the shuffled
        // order, so the loop records the four indices in play order.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < order.length; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            order[i] = playlist.getCurrentIndex();
        }
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playTrack(playlist, order[0]);
        for (int i = 1; i < order.length; i++) {
            // Each completion must move to the next recorded index. After order[3], repeat OFF
            // makes the service stop.
            finishTrack();
            assertEquals(order[i], playlist.getCurrentIndex());
        }
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void playIntentLoadsItsPlaylistFirst() throws IOException {
        String fileName = "Audioplayer_1591465920_10f52a863f_playlist.json";
        // Saves a two-track playlist with id "saved" under the file name the load intent is then
        // built from.
        new Playlist.PlaylistFile(playlist("saved", 2)).save(ctx, fileName);
        Intent load = Audioplayer_1591465920_10f52a863f_PlaylistManager.createLoadIntent(ctx, fileName);
        // The download-and-play intent a screen hands the cache, which fires it once the file is there.
        Intent play = new Intent(P + "audio.action.PLAY", null, ctx, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "saved")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591465920_10f52a863f_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(ctx, IdGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
        // With no playlist set, the service does not play. It stays stopped with a null playlist,
        // and the next started service shows that it fired the load intent instead.
        send(play);
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        // The manager's onHandleIntent runs synchronously on the test thread, and idle() then lets
        // the service react to the loaded playlist.
        Robolectric.buildService(Audioplayer_1591465920_10f52a863f_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        idle();
        assertEquals("saved", service.getPlaylist().id);
        // Index 1 and its title come from the play intent sent before the playlist existed.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Track 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsReportedAndStops() {
        Playlist playlist = playlist("errors", 2);
        // Setting the first track's data source throws, so that track fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("not found"));
        ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The second track plays, but the shadow raises MEDIA_ERROR_UNKNOWN with extra
        // MEDIA_ERROR_IO 1000 ms in.
        breaking.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(1)), breaking);

        playTrack(playlist, 0);
        // A failure is reported as Stopped followed by an ERROR whose text names the track's
        // title.
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 0", "TRACK_CHANGED", "STATE_CHANGED:Stopped",
                "ERROR:Unable to play Track 0"), takeBroadcasts());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);

        playTrack(playlist, 1);
        assertTrue(service.isPlaying());
        takeBroadcasts();
        // Moving the clock 1000 ms reaches the error scheduled on track 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play Track 1"), takeBroadcasts());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilItReturns() {
        playTrack(playlist("focus", 2), 0);
        // The listener is the one passed with the service's most recent audio focus request.
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // A transient loss pauses the track, and the following gain resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A screen that takes over cancels the pending resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Clearing the resume request between the loss and the gain leaves the track paused when
        // focus returns.
        service.setResumeRequested(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }
}
