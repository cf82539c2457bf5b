/*
 * Shows one playlist of audio tracks, drives a bound audio playback service from it, and offers
 * actions per track: play, track info, ringtone, notification or alarm sound, share, and cache
 * download. The list is either built here from resource arrays or obtained from the playlist
 * manager service, which loads a saved JSON file or expands the resources and answers through
 * local broadcasts handled by PlaylistManagerReceiver. The service reports state, position and
 * now-playing text through broadcasts to AudioServiceReceiver, and a self-posting runnable polls
 * the position while playing. The activity and the service share playlist objects, so current
 * index, modes and player state flow both ways. onStart binds and registers the receivers and
 * onStop undoes both, so updates arrive only while the screen is started.
 */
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
 * Acts as the click listener for the player controls and as the adapter's two callbacks, so row
 * taps arrive in onTrackSelected and row context menus are built in onCreateTrackContextMenu.
 */
public class Audioplayer_1591466085_58c984b033 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Text of the track info dialog. showTrackInfo fills it, onPrepareDialog reads it, and the
	 * instance bundle carries it across recreation so a reopened dialog shows the same content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * bindRequested is true from the bind call until onStop, so onStart never binds twice and
	 * onStop unbinds even before the connection arrives. refreshPending records a spinner request
	 * made before the menu item existed.
	 */
	private boolean autoPlayPending, retainingInstance, needRefreshAction, refreshPending, playlistIsExpandable, bindRequested = false;
	boolean showingTrackInfo;
	/**
	 * The four enabled flags gate the context menu entries and their handlers; shareMenuVisible
	 * decides whether the share item stays in the toolbar.
	 */
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuVisible = true, 
	audioServiceBound = false, cacheBound, blinkVisible = false;
	/**
	 * A ringtone request waiting on a permission: code 1, 2 or 3 for ringtone, notification or
	 * alarm, and the list position. -1 in either means nothing is pending; both survive the
	 * rationale dialog and the settings screen.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	int trackInfoScrollY;
	/**
	 * Looked up once in onCreate and used for the fallback share text when a track gives nothing
	 * to describe.
	 */
	int appNameResId = -1;

	private TextView currentTimeView, trackTitleView, totalTimeView;
	private String currentTitle;
	private ImageButton playButton, pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private View trackInfoView;
	AudioItem pendingTrackInfoItem;
	InfoTask trackInfoTask;
	/**
	 * Url of the last live stream whose lookup gave no status; the next info request for that same
	 * url skips the network lookup. Saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	private Toast toast = null;
	/**
	 * Created with the activity, so it posts to the looper of the thread that builds the activity;
	 * dialog changes from lookup callbacks go through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * defaultTintColor colours active controls and toolbarTintColor inactive indicators; both are
	 * recomputed by applyToolbarColors. autoPlayTrack is a list position to start, -1 for none.
	 */
	private int toolbarColor, displayRotation = -1, defaultTintColor = -536870913, toolbarTintColor = -536870913, autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private CacheHolder cacheHolder;

	/**
	 * Managed dialog ids: created once in onCreateDialog, filled in onPrepareDialog, dropped with
	 * removeDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_TRACK_INFO = 3;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds the "listening to" text for an item.
	 */
	private String describeItem(AudioItem item) {

		String s;
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				s = item.title;

				boolean haveArtist, haveAlbum, haveYear;
				String artist = item.artist, album = item.album, year = item.year;

				haveArtist = (artist != null && artist.length() > 0);
				haveAlbum = (album != null && album.length() > 0);
				haveYear = (year != null && year.length() > 0);

				// Metadata goes in parentheses in artist, album, year order, skipping empty
				// fields. For example title "Song", no artist, album "Live", year "1999" gives
				// "Song (Live, 1999)"; with all three empty the title stays alone.
				if (haveArtist || haveAlbum || haveYear) {				
					s += " (";
					if (haveArtist) {
						s += artist;
						if (haveAlbum) {
							s += ", " + album;
						}
						if (haveYear) {
							s += ", " + year;
						}
					}
					else if (haveAlbum) {
						s += album;
						if (haveYear) {
							s += ", " + year;
						}
					}
					else if (haveYear) {
						s += year;
					}

					s += ")";
				}

				// A shareable link also carries its url after a space, so "Song (Live)" with url u
				// becomes "Song (Live) u".
				if (item.isShareableLink()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				// Without a title the url stands in for the whole description.
				if (item.uri != null && item.uri.length() > 0) {
					s = item.uri;
				} else {
					s = "";
				}
			}
		} else {
			s = "";
		}

		// An item with no title and no url gives an empty result, so callers share the app name.
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}

	/**
	 * Sets the ringtone, notification or alarm sound for a list position once external storage
	 * write permission is held. Request codes 1, 2 and 3 pick the type and are the same codes the
	 * context menu groups and onRequestPermissionsResult use. Code and position are stored first
	 * so the rationale dialog and the permission callback can pick them up after this method has
	 * returned.
	 */
	private void requestRingtonePermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When the platform wants a rationale, the request waits for the user's OK; the
			// negative button and a cancel both clear the pending pair, so nothing remains
			// waiting.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audioplayer_1591466085_58c984b033.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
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
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// The answer arrives in onRequestPermissionsResult under the same request code,
				// which reads the position from pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission already held: the sound is set at once and the pending pair cleared,
			// since no callback will follow.
			switch (requestCode) {
			case 1:
				setRingtoneForTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneForTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis as
	 * the MAX_AGE_MILLISECS extra. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.action.LOAD", null, this, Audioplayer_1591466085_58c984b033_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", "Audioplayer_1591466085_58c984b033_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns a lookup result into the track info dialog. Both references to the running lookup are
	 * cleared first, so a later cancel of the progress dialog finds no task. The dialog swap is
	 * posted to handler so it runs on the handler's thread whichever thread delivered the
	 * callback, and the progress dialog is removed before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_FETCHING_TRACK_INFO);

					String s, shoutcast;

					// A real result gives the title, a blank line and the server name when that is
					// not empty, plus a status block: online or offline, then current and unique
					// listeners, peak listeners, maximum listeners and bitrate, one per line.
					if (loadResult != null && loadResult != LoadResult.empty()) {
						String spacer = System.getProperty("line.separator");
						s = loadResult.getServerName();
						if (s.length() > 0) {
							s = item.title + spacer + spacer + loadResult.getServerName();
						} else {
							s = item.title;
						}
						shoutcast = "";
						if (loadResult.online != 0) {
							shoutcast += getString(R.string.metadata_status_online);
						} else {
							shoutcast += getString(R.string.metadata_status_offline);
						}
						shoutcast += spacer + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
						shoutcast += spacer + getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
						shoutcast += spacer + getString(R.string.metadata_max_listeners, loadResult.maxListeners);
						shoutcast += spacer + getString(R.string.metadata_bitrate, loadResult.bitrate); 
					} else {
						// With no result only the title is set and the status text is empty, which
						// hides the status row in onPrepareDialog.
						s = item.title;
						shoutcast = "";
					}

					trackInfoTitle = s;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked here, so those rows of the dialog are
					// hidden for every lookup shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top; only a dialog restored from saved state
					// reuses a stored offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// A stream that gave no status is recorded, so the next lookup skips it.
					if ((loadResult == null || loadResult == LoadResult.empty()) && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from the one recorded in lastBadHtml; a null uri
	 * is treated as not new.
	 */
	private boolean isNewBadHtml(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Needs the bound cache service to turn a cache file name into a path; without the service, or
	 * with a null or empty name, the file counts as missing.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Gives playlist p to the audio service while keeping its idea of the current track. If the
	 * service holds a list that differs from this screen's list yet isSame reports as the same
	 * playlist as p, the current index is carried over to p. If it holds another playlist
	 * entirely, the method returns and the service is not touched.
	 */
	private void syncServicePlaylist(Playlist p) {
		if (audioService == null || p == null) return;
		Playlist pl = audioService.getPlaylist();
		if (pl != null) {
			Playlist.prepareSync();
			if (!pl.isEqualTo(playlist)) {
				if (!pl.isSame(p)) return;

				int i = pl.getCurrentIndex();
				// The service's index is kept only if it still points at the service's current
				// item; otherwise that item is searched in p, first as an item, then by url. For
				// example, service index 3 whose item is now at 5 in p moves p's cursor to 5; an
				// index not valid in p leaves p's cursor unchanged.
				if (i == -1 ||
						! AudioItem.areSame(pl.getItem(i), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						i = p.indexOf(item);
						if (i == -1) {
							i = p.indexOfUri(item.uri);
						}
					} else {
						i = -1;
					}
				}
				if (p.isValidIndex(i)) {
					p.setCurrentIndex(i);
				}
			}

			// p also takes the service's player state so rows and saved state match what the
			// service is doing.
			p.playerState = audioService.getState();
		}

		// Also reached when the service had no playlist yet, which then simply adopts p; the start
		// position is reset to zero every time.
		audioService.setPlaylist(p);
		audioService.startPosition = 0;
	}

	/**
	 * Shuffle shows as active with the full tint; sequential, and any other mode, shows as
	 * inactive with the dimmer tint computed in applyToolbarColors.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int tintColor;
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tintColor = toolbarTintColor;
				break;
			case SHUFFLE:
				tintColor = defaultTintColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this screen's list and to the service's list, redraws the
	 * indicator, stores the mode and shows message when it is not empty. Shuffling reorders a list
	 * at once, so the local list is shuffled first and the service list is compared with it
	 * afterwards.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}

		if (pl != null) {
			pl.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shouldShuffle;
				if (playlist != null) {
					// The service list is shuffled only when hasSameOrder says it differs from the
					// freshly shuffled local list, so one list object shared by both is not
					// shuffled twice; with no local list it is always shuffled.
					shouldShuffle = ( ! pl.hasSameOrder(playlist) );
				} else {
					shouldShuffle = true;
				}
				if (shouldShuffle) {
					pl.shuffle();
				}			
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, read back by getSavedShuffleMode; the saved value
				// outranks the playlist's own mode in getShuffleMode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF, and any unknown mode, shows the plain icon with the inactive tint; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both ending with the active tint from the
	 * filter applied after the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int tintColor;
			switch (mode) {
			default:
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = toolbarTintColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tintColor = defaultTintColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				tintColor = defaultTintColor;
				break;
			}
			view.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same steps as setShuffleMode for the repeat mode: service, local list, indicator, the
	 * REPEAT_MODE preference, then the optional toast. The service is told even when it is playing
	 * another playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Tick run by BlinkController between start() and stop(); it is started when playback of this
	 * list pauses and ended through stopBlinking.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Visibility is set from blinkVisible before it is flipped, so the first tick
				// hides the view.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Both buttons share clickListener, which tells them apart through its which argument;
	 * cancelListener handles a cancel without either button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The pause button shows only while the service plays this screen's playlist; in every other
	 * case the play button shows. Button views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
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
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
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
	 * A toolbarTint of -1 asks for the toolbar theme's primary text colour. defaultTintColor then
	 * colours the play, pause, previous and next buttons and the title and time texts, and
	 * toolbarTintColor, an inactive variant derived from it through the toolbar theme, colours the
	 * shuffle and repeat indicators. When no toolbar theme is found both keep or share the
	 * previous default.
	 */
	private void applyToolbarColors(int toolbarTint) {

		if (toolbarTint == -1) {
			int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, resId));
				defaultTintColor = color;
			}
		} else {
			defaultTintColor = toolbarTint;
		}
		// The inactive tint must be derived after defaultTintColor is final, since
		// getInactiveColor takes it as input.
		toolbarTintColor = defaultTintColor;

		int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			toolbarTintColor = ThemeUtils.getInactiveColor(
					ThemeUtils.wrap(this, resId),
					defaultTintColor);

		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(defaultTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(defaultTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultTintColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultTintColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(defaultTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(defaultTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(toolbarTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(toolbarTintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(defaultTintColor);
		}
	}

	/**
	 * Settings.System.canWrite exists from Android 6.0 (API 23); on earlier versions the check is
	 * skipped and true returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
	 * counts as without.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (
				telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);		
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid position holding
	 * an item, not a live stream, and for the ringtone type a phone radio. Each failure shows a
	 * long toast naming the problem; success hands the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService.
	 */
	private void setRingtoneForTrack(int position, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The gate for most playback UI and for every service broadcast: true only when the service is
	 * known and isSame reports its playlist as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null && playlist != null) &&
				(playlist.isSame(audioService.getPlaylist())));
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * currentTitle is kept beside the view so it can be compared with the no-track text and saved
	 * under StatusText.
	 */
	private void setTrackTitleText(String title) {
		currentTitle = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts playback of a list position: the cursor moves, the service gets this playlist with
	 * start position zero and resume off, and a play intent carrying TRACK_INDEX goes to it.
	 * Nothing is sent when the adapter has no item at that position or the service is not yet
	 * known; recyclerView must already be set, as onCreate does.
	 */
	private void selectTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item;

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		} else {
			item = null;
		}
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeRequested(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", position);
			// startService keeps the service running on its own, apart from the binding that
			// onStop releases.
			startService(intent);

			// Clearing the cached title view makes updateSeekBarAndTimes take the title from the
			// service's now-playing text on its next run.
			trackTitleView = null;

			// Without a live binding the same intent is used to bind, and onServiceConnected
			// refreshes the seek bar; bindRequested keeps onStart from binding a second time.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndTimes();
			}
		}
	}

	private static String activityEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int nameId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls, restores saved state, then obtains the playlist: loaded from the saved
	 * file, built here from resources, or awaited from a busy playlist manager. Ends by recording
	 * the display rotation and applying theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);


		setToolbarTitle(R.string.Audioplayer_1591466085_58c984b033_activity_title);

		// The controls layout replaces the stub; NO_ID keeps the id declared by the inflated
		// layout instead of assigning a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending;
		// Saved state brings back the track info texts and flags, the last stream with no status,
		// the title and the refresh flags. A saved pending item means a lookup was still running,
		// so the dialog counts as pending too.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");

			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitleText(currentTitle);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {

			// A list position to start once both playlist and service are ready, -1 for none;
			// refreshAdapter or onServiceConnected consumes it, whichever finds both present
			// first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);

		}

		autoPlayPending = false;

		// With the manager idle, an expandable resource list is loaded from the saved file, and a
		// plain one is built here from the resource arrays. With the manager busy, its broadcast
		// will deliver the list and only the refresh flags are set.
		if (!Audioplayer_1591466085_58c984b033_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591466085_58c984b033_track_types, R.array.Audioplayer_1591466085_58c984b033_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;

				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed instead while a track
				// info dialog is shown or its lookup pending.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
				loadPlaylistFromFile(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id as launchPlaylistExpand sets, so both paths produce lists with one
				// identity.
				expander.id = "Audioplayer_1591466085_58c984b033/playlist_12";
				Playlist.PlaylistExpander withResources = expander.addTracks(this, R.array.Audioplayer_1591466085_58c984b033_track_files, R.array.Audioplayer_1591466085_58c984b033_track_titles, R.array.Audioplayer_1591466085_58c984b033_track_descriptions, R.array.Audioplayer_1591466085_58c984b033_track_types);
				withResources.kind = Playlist.PlaylistKind.AUTOMATIC;
				withResources.shuffleMode = getShuffleMode();
				withResources.repeatMode = getRepeatMode();
				withResources.ownerClassName = getClass().getName();
				playlist = withResources.build();

				refreshAdapter();
			}
		} else {
			// After recreation these flags came from the bundle; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1591466085_58c984b033_track_types, R.array.Audioplayer_1591466085_58c984b033_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			// Before the menu exists, showRefreshItem only records the request in refreshPending
			// and onCreateOptionsMenu applies it.
			if (Audioplayer_1591466085_58c984b033_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the theme colours; onToolbarSwatchReady reapplies with the tint it receives.
		applyToolbarColors(-1);
	}

	/**
	 * Checks the submenu entries for the effective shuffle and repeat modes each time the menu is
	 * prepared, so they follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem tmp = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (tmp != null) {
					tmp.setChecked(true);
				}
			}
		}

		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				}
				MenuItem tmp = subMenu.findItem(id);
				if (tmp != null) {
					tmp.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates each managed dialog once; onPrepareDialog fills it each time it is shown.
	 * trackInfoView is kept for onPrepareDialog and for saving the scroll offset.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag keeps onSaveInstanceState from recording the dialog as
					// open.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_FETCHING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and forgets the pending
			// item, so a recreated activity does not restart it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_FETCHING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Preference first, then the local playlist, then the service, then OFF. Because the
	 * preference read defaults to OFF, the later fallbacks are used only when no preferences
	 * object is returned; a stored name that is no RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode tmp = getSavedRepeatMode();
		if (tmp == null) {
			if (playlist != null) {
				tmp = playlist.repeatMode;
			} else if (audioService != null) {
				tmp = audioService.getRepeatMode();
			} else {
				tmp = Playlist.RepeatMode.OFF;
			}
		}
		return tmp;
	}

	/**
	 * Same order as getRepeatMode with SEQUENTIAL as the last resort and the PLAYLIST_MODE
	 * preference first.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode tmp = getSavedShuffleMode();
		if (tmp == null) {
			if (playlist != null) {
				tmp = playlist.shuffleMode;
			} else if (audioService != null) {
				tmp = audioService.getShuffleMode();
			} else {
				tmp = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return tmp;
	}

	/**
	 * Opened by a fixed name with MODE_PRIVATE, so every caller using this name reads and writes
	 * the same shuffle and repeat modes.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.ixlerel.dev5820.app776016.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		} else {
			repeatMode = null;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		} else {
			shuffleMode = null;
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListState, or the top when none was saved; this uses the
	 * activity's own preferences, not the player preferences.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int ix = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(ix);
			}
		}
	}

	/**
	 * NO_POSITION, when no row is fully visible, is stored as 0. The playlist's player state and
	 * current index are written in the same commit.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int ix = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (ix == RecyclerView.NO_POSITION) {
				ix = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", ix);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		// Set in onRetainCustomNonConfigurationInstance and reset here.
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * On connection the seek bar and times catch up and a paused playback of this list starts
	 * blinking. A non-empty service list that isSame reports as this screen's becomes the local
	 * playlist, so both share one cursor; a missing or empty service list is replaced by this
	 * screen's; any other list is left alone. A pending auto-play then starts the requested track
	 * or the first one.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
			// other binder fails the cast.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
			audioServiceBound = true;
			updateSeekBarAndTimes();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl != null && pl.size() != 0) {
						if (playlist.isSame(pl)) {
							playlist = pl;
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(pl);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumeRequested(false);
					}
					if (autoPlayTrack >= 0) {
						selectTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						selectTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy nulls
			// it.
			audioServiceBound = false;
		}
	};

	/**
	 * The cache service first switches to the shared cache file, then merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
			cacheBound = true;

			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audioplayer_1591466085_58c984b033_cache.dat"); 
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache holder is dropped on disconnect, and the cache service field is left
			// in place.
			cacheHolder = null;
		}
	};

	/**
	 * Creates the list adapter on first use, otherwise hands it the current playlist, then
	 * restores the scroll position. Auto-play runs only when both playlist and service exist, and
	 * only if the service is stopped or paused on another playlist; a paused playback of this list
	 * is left paused.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1591466085_58c984b033));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					selectTrack(autoPlayTrack);
				}
				// Cleared whether or not playback started, so a requested track fires at most
				// once.
				autoPlayTrack = -1;
			} else {
				// With no explicit track and no pending auto-play there is nothing to start.
				if (!autoPlayPending) {
					return;
				}
				boolean same = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					selectTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Starts expanding the playlist from the track resources.
	 */
	private void launchPlaylistExpand() {

		// The manager receives an empty list carrying this screen's id, kind, modes and owner
		// class, plus the resource ids of the track files, titles, descriptions and types to
		// expand. SAVE_AFTER_EXPANDING asks it to write the result to the file
		// loadPlaylistFromFile reads. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1591466085_58c984b033_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audioplayer_1591466085_58c984b033/playlist_12";
		expander.kind = Playlist.PlaylistKind.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1591466085_58c984b033_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1591466085_58c984b033_track_files);
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1591466085_58c984b033_track_titles);
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591466085_58c984b033_track_descriptions);
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1591466085_58c984b033_track_types);

		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", "Audioplayer_1591466085_58c984b033_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner stays until hideRefreshItem runs on PLAYLIST_EXPANDED, on ERROR_EXPANDING,
		// or in onStop.
		showRefreshItem();
	}

	/**
	 * The manager saves the list held by setCurrentPlaylist, so that is set before the SAVE intent
	 * goes out.
	 */
	private void savePlaylistToFile() {

		Intent intent = new Intent("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.action.SAVE", null, this, Audioplayer_1591466085_58c984b033_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.FILENAME", "Audioplayer_1591466085_58c984b033_playlist.json");

		Audioplayer_1591466085_58c984b033_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if ("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				// nothing to do
			} else if ("com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR".equals(intentAction)) {
				// nothing to do
			}
		}
	}

	/**
	 * Handles the events sent by the
	 * {@link Audioplayer_1591466085_58c984b033_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Worked out before the playlist field is replaced, comparing the service list
				// with the old local list: true when the service has no list or holds this
				// playlist, false when the service is unknown.
				boolean same;
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSame(playlist)) {
						// either service playlist is not set or
						// it is the same, so we can reset it
						same = true;
					} else {
						same = false;
					}
				} else {
					same = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The new list takes the effective saved modes, replacing whatever modes it
				// carried.
				Playlist p = Audioplayer_1591466085_58c984b033_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Syncing before refreshAdapter gives the list its current index and player
					// state before rows are drawn and auto-play is considered.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylistToFile();
					// same was only set true with a non-null service, so these calls reach a
					// service.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndTimes();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}

			} else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No usable saved file: the list is rebuilt from the resources.
				launchPlaylistExpand();

			} else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same steps as PLAYLIST_LOADED without the save, since launchPlaylistExpand
				// already asks the manager to save after expanding; the spinner is hidden even
				// when no list arrived.
				boolean same;
				if (audioService != null) {
					Playlist pl = audioService.getPlaylist();
					if (pl == null || pl.isSame(playlist)) {
						// either service playlist is not set or
						// it is the same, so we can reset it
						same = true;
					} else {
						same = false;
					}
				} else {
					same = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audioplayer_1591466085_58c984b033_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshItem();

			} else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// Only an expansion failure changes the UI, by stopping the spinner; the STATUS
				// extra must name a PlaylistStatus constant or valueOf throws.
				String tmp = intent.getStringExtra("com.ixlerel.dev5820.app776016.PlaylistManager.extra.STATUS");
				if (tmp != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(tmp);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass reconciling the cache service's records for each playlist item with the
	 * files on disk and the cache preferences, returning whether any record changed. It reaches
	 * the playlist and services through the activity field and stops between items once cancelled.
	 * onPostExecute redraws the list only for an uncancelled run that changed something.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audioplayer_1591466085_58c984b033 activity; 

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;

			Playlist pl = activity.playlist;

			if (pl != null && activity.cacheService != null) {
				boolean keepCached = CachePrefs.isCacheEnabled();
				boolean resumeQueued = CachePrefs.isQueueEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.none() is used so that
					// no item in this list matches as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean sameItem = item.isSameAs(currentItem);

						// A cached record whose file is gone, or kept while caching is off, is
						// marked not downloaded; a record left in DOWNLOADED becomes cached when
						// caching is on and the file exists, otherwise it drops to NONE.
						if (activity.cacheService.contains(url)) {

							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.cached) {
								if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}

							CacheItem.Status status = cacheItem.status;
							// Queued downloads restart when queuing is enabled and the item can be
							// cached and is not live; a PLAYING or STREAMING mark on anything but
							// the service's current item of this list becomes STOPPED.
							if (resumeQueued && status == CacheItem.Status.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}							
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!samePlaylist || !sameItem)) {
								activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// service; a service neither playing nor paused leaves its mark unchanged.
						if (samePlaylist && sameItem) {
							AudioCacheService cacheService; 
							CacheItem.Status newStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService = activity.cacheService;
									newStatus = CacheItem.Status.STREAMING;
								} else {
									cacheService = activity.cacheService;
									newStatus = CacheItem.Status.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								cacheService = activity.cacheService;
								newStatus = CacheItem.Status.PAUSED;
							}

							cacheService.setStatus(url, newStatus);
							changed = true;
						}
					}
				} else {
					// Without a service only the file checks run, and play marks are left as they
					// are.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri; 

						if (activity.cacheService.contains(url)) {

							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.cached) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setDownloaded(url, false);
							} else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setDownloaded(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}
							}

							changed = true;
						}					
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies the service's local broadcasts to the controls: state changes, seek position,
	 * now-playing text and errors; track changes are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return; // only broadcasts for the playlist shown here are handled
			}

			if ("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED".equals(intentAction)) {

				// The STATE extra must name a PlayerState constant for valueOf to succeed.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.STATE"));
				intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
				switch (playerState) {
				// Preparing shows the coming title, the pause button and a zeroed time, and ends
				// any blinking left from a pause.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped zeroes the seek bar and time and blanks the title unless it already
				// shows the no-track text; the seek bar is looked up here if not cached.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				// Playing reloads duration and position and starts the once-a-second progress
				// updates.
				case Playing:
					updateSeekBarAndTimes();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTask != null) {
						blinkTask.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so rows reflect the new state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED".equals(intentAction)) {

				// Position updates are dropped until updateSeekBarAndTimes has found the seek bar,
				// and after onStop clears it.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlerel.dev5820.app776016.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.formatTime(position));
				}

			} else if ("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {

				String text = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text; while the service is stopped, any other
				// text blanks the title unless it already shows the no-track text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped) {
						if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitleText(text);

			} else if ("com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// ignore
			} else if ("com.ixlerel.dev5820.app776016.broadcast.ERROR".equals(intentAction)) {

				String text = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitleText(text);
				}

			}
		}
	}

	/**
	 * Polls the service position into the seek bar and time text and reposts itself 1000 ms later
	 * while the service is playing. It stops once playback stops, the service is unknown, or
	 * onStop clears seekBar; a position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings all playback UI in line with the service. When the service is unknown or plays
	 * another list, everything resets to zero, the no-track title and the play button. The seek
	 * bar is looked up on each call because onStop clears it.
	 */
	private void updateSeekBarAndTimes() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					// The seek bar's range is the track duration, so positions and seeks use the
					// same units the service reports.
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service only when no title view is cached or the
					// title is missing or the no-track text, so a title set by a broadcast is not
					// overwritten.
					if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String text;
					// Either getter may return -1; both are shown as 0:00 and the progress is set
					// to 0.
					if (position == -1) {
						// track not started yet
						position = 0;
						text = "0:00";
					} else {
						text = TimeFormat.formatTime(position);
					}
					seekBar.setProgress(position);
					setCurrentTimeText(text);

					position = audioService.getDuration();
					if (position == -1) {
						position = 0;
						text = "0:00";
					} else {
						text = TimeFormat.formatTime(position);
					}
					setTotalTimeText(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and each drag step seeks at once rather than on release;
				// the playlist match is checked again at that moment since the service may have
				// switched lists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						if (fromTouch) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Reads the player type, binds the audio service once and registers the three local receivers;
	 * onStop undoes all of this. The closing updateSeekBarAndTimes shows the reset state until a
	 * service is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// PLAYER_TYPE extra travel on the bind intent.
			Intent intent = new Intent("com.ixlerel.dev5820.app776016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);

			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter playerIntentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.broadcast.STATE_CHANGED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.POSITION_CHANGED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.TRACK_CHANGED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playerIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.ixlerel.dev5820.app776016.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playerIntentFilter = new IntentFilter("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playerIntentFilter.addAction("com.ixlerel.dev5820.app776016.Audioplayer_1591466085_58c984b033.PlaylistManager.broadcast.ERROR");
			playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playerIntentFilter);
			}
		}

		updateSeekBarAndTimes();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistIsExpandable) {
			if (!Audioplayer_1591466085_58c984b033_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding still connecting, or one whose service disconnected, is unbound as well.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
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

		// Cached views are dropped so they are looked up again after the next start, and any
		// spinner is cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * Saves what onCreate reads back: the pending info item, the last stream with no status, the
	 * dialog flag and texts, the refresh flags and the title. The scroll offset is read from the
	 * live dialog only while it is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", currentTitle);

	}

	/**
	 * Leaves the time visible, since a blink tick may have hidden it; before the time view is
	 * found, nothing happens.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cancels a running info lookup and drops the service reference before the activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

	}

	/**
	 * For expandable playlists the manager's recorded status decides: EXPANDED starts a new
	 * expansion, SAVED reloads the file with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistIsExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audioplayer_1591466085_58c984b033_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				launchPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
     * Responds to the player controls
     */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts its current track, or position 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
					startService(intent);

					activityEventName();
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
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {

					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> temp = recyclerView.getAdapter();
						if (temp != null) {
							temp.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {

					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter<?> temp = recyclerView.getAdapter();
						if (temp != null) {
							temp.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, starting from the effective mode, and
				// announces the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	/*
     * respond to clicked item from the list
     *  @see AudioListAdapter.ItemClickListener
     */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) return;

		selectTrack(position);
		activityEventName();
		getActivityTitleForAnalytics();
	}

	/*
     * Builds the context menu for a list item
     * @see AudioListAdapter.ContextMenuListener
     */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		// Group ids pick the action in onContextItemSelected: 6 track info, 1 ringtone, 2
		// notification sound, 3 alarm sound, 4 share. The item id is the list position, so the
		// handler can find the track again. The ringtone entry needs telephony as well as its
		// flag.
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/* 
     * When a context menu item is selected, respond to a context menu event
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AudioItem audioItem;
		Intent intent;

		int itemId = item.getItemId();
		// An item id of -1 carries no list position and goes straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6, track info, skips this block and is handled after it.
		if (groupId != 6) {
			switch (groupId) {
			case 1: // ringtone:
				if (ringtoneEnabled) {
					// Without the write-settings grant the user is sent to the system settings
					// screen first; the storage permission check follows in
					// requestRingtonePermission.
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2: // notification sound:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					// Sharing uses describeItem for the chosen row and sends plain text through
					// ACTION_SEND; a missing playlist or item shows a toast instead.
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String s = describeItem(audioItem);
							// describeItem gives an empty text for an item with no title and no
							// url; the app name is shared then.
							if (s.length() == 0) {
								s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, s);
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
			default:
				switch (groupId) {
				case 11: // download and play

					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Download then play: a play intent for this position, carrying the
							// playlist id, the manager's action prefix, the title and a pending
							// intent that reloads the saved playlist file, is wrapped in a
							// PendingIntent for the cache service to fire after the download.
							// Fresh IdGenerator request codes keep each PendingIntent distinct
							// from earlier ones.
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

								int requestCode = IdGenerator.nextId();

								Playlist tmp = playlist;
								String title = audioItem.title;

								intent = new Intent("com.ixlerel.dev5820.app776016.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.ixlerel.dev5820.app776016.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYER_TYPE", 0);
								if (tmp != null) {
									intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_ID", tmp.id);
								}
								intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1591466085_58c984b033_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.ixlerel.dev5820.app776016.extra.TITLE", title);
								}
								Intent loadIntent = Audioplayer_1591466085_58c984b033_PlaylistManager.createLoadIntent(this, "Audioplayer_1591466085_58c984b033_playlist.json");
								intent.putExtra("com.ixlerel.dev5820.app776016.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (pendingIntent != null) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri, false, true, pendingIntent); 
									} else {
										intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", true);
										intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
									activityEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					// Every known group from 11 on returns true itself; only unknown groups reach
					// the superclass.
					return true;
				case 12: // download


					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Plain download, without playback; a bound service is called
								// directly, otherwise a DOWNLOAD intent with AUTOPLAY false is
								// sent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri);
								} else {
									intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					return true;
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				case 14:
				case 15:
					selectTrack(itemId);
					activityEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, stop and restart act only when the item is the current track and
						// the service's list is this screen's list.
						boolean strictMatch = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (strictMatch) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 17:
					if (audioService != null && playlist != null) {
						boolean strictMatch = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (strictMatch) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 18: // restart
					if (audioService != null && playlist != null) {
						boolean strictMatch = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (strictMatch) {
							audioService.startPosition = 0;
							audioService.setResumeRequested(false);
							// For the playing item, playback seeks to zero and the stored cache
							// progress is reset; for another item only the stored progress is
							// reset, and without a cache service nothing changes.
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(itemId), 0);
							}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						} else {
							// no changes so don't bother to refresh the list
							return true;
						}

						RecyclerView.Adapter<?> temp = recyclerView.getAdapter();
						if (temp != null) {
							temp.notifyDataSetChanged();
						}
					}
					return true;
				case 19: // delete cached file
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// Without a bound cache service the deletion is requested through a
							// DELETE intent to AudioCacheService.
							if (cacheService == null) {
								intent = new Intent("com.ixlerel.dev5820.app776016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", audioItem.uri);
								startService(intent);
							} else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
				}
			}
			return true; // we got this
		}

		// Track info: the item becomes pending and the progress dialog is shown; onPrepareDialog
		// starts the lookup for it.
		if (playlist != null) {
			audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				pendingTrackInfoItem = audioItem;
				showDialog(DIALOG_FETCHING_TRACK_INFO);
			}
		}
		return true; // we got this
	}

	/*
	 * Returns from the write-settings screen
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
		// With the grant and a pending request the flow moves on to the storage permission;
		// without the grant the pending pair is cleared.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/*
	 * Fills in the track info dialogs
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Both cases read state set before showDialog: the info texts, or pendingTrackInfoItem.
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;

					// Each row, made of heading, divider and text, shows only when its text is
					// non-empty; the title falls back to the no-title text instead.
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after layout, when the saved offset
							// can be reached.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {	
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);   
									} 
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case DIALOG_FETCHING_TRACK_INFO:
			if (pendingTrackInfoItem != null) {

				final AudioItem item = pendingTrackInfoItem;

				// Live streams are queried with StreamInfoTask unless this url last gave no
				// status, in which case only the title is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						OnInfoCallback callback = new OnInfoCallback() {
							@Override
							public void onResult(LoadResult result) {
								showTrackInfo(item, result);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
						// Returns early so the dialog stays up until showTrackInfo removes it
						// from the callback.
						return;
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingTrackInfoItem = item;

					OnInfoCallback callback = new OnInfoCallback() {
						@Override
						public void onResult(LoadResult result) {
							showTrackInfo(item, result);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							// Asset paths are made relative to the playlist folder when one is
							// set. For example, folder "a" and url "b.mp3" give "a/b.mp3".
							// A restored dialog is prepared before an expandable playlist is
							// loaded; this screen's playlists have no folder.
							String fileName = item.uri, folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							// openFd throws IOException when the asset cannot be opened; the
							// fallback then shows an info dialog with only the title.
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;							
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_FETCHING_TRACK_INFO);
										showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					} else {
						// Other items are looked up by url with TrackInfoTask.
						TrackInfoTask task = new TrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
					return;
				}
			} else {

				// No pending item, for example after the lookup was cancelled, removes the
				// progress dialog; the removal is posted to run after this prepare call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_FETCHING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareMenuVisible the share item always sits in the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuVisible) {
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

		// The refresh item exists only when needRefreshAction is set; a spinner requested before
		// the menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Refresh keeps the scroll position and rebuilds the list from the resources through the
		// manager.
		case R.id.refresh:
			saveListState();
			launchPlaylistExpand();
			activityEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		// Share text comes from the service when it has a track: the listening-to text for its
		// now-playing title plus the url of a shareable current item. Otherwise the current item
		// of this list is described, and as a last resort the app name is used.
		case R.id.share:
			String s = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					s = getString(R.string.listening_to, title);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isShareableLink()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = describeItem(playlist.getCurrentItem());
			}
			if (s.length() == 0) {
				s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, s);
			startActivity(intent);
			handled = true;
			break;
		// Both shuffle items report unhandled, so the superclass also receives them after the mode
		// is set.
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

	/**
	 * Shows the progress view in the refresh item, or records the request in refreshPending until
	 * the menu exists.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears the progress view if the item exists and drops any recorded request.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {		
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A primary colour of -1 leaves the controls background as it was; the tint is passed on to
	 * applyToolbarColors, where -1 means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int primaryColor,
			int tintColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(tintColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1591466085_58c984b033_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Records the pending request, then asks the user to open the system write-settings page for
	 * this app's package; the result returns to onActivityResult with code 50. Declining or
	 * cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							manageWriteSettingsIntent.setData(Uri.parse("package:com.ixlerel.dev5820.app776016"));
							startActivityForResult(manageWriteSettingsIntent, 50);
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
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Codes 1, 2 and 3 come from requestRingtonePermission; a grant sets the matching sound for
	 * the saved position. The pending pair is cleared after every result, including codes passed
	 * to the superclass, so an old position is not reused.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingTrackIndex holds the list position saved by requestRingtonePermission.
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
}
