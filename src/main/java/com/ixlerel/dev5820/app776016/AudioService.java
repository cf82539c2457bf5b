package com.ixlerel.dev5820.app776016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a screen's playlist in the background. The screens bind it to read its state and send it
 * intents to control it; it tells them what happens through local broadcasts. The playlist it
 * is handed is the screen's own object: the service moves its cursor and sets its playerState as
 * it plays. While a track is loaded it runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /** The names are sent in broadcasts and parsed by the screens. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixlerel.dev5820.app776016.";
    private static final String
            ACTION_PLAY = PREFIX + "audio.action.PLAY",
            ACTION_PAUSE = PREFIX + "audio.action.PAUSE",
            ACTION_STOP = PREFIX + "audio.action.STOP",
            ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS",
            ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String
            EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX",
            EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the playlist managers' calls; null when there is none. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds; the screens set 0 to play from the start. */
    public int startPosition;

    /**
     * Callbacks from worker threads are posted here, so play() and the pending fields are only
     * touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    // Read by the screens' cache sync tasks off the main thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile boolean prepared;
    private String nowPlayingText = "";
    /** Set when a short loss of audio focus paused playback, so that it resumes when the focus returns. */
    private boolean resumeRequested;
    /** The playlist a PLAY intent had the playlist manager load, and the track to play once it arrives. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** Called by a playlist manager's worker thread when a playlist was freshly loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(() -> {
                // A load of some other playlist, or of one that a later PLAY has replaced, is
                // ignored.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // The request is cleared first, so a second load of the same playlist does not
                    // start it again.
                    service.pendingPlaylistId = null;
                    service.playlist = playlist;
                    service.play(service.pendingTrackIndex);
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker thread with the playlist it has just expanded; the
     * screen hands the expanded playlist over itself.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy. A playlist loaded while no service runs is dropped.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        release();
        audioManager.abandonAudioFocus(this);
        instance = null;
        super.onDestroy();
    }

    /** Binding only hands out the service; the intent's action is not acted on. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, does nothing.
        String action = intent == null ? null : intent.getAction();
        Playlist list = playlist;
        if (ACTION_PLAY.equals(action)) {
            // Without an index, PLAY plays the held playlist's current track, or the first track
            // when there is no playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, list == null ? 0 : list.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load happens only when both the id and the load intent are given. Otherwise the
            // playlist already held is played, if there is one.
            if (playlistId != null && loadIntent != null && (list == null || !playlistId.equals(list.id))) {
                // Another playlist, or none since the process was started again: the playlist
                // manager loads it from its file and hands it over through onPlaylistLoaded.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // If the load intent was cancelled, the request stays pending and nothing
                    // plays until that playlist arrives.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause the user asked for cancels the resume that regaining audio focus would
            // otherwise make.
            resumeRequested = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (list != null && ACTION_NEXT.equals(action)) {
            list.next(Playlist.AdvanceReason.MANUAL);
            play(list.getCurrentIndex());
        } else if (list != null && ACTION_PREVIOUS.equals(action)) {
            list.previous();
            play(list.getCurrentIndex());
        }
        // A killed process does not restart the service. A screen's PLAY with a load intent brings
        // the playlist back.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index (the first one for an index outside the list). The paused current
     * track resumes instead of starting again.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // An index outside the list starts over: index 7 in a 5-track list plays track 0.
        list.setCurrentIndex(list.isValidIndex(index) ? index : 0);
        AudioItem item = list.getCurrentItem();
        if (state == PlayerState.Paused && item.isSameAs(currentItem)) {
            resume();
            return;
        }
        // The old player is released before the new track's state and texts are broadcast.
        release();
        currentItem = item;
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are stored under the playlist's folder.
                try (AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(list.folder) ? item.uri : list.folder + "/" + item.uri)) {
                    // The descriptor may be closed as soon as setDataSource returns, which the try
                    // block does.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The start position is used once, then reset, so the next track starts from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        // A pause that came while the track was preparing keeps it paused.
        if (state == PlayerState.Preparing) {
            resume();
        }
    }

    private void resume() {
        // A resume before the track is prepared only marks it as preparing. onPrepared then starts
        // it.
        if (!prepared) {
            setState(PlayerState.Preparing);
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            // A track paused while preparing is not touched here. onPrepared sees Paused and does
            // not start it.
            if (prepared) {
                player.pause();
            }
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        audioManager.abandonAudioFocus(this);
        setState(PlayerState.Stopped);
        // This ends the started service. While screens stay bound, it keeps running with no
        // player.
        stopSelf();
    }

    private void release() {
        // prepared is cleared first, so getPosition and getDuration never reach a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The next track in the playlist's order and repeat mode, or a stop after the last one. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        // When next() returns false, playback stops instead of moving on.
        if (list != null && list.next(Playlist.AdvanceReason.COMPLETED)) {
            play(list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called after it.
        return true;
    }

    private void fail() {
        // Playback is stopped before ERROR is sent, so receivers already see Stopped.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_player_error, nowPlayingText)));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Playback resumes only if it is still paused from the focus loss. A user's pause
            // clears resumeRequested.
            if (resumeRequested && state == PlayerState.Paused) {
                resume();
            }
            resumeRequested = false;
        } else if (state == PlayerState.Playing) {
            pause();
            resumeRequested = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // The state is written onto the screen's own playlist object, so the screen can read
            // it without a broadcast.
            list.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        if (newState == PlayerState.Stopped) {
            // true also removes the notification.
            stopForeground(true);
        } else {
            // Repeating startForeground with the same id replaces the notification, so its play or
            // pause button follows the state.
            startForeground(R.id.audio_player_notification, buildNotification(list));
        }
    }

    private Notification buildNotification(Playlist list) {
        // A preparing track shows the pause button, like a playing one.
        boolean paused = state == PlayerState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                .setContentTitle(nowPlayingText).setContentText(list == null ? null : list.name)
                .setSmallIcon(android.R.drawable.ic_media_play).setCategory(Notification.CATEGORY_SERVICE).setOnlyAlertOnce(true)
                .setOngoing(true).setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_player_previous), controlIntent(ACTION_PREVIOUS))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.audio_player_play : R.string.audio_player_pause),
                        controlIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_player_next), controlIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_player_stop), controlIntent(ACTION_STOP));
        if (list != null && list.ownerClassName != null) {
            // Opens the screen that shows the playlist.
            Intent open = new Intent().setClassName(this, list.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, IdGenerator.nextId(), open, PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent controlIntent(String action) {
        return PendingIntent.getService(this, IdGenerator.nextId(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track plays from the network. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // Any track that is not an asset, downloaded or streamed, counts as playing from the
        // network.
        return item != null && !item.isAsset();
    }

    /** True once the current track is prepared, so that its position and duration are known. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // A seek before the track is prepared is dropped, and nothing is broadcast.
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The item being played, which a reloaded playlist may hold at another index. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's own object; may be null. */
    public void setPlaylist(Playlist playlist) {
        // This does not change what is playing. The new playlist is used from the next play, next
        // or previous.
        this.playlist = playlist;
    }

    /** False cancels a pending automatic resume; the screens call it when the user takes over. */
    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null) {
            // Without a playlist, the repeat mode is not kept.
            list.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // Without a playlist, these report no repeat and sequential order.
        return list == null ? Playlist.RepeatMode.OFF : list.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list == null ? Playlist.ShuffleMode.SEQUENTIAL : list.shuffleMode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
