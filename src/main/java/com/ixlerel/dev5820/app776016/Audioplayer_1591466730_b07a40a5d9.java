/*
 * Runs one audio playlist screen: a RecyclerView of tracks over a bar of playback controls, with
 * playback done by a bound AudioService whose local broadcasts keep the seek bar, times, buttons
 * and status text current. The playlist is either built at once from string-array resources or,
 * when those resources call for it, loaded and expanded by the PlaylistManager service, whose
 * result broadcasts swap the new list in and pass it to the player through
 * attachPlaylistToService. Shuffle and repeat choices are stored in shared preferences and applied
 * to both the local and the service's playlist. Row context menus open a track-info dialog filled
 * by background tasks, set a ringtone, notification or alarm sound after a write-settings then
 * storage permission chain, share a track, or drive cache downloads. Binding and receiver
 * registration happen in onStart and are undone in onStop.
 */
package com.ixlerel.dev5820.app776016;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists one playlist above a bar of playback controls; it receives the adapter's row
 * taps and context-menu requests through the two AudioListAdapter interfaces and button taps
 * through onClick. Playback itself runs in AudioService, reached through the reference in
 * audioService, so most handlers first check that the service exists and that
 * isPlayingThisPlaylist holds.
 */
public class Audioplayer_1591466730_b07a40a5d9 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; only isParentReachable consults it, passing the
     * string material.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour last delivered to onToolbarSwatchReady, painted onto the music_controls
     * layout.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing. It is saved and
     * restored with the instance state, and several checks compare it with the no_track string to
     * decide whether a new now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Player service taken from the binder in onServiceConnected and dropped in onDestroy; a
     * disconnect clears only serviceBound, not this reference. Every path that talks to the player
     * checks it for null, so taps made before the first connection do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only through cacheConnection. While audioCacheService is null, the context-menu cache
     * actions fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field so no result is
     * applied after the screen stops.
     */
    private Audioplayer_1591466730_b07a40a5d9.CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info dialog's content, inflated in onCreateDialog for id 2 and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; captured in
     * onSaveInstanceState and reapplied in onPrepareDialog, reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts the info dialog shows. They are written by the info
     * callbacks and setStreamInfo, saved and restored under matching keys, and an empty or null
     * value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo, so a recreated screen prepares dialog 3 again and restarts the fetch for
     * the same item; the callbacks clear it once a result arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Info task in flight; cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and cleared by every result path.
     */
    InfoTask currentTask;
    /**
     * Uri of the last stream whose info query came back null. shouldQueryStream refuses that uri,
     * so reopening its info skips the query and shows the title alone; the value survives
     * recreation under the key LastBad7Html. It is written from the task's result callback.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the PlaylistManager service to build the list. It decides
     * whether onCreate loads through the service, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updateList or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while needRefreshAction kept it in the menu;
     * showRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the options menu existed, so onCreateOptionsMenu
     * shows it once the refresh item is found. It is saved with the instance state.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh action belongs in the menu; set only for playlists that go through the
     * PlaylistManager.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; both dismissal paths of dialog 2
     * clear it, and it is saved so a recreated screen shows the dialog again.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHolder cacheHolder;
    /**
     * These views are looked up lazily on first use and cached; onStop clears seekBar and
     * trackTitleText so they are found again in the next layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app-name resource has not been resolved yet; onCreate fills it and the share
     * paths use it for the fallback text.
     */
    int appNameResId = -1;

    /**
     * Permission chain state: the request code (1 ringtone, 2 notification, 3 alarm) and the track
     * it applies to. Both hold -1 when nothing is pending and are reset on every denial, cancel
     * and completion.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyControlColors replaces both from the theme or the toolbar
     * swatch.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested is set as soon as
     * bindService is called, so onStart and playTrack do not bind twice while the connection is
     * pending. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and when
     * an entry is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the toolbar; otherwise it is removed from the options
     * menu.
     */
    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread; info-task results are
     * posted through it before they touch dialogs or fields shown on screen.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or updateList first has both a playlist and a service acts on it and
     * resets it, so it runs at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs the controls, then reconciles the screen's
     * playlist with the service's and handles any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; a different binder type would fail the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist is reconciled, so they reflect whatever
            // the service is doing at connection time.
            updateControls();

            // A service already paused on this playlist makes the current time blink right away,
            // as the Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service already holding tracks keeps its own list, and only when isSame
                // matches is that object taken over below; a service with no playlist or an empty
                // one is given this screen's list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it plays the same playlist
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears any start offset and resume request left on the service, so the
                        // adopted playlist starts fresh on the next play.
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        // The adapter is pointed at the service's object too, so rows show the
                        // service's current track and state.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }
                // An explicit track from the intent wins over autoPlayPending, which plays the
                // first track. Example: AutoPlayTrack=3 plays index 3 and resets both; with no
                // extra and autoPlayPending true, index 0 plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Run last, after the service is known, so getShuffleMode and getRepeatMode can use
            // its modes as a fallback.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it stores the service, points it at the cache
     * file audio_cache.dat and then merges in this screen's own cache file; a disconnect clears
     * the flag and cacheHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audioplayer_1591466730_b07a40a5d9_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache holder is dropped along with the service it came from.
            cacheHolder = null;
        }
    };

    /**
     * While the player is paused, this runnable flips the current-time text between visible and
     * invisible on each tick of the BlinkController; stopBlinking makes it visible again.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not have been looked up yet, in which case the tick does nothing.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Progress tick: copies the service position to the seek bar and time text, then posts itself
     * again after 1000 ms while the service is playing, so the loop ends on its own once playback
     * stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // A position of -1 means the service has none; the time text then shows 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(formatTime(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item. With a title, any of artist, album and year are appended
     * in parentheses, and a shareable link adds a space and the uri; without a title the uri alone
     * is used. Example: title Song, artist A, no album, year 2001 gives Song (A, 2001); album B
     * and year 2001 without artist give Song (B, 2001). The result goes through the listening_to
     * format string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // No artist, album or year leaves the bare title without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Shareable items end with the uri after one space, so Song (A) becomes Song (A)
                // followed by the link.
                text = item.isShareableLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An item with no title and no uri gives an empty result, so callers share the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound, after the write-settings check. It records the request code
     * and track, then either asks for storage permission, with a rationale dialog when the system
     * says one is due, or, when already granted, calls setRingtone at once for code 1, 2 or 3 and
     * clears the pending state. A requested permission answers in onRequestPermissionsResult under
     * the same code.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener; only the positive button goes on to
                        // the system request, anything else abandons the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1591466730_b07a40a5d9.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the system dialog opens directly; the pending code and track
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only on the granted path, after setRingtone; an unknown code dispatches nothing
        // but still clears the state.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing the playlist file
     * name and maxAgeMillis as extras. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; onCreate passes 0 instead of one
     * day when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591466730_b07a40a5d9_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591466730_b07a40a5d9_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result path for stream info. It clears the task fields at once and posts the dialog swap to
     * uiHandler: the progress dialog is removed rather than dismissed so a later showDialog(3)
     * builds a fresh one, the fields are filled, and dialog 2 is shown from the top.
     */
    void showStreamInfo(final AudioItem item, final LoadResult info) {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryStream(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info-dialog fields for a live stream. A real result puts the server name under the
     * title after a blank line and lists online state, listeners, peak, maximum and bitrate one
     * per line; null or the shared empty result leaves the title alone and no statistics. Artist,
     * album and year are always blanked so their sections stay hidden.
     */
    private void setStreamInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        if (info != null && info != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title Radio and server name Main give Radio, an empty line, then Main; an
            // empty server name keeps just the title.
            trackInfoTitle = info.getServerName().length() > 0
                    ? item.title + separator + separator + info.getServerName() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Tints the shuffle button: SEQUENTIAL restores the plain icon in the inactive colour, SHUFFLE
     * keeps the icon and uses the active colour, and any other mode falls back to the inactive
     * look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist, the service's playlist, the button and the
     * stored preference, in that order. Turning shuffle on reshuffles the local list; the
     * service's list is reshuffled only when there is no local list or hasSameOrder reports a
     * different order, so a list already shuffled above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE with commit, which writes synchronously, so the choice is
        // already saved when getShuffleMode next reads it.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle button passes the on or off
        // message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the repeat icon and tint: OFF uses the plain icon and inactive colour, ONE_TRACK the
     * repeat-one icon, ALL_TRACKS the plain icon; both repeating modes end with the active colour
     * applied by the SRC_IN filter at the bottom, and unknown modes fall back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, the indicator and the
     * REPEAT_MODE preference; a missing service or playlist is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message with OK and Cancel both wired to the same listener, which tells them apart
     * by the button code; dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this playlist,
     * so a service busy with another screen's list leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's cache path for that name exists.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Stream info is queried for any non-null uri except the one that last failed; a null uri is
     * never queried.
     */
    private boolean shouldQueryStream(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormat.formatTime(millis);
    }

    /**
     * First step of setting a sound when the app cannot yet write system settings. It records the
     * pending action and, after the user agrees, opens the system write-settings screen for this
     * app with request code 50, which onActivityResult matches to resume with
     * checkStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixlerel.dev5820.app776016"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. When the service already holds a
     * list, Playlist.prepareSync runs first; a service list equal to the current local one is
     * replaced directly, a different playlist makes the method return untouched, and the same
     * playlist in another state keeps the service's current track. The service's player state is
     * copied onto the new list before it is handed over with a zero start position.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareSync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on when the order differs
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the item the service is
                    // actually playing; otherwise the item is searched in the new list, first as
                    // an item and then by uri. Example: the service plays X at index 2 and the new
                    // list has X at 4, so the new current index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing gives -1, which fails this check and leaves the
                    // new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty and null messages are ignored; otherwise the shared Toast is created once with empty
     * text and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints every control. A colour of -1 means none was supplied, so the primary text colour of
     * the toolbar theme is used when that theme attribute resolves; if it does not, activeColor
     * keeps its previous value. inactiveColor is derived from activeColor through the toolbar
     * theme, or equals it without one.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later apply the active tint to whichever mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, a phone radio, showing a long toast at the first failure. A track that passes
     * goes to SetRingtoneService with its item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no file to install, so the toast names the refused sound
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total-time view up on first use; without it the text is dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Plays one track: the local current index moves first, then, if the adapter has an item at
     * that index and the service exists, the service gets this playlist and a play intent naming
     * the index. Clearing trackTitleText makes the next updateControls re-read the title view and
     * show the new now-playing text. An unbound service is bound here and its connection callback
     * refreshes the controls; otherwise they are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // An index with no adapter item, or no service, changes only the local current index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored before the view lookup so saved state and the no_track comparisons see it
     * even when the view is absent.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resources through the PlaylistManager service. A
     * template holding this screen's id, kind, current modes and owning class is registered with
     * setCurrentPlaylist before the EXPAND intent starts, and the intent names the four resource
     * arrays, the playlist file and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED
     * or an ERROR broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591466730_b07a40a5d9_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audioplayer_1591466730_b07a40a5d9/playlist_10";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1591466730_b07a40a5d9_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591466730_b07a40a5d9_track_files);
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591466730_b07a40a5d9_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591466730_b07a40a5d9_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591466730_b07a40a5d9_track_types);
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591466730_b07a40a5d9_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter on first call and otherwise swapping its
     * playlist, then restores the saved scroll position. If both a playlist and the service exist,
     * a pending auto-play starts only when the service is stopped, or paused on a different
     * playlist; the pending value is cleared either way.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1591466730_b07a40a5d9));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another list.
                // Example: paused on this same playlist plays nothing, leaving the paused track in
                // place.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlerel.dev5820.app776016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Current repeat mode: the stored preference, else the local playlist's, else the service's,
     * else OFF. loadRepeatMode supplies OFF when the key is missing, so the later fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, for shuffle, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns OFF when the key was never written; valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; text that names no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index stored by saveListPosition in this activity's own preferences, or to 0
     * when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's player state and current index, in this activity's own preferences. Called from
     * onPause and before a refresh, so updateList can scroll back to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time text at 0:00, looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gate used by the controls and the service receiver: true only with a service, a local
     * playlist and isSame reporting that the service's playlist is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below API level 23 (M) apps need no separate approval to write system settings, so the
     * answer is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having a phone; only a device reporting
     * PHONE_TYPE_NONE is treated as without one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * mounted is the value Environment.getExternalStorageState returns when the storage can be
     * read and written.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item's action view with the refresh_progress layout when the item
     * exists; otherwise records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The menu is not ready yet; show progress once it is created
            pending = true;
        }
        startProgressPending = pending;
    }

    /**
     * Restores the plain refresh item and drops any request recorded before the menu existed.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Brings every control in line with the service. With the service on this playlist the seek
     * bar is enabled, sized to the track duration and set to its position, the time texts filled,
     * the status text set if it is unset or no_track, the progress tick started while playing, and
     * a seek listener installed. Otherwise the seek bar is disabled, the times read 0:00, the
     * status reads no_track, blinking stops and the list is redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a current track only the progress is zeroed; the time texts and status
                // keep their values.
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeText;
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeText = TimeFormat.formatTime(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current playlist with the PlaylistManager and starts its SAVE action for the
     * same file that loading and expanding use; a PLAYLIST_SAVED broadcast answers.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591466730_b07a40a5d9_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591466730_b07a40a5d9_playlist.json");
        Audioplayer_1591466730_b07a40a5d9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Paints both mode buttons from the stored or fallback modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Skipped until the time view has been looked up; restoring VISIBLE matters because the blink
     * may have stopped on its invisible phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes. The info entry needs a non-null item and the ringtone entry
     * also needs a phone radio; an invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591466730_b07a40a5d9_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen
        if (requestCode == 50) {
            // Permission granted while an action is pending: continue to the storage step. Denied:
            // drop the pending action.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play gives the service this playlist and starts the current index,
     * or 0 without a playlist; pause and stop forward to the service; previous and next act on the
     * service only when it plays this playlist and otherwise just move the local cursor and redraw
     * the list; the shuffle button toggles and the repeat button cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycle order: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context-menu picks by group id, with the item id as the track index. Group 6
     * starts the info fetch, groups 1 to 3 start the permission chain for a sound type, 4 shares,
     * 11 to 13 download and play, download, or cancel, 14 and 15 play, 16 and 17 pause or stop the
     * current track, 18 rewinds and 19 deletes the cached copy; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // Showing dialog 3 makes onPrepareDialog start the fetch for this item.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs write-settings access first and storage access second;
                    // without the first, the system settings screen is opened and onActivityResult
                    // continues the chain.
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            // An empty share text falls back to the listening_to line with the app
                            // name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents with the same code and an equal intent would be the same
                        // token and share their extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app776016.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591466730_b07a40a5d9_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TITLE", title);
                        }
                        // A second PendingIntent, wrapping the load intent for the playlist file,
                        // travels inside the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audioplayer_1591466730_b07a40a5d9_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1591466730_b07a40a5d9_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A connected cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent is sent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download without auto-play, for cacheable tracks that are not live streams.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the connected cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Acts only when the service plays this playlist and the picked row is its current
                // track.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the track that is playing here, the player seeks to 0 and the cache
                    // progress is zeroed; for any other track only the cache progress is zeroed,
                    // which needs the cache service. The list is redrawn only if something
                    // changed.
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in order: controls inflated into their stub and wired to onClick, the
     * list and layout manager created, saved state restored, the auto-play track read from the
     * intent, and the playlist either requested from the PlaylistManager or built from resources.
     * Volume keys are then tied to the music stream, the content ad loaded, the rotation recorded
     * and the controls tinted from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1591466730_b07a40a5d9_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size tells the RecyclerView that item changes will not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item counts as restoring track info, like a visible dialog, and
            // makes loadPlaylist receive a max age of 0 instead of one day.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With no load or expand already running, this instance decides how to get the playlist;
        // otherwise an earlier request is still in flight and its broadcast will deliver the list.
        if (!Audioplayer_1591466730_b07a40a5d9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1591466730_b07a40a5d9_track_types,
                    R.array.Audioplayer_1591466730_b07a40a5d9_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Resource-only playlists are built here synchronously and shown at once, without
                // the PlaylistManager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audioplayer_1591466730_b07a40a5d9/playlist_10";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1591466730_b07a40a5d9_track_files,
                        R.array.Audioplayer_1591466730_b07a40a5d9_track_titles,
                        R.array.Audioplayer_1591466730_b07a40a5d9_track_descriptions,
                        R.array.Audioplayer_1591466730_b07a40a5d9_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // A fresh start while the manager is busy computes the expandable flags itself; after
            // recreation they came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591466730_b07a40a5d9_track_types,
                        R.array.Audioplayer_1591466730_b07a40a5d9_track_files);
            }
            // An expand already running shows the refresh spinner, deferred until the menu exists
            // if needed.
            if (Audioplayer_1591466730_b07a40a5d9_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the theme colours; onToolbarSwatchReady may repaint later.
        applyControlColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog; cancelling it cancels the running task, clears the
     * pending item and removes the dialog so a later showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu, pins or removes the share item, and keeps the refresh item only when
     * needRefreshAction is set, applying a progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info task so its callback does not touch dialogs of a destroyed screen; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again;
     * the repeat items act only with a playlist; share builds its text from the service's
     * now-playing text and link, else from the local current item, else the app name; stop
     * forwards to the service. Items not marked handled go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String text = "";
                    // Example: now-playing text Song on a shareable item gives the listening_to
                    // line for Song, a space and the item's uri.
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareableLink()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getShareText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Position is saved on every pause so the list reopens at the same row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Prepares dialogs each time they are shown. For dialog 2 it fills the title, falling back to
     * track_has_no_title, and shows the artist, album, year, statistics and description sections
     * only when their text is non-empty. For dialog 3 it starts the info fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog is laid out, when the
                            // restored offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask unless the uri failed before, in which case the
            // empty result is shown at once; assets use AssetInfoTask on a descriptor opened from
            // the app's assets; anything else uses TrackInfoTask on the uri.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldQueryStream(item.uri)) {
                        this.pendingTrackItem = item;
                        OnInfoCallback streamListener = new OnInfoCallback() {
                            @Override
                            public void onResult(LoadResult info) {
                                // A null result marks the uri as failed so the next request skips
                                // the query, and the empty result still opens the dialog with the
                                // title.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                    info = LoadResult.empty();
                                }
                                showStreamInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showStreamInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoTask.Listener tagListener = new InfoTask.Listener() {
                    @Override
                    public void onInfoLoaded(final String title, final String artist, final String album,
                            final String year) {
                        currentTask = null;
                        pendingTrackItem = null;
                        // The dialog work is posted to uiHandler so it runs on the main thread
                        // whichever thread the task reports from.
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                // An empty tag title falls back to the playlist title; artist,
                                // album and year are shown as the tags gave them.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    currentTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // A restored dialog is prepared before an expandable playlist is loaded;
                        // this screen's playlists have no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch then shows the dialog with only the item's title
                        // and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setStreamInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                TrackInfoTask tagTask = new TrackInfoTask(tagListener);
                currentTask = tagTask;
                tagTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item means nothing to fetch, so the progress dialog is simply removed.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the sound chain: a granted permission sets the sound for the stored track,
     * chosen by request code. Empty results, which the system delivers when the request is
     * interrupted, count as denied. The pending state is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only manager-built playlists refresh on return: a status of EXPANDED expands again, SAVED
     * calls loadPlaylist with a one-day max age, and other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audioplayer_1591466730_b07a40a5d9_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog and refresh state under the keys onCreate reads. The scroll offset is
     * read from the live dialog only while it is shown and is otherwise not written, so
     * restoration then uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with its START action unless a bind is active or pending, then
     * registers receivers for the player, the ringtone service and the PlaylistManager on the
     * local broadcast manager. Each receiver is registered only while its field is null, and
     * onStop nulls the fields, so no receiver is registered twice. The controls are refreshed at
     * the end.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app776016.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app776016.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: a manager-built playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service unbound (also when a bind is still
     * pending), the receivers unregistered and nulled, cached view references dropped and the
     * refresh spinner hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1591466730_b07a40a5d9_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls' background alone; the foreground goes to
     * applyControlColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. A loaded or expanded list replaces the screen's playlist,
     * takes the current repeat and shuffle modes, is passed to attachPlaylistToService and shown;
     * a missing saved file triggers an expand from the resources; an ERROR with status
     * ERROR_EXPANDING hides the spinner. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // Decided before the playlist is replaced: the list is handed to the service again
                // only when the service exists and holds no playlist or the one this screen had,
                // so a service playing another screen's list is left alone. attachToService true
                // therefore implies audioService is non-null.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    attachToService = false;
                }
                // Modes are read before the swap and written onto the loaded list, so it follows
                // the stored choices rather than whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1591466730_b07a40a5d9_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    updateModeIndicators();
                    // The freshly loaded list is saved back at once through savePlaylist.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for a loaded list. An expanded list is not saved here; the EXPAND
                // request already carried SAVE_AFTER_EXPANDING.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSame(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1591466730_b07a40a5d9_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev5820.app776016.Audioplayer_1591466730_b07a40a5d9.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a status text naming no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, ignoring all of them while the service
     * plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState. Preparing
                // shows the pause button and zeroes progress, Stopped resets progress and blanks a
                // real status, Playing runs the full updateControls to restart the progress tick,
                // and Paused starts the blink; the list is redrawn after every state change.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without SEEK_POSITION moves the bar to 0.
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text is blanked when the service is stopped
                // and the status already shows something other than no_track. Example: stopped
                // with status Song, a new text becomes empty; stopped with status no_track, the
                // text is shown.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app776016.broadcast.ERROR".equals(action)) {
                // A service error message replaces the status text; a missing message leaves it.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist and services the task reads from its background thread; it must be
         * set before execute.
         */
        Audioplayer_1591466730_b07a40a5d9 activity;

        /**
         * Walks every track once, stopping early if cancelled, and returns whether any cache entry
         * changed. A cached entry whose file is gone, or with caching off, is marked uncached; a
         * DOWNLOADED entry becomes cached when its file exists and NONE otherwise. With the player
         * connected, queued downloads restart, playing or streaming marks move off tracks that are
         * not current, and the current track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.none() is used as the
                    // current item, and samePlaylist being false keeps every track from being
                    // treated as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A track marked cached whose file is gone, or with caching
                                    // turned off, is marked uncached.
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads are restarted only when queueing is enabled.
                                if (queueDownloads && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A service neither playing nor paused leaves the current
                                        // track's status untouched.
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only file-based reconciliation runs; tracks needing no
                    // change are skipped with continue, so changed turns true only for entries
                    // that were rewritten.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only for an uncancelled run that changed something and while the list
         * view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
