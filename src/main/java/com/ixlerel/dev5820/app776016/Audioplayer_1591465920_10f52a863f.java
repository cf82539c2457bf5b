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
 * Acts as its own click listener for the control-bar buttons and as the item-click and
 * context-menu listener passed to AudioListAdapter in refreshList, so list taps arrive in
 * onTrackSelected and long presses in onCreateTrackContextMenu.
 */
public class Audioplayer_1591465920_10f52a863f extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Shared by all instances; created once in the static initializer and asked by
     * isParentReachable whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper;
    private static boolean isConnectedToInternet = true;
    private int toolbarColor;
    private String statusText;
    /**
     * Obtained from the binder in audioServiceConnection and set to null in onDestroy; it is
     * checked for null before use because the binding completes asynchronously some time after
     * onStart asks for it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheServiceConnection connects; while it is null, the context-menu download and
     * delete actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running cache sync stops when the screen is no longer
     * visible.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows and reapplied in onPrepareDialog, so a rotation keeps the reader's place in a long
     * description.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays; showTrackInfo fills them,
     * onSaveInstanceState stores them and onCreate reads them back, so the dialog can be rebuilt
     * after recreation without repeating the lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3; it is saved as a Parcelable so a
     * recreated activity knows a lookup was under way, and it is cleared when the lookup finishes,
     * fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    InfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup came back null or empty; isNewBadHtml compares
     * against it so the same stream is not queried again. It is written from an InfoTask callback,
     * and volatile makes that write visible to any thread that reads it later.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from PlaylistManager loading or expansion rather than being
     * built directly from the resource arrays; it decides whether onStop saves and onRestart
     * reloads, and it is kept across recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are available; onCreate sets
     * it false, and refreshList or onServiceConnected clears it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while true, a
     * failed info lookup keeps trackInfoItem instead of clearing it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable; when false, onCreateOptionsMenu removes the refresh
     * item altogether.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; cleared by its OK button and cancel listener. When restored
     * in onCreate it makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When onServiceConnected finds the service holding the same playlist,
     * this field is replaced by the service's instance so both sides work on one object.
     */
    private Playlist playlist;
    private CacheHolder cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate asks AppInfo for it; used for the share text
     * when a track yields none.
     */
    int appNameResId;
    // Pending sound-setting request type and track index
    private int permissionRequest = -1;
    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm sound, and the type doubles as the
     * permission request code, which lets onRequestPermissionsResult map a grant back to the sound
     * type; -1 in either field means no request is pending.
     */
    private int permissionTrack = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so repeated shuffle or repeat messages update the same
     * toast object instead of creating a new one per tap.
     */
    private Toast toast;
    /**
     * Both colors start at the same constant and are replaced by applyThemeColors in onCreate and
     * onToolbarSwatchReady; activeColor tints the enabled controls and the indicators when on,
     * inactiveColor the shuffle and repeat indicators when off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding is set just before bindService so
     * onStart and playTrack do not bind a second time while the connection is still pending.
     * onStop unbinds when either flag is true and then resets both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Menu feature switches, all set true in the constructor; each of the first four gates one
     * context-menu entry and its handler, and shareActionEnabled keeps the toolbar share action
     * instead of removing it.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Toggled by the blink runnable on each tick; its value picks the visibility applied on the
     * next tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity, the main
     * thread; task callbacks use it to remove and show dialogs there.
     */
    private final Handler handler;
    /**
     * Read from the default display in onCreate; stays -1 when there is no display.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; consumed once by
     * refreshList or onServiceConnected, both of which give it priority over autoPlayFirst.
     */
    private int pendingAutoPlayTrack;
    /**
     * Connection for AudioService. On connect it refreshes the control bar, reconciles the
     * playlist between activity and service, runs any pending auto-play and redraws the shuffle
     * and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() can yield null, which is why the code below checks audioService
            // again before using it.
            Audioplayer_1591465920_10f52a863f.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audioplayer_1591465920_10f52a863f.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so the control bar reflects the
            // service's current state straight away.
            Audioplayer_1591465920_10f52a863f.this.refreshPlaybackUi();
            if(Audioplayer_1591465920_10f52a863f.this.audioService != null) {
                if(Audioplayer_1591465920_10f52a863f.this.isPlayingThisPlaylist()) {
                    // Restores the paused-state blinking, which AudioServiceReceiver otherwise
                    // starts only when a Paused broadcast arrives.
                    if(Audioplayer_1591465920_10f52a863f.this.audioService.getState() == AudioService.PlayerState.Paused && Audioplayer_1591465920_10f52a863f.this.blinkController != null) {
                        Audioplayer_1591465920_10f52a863f.this.blinkController.start();
                    }
                }
            }

            if(Audioplayer_1591465920_10f52a863f.this.playlist != null) {
                if(Audioplayer_1591465920_10f52a863f.this.audioService != null) {
                    Playlist servicePlaylist = Audioplayer_1591465920_10f52a863f.this.audioService.getPlaylist();
                    // An empty service gets this screen's playlist right away; startPosition 0 and
                    // no resume request keep it from resuming midway through a track.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audioplayer_1591465920_10f52a863f.this.audioService.setPlaylist(Audioplayer_1591465920_10f52a863f.this.playlist);
                        Audioplayer_1591465920_10f52a863f.this.audioService.startPosition = 0;
                        Audioplayer_1591465920_10f52a863f.this.audioService.setResumeRequested(false);
                    } else if(Audioplayer_1591465920_10f52a863f.this.playlist.isSame(servicePlaylist)) {
                        Audioplayer_1591465920_10f52a863f.this.playlist = servicePlaylist;
                        Audioplayer_1591465920_10f52a863f.this.audioService.startPosition = 0;
                        Audioplayer_1591465920_10f52a863f.this.audioService.setResumeRequested(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audioplayer_1591465920_10f52a863f.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A pending launch track wins over autoPlayFirst, and both are cleared so the
                    // auto-play runs at most once per launch.
                    if(Audioplayer_1591465920_10f52a863f.this.pendingAutoPlayTrack >= 0) {
                        Audioplayer_1591465920_10f52a863f.this.playTrack(Audioplayer_1591465920_10f52a863f.this.pendingAutoPlayTrack);
                        Audioplayer_1591465920_10f52a863f.this.pendingAutoPlayTrack = -1;
                        Audioplayer_1591465920_10f52a863f.this.autoPlayFirst = false;
                    } else if(Audioplayer_1591465920_10f52a863f.this.autoPlayFirst) {
                        Audioplayer_1591465920_10f52a863f.this.playTrack(0);
                        Audioplayer_1591465920_10f52a863f.this.autoPlayFirst = false;
                    }
                }
            }

            // The indicators are set after the reconciliation because getShuffleMode and
            // getRepeatMode can fall back to the playlist and service modes.
            Audioplayer_1591465920_10f52a863f.this.updateShuffleIndicator(Audioplayer_1591465920_10f52a863f.this.getShuffleMode());
            Audioplayer_1591465920_10f52a863f.this.updateRepeatIndicator(Audioplayer_1591465920_10f52a863f.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audioplayer_1591465920_10f52a863f.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it switches the service to the shared cache
     * file and merges this screen's own cache file, and on disconnect it also drops cacheHolder.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audioplayer_1591465920_10f52a863f.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audioplayer_1591465920_10f52a863f.this.cacheServiceBound = true;
            Audioplayer_1591465920_10f52a863f.this.audioCacheService.switchCacheFile("audio_cache.dat");
            Audioplayer_1591465920_10f52a863f.this.audioCacheService.mergeCacheFile("Audioplayer_1591465920_10f52a863f_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audioplayer_1591465920_10f52a863f.this.cacheServiceBound = false;
            Audioplayer_1591465920_10f52a863f.this.cacheHolder = null;
        }
    };
    /**
     * Each tick flips blinkVisible and shows or hides the current-time view, making the elapsed
     * time blink.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(Audioplayer_1591465920_10f52a863f.this.currentTimeView != null) {
                if(Audioplayer_1591465920_10f52a863f.this.blinkVisible) {
                    // INVISIBLE keeps the layout space, so the controls do not jump while the time
                    // blinks.
                    Audioplayer_1591465920_10f52a863f.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audioplayer_1591465920_10f52a863f.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audioplayer_1591465920_10f52a863f.this.blinkVisible = !Audioplayer_1591465920_10f52a863f.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while the service is playing; once playback stops the chain ends until refreshPlaybackUi
     * posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audioplayer_1591465920_10f52a863f.this.audioService != null) {
                if(Audioplayer_1591465920_10f52a863f.this.seekBar != null) {
                    int position = Audioplayer_1591465920_10f52a863f.this.audioService.getPosition();
                    // -1 is the service's value for no known position; the text then reads 0:00.
                    if(position != -1) {
                        Audioplayer_1591465920_10f52a863f.this.seekBar.setProgress(position);
                        Audioplayer_1591465920_10f52a863f.this.setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        Audioplayer_1591465920_10f52a863f.this.seekBar.setProgress(position);
                        Audioplayer_1591465920_10f52a863f.this.setCurrentTimeText("0:00");
                    }

                    if(Audioplayer_1591465920_10f52a863f.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on the UI thread that
                        // owns the view.
                        Audioplayer_1591465920_10f52a863f.this.seekBar.postDelayed(Audioplayer_1591465920_10f52a863f.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };

    static {
        navigationHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Sets the defaults: -1 marks appNameResId, displayRotation and pendingAutoPlayTrack as unset,
     * all menu switches start enabled, no service is bound or binding, and the blink starts from
     * the hidden phase.
     */
    public Audioplayer_1591465920_10f52a863f() {
        this.appNameResId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.pendingAutoPlayTrack = -1;
    }

    /**
     * Builds the share text. With a title, the result is "title (artist, album, year)", leaving
     * out empty parts. For example, artist A with no album and year 1999 gives "T (A, 1999)".
     * Shareable links get a space and the uri appended. With no title, the bare uri is used. The
     * text is wrapped in the listening_to string; with neither title nor uri, or for a null item,
     * the result is empty, so callers share the app name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; a title "T" with no
                // artist, album or year stays "T".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details += artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = audioItem.isShareableLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for setting a sound once write-settings access is in place. It records the
     * pending request, then either asks for storage permission (through a rationale dialog first
     * when the platform says one should be shown) and returns, leaving the rest to
     * onRequestPermissionsResult, or, when permission is already granted, sets the sound at once
     * and clears the pending request.
     */
    private void requestStorageForSound(int type, int track) {
        this.permissionRequest = type;
        this.permissionTrack = track;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Declining, or any button other than OK, drops the pending request so
                            // a later grant cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audioplayer_1591465920_10f52a863f.this.permissionRequest = -1;
                                Audioplayer_1591465920_10f52a863f.this.permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type serves as request code so
                                // onRequestPermissionsResult's cases 1 to 3 pick the matching
                                // sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1591465920_10f52a863f.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audioplayer_1591465920_10f52a863f.this.permissionRequest);
                                break;
                            default:
                                Audioplayer_1591465920_10f52a863f.this.permissionRequest = -1;
                                Audioplayer_1591465920_10f52a863f.this.permissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1591465920_10f52a863f.this.permissionRequest = -1;
                        Audioplayer_1591465920_10f52a863f.this.permissionTrack = -1;
                    }
                });
                return;
            }

            // Here type equals permissionRequest; passing it as the request code ties the
            // permission result to the sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // A type outside 1 to 3 falls through with no action, and the pending fields are still
        // cleared below.
        switch (type) {
            case 1:
                this.setMediaAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setMediaAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setMediaAsSound(track, RingtoneManager.TYPE_ALARM);
        }

        this.permissionRequest = -1;
        this.permissionTrack = -1;
    }

    /**
     * Asks PlaylistManager to read the saved playlist file if it is no older than maxAgeMilliSecs;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver expand the playlist from its resources instead.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.action.LOAD", null, this, Audioplayer_1591465920_10f52a863f_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", "Audioplayer_1591465920_10f52a863f_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(loadIntent);
    }

    /**
     * Callback target for the info tasks: it clears the task and item, then, on the handler's
     * thread, closes progress dialog 3, fills the trackInfo fields and shows dialog 2, which
     * onPrepareDialog renders from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1591465920_10f52a863f.this.removeDialog(3);
                    String message;
                    // No result, or the shared empty result, leaves only the title and
                    // description; the stream details text stays empty and its section is hidden.
                    if(result == null || LoadResult.empty() == result) {
                        Audioplayer_1591465920_10f52a863f.this.trackInfoTitle = audioItem.title;
                        message = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With a server name the title gains two line breaks and the name; "Radio"
                        // with server "S" gives "Radio", a blank line, then "S".
                        if(result.getServerName().length() > 0) {
                            Audioplayer_1591465920_10f52a863f.this.trackInfoTitle = audioItem.title + newLine + newLine + result.getServerName();
                        } else {
                            Audioplayer_1591465920_10f52a863f.this.trackInfoTitle = audioItem.title;
                        }

                        // Builds five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        message = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }

                    Audioplayer_1591465920_10f52a863f.this.trackInfoShoutcast = message;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this kind of lookup.
                    Audioplayer_1591465920_10f52a863f.this.trackInfoArtist = "";
                    Audioplayer_1591465920_10f52a863f.this.trackInfoAlbum = "";
                    Audioplayer_1591465920_10f52a863f.this.trackInfoYear = "";
                    Audioplayer_1591465920_10f52a863f.this.trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top rather than at a previous dialog's
                    // offset.
                    Audioplayer_1591465920_10f52a863f.this.trackInfoScrollY = 0;
                    Audioplayer_1591465920_10f52a863f.this.showingTrackInfo = true;
                    Audioplayer_1591465920_10f52a863f.this.showDialog(2);
                    Audioplayer_1591465920_10f52a863f.this.isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * Looks up the button on each call and does nothing if it is absent; SHUFFLE only retints with
     * activeColor, while SEQUENTIAL and any other mode reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, updates the
     * indicator, stores the mode name under PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist right away; turning it off only
            // changes the mode field.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle = false;
                if(this.playlist != null) {
                    // When the service list already has the same order as the local one, as when
                    // both are the instance adopted in onServiceConnected and it was just shuffled
                    // above, it is not shuffled a second time. Without a local playlist the
                    // service list is shuffled.
                    shouldShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    shouldShuffle = true;
                }

                if(shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference before returning; getShuffleMode reads this stored
                // value first on every later call.
                editor.commit();
            }
        }

        if(toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    /**
     * Looks up the indicator on each call; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the active tint, while OFF and any other value show the plain icon in
     * the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without pressing a button.
     */
    private void showPermissionDialog(String dialogMessageString, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(dialogMessageString).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only if the service is playing this activity's playlist. When it
     * is playing another playlist, this screen shows play. The hidden button is GONE, so exactly
     * one of the two buttons takes the slot.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        // The play and pause buttons are looked up once and cached in their fields.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * False without a cache service or with a null or empty name; otherwise it checks for a file
     * at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; onPrepareDialog takes false as
     * the signal to skip the network lookup and show empty stream info right away.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Records the pending request and offers to open the system screen that grants this package
     * permission to modify system settings; that screen is started with request code 50, and
     * onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.permissionRequest = type;
        this.permissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audioplayer_1591465920_10f52a863f.this.permissionRequest = -1;
                        Audioplayer_1591465920_10f52a863f.this.permissionTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsActivityIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsActivityIntent.setData(Uri.parse("package:com.ixlerel.dev5820.app776016"));
                        Audioplayer_1591465920_10f52a863f.this.startActivityForResult(settingsActivityIntent, 50);
                        break;
                    default:
                        Audioplayer_1591465920_10f52a863f.this.permissionRequest = -1;
                        Audioplayer_1591465920_10f52a863f.this.permissionTrack = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audioplayer_1591465920_10f52a863f.this.permissionRequest = -1;
                Audioplayer_1591465920_10f52a863f.this.permissionTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track; the callers have already stored newPlaylist in this.playlist before calling.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareSync();
                // Because this.playlist already is newPlaylist, a service list equal to it needs
                // no index mapping. A service holding a different playlist is left alone: the
                // early return skips setPlaylist.
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is reused when it points at the item the
                    // service reports as current. Otherwise the item is searched in the new list,
                    // first as an item and then by uri; for example, index -1 while the service
                    // plays uri U, with U at position 5 of the new list, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found in the new list leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state into the new playlist. With no service
                // playlist, the steps above are skipped and the new list is handed over directly.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text, so callers can pass an optional message straight through.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }

        }
    }

    /**
     * -1 means no custom color: the active color becomes the toolbar theme's primary text color,
     * or keeps its previous value if there is no toolbar theme. The inactive color is derived from
     * the active one through the toolbar theme, or equals it without one.
     */
    private void applyThemeColors(int accentColor) {
        // Update colors.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, toolbarTheme));
            }
        } else {
            this.activeColor = accentColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrap(this, toolbarTheme), this.activeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator apply the mode-specific tint when they next run.
        ImageView indicatorShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid track, a track that is not
     * a live stream, and a phone radio when a ringtone is wanted; each failure shows a long toast.
     * On success SetRingtoneService receives the item, the playlist's folder and the
     * RingtoneManager type.
     */
    private void setMediaAsSound(int track, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(track)) {
                    audioItem = this.playlist.getItem(track);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need a phone radio; notification and alarm sounds pass this
                    // check without one.
                    if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current, hands the playlist to the service and starts it with the play
     * action and the index. Nothing starts if the adapter has no item at that index or the service
     * is not bound yet. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int track) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = adapter.getItem(track);
        }

        if(audioItem != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setResumeRequested(false);
                Intent audioServiceStartIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                audioServiceStartIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", track);
                this.startService(audioServiceStartIntent);
                // Dropping the cached title view makes refreshPlaybackUi, which checks for a null
                // view, take the service's now-playing text for the new track.
                this.trackTitleView = null;
                // Binding with the start intent connects a service that is not bound yet; once
                // bound, the control bar is refreshed immediately instead.
                if(!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(audioServiceStartIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }

    }

    /**
     * Looks up the elapsed-time view once and caches it; a missing view just means the text is not
     * shown.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeString);
        }

    }

    private void setTotalTimeText(String totalTimeString) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeString);
        }

    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException, and the callers here pass only the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundCategory;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundCategory = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundCategory = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundCategory = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundCategory;
    }

    /**
     * statusText is recorded even when the view is missing, because refreshPlaybackUi, the
     * receivers and onSaveInstanceState compare against it or store it.
     */
    private void setTrackTitle(String track) {
        this.statusText = track;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(track);
        }

    }

    /**
     * Describes an empty playlist with this screen's fixed id, current modes and owner class,
     * registers it as PlaylistManager's current playlist and asks the manager to fill it from the
     * four resource arrays and then save it. The refresh spinner runs until the PLAYLIST_EXPANDED
     * or ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1591465920_10f52a863f_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audioplayer_1591465920_10f52a863f/playlist_2";
        playlistExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audioplayer_1591465920_10f52a863f_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591465920_10f52a863f_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", "Audioplayer_1591465920_10f52a863f_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use with this activity as its three listeners, or otherwise
     * swaps the playlist into the existing one; then restores the scroll position and runs any
     * pending auto-play. Without a recycler view it returns at once.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1591465920_10f52a863f));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if(this.playlist != null && this.audioService != null) {
            // A pending launch track plays only if the service is stopped, or paused on another
            // playlist; a service that is playing, or paused on this list, keeps going. The
            // request is cleared either way.
            if(this.pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.pendingAutoPlayTrack);
                }

                this.pendingAutoPlayTrack = -1;
            } else {
                // With no auto-play request there is nothing more to do.
                if(!this.autoPlayFirst) {
                    return;
                }

                boolean isSamePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }

            // Reached only when both playlist and service exist; otherwise the auto-play flags
            // stay set and onServiceConnected acts on them later.
            this.autoPlayFirst = false;
        }

    }

    /**
     * A fixed preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's scroll position.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev5820.app776016.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns OFF by default, so the playlist, service and OFF fallbacks apply
     * only when getAudioPrefs yields null. A stored value therefore wins over a loaded playlist's
     * mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentRepeatMode = this.loadSavedRepeatMode();
        if(currentRepeatMode == null) {
            if(this.playlist != null) {
                currentRepeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                currentRepeatMode = this.audioService.getRepeatMode();
            } else {
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentRepeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored mode (defaulting to SEQUENTIAL), then the playlist,
     * the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = this.loadSavedShuffleMode();
        if(currentShuffleMode == null) {
            if (this.playlist != null) {
                currentShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                currentShuffleMode = this.audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentShuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return savedRepeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if(prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedShuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return savedShuffleMode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, saving -1 (no row fully visible) as 0, plus the
     * playlist's player state and current index when a playlist exists. Called from onPause and
     * before a refresh.
     */
    private void saveScrollPosition() {
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Looks up the seek bar if needed, moves it to 0 and resets the elapsed text to 0:00.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * False without service or playlist; otherwise Playlist.isSame decides whether the service
     * holds this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no separate write-settings grant, so this returns true; from
     * then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allowSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowSettings = Settings.System.canWrite(this);
        }

        return allowSettings;
    }

    /**
     * PHONE_TYPE_NONE marks a device without a phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the progress view in the refresh item if the menu exists; otherwise
     * startProgressWhenReady keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean waitForAction = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            waitForAction = false;
        }

        this.startProgressWhenReady = waitForAction;
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void stopRefreshProgress() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop clears it. While the service holds this
     * playlist, the bar is enabled and filled from the service, the progress updater is posted
     * when playing, and a seek listener is attached; otherwise every control returns to its idle
     * state.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no title is recorded, or
                    // it reads no_track, so a title already set by a broadcast stays.
                    if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int currentPos = this.audioService.getPosition();
                    String currentString;
                    if(currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        currentString = TimeFormat.formatTime(currentPos);
                    } else {
                        this.seekBar.setProgress(0);
                        currentString = "0:00";
                    }

                    this.setCurrentTimeText(currentString);
                    int duration = this.audioService.getDuration();
                    String totalString;
                    if(duration != -1) {
                        totalString = TimeFormat.formatTime(duration);
                    } else {
                        totalString = "0:00";
                    }

                    this.setTotalTimeText(totalString);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // The bar stays enabled but at 0 when the service has no track loaded.
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the elapsed text follows the thumb either way.
                        if(fromUser && Audioplayer_1591465920_10f52a863f.this.audioService != null) {
                            if(Audioplayer_1591465920_10f52a863f.this.isPlayingThisPlaylist()) {
                                Audioplayer_1591465920_10f52a863f.this.audioService.seekTo(progress);
                            }

                            Audioplayer_1591465920_10f52a863f.this.setCurrentTimeText(TimeFormat.formatTime(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled and zeroed, play shows, both times read 0:00,
                // the title shows no_track, blinking stops and the list redraws its row states.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Publishes this.playlist as PlaylistManager's current playlist before starting the SAVE
     * request, which writes it under the fixed JSON file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.action.SAVE", null, this, Audioplayer_1591465920_10f52a863f_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", "Audioplayer_1591465920_10f52a863f_playlist.json");
        Audioplayer_1591465920_10f52a863f_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * This stops the blinking and leaves the time visible. It is used when
     * playback starts or stops. Only the Paused state actually starts the blinking.
     */
    private void stopBlinking() {
        if(this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative positions are ignored; any other position starts through playTrack.
     */
    @Override
    public final void onTrackSelected(int track) {
        if(track < 0) {
            return;
        }

        this.playTrack(track);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id is its action and its item id the track index; onContextItemSelected
     * decodes both. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int track) {
        if(this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem audioItem = this.playlist.getItem(track);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; the ringtone entry below also
                // needs a phone radio.
                contextMenu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
                contextMenu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                contextMenu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                contextMenu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                contextMenu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audioplayer_1591465920_10f52a863f_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability for the "material" value.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now in place and a request is pending, it
     * moves on to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.permissionRequest != -1 && this.permissionTrack != -1) {
                        this.requestStorageForSound(this.permissionRequest, this.permissionTrack);
                    }
                } else {
                    this.permissionRequest = -1;
                    this.permissionTrack = -1;
                }
        }

        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the playlist to the service and plays its current index, or index
                    // 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist; otherwise they
                // just move the local playlist's cursor and redraw the list, so a later play
                // starts from the new position.
                if (this.isPlayingThisPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its own toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track index set in onCreateTrackContextMenu; -1 goes to the
        // superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Track info: the item is remembered and progress dialog 3 shown; onPrepareDialog for that
        // dialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent = false;
        Intent intent;
        switch (groupId) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound: the write-settings
            // grant is requested first if missing, otherwise the storage permission step starts
            // directly.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageForSound(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageForSound(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStorageForSound(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // The share text comes from buildNowPlayingText, and the app name is used when that
            // text is empty.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String shareMessage = this.buildNowPlayingText(audioItem);
                            if(shareMessage.length() == 0) {
                                shareMessage = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when it is cached
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Live streams and items that cannot be cached are skipped silently.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code, so play requests for
                        // different tracks are kept apart rather than matched to one existing
                        // PendingIntent.
                        int requestId = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent audioServiceAction = new Intent("com.ixlerel.dev5820.app776016.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceAction.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", index);
                        audioServiceAction.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            audioServiceAction.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        audioServiceAction.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591465920_10f52a863f_PlaylistManager.getPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceAction.putExtra("com.ixlerel.dev5820.app776016.extra.TITLE", trackTitle);
                        }

                        // The play intent also carries a PendingIntent that starts a
                        // PlaylistManager load of this screen's playlist file, created with its
                        // own id.
                        Intent playlistLoadIntent = Audioplayer_1591465920_10f52a863f_PlaylistManager.createLoadIntent(this, "Audioplayer_1591465920_10f52a863f_playlist.json");
                        audioServiceAction.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent audioServicePendingIntent = PendingIntent.getService(this, requestId, audioServiceAction, 0);
                        if(audioServicePendingIntent != null) {
                            // The bound cache service is handed audioServicePendingIntent with the
                            // download; without a bound cache service the same request goes out as
                            // a DOWNLOAD intent with the auto-play extras.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, audioServicePendingIntent);
                            } else {
                                intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT", audioServicePendingIntent);
                                this.startService(intent);
                            }

                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without auto-play, through the bound service or a DOWNLOAD
            // intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
            case 15:
                this.playTrack(index);
                logEvent = true;
                break;
            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeRequested(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setResumeRequested(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 18:
                // Reset the playback progress of the track
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the service's current track the position is also sought back to 0; any
                    // other track only has its cached progress reset, which needs the cache
                    // service.
                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        if (logEvent) {
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the views, restores the saved state, then gets the playlist. When PlaylistManager is
     * idle, an expandable playlist is loaded from its saved file and a fixed one is built directly
     * from the resource arrays; when the manager is busy, the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audioplayer_1591465920_10f52a863f_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning a new one.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain this view: playTrack, the receivers and other code here call it
        // without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // appNameResId is -1 here unless it has been set elsewhere. It is then filled from
        // AppInfo.getAppNameResId and later passed to AppInfo.getAppName when building share text.
        if(this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        // Restore data
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            // A showing info dialog, or an info lookup that was in progress, counts as restoring
            // track info.
            restoringTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            // -1 when the extra is absent.
            this.pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst starts false here, so auto-play on launch comes from the AutoPlayTrack
        // extra.
        this.autoPlayFirst = false;
        // An idle manager is asked to load, or bypassed for a fixed playlist; a busy one will
        // broadcast its result to PlaylistManagerReceiver.
        if(!Audioplayer_1591465920_10f52a863f_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591465920_10f52a863f_track_types, R.array.Audioplayer_1591465920_10f52a863f_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMs;
                // Max age 0 when track info is being restored, otherwise 86,400,000 ms, which is
                // 24 hours.
                if(this.showingTrackInfo || restoringTrackInfo) {
                    maxAgeMs = 0L;
                } else {
                    maxAgeMs = 86400000L;
                }

                this.loadPlaylist(maxAgeMs);
            } else {
                // Non-expandable: the playlist is built here from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audioplayer_1591465920_10f52a863f/playlist_2";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audioplayer_1591465920_10f52a863f_track_files, R.array.Audioplayer_1591465920_10f52a863f_track_titles, R.array.Audioplayer_1591465920_10f52a863f_track_descriptions, R.array.Audioplayer_1591465920_10f52a863f_track_types);
                loadedExpander.kind = Playlist.PlaylistKind.AUTOMATIC;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        } else {
            // A fresh start with a busy manager computes expandability here; on recreation the
            // saved flags are kept.
            if(savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591465920_10f52a863f_track_types, R.array.Audioplayer_1591465920_10f52a863f_track_files);
            }

            if(Audioplayer_1591465920_10f52a863f_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Set volume mode
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ad banner.
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // Get display rotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation stays -1 if there is no display.
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Apply theme colors.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog; dialog 3 is the
     * indeterminate progress shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setView(this.trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audioplayer_1591465920_10f52a863f.this.showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audioplayer_1591465920_10f52a863f.this.showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (Audioplayer_1591465920_10f52a863f.this.trackInfoTask != null) {
                            Audioplayer_1591465920_10f52a863f.this.trackInfoTask.cancel(true);
                            Audioplayer_1591465920_10f52a863f.this.trackInfoTask = null;
                            Audioplayer_1591465920_10f52a863f.this.trackInfoItem = null;
                            Audioplayer_1591465920_10f52a863f.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    /**
     * Inflates the menu, keeps or removes share and refresh, and replays a spinner request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the playlist is expandable; otherwise the item is
        // removed and the field cleared, so startRefreshProgress just remembers requests.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled before the activity goes.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Answers with a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position, then re-expands the playlist from its sources.
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries return false without a playlist, leaving the item to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share prefers the service's now-playing text plus any shareable uri, then the
            // playlist's current item, and finally the app name.
            case R.id.share:
                String shareMessage = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String track = this.audioService.getNowPlayingText();
                    if(track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                        shareMessage = this.getString(R.string.listening_to, new Object[]{track});
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isShareableLink()) {
                        if(shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }

                        shareMessage = shareMessage + audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareMessage = this.buildNowPlayingText(currentItem);
                }

                if(shareMessage.length() == 0) {
                    shareMessage = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.startActivity(shareIntent);
                handled = true;
                break;
            // handled stays false after changing the shuffle mode, so the superclass also receives
            // the item.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent audioServiceStopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioServiceStopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and ends the retaining window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the info lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider line and text only when its string
                    // is non-empty, and hides all three with GONE otherwise so no blank space is
                    // left.
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if(artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if(albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if(yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView viewDescription = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if(viewDescription != null) {
                            viewDescription.setText(this.trackInfoDescription);
                            viewDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out the
                                // text; before layout there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audioplayer_1591465920_10f52a863f.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if(viewDescription != null) {
                            viewDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    // Live streams use the stream lookup unless their uri is the last one that
                    // returned nothing; then empty info is shown without a network call.
                    if (audioItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(audioItem.uri)) {
                            this.trackInfoItem = audioItem;
                            InfoTask.Callback streamCallback = new InfoTask.Callback() {
                                @Override
                                public void onResult(LoadResult result) {
                                    // A null or empty result records the uri in lastBadHtml, so
                                    // the next request for this stream skips the lookup.
                                    if (result == null || result == LoadResult.empty()) {
                                        Audioplayer_1591465920_10f52a863f.this.lastBadHtml = audioItem.uri;
                                    }

                                    Audioplayer_1591465920_10f52a863f.this.showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError() {
                                    // On error the progress dialog closes; trackInfoItem survives
                                    // only while the activity is being retained across a
                                    // configuration change.
                                    Audioplayer_1591465920_10f52a863f.this.trackInfoTask = null;
                                    if (!Audioplayer_1591465920_10f52a863f.this.retainingInstance) {
                                        Audioplayer_1591465920_10f52a863f.this.trackInfoItem = null;
                                    }

                                    if (Audioplayer_1591465920_10f52a863f.this.handler != null) {
                                        // Posted to the handler so the dialog removal runs on its
                                        // thread.
                                        Audioplayer_1591465920_10f52a863f.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Audioplayer_1591465920_10f52a863f.this.removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask shoutcastTask = new StreamInfoTask(streamCallback);
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        this.showTrackInfo(audioItem, LoadResult.empty());
                        return;
                    }

                    this.trackInfoItem = audioItem;
                    InfoTask.Callback callback = new InfoTask.Callback() {
                        @Override
                        public void onResult(LoadResult result) {
                            Audioplayer_1591465920_10f52a863f.this.showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError() {
                            Audioplayer_1591465920_10f52a863f.this.trackInfoTask = null;
                            if (!Audioplayer_1591465920_10f52a863f.this.retainingInstance) {
                                Audioplayer_1591465920_10f52a863f.this.trackInfoItem = null;
                            }

                            if (Audioplayer_1591465920_10f52a863f.this.handler != null) {
                                Audioplayer_1591465920_10f52a863f.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audioplayer_1591465920_10f52a863f.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the app's assets and passed to AssetInfoTask as a
                    // file descriptor; other items go to TrackInfoTask by uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetPath = audioItem.uri;
                            // A restored dialog is prepared before an expandable playlist is
                            // loaded; this screen's playlists have no folder.
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty folder is prefixed; folder "audio" and uri "a.mp3" give
                            // "audio/a.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audioplayer_1591465920_10f52a863f.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    TrackInfoTask trackTask = new TrackInfoTask(callback);
                    this.trackInfoTask = trackTask;
                    trackTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Without an item there is nothing to look up, so the progress dialog is removed
                // after the current showDialog call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audioplayer_1591465920_10f52a863f.this.removeDialog(3);
                        }
                    });
                }
        }

    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem currentItem = null;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if(currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if(repeatMenu != null) {
                MenuItem currentItem = null;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF and any other mode check repeat_mode_off.
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                currentItem = repeatMenu.findItem(repeatModeMenuId);
                if(currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types passed as request codes; a grant sets the pending track's
     * sound and a denial does nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsSound(this.permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsSound(this.permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setMediaAsSound(this.permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequest = -1;
        this.permissionTrack = -1;
    }

    /**
     * Expandable playlists are refreshed on return: re-expanded when the manager's status is
     * EXPANDED, or reloaded with a 24-hour max age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audioplayer_1591465920_10f52a863f_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks this instance as being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate; the dialog's scroll offset is read from the
     * live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outData) {
        super.onSaveInstanceState(outData);
        if(this.trackInfoItem != null) {
            outData.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outData.putString("LastBad7Html", this.lastBadHtml);
        outData.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outData.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outData.putString("TrackInfoTitle", this.trackInfoTitle);
        outData.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outData.putString("TrackInfoArtist", this.trackInfoArtist);
        outData.putString("TrackInfoYear", this.trackInfoYear);
        outData.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outData.putString("TrackInfoDescription", this.trackInfoDescription);
        outData.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outData.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outData.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outData.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService if it is neither bound nor binding, registers the three local receivers
     * if they are not registered, and refreshes the bar. The binding completes later, and
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.ixlerel.dev5820.app776016.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        if(this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.ERROR");
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds, unregisters and clears the cached views; the null receiver fields
     * make the next onStart register fresh receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audioplayer_1591465920_10f52a863f_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A custom color of -1 means none, leaving the bar background unchanged; the text color goes
     * to applyThemeColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int customColor, int customTextColor) {
        if (customColor != -1) {
            this.toolbarColor = customColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(customTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies PlaylistManager results: loaded and expanded playlists replace the current one and
     * are synced to the service, a missing saved file triggers expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;
            if("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service is bound and
                // either has no playlist or holds the one this screen had.
                updateService = !(Audioplayer_1591465920_10f52a863f.this.audioService == null || Audioplayer_1591465920_10f52a863f.this.audioService.getPlaylist() != null && !Audioplayer_1591465920_10f52a863f.this.audioService.getPlaylist().isSame(Audioplayer_1591465920_10f52a863f.this.playlist));
                repeatMode = Audioplayer_1591465920_10f52a863f.this.getRepeatMode();
                shuffleMode = Audioplayer_1591465920_10f52a863f.this.getShuffleMode();
                newPlaylist = Audioplayer_1591465920_10f52a863f_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audioplayer_1591465920_10f52a863f.this.playlist = newPlaylist;
                    // Stored modes replace the modes carried in the loaded file.
                    Audioplayer_1591465920_10f52a863f.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1591465920_10f52a863f.this.playlist.shuffleMode = shuffleMode;
                    Audioplayer_1591465920_10f52a863f.this.syncServicePlaylist(Audioplayer_1591465920_10f52a863f.this.playlist);
                    Audioplayer_1591465920_10f52a863f.this.refreshList();
                    Audioplayer_1591465920_10f52a863f.this.updateShuffleIndicator(Audioplayer_1591465920_10f52a863f.this.getShuffleMode());
                    Audioplayer_1591465920_10f52a863f.this.updateRepeatIndicator(Audioplayer_1591465920_10f52a863f.this.getRepeatMode());
                    // Saved again so the file carries the current modes.
                    Audioplayer_1591465920_10f52a863f.this.savePlaylist();
                    if(updateService) {
                        Audioplayer_1591465920_10f52a863f.this.audioService.setPlaylist(Audioplayer_1591465920_10f52a863f.this.playlist);
                        Audioplayer_1591465920_10f52a863f.this.audioService.startPosition = 0;
                    }

                    Audioplayer_1591465920_10f52a863f.this.refreshPlaybackUi();
                    if(Audioplayer_1591465920_10f52a863f.this.audioService != null && Audioplayer_1591465920_10f52a863f.this.isPlayingThisPlaylist()
                            && Audioplayer_1591465920_10f52a863f.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if(Audioplayer_1591465920_10f52a863f.this.blinkController != null) {
                            Audioplayer_1591465920_10f52a863f.this.blinkController.start();
                        }
                    }
                }
            } else if("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is built from its sources instead.
                Audioplayer_1591465920_10f52a863f.this.expandPlaylist();
            } else if("com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = !(Audioplayer_1591465920_10f52a863f.this.audioService == null || Audioplayer_1591465920_10f52a863f.this.audioService.getPlaylist() != null && !Audioplayer_1591465920_10f52a863f.this.audioService.getPlaylist().isSame(Audioplayer_1591465920_10f52a863f.this.playlist));
                repeatMode = Audioplayer_1591465920_10f52a863f.this.getRepeatMode();
                shuffleMode = Audioplayer_1591465920_10f52a863f.this.getShuffleMode();
                newPlaylist = Audioplayer_1591465920_10f52a863f_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audioplayer_1591465920_10f52a863f.this.playlist = newPlaylist;
                    Audioplayer_1591465920_10f52a863f.this.playlist.repeatMode = repeatMode;
                    Audioplayer_1591465920_10f52a863f.this.playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case, the expanded list is not saved here, because
                    // expandPlaylist asks the manager to save after expanding.
                    Audioplayer_1591465920_10f52a863f.this.syncServicePlaylist(Audioplayer_1591465920_10f52a863f.this.playlist);
                    Audioplayer_1591465920_10f52a863f.this.refreshList();
                    Audioplayer_1591465920_10f52a863f.this.updateShuffleIndicator(Audioplayer_1591465920_10f52a863f.this.getShuffleMode());
                    Audioplayer_1591465920_10f52a863f.this.updateRepeatIndicator(Audioplayer_1591465920_10f52a863f.this.getRepeatMode());
                    if(updateService) {
                        Audioplayer_1591465920_10f52a863f.this.audioService.setPlaylist(Audioplayer_1591465920_10f52a863f.this.playlist);
                        Audioplayer_1591465920_10f52a863f.this.audioService.startPosition = 0;
                    }
                }

                Audioplayer_1591465920_10f52a863f.this.stopRefreshProgress();
            } else if(!"com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev5820.app776016.Audioplayer_1591465920_10f52a863f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audioplayer_1591465920_10f52a863f.this.stopRefreshProgress();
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
     * Mirrors AudioService broadcasts into the control bar, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audioplayer_1591465920_10f52a863f.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        if(Audioplayer_1591465920_10f52a863f.this.audioService != null) {
                            Audioplayer_1591465920_10f52a863f.this.setTrackTitle(Audioplayer_1591465920_10f52a863f.this.audioService.getNowPlayingText());
                        }

                        Audioplayer_1591465920_10f52a863f.this.updatePlayPauseButtons(true);
                        Audioplayer_1591465920_10f52a863f.this.stopBlinking();
                        if(Audioplayer_1591465920_10f52a863f.this.seekBar != null) {
                            Audioplayer_1591465920_10f52a863f.this.seekBar.setProgress(0);
                        }

                        Audioplayer_1591465920_10f52a863f.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audioplayer_1591465920_10f52a863f.this.resetSeekBar();
                        Audioplayer_1591465920_10f52a863f.this.updatePlayPauseButtons(false);
                        Audioplayer_1591465920_10f52a863f.this.stopBlinking();
                        // A stopped track's title is cleared unless it already reads no_track.
                        if(Audioplayer_1591465920_10f52a863f.this.statusText != null && !Audioplayer_1591465920_10f52a863f.this.statusText.equals(Audioplayer_1591465920_10f52a863f.this.getString(R.string.no_track))) {
                            Audioplayer_1591465920_10f52a863f.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audioplayer_1591465920_10f52a863f.this.refreshPlaybackUi();
                        Audioplayer_1591465920_10f52a863f.this.updatePlayPauseButtons(true);
                        Audioplayer_1591465920_10f52a863f.this.stopBlinking();
                        break;
                    case Paused:
                        Audioplayer_1591465920_10f52a863f.this.updatePlayPauseButtons(false);
                        if(Audioplayer_1591465920_10f52a863f.this.blinkController != null) {
                            Audioplayer_1591465920_10f52a863f.this.blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Redraws the list so the row icons follow the new state.
                RecyclerView.Adapter adapter = Audioplayer_1591465920_10f52a863f.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audioplayer_1591465920_10f52a863f.this.seekBar != null) {
                    int seekPos = intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.SEEK_POSITION", 0);
                    Audioplayer_1591465920_10f52a863f.this.seekBar.setProgress(seekPos);
                    Audioplayer_1591465920_10f52a863f.this.setCurrentTimeText(TimeFormat.formatTime(seekPos));
                }
            } else if("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    // After a stop, late now-playing text is replaced with an empty title; empty
                    // or missing text shows no_track.
                    if(Audioplayer_1591465920_10f52a863f.this.audioService != null && Audioplayer_1591465920_10f52a863f.this.audioService.getState() == AudioService.PlayerState.Stopped && Audioplayer_1591465920_10f52a863f.this.statusText != null && !Audioplayer_1591465920_10f52a863f.this.statusText.equals(Audioplayer_1591465920_10f52a863f.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audioplayer_1591465920_10f52a863f.this.getString(R.string.no_track);
                }

                Audioplayer_1591465920_10f52a863f.this.setTrackTitle(nowPlayingText);
            } else if(!"com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app776016.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action here; ERROR shows its message as the title.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Audioplayer_1591465920_10f52a863f.this.setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * In the background, reconciles the cache service's records for every playlist item with the
     * files on disk and returns whether anything changed; the activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1591465920_10f52a863f activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean altered = false;
            // Without a playlist or cache service nothing is checked and the result is false.
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueDownloads = CachePrefs.isQueueEnabled();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem activeItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = this.activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling in onStop ends the loop
                    // early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String cacheItemUri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);
                            if(this.activity.audioCacheService.contains(cacheItemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheItemUri);
                                // A record marked cached whose file is missing, or with caching
                                // disabled, is unmarked; cached set to true with no file gives
                                // setDownloaded false.
                                if(cacheItem.cached) {
                                    if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(cacheItemUri, false);
                                        altered = true;
                                    }
                                } else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(cacheItemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheItemUri, CacheItem.Status.NONE);
                                    }

                                    altered = true;
                                }

                                CacheItem.Status itemStatus = cacheItem.status;
                                // With download queuing on, QUEUED items are started again; a
                                // PLAYING or STREAMING status left on an item that is not the one
                                // playing now becomes STOPPED.
                                if(queueDownloads && itemStatus == CacheItem.Status.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isActiveItem)) {
                                    this.activity.audioCacheService.setStatus(cacheItemUri, CacheItem.Status.STOPPED);
                                    altered = true;
                                }
                            }

                            // The playing item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if(isCurrentPlaylist && isActiveItem) {
                                CacheItem.Status playbackStatus;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        playbackStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playbackStatus = CacheItem.Status.PAUSED;
                                }

                                this.activity.audioCacheService.setStatus(cacheItemUri, playbackStatus);
                                altered = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached and downloaded checks run.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String cacheItemUri = item.uri;
                            if(this.activity.audioCacheService.contains(cacheItemUri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheItemUri);
                                if(cacheItem.cached) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(cacheItemUri, false);
                                } else {
                                    if(cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(cacheItemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheItemUri, CacheItem.Status.NONE);
                                    }
                                }

                                altered = true;
                            }
                        }
                    }
                }
            }

            return altered;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so this cast holds.
            Boolean altered = (Boolean)result;
            // The adapter redraws only if the task was not cancelled, something changed and the
            // view still exists.
            if(!this.isCancelled() && altered.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
