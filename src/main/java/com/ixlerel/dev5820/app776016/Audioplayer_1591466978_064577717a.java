package com.ixlerel.dev5820.app776016;

import android.Manifest;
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

public class Audioplayer_1591466978_064577717a extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sessionFlag = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Resolved at most once per instance in onCreate, then passed to AppInfo.getAppName to build
     * the fallback share text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Holds the pending context-menu action while permissions are requested: 1 ringtone, 2
     * notification sound, 3 alarm. These are the same numbers used as menu groups and as
     * permission request codes. -1 means nothing is pending, and each outcome of the permission
     * flow puts it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track chosen from the context menu. It travels with
     * pendingRequestCode across the settings screen and the permission dialog because neither
     * callback returns it; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused by showToast, so quick repeated taps on the shuffle
     * or repeat buttons replace the shown message instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Color for the active controls. applyTheme overwrites it whenever it receives a color or
     * finds a toolbar theme; otherwise the starting value remains.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer color for inactive mode icons, recomputed by applyTheme from accentColor and the
     * toolbar theme.
     */
    private int tintColor = -536870913;
    /**
     * Background taken from the toolbar swatch; onToolbarSwatchReady keeps it after painting the
     * bottom player with it.
     */
    private int swatchColor;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * made by onStart or playTrackAt and stays set until onStop. onStart binds only when both are
     * false, and onStop unbinds when either is true, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;

    /**
     * Connection for the playback service. On connect it stores the service, refreshes the
     * controls, then reconciles playlists. A non-empty service playlist that isSame as the local
     * one replaces the local object, so both share one instance, while an empty or missing service
     * playlist receives the local one. A non-empty service playlist that differs is left
     * untouched, so playback of another list is not interrupted.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder iBinder) {
            // The binder carries a reference to the service through serviceRef; get() can yield
            // null, which is why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it compares the service's playlist
            // with the local one as they stand at connect time.
            updatePlayerControls();

            // When the screen comes back to a paused track of this list, this restarts the
            // blinking time label that the Paused broadcast would otherwise have started.
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // isSame treats the two as one logical list even when they are different
                    // objects. Adopting the service's object keeps its current index and state
                    // visible in the list rows.
                    if (playlist.isSame(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0; // play from start
                        audioService.setResumeRequested(false);

                        AudioListAdapter audioListAdapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable list, so it gets this one and is told to start
                    // from the beginning without resuming a stored position.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // play from start
                    audioService.setResumeRequested(false);
                }
                // An explicit track from the launching intent wins over the generic pending flag.
                // Both are consumed here so refreshAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last because getShuffleMode and getRepeatMode can fall back to
            // the service once it is connected.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, and
            // isCurrentPlaylist still consults it.
            serviceBound = false;
        }
    };

    /**
     * Set by playerConnection and cleared in onDestroy. Uses check for null, directly or through
     * isCurrentPlaylist, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Content view of dialog 2, created in onCreateDialog. onPrepareDialog reads it to fill the
     * fields, and onSaveInstanceState reads it to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; it is set before showDialog(2) and cleared by the
     * dialog's OK button or by cancel. onCreate treats a restored true value as a reason to load
     * the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog, saved on rotation and restored by a post in
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed dialog 2. onPrepareDialog hides a section's heading, rule and
     * text when its string is null or empty, and shows a fallback text only for the title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while progress dialog 3 is showing. It is saved as a
     * parcelable, so after recreation the restored dialog 3 runs the lookup again in
     * onPrepareDialog. It is cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, if any; cancelling dialog 3 cancels it, and so does onDestroy.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose status lookup came back empty. While a stream's URI equals
     * it, onPrepareDialog shows plain info at once instead of starting another StreamInfoTask.
     */
    volatile String lastBadHtml;

    /**
     * Cache service set by cacheConnection; null until connected. Where it is null, the
     * context-menu actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On each connect the cache service is given the shared cache file name first, then this
     * screen's own file name to merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audioplayer_1591466978_064577717a_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache holder is dropped because the service it belonged to is gone.
            cacheHolder = null;
        }
    };

    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. The
     * list then comes from the playlist manager's broadcasts instead of being built in onCreate,
     * and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once a list and the service are both ready;
     * onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when the refresh action was removed;
     * startRefreshSpinner defers its work while it is null.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu acts on it once
     * refreshItem is found, and it survives recreation in the saved state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the menu; set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * List shown in the RecyclerView. It is null until onCreate builds it or the playlist manager
     * delivers it, and onServiceConnected can replace it with the service's instance.
     */
    private Playlist playlist;

    /**
     * Cancelled and dropped in onStop, so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Local broadcasts stay inside the app process. The three receivers below are registered with
     * it in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the view was missing and saved across
     * recreation. Comparisons with the no_track string decide whether a new now-playing text may
     * overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * by onServiceConnected or refreshAdapter, whichever first finds both a list and the service.
     */
    private int autoPlayTrack = -1;

    private CacheHolder cacheHolder;

    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks run
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // toggles the current time label while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then inverts it. Starting from false, the label
            // is hidden, the next tick shows it, and so on. stopBlinking forces the label visible
            // afterwards.
            if (currentTimeView != null) {
                int newVisibility;
                if (blinkVisible)
                    newVisibility = View.VISIBLE;
                else
                    newVisibility = View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing: the progress and the current time label
     * follow getPosition. The runnable reposts itself on the seek bar only while isPlaying is
     * true, so pausing or stopping ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Once onStop has nulled seekBar, the next run stops at the seek bar check
                        // and does not repost.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Inflates the options menu and prunes it. Share is pinned or removed according to
     * showShareAction, and refresh is kept only while needRefresh holds. Capturing refreshItem
     * here lets a spinner requested earlier through refreshSpinning start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is reset to null when the action is removed, so later spinner calls only
        // record the request.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position and re-expands the playlist from
     * the resource arrays. Repeat entries count as handled only when there is a playlist. Shuffle
     * entries leave handled false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's current track: its now-playing text wrapped in
            // listening_to, plus the URI when the item is a shareable link. Example: the text
            // "Song" with a shareable URI gives the listening_to text for Song, a space, then the
            // URI. Without a service track it uses the local list's current item; with nothing at
            // all it names the app.
            case R.id.share:
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not real track text, so it is not shared.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes through startService with the service's own stop action rather than
            // through a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before the menu is shown and ticks the submenu items that match the current shuffle and
     * repeat modes, as read by getShuffleMode and getRepeatMode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                // OFF is the default, so any mode not matched below leaves the off item checked.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the bottom player buttons. Play, pause and stop are requests sent to the service as
     * intents. Prev and next go to the service only when it is playing this list; otherwise they
     * just move the local cursor and redraw the rows. The shuffle button toggles, and the repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent, so the TRACK_INDEX
                    // extra indexes into it; with no list the index is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // play from start
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    else
                        index = 0;
                    intent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", index);
                    intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylist also guarantees that audioService is non-null, which the
                // intent below relies on.
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1591466978_064577717a_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Row taps report a position; a negative value, meaning no row, is ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The menu item id carries the track position and the group id
     * carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share);
     * onContextItemSelected recovers both this way. Nothing is added for an invalid position, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the playlist position; id -1 and unknown
     * groups go to super. Groups 1 to 3 first need the write-settings grant and then storage
     * permission, which requestWriteSettingsPermission and requestStoragePermission chain
     * together.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            // Info: the item is stored in pendingItem and progress dialog 3 is shown;
            // onPrepareDialog starts the lookup for it.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, position);
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share builds the same listening text as the toolbar share, but for the selected row;
            // errors end in a toast instead of an intent.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = buildListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play. A PLAY intent for AudioService carries the track index, the
            // playlist id, the manager prefix, an optional title and a PendingIntent that reloads
            // the saved playlist JSON. That intent is itself wrapped in a PendingIntent and handed
            // to the cache download as the autoplay action. Live streams and non-cacheable items
            // are skipped.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes from IdGenerator keep the two PendingIntents from
                        // matching each other or earlier ones, since Android treats PendingIntents
                        // with equal request codes and equal intents as the same.
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev5820.app776016.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1591466978_064577717a_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1591466978_064577717a_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1591466978_064577717a_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent, with the autoplay flag and
                            // the PendingIntent in its extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of the row's file; autoplay is off when the request is sent as an
            // intent.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; with none, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (groups 16 and 17) act only when the row is the service's current
            // track in this same list; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0; // play from start
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0; // play from start
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            // Restart from the beginning. For the track currently playing in this list, the
            // service seeks to 0 and the cached progress is zeroed. For other rows only the cached
            // progress is zeroed, which needs the cache service. The rows are redrawn when either
            // happened.
            case 18:
                boolean adapterChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0; // play from start
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        adapterChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        adapterChanged = true;
                    }
                    if (adapterChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy, through the bound service when present, otherwise by a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group that reached a case counts as handled, even when its guards made it do
        // nothing.
        return true;
    }

    /**
     * Builds the screen in order: inflates the bottom player, wires the buttons, sets up the list,
     * restores saved state, reads the autoplay request, then gets a playlist. An expandable list
     * is requested from the playlist manager unless the manager is already busy. A plain list is
     * built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1591466978_064577717a_activity_title);

        // configure bottom player
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Leaving the inflated id as NO_ID lets the inflated view keep the id from its own
            // layout; the bottom player is hidden if nothing inflates.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId stays set across calls; -1 means not yet resolved.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // retainState records that the info dialog was open or a lookup was pending before
        // recreation; in either case the playlist is loaded below with a maximum age of 0.
        boolean retainState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retainState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                retainState = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; any other value is played once the list and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // The manager's busy check keeps a second load or expansion from starting while one is
        // running, for example after rotation; the running job's broadcast then supplies the list.
        if (!Audioplayer_1591466978_064577717a_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591466978_064577717a_track_types,
                    R.array.Audioplayer_1591466978_064577717a_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxPlaylistAge = 1000 * 60 * 60 * 24; // 24 hours
                if (showingTrackInfo || retainState)
                    maxPlaylistAge = 0;
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver expand the arrays instead.
                startPlaylistLoad(maxPlaylistAge);
            } else {
                // A non-expandable list is assembled directly from the four track arrays with a
                // fixed id and the current modes, then bound to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1591466978_064577717a/playlist_13";
                expander = expander.addTracks(this,
                        R.array.Audioplayer_1591466978_064577717a_track_files,
                        R.array.Audioplayer_1591466978_064577717a_track_titles,
                        R.array.Audioplayer_1591466978_064577717a_track_descriptions,
                        R.array.Audioplayer_1591466978_064577717a_track_types);
                expander.kind = Playlist.PlaylistKind.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // needRefresh was restored from the saved state when there is one, so it is recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1591466978_064577717a_track_types,
                        R.array.Audioplayer_1591466978_064577717a_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audioplayer_1591466978_064577717a_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch, so the bottom player keeps its background. The text
     * color is passed on, where -1 again means the color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout bottomPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomPlayer != null) {
                bottomPlayer.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Sets accentColor from the argument, or, when the argument is -1, from the toolbar theme's
     * primary text color; if no theme resolves, the previous accentColor stays. tintColor is the
     * theme's inactive variant of the accent, or the accent itself without a theme. Playback
     * buttons and labels get the accent and the mode icons get the tint; updateShuffleIcon and
     * updateRepeatIcon later recolor the icons for an active mode.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, themeResId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Before Android M the write-settings grant does not exist, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    /**
     * The second argument is the track position from the context menu, kept in pendingTrackIndex
     * until the settings screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The choice is stored first because the system settings screen returns through
        // onActivityResult without the position.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens this app's write-settings page; request
                                // code 50 is matched in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app776016"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant;
     * dismissing by back or by touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code does not report the grant, so canWriteSettings is
        // asked again. With the grant, the stored action moves on to the storage step; without it,
        // the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm. The position comes from
     * pendingTrackIndex because the callback carries none. The pending pair is cleared after any
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of setting a sound. Without storage permission it asks for it, first showing an
     * explanation dialog when Android suggests one; the answer arrives in
     * onRequestPermissionsResult. When permission is already granted, it acts at once and clears
     * the pending pair.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code becomes the request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audioplayer_1591466978_064577717a.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the system dialog is requested directly with the caller's
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Already granted: this path acts immediately using the arguments, not the stored
            // fields.
            switch (requestCode) {
                case 1:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage mounted, a list present, a valid position, not a live
     * stream, and telephony when the type is a ringtone. The first failure shows a toast and
     * stops. Otherwise SetRingtoneService receives the item, the list's folder and the
     * RingtoneManager type.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a phone type of PHONE_TYPE_NONE
     * reports none, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telMgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxPlaylistAge
     * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxPlaylistAge) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1591466978_064577717a_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591466978_064577717a_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);
        startService(loadIntent);
    }

    /**
     * Replaces the refresh item with a progress view when the item exists; otherwise records the
     * request in refreshSpinning so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears any deferred request, so a spinner requested before the menu appeared will not
     * start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshSpinning = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty list
     * with the same id, kind, modes and owner as in onCreate becomes the manager's current list.
     * The intent passes the four array ids and the file name and asks for a save after expanding.
     * The receiver's PLAYLIST_EXPANDED or ERROR_EXPANDING handling stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1591466978_064577717a_PlaylistManager.class);
        final Playlist.PlaylistExpander albumExpander = new Playlist.PlaylistExpander(this);
        albumExpander.id = "Audioplayer_1591466978_064577717a/playlist_13";
        albumExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
        albumExpander.shuffleMode = getShuffleMode();
        albumExpander.repeatMode = getRepeatMode();
        albumExpander.ownerClassName = getClass().getName();
        Audioplayer_1591466978_064577717a_PlaylistManager.setCurrentPlaylist(albumExpander.build());
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1591466978_064577717a_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1591466978_064577717a_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1591466978_064577717a_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1591466978_064577717a_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591466978_064577717a_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * The list is handed to the manager's static current-playlist slot before the SAVE intent,
     * which names the file to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1591466978_064577717a_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME",
                "Audioplayer_1591466978_064577717a_playlist.json");
        Audioplayer_1591466978_064577717a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. A queued autoplay starts only
     * if the service is stopped, or paused on a different list, so music already playing is not
     * cut off. Example: autoPlayTrack 2 with the service paused on this same list plays nothing,
     * and the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // if adapter isn't set yet, set it here
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audioplayer_1591466978_064577717a));
        } else {
            AudioListAdapter audioListAdapter = ((AudioListAdapter) recyclerView.getAdapter());
            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // if play queued, play now
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistMatch = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request the method ends here and leaves autoPlayPending as it
                // is.
                if (!autoPlayPending)
                    return;
                boolean isPlaylistMatch = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylistMatch)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, stores it under
     * PLAYLIST_MODE and optionally shows a toast. The service's copy is reshuffled unless
     * hasSameOrder reports that it already matches the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // read.
                editor.commit();
            }
        }

        if (successMsg != null && successMsg.length() > 0) {
            showToast(successMsg);
        }
    }

    /**
     * The stored preference is consulted first. loadShuffleMode returns SEQUENTIAL when nothing is
     * stored, so the list, service and SEQUENTIAL fallbacks apply only if getPrefs returns null.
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
     * SHUFFLE keeps the current drawable and colors it with the accent; SEQUENTIAL sets the plain
     * shuffle drawable with the dimmer tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the local list, then the icon, the REPEAT_MODE preference and
     * the optional toast follow; the service and the list may each be absent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (successMsg != null && successMsg.length() > 0) {
            showToast(successMsg);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default.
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
     * ONE_TRACK shows the repeat-one drawable, while ALL_TRACKS and OFF show the plain repeat
     * drawable. The active modes end with the accent color and OFF with the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Central gate for the controls: true only when the service is bound and holds a list isSame
     * as the local one. Prev and next, the seek bar, the play/pause buttons and the playback
     * receiver all consult it.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Mode preferences live in this named file, while the list scroll position uses the activity's
     * own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev5820.app776016.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Empty or null messages are ignored. The toast is created with empty text on first use and
     * afterwards only gets new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1). With a list, it
     * also stores the list's player state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Saves the scroll position on each pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Only expandable lists are refreshed on restart. An EXPANDED status re-runs the expansion,
     * and a SAVED one reloads the file with a maximum age of 86,400,000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audioplayer_1591466978_064577717a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back, including the live scroll offset of the info
     * dialog when it is open; pendingItem is written only when a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service unless already bound or binding, registers each of the three
     * local receivers not yet registered, and refreshes the controls, which appear disabled until
     * the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to background service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app776016.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the result arrives in
            // playerConnection.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register intent receivers
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters the receivers and drops cached views
     * so later callbacks do not touch them.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audioplayer_1591466978_064577717a_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, and both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels the info lookup so its callback does not open dialogs after destruction, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Brings the bottom player in line with the service. When the service plays this list, the
     * seek bar is enabled with the track duration as its maximum, the time labels are set, the
     * progress poll restarts if playing, and user drags seek the service. Otherwise the bar is
     * disabled and reset, the labels show 0:00, the title shows no_track, blinking stops and the
     * rows are redrawn.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text replaces the title only when no title view has been
                    // found yet, or the current text is null or the no_track placeholder; an error
                    // message or title already showing is kept otherwise.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormat.formatTime(duration);
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from the poll also fire
                        // this listener and are ignored. If the list has stopped being current,
                        // only the label follows the thumb.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while the given flag is true and this list
     * is current, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isCurrentPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes it and the current time label.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Skipped when the time label has never been found; otherwise the label is made visible so a
     * blink does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is restored with the saved
     * state and compared by later updates.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Makes position the current track and asks the service to play it. The item is fetched
     * through the adapter, so without an adapter or an item nothing is sent. The service gets the
     * list first, then a PLAY intent with TRACK_INDEX. If the service is not bound yet, the same
     * intent is used to bind; otherwise the controls refresh at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(position);
        if (audioItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // play from start
            audioService.setResumeRequested(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes the next title update look it up again, and
            // lets updatePlayerControls replace the title with the now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Lowercasing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Hands a newly loaded list to the service while keeping its position. If the service's list
     * is not equal to the local one and not the same as the loaded one, the method returns without
     * touching the service. Otherwise the current index comes from the service's list when its
     * item there matches the service's current item; failing that, it is searched for in the
     * loaded list by item, then by URI. The player state is copied, and the loaded list replaces
     * the service's.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareSync();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSame(loadedPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 3, but the item the service is
                    // playing is found at index 5 of the loaded list by URI, so the loaded list's
                    // current index becomes 5. Without a current item the index stays -1 and is
                    // not applied.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service has a list, including when the lists are equal and
                // no index work was needed.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only for a bound cache service, a non-empty name and an existing file at the service's
     * path for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Updates the bottom player from playback broadcasts, but only while the service is playing
     * this screen's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist())
                return;

            if ("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                // Preparing resets the time and shows pause with the new title. Stopped resets
                // progress and blanks a real title. Playing runs a full refresh, which restarts
                // the progress poll. Paused starts blinking. The rows are redrawn afterwards for
                // every state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerControls();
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
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.formatTime(seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the player is stopped and a
                // real title is already showing, a new text becomes an empty title instead; for
                // example, a stopped player that showed "Song" gets a blank title rather than the
                // new text.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev5820.app776016.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded lists replace the local one, take the
     * stored shuffle and repeat modes, are synced to the service and shown; a loaded list is also
     * saved. NOT_LOADED falls back to expanding the resource arrays, and an ERROR carrying
     * ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The match is decided against the old local list before it is replaced. A service
                // with no list, or with a list isSame as the old one, is handed the new list
                // below.
                boolean isPlaylistMatch = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSame(playlist)) {
                        isPlaylistMatch = true;
                    }
                }
                // Modes are read before the replacement because getShuffleMode and getRepeatMode
                // can fall back to the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1591466978_064577717a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    savePlaylist();
                    if (isPlaylistMatch) {
                        // isPlaylistMatch is true only if audioService was non-null when it was
                        // computed.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // play from start
                    }

                    updatePlayerControls();

                    // Restarts the blink for a paused track of the new list, as onServiceConnected
                    // does.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaylistMatch = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSame(playlist)) {
                        isPlaylistMatch = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1591466978_064577717a_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (isPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0; // play from start
                    }
                }
                // Runs even when no list was delivered, ending the spinner that expandPlaylist
                // started.
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to update
            } else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466978_064577717a.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; statuses other
                    // than ERROR_EXPANDING are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Result callback for live-stream lookups. The task bookkeeping is cleared at once, and the
     * dialog work is posted to the handler so it runs on the UI thread: progress dialog 3 is
     * removed, the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A real result adds the server name under the title, separated by two line
                    // separators, and builds a status block with one line each for online or
                    // offline, current and unique listeners, peak, maximum and bitrate. Example:
                    // the title "Radio" and the server name "Main" give "Radio", a blank line,
                    // then "Main".
                    if (result != null && result != LoadResult.empty()) {
                        String delim = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (result.getServerName().length() > 0) {
                            trackInfoTitle += delim + delim + result.getServerName();
                        }
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(delim)
                                .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                                .append(delim)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(delim)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(delim)
                                .append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                        trackInfoDescription = audioItem.description;
                    } else {
                        // Without a result, only the item's title and description are shown.
                        trackInfoTitle = audioItem.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is shown after the fields are set because onPrepareDialog copies
                    // them at show time.
                    showDialog(2);
                    // A stream that gave no status is recorded, so the next lookup skips it.
                    if ((result == null || result == LoadResult.empty()) && isNewBadHtml(audioItem.uri))
                        lastBadHtml = audioItem.uri;
                }
            });
        }
    }

    /**
     * A null URI counts as already known, so such a stream shows plain info without a lookup.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds share text for an item. Album, artist and year go in parentheses after the title,
     * comma-separated in that order. The URI follows when the item is a shareable link, and an
     * item with no title falls back to its URI. Example: title "Song", album "LP", artist "Band"
     * and no year give "Song (LP, Band)". The result is wrapped in listening_to, or is empty when
     * there is nothing to say.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder titleBuilder = new StringBuilder();
                    titleBuilder.append(title).append(" (");
                    if (hasAlbum) {
                        titleBuilder.append(album);
                        if (hasArtist) {
                            titleBuilder.append(", ").append(artist);
                        }
                    } else {
                        if (hasArtist) {
                            titleBuilder.append(artist);
                        }
                    }
                    if (hasYear) {
                        if (hasAlbum || hasArtist) {
                            titleBuilder.append(", ");
                        }
                        titleBuilder.append(year);
                    }
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }
                if (audioItem.isShareableLink()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                listeningText = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * Fallback used when an asset's file cannot be opened; it shows the title and description
     * only.
     */
    private void showBasicTrackInfo(AudioItem audioItem) {
        removeDialog(3);
        trackInfoTitle = audioItem.title;
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Creates each managed dialog once per id. Dialog 2 is the track info view, whose OK or cancel
     * clears showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup;
     * cancelling it while a task runs stops the task and removes the dialog, so the next
     * showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the trackInfo fields
     * into the view. For dialog 3 it starts the lookup for pendingItem, so re-showing or restoring
     * dialog 3 starts a fresh lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View sectionView;
                    TextView textView;
                    String text;
                    int vis;

                    // An empty title shows the track_has_no_title text instead of hiding the
                    // section.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        text = trackInfoTitle;
                        if (text == null || text.length() == 0)
                            text = getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Artist, album, year, status and description follow one pattern: heading,
                    // rule and text are shown together when the string is non-empty and hidden
                    // together otherwise.
                    sectionView = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        vis = View.VISIBLE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(vis);
                        }
                    } else {
                        vis = View.GONE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setVisibility(vis);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.album_heading);
                    sectionLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        vis = View.VISIBLE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(vis);
                        }
                    } else {
                        vis = View.GONE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setVisibility(vis);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.year_heading);
                    sectionLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        vis = View.VISIBLE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(vis);
                        }
                    } else {
                        vis = View.GONE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setVisibility(vis);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        vis = View.VISIBLE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(vis);
                        }
                    } else {
                        vis = View.GONE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setVisibility(vis);
                        }
                    }

                    sectionView = trackInfoView.findViewById(R.id.description_heading);
                    sectionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        vis = View.VISIBLE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(vis);
                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog has laid out its content.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        vis = View.GONE;
                        if (sectionView != null) {
                            sectionView.setVisibility(vis);
                        }
                        if (sectionLine != null) {
                            sectionLine.setVisibility(vis);
                        }
                        if (textView != null) {
                            textView.setVisibility(vis);
                        }
                    }
                }
                break;
            case 3:
                // Lookup dispatch. Live streams use StreamInfoTask unless their URI matches
                // lastBadHtml, assets use AssetInfoTask on an opened asset descriptor, and every
                // other item uses TrackInfoTask on its URI. Each path returns early, so the code
                // after the branch runs only when no item is pending and closes the progress
                // dialog.
                final AudioItem track = pendingItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingItem = track;
                            OnInfoCallback streamCallback = new OnInfoCallback() {
                                @Override
                                public void onResult(LoadResult result) {
                                    showTrackInfo(track, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            infoTask = streamInfoTask;
                            // The stream task's callback goes to showTrackInfo, which also records
                            // an empty result in lastBadHtml.
                            streamInfoTask.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, LoadResult.empty());
                        return;
                    }
                    pendingItem = track;
                    // Shared listener for asset and URL lookups. The dialog work is posted to the
                    // handler so it runs on the UI thread, and an empty loaded title falls back to
                    // the item's title.
                    InfoTask.Listener callback = new InfoTask.Listener() {
                        @Override
                        public void onInfoLoaded(final String title, final String artist, final String album,
                                             final String year) {
                            infoTask = null;
                            pendingItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = track.uri;
                            // A restored dialog is prepared before an expandable playlist is
                            // loaded; this screen's playlists have no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showBasicTrackInfo(track);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    TrackInfoTask urlInfoTask = new TrackInfoTask(callback);
                    infoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{track.uri});
                    return;
                }
                // With no pending item, the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException. Callers in this class pass only the three types listed.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * with the player's state. It returns true when anything changed, so onPostExecute redraws the
     * rows. It reads the list and both services through the activity field, which must be set
     * before execute, and checks for cancellation before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audioplayer_1591466978_064577717a activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isQueueEnabled();

                // With a player bound, the file checks are joined by more steps. Queued items are
                // downloaded when auto-download is on, stale PLAYING or STREAMING marks on other
                // items become STOPPED, and the player's current item is marked STREAMING, PLAYING
                // or PAUSED. A current item that is stopped keeps its status.
                if (activity.audioService != null) {
                    boolean isPlaylistMatch = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.none() is used, and every
                    // current-item branch below also requires isPlaylistMatch.
                    AudioItem currentItem = (isPlaylistMatch ? activity.audioService.getCurrentItem() : AudioItem.none());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String from = audioItem.uri;
                        boolean isCurrentPlaylistItem = audioItem.isSameAs(currentItem);
                        // Items without a cache record skip the reconciliation but can still be
                        // marked as the current item below.
                        if (activity.cacheService.contains(from)) {
                            CacheItem cacheItem = activity.cacheService.getItem(from);
                            // A record marked cached loses the mark when caching is off or its
                            // file is gone. A record not marked cached but with DOWNLOADED status
                            // is marked cached if its file exists, or reset to NONE otherwise.
                            if (cacheItem.cached) {
                                boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!inCache) {
                                    activity.cacheService.setDownloaded(from, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (inCache)
                                        activity.cacheService.setDownloaded(from, true);
                                    else
                                        activity.cacheService.setStatus(from, CacheItem.Status.NONE);
                                    result = true;
                                }
                            }
                            CacheItem.Status cacheState = cacheItem.status;
                            // Queued items are downloaded only when auto-download is enabled and
                            // the item is cacheable and not a live stream.
                            if (autoDownloadEnabled && cacheState == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.Status.PLAYING ||
                                    cacheState == CacheItem.Status.STREAMING) &&
                                    !(isCurrentPlaylistItem && isPlaylistMatch)) {
                                activity.cacheService.setStatus(from, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        if (isCurrentPlaylistItem && isPlaylistMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(from, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(from, CacheItem.Status.PLAYING);
                                }
                            } else {
                                // A current item that is neither playing nor paused is left alone
                                // and does not set the result.
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.cacheService.setStatus(from, CacheItem.Status.PAUSED);
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a player only the file reconciliation runs; records that already
                    // agree with the disk are skipped and do not set the result.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String from = audioItem.uri;
                        if (activity.cacheService.contains(from)) {
                            CacheItem cacheItem = activity.cacheService.getItem(from);
                            if (cacheItem.cached) {
                                boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                if (!inCache)
                                    activity.cacheService.setDownloaded(from, false);
                                else
                                    continue;
                            } else {
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean inCache = cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName);
                                    if (inCache)
                                        activity.cacheService.setDownloaded(from, true);
                                    else
                                        activity.cacheService.setStatus(from, CacheItem.Status.NONE);
                                } else
                                    continue;
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Redraws only when the pass finished without cancellation, changed something, and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
