package com.ixlerel.dev5820.app776016;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a screen's playlist in the background.
 */
public class AudioService extends Service {

    /** The names are sent in broadcasts and parsed by the screens. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** Called by a playlist manager's worker thread when a playlist was freshly loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager's worker thread with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
