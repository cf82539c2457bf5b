/*
 * Keeps an in-memory AudioCacheMap for one named cache file and coordinates the services that
 * load, save and download into it. Client calls and start intents start FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. Four inner receivers take those
 * services' result broadcasts, update the map and the shared bookkeeping fields, and re-announce
 * each outcome as an AudioCache broadcast for the app. A static registry maps cache file names to
 * maps, so a switch back reuses a map. Queued downloads hold the service in the foreground; when
 * the last one ends, a changed map is saved and the foreground state is dropped.
 */
package com.ixlerel.dev5820.app776016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service and CacheHolder at once. The public final methods near the end act on whichever map the
 * cache field holds at that moment, so after switchCacheFile or a merge load they address the new
 * map. After onDestroy has cleared the field, most of them do nothing or return empty values.
 */
public class AudioCacheService extends Service implements CacheHolder {
    /**
     * Capacity argument given to each AudioCacheMap this class constructs (field initializer,
     * onCreate and setCurrentFile), and the value getCacheSize hands out.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * Name of the cache file whose save is running, or empty when none. startSaver sets it and
     * refuses a second save of the same name while it is set. The saver receiver reacts only to
     * results naming this file, then clears it.
     */
    private String savingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener, called by cacheStatusCallback after the STATUS_CHANGE broadcast
     * and only when it is non-null.
     */
    private CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built on first use by getNotificationBuilder and then reused, so progress text and values
     * set on it persist into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that put the service in the foreground. startForegroundWithNotification
     * raises it; each finish event for a counted URI lowers it. Reaching zero triggers
     * saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * URIs this service queued in download() or saw a DOWNLOADING event for. It is set back to
     * null whenever the last entry is removed, so every reader checks for null first, as isPending
     * does.
     */
    private Set<String> pendingUrls;

    /**
     * Takes the result of a save started by startSaver. The three outcomes differ only in what
     * they announce. Each one clears savingFileName so that another save of that file may start,
     * then starts the loader for queuedFile if a name is waiting there.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                // A result for any other file is ignored. This includes a save superseded by a
                // later startSaver call for a different file, because that call overwrote
                // savingFileName.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the time the save started makes hasUnsavedChanges false until the
                    // next change, so saveIfChanged does not start another save for the same state,
                    // while a change made during the save still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The queued file is loaded only after the save has ended, whatever the
                    // outcome. The field is then emptied, so the load is not started a second
                    // time.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The saver's error carries no message here, so the app gets the generic error
                    // with an empty FILE extra.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Takes the results of AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file other than the current one. Events are keyed by the downloaded URI
     * in the KEY extra, not by a file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.PATH");
                    if (intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // autoplay
                            try {
                                // A PendingIntent whose target was cancelled throws
                                // CanceledException. It is swallowed so the bookkeeping below
                                // still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a URI this service counts as pending takes part in the activeDownloads
                    // count. Any other key is just re-announced as downloaded.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Pre-decrement, then clamp. With activeDownloads at 1 it becomes 0, the
                        // map is saved if changed and the notification is removed. Starting from 0
                        // it would reach -1 and is reset to 0, so the next queued download counts
                        // from zero again.
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // An updater cancel or error is not announced to the app. It only releases the
                // pending URI and the foreground count, the same way the SAVED branch does.
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes AudioCacheLoader results for two kinds of load, told apart by the MERGE_AND_DELETE
     * extra: a normal load of the current file started by startLoader, and a merge load started by
     * mergeCacheFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.MERGE_AND_DELETE", false)) {
                        // A merge load naming the current file is skipped, because the steps below
                        // would delete the file the current map is saved under.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // The loaded map is found by name in the static registry. When nothing
                            // is registered under fileName, the event changes nothing.
                            final AudioCacheMap map = AudioCacheService.getCache(fileName);
                            if (map != null) {
                                // audio cache already present, merge with current and delete
                                if (map != cache && cache != null) {
                                    // merge
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusCallback;
                                    // The current map's items go into the loaded map, not the
                                    // other way round. The loaded map then replaces the current
                                    // one and is registered under currentFile, so the merged
                                    // result is what gets saved under the current name.
                                    map.merge(cache);
                                } else {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = cacheStatusCallback;
                                }
                                cache = map;
                                // update map in caches
                                AudioCacheService.registerCache(currentFile, cache);
                                // delete
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is removed there by a FileDeleteTask whose
                                // result is not used.
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onFinished(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Once marked as not found, the name is skipped by mergeCacheFile
                                // from now on, even if the delete task fails. Removing it from the
                                // registry drops the loaded map under its old name, since that map
                                // now lives on under currentFile.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                // Marks the merged state as unsaved, so the next saveIfChanged
                                // writes it under currentFile, for example when the last download
                                // ends or in onDestroy.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // loaded
                        if (fileName.equals(currentFile)) {
                            // A LOADED event for a file that is no longer current, for example
                            // after a switch during the load, is ignored. setCurrentFile finds the
                            // registered map and, with autoSwitch true, merges the map used while
                            // loading into it, so items added meanwhile are kept. If no map is
                            // registered, it creates an empty one. Its startLoader call then does
                            // nothing, because loadingFileName still equals fileName for a load
                            // started by startLoader; clearing it only afterwards keeps it that
                            // way.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // A finished load counts as a change, so hasUnsavedChanges turns true
                            // and a later saveIfChanged writes the file back, including anything
                            // merged in by setCurrentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                // Only the load this service is tracking is announced. Cancelling a merge load or
                // a stale load passes silently.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.MERGE_AND_DELETE", false)) {
                    // the file to merge is treated as deleted from now on
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    // treat as error
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
                if (intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.MERGE_AND_DELETE", false)) {
                    // errors of merge loads are not reported
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Takes FileDownloader events. Each request carries the cache file name it was queued for,
     * which is currentFile at the time of download or cancelDownload. That name decides whether
     * the event is handled as this cache's own.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.AUDIO_CACHE_FILENAME");
            // "Current" means the download was requested by the cache that is active now. Events
            // from other caches are still handled when the active cache happens to hold the same
            // URI, and a cancel or error also when the download is pending here.
            final boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFile));
            if ("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // no uri
                } else if (!isCurrent && !cache.contains(fromUri)) {
                    // request from a different cache, but current service does not hold it
                } else {
                    // service either is supposed to hold the cache or responsible for it
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH");
                    // A download the current map does not know yet is still only a status change
                    // here; its file name and path were set in download() only if that request
                    // came from this map.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // pendingUrls is a set, so a URI already added by download() is not counted
                    // twice. A URI first seen here becomes pending, which lets its later cancel or
                    // error pass the ownership checks even when the request came from another
                    // cache.
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This block starts its own if-chain. An action matches at most one of the strings, so
            // at most one branch runs per event.
            if ("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // no uri
                } else if (!isCurrent && !cache.contains(fromUri)) {
                    // request from a different cache, but current service does not hold it
                } else {
                    // service either is supposed to hold the cache or responsible for it
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // Autoplay here runs only for events that passed the ownership check above.
                    // For another cache's download of a URI not held here, the AUTOPLAY extras
                    // travel on with the updater intent built below.
                    if (intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // autoplay
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // don't need finish handling for requests from a different cache
                    boolean needFinish = (isCurrent || isPending(fromUri));
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (needFinish) {
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download finished for another cache file is forwarded to AudioCacheUpdater.
                // That file then records the item as downloaded even though it is not loaded here.
                // Its map, still registered after a switch, records it as well, because a switch
                // back uses that map.
                if (!isCurrent) {
                    // do additional update for requests from a different cache
                    final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH");
                    // All three strings must be non-empty. fromUri is read again here because this
                    // check runs even when the block above skipped the event.
                    if (cacheFileName != null && cacheFileName.length() > 0 && fromUri != null && fromUri.length() > 0
                            && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.ixlerel.dev5820.app776016.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader event, AUTOPLAY and
                            // AUTOPLAY_INTENT included. The three puts after it then set the names
                            // used with the updater action.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.ixlerel.dev5820.app776016.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        updaterIntent.putExtra("com.ixlerel.dev5820.app776016.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.ixlerel.dev5820.app776016.extra.PATH", toPath);
                        // On Android 8 and later, a service started this way must call
                        // startForeground shortly after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        AudioCacheMap map = getCache(cacheFileName);
                        if (map != null) {
                            map.setPath(fromUri, toPath);
                            map.setDownloaded(fromUri, true);
                            map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // no uri
                } else if (!isCurrent && !cache.contains(fromUri)) {
                    // request from a different cache, but current service does not hold it
                } else {
                    // service either is supposed to hold the cache or responsible for it
                    long loaded = intent.getLongExtra("com.ixlerel.dev5820.app776016.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.ixlerel.dev5820.app776016.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH");
                    // The notification shows only the last path segment, cut at '/' or, failing
                    // that, at '\'. For example, "/data/cache/a1.mp3" gives "a1.mp3", while a name
                    // with no separator is shown whole.
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        int p = fileName.lastIndexOf('/');
                        if (p < 0) p = fileName.lastIndexOf('\\');
                        if (p >= 0) {
                            p++;
                            fileName = fileName.substring(p);
                        }
                    }
                    // The shared builder is changed in place and posted under the foreground
                    // notification's id, so the progress replaces that notification instead of
                    // adding a second one.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(fileName);
                    // Missing extras give 0 for both the loaded and total byte counts.
                    builder.setProgress((int)total, (int)loaded, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // no uri
                } else if (!isCurrent && !cache.contains(fromUri) && !isPending(fromUri)) {
                    // request from a different cache, which the current service neither holds nor started
                } else {
                    // service either is supposed to hold the cache or responsible for it
                    if (isCurrent || cache.contains(fromUri)) {
                        // The status is written only where this map is concerned. A URI that is
                        // pending here but absent from the map leaves the map untouched.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Foreground bookkeeping applies only to downloads counted here: the current
                    // cache's own, or a URI in pendingUrls.
                    if (isCurrent || isPending(fromUri)) {
                        // don't need finish handling for requests from a different cache
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) {
                    // no uri
                } else if (!isCurrent && !cache.contains(fromUri) && !isPending(fromUri)) {
                    // request from a different cache, which the current service neither holds nor started
                } else {
                    // service either is supposed to hold the cache or responsible for it
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    }
                    // A non-empty ERROR_MESSAGE from the downloader is passed on as the FILE extra
                    // of the AudioCache error broadcast. Without one, broadcastError sends an
                    // empty FILE.
                    String errorPath = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE");
                    if (errorPath != null && errorPath.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev5820.app776016.extra.FILE", errorPath);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        // don't need finish handling for requests from a different cache
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if ((--activeDownloads) <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every receiver registration and outgoing broadcast in this class goes
     * through it, so the events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the cache field belongs to; empty until the first switch or load sets
     * it.
     */
    private String currentFile = "";
    /**
     * A file waiting to be loaded once the running save ends. It is emptied when a load of that
     * name starts or completes.
     */
    private String queuedFile = "";
    /**
     * Name of the load this service is tracking. It is null until onCreate sets it to empty;
     * startLoader refuses to start the same name twice while it is set.
     */
    private String loadingFileName;

    /**
     * Static, so it outlives a single service instance for as long as the process lives. It holds
     * maps for files other than the current one too, which is how switching back avoids a reload.
     */
    private static Map<String,AudioCacheMap> caches;

    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            // create on demand
            if (caches == null) {
                // Created on the first registration; a ConcurrentHashMap, so lookups from other
                // threads see complete entries.
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(cacheFileName, cache);
                } else {
                    // Passing a null map unregisters the name. An empty or null name is ignored
                    // entirely.
                    caches.remove(cacheFileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is not registered.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) {
            return caches.get(cacheFileName);
        }
        return null;
    }

    private static void markNotFound(Context ctx, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Key "notfound_" plus the file name in the private preferences named after
                    // this class. mergeCacheFile reads the same key.
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes asynchronously, but the in-memory preferences show the flag at
                    // once to later reads.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for one file. Empty names, a null map and a second save of the file
     * already being saved are dropped without a signal.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) return;
        if (cache == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registering first makes the map reachable by name through getCache, since the intent
        // carries only the file name.
        registerCache(fileName, cache);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Worked example with the SAVED handling: the save starts at time 100, a status change
        // stamps 150, SAVED sets lastSaveTime to 100, and 150 > 100 keeps the state unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Start time of the last save that reported SAVED; 0 until then.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status callback, by finished loads and by merges.
     */
    private long lastChangeTime;
    /**
     * Time the running save started, taken over as lastSaveTime on success.
     */
    private long saveStartTime;
    /**
     * Makes newFileName current. A registered map is reused, otherwise an empty map is registered
     * and the loader is started for that name. Listeners are always re-attached, because a map
     * taken from the registry may have been detached in onDestroy.
     */
    private void setCurrentFile(String newFileName, boolean autoSwitch) {
        AudioCacheMap cache = getCache(newFileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
            this.cache.statusListener = cacheStatusCallback;
            registerCache(newFileName, this.cache);
            startLoader(newFileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusCallback;
            // Merging happens only with autoSwitch and when the maps differ: the previous map's
            // items go into the one registered for the new file. switchCacheFile passes false when
            // leaving a named file, so the two files' contents stay separate.
            if (autoSwitch && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        currentFile = newFileName;
    }

    /**
     * Saves only the current file. With currentFile empty startSaver returns at once, and while
     * that file is already saving the request is dropped.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Each queued download raises the count once. Repeated startForeground calls with the same id
     * just replace the shown notification.
     */
    private void startForegroundWithNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android 8 and later.
     * The builder is ongoing and alerts only once, so frequent progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each broadcast method sends an AudioCache action with CATEGORY_DEFAULT. A receiving filter
     * must list that category to match, just as the filters in onCreate do for the incoming
     * actions.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to empty, unlike broadcastErrorMessage, which carries the URI and a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletions, with a text built from R.string.unable_to_delete_file and the
     * file path.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when the file is already on disk and no overwrite was asked. No download
     * starts and activeDownloads stays unchanged.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both from deleteListener and from deleteItem's own delete task.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A change counts as unsaved when it is newer than the start of the last successful save. Both
     * times start at 0, so a fresh service reports nothing to save.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Starts AudioCacheLoader for a normal load. An empty name or the name already loading is
     * ignored, so LOAD_CACHE requests repeated during a load start only one loader.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILENAME", fileName);
            loadingFileName = fileName;
            // Started with startService rather than startForegroundService, unlike the saver and
            // updater.
            startService(intent);
            // A load started directly satisfies a pending queue entry for the same name.
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Exposes CACHE_SIZE to code outside this class.
     */
    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Sets up the broadcast manager, notification channel, starting map and the four receivers.
     * These must exist before onStartCommand or a binder call uses them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on. This one has low importance, no
        // badge, lights or vibration, and is hidden on the lock screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already built a map. It is replaced only when it is null or the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        // Attached here because cacheStatusCallback is declared after cache and was still null
        // when the initializer built the map.
        cache.statusListener = cacheStatusCallback;

        // Each receiver is registered once, guarded by its null field. onDestroy unregisters them
        // and nulls them again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app776016.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A freshly registered saver receiver starts with no save to match.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. START_NOT_STICKY keeps the system from restarting the
     * service with a null intent after it has been killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; onCreate has done the setup.
        if (action.equals("com.ixlerel.dev5820.app776016.AudioCache.action.START")) {
            // empty
        } else if (action.equals("com.ixlerel.dev5820.app776016.AudioCache.action.SAVE_CACHE")) {
            // run saver
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
            // An empty FILENAME falls back to currentFile. If both are empty, startSaver ignores
            // the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed since the last one.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev5820.app776016.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            // A missing name falls back to currentFile as for saving; startLoader ignores an empty
            // name or one already loading.
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev5820.app776016.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ixlerel.dev5820.app776016.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download() is dropped on this path.
            download(intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.ixlerel.dev5820.app776016.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A new ServiceBinder around this service is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Receivers are removed first, so no result arrives during teardown. The save started below
     * therefore finishes without this instance hearing of it.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFileName also keeps the duplicate guard in startSaver from blocking
            // the final save below.
            savingFileName = "";
        }

        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map can stay reachable through the static registry after this service is gone. Its
        // listeners refer to this instance, so they are detached before the field is cleared.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Creates the set on demand, matching the null-when-empty rule the removal code keeps.
     */
    private void addPendingUrl(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Receives the map's delete results and turns them into DELETED or error broadcasts. A failure
     * becomes a readable message naming the path.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleted(final String fromUri, final String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Declared after deleteListener, so the initializer passes a listener that is already set.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Every status change marks the state unsaved, then goes out as STATUS_CHANGE with the enum
     * name and the FILE extra.
     */
    private CacheStatusListener cacheStatusCallback = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String toPath, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev5820.app776016.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.STATUS", status.name());
            intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILE", toPath);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(toPath, status);
            }
        }
    };

    /**
     * These setters do nothing once onDestroy has cleared cache.
     */
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setProgress(String uri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(uri, progress, status);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already in the cache, or has been queued now,
     * and false when storage is not writable or the URI is empty. Only a queued download shows the
     * foreground notification and raises activeDownloads, which its finish event lowers again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI already in flight returns true without touching the map or
        // the count.
        if (isPending(uri)) {
            return true;
        }
        if (cache != null && uri != null && uri.length() > 0) {
            // Without overwrite, an item recorded as downloaded is reused only if its file still
            // exists. A missing file falls through to a fresh download.
            if (!overwrite && cache.isDownloaded(uri)) {
                String path = cache.getFilePath(uri);
                if (new File(path).exists()) {
                    cache.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            // When storage is not writable, nothing is queued, the count is unchanged and the
            // method returns false.
            if (StorageHelper.isWritable()) {
                // Foreground is entered before the downloader starts; the matching decrement comes
                // from that URI's DOWNLOADED, CANCELLED or ERROR event.
                startForegroundWithNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(uri, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // A fresh file name is recorded for the URI before getFilePath is read for
                // TO_PATH, so the intent carries the new path.
                String fileName = cache.newFileName(uri);
                cache.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file, so FileDownloaderReceiver can tell this
                // cache's events from those of a cache switched to later.
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Tells the downloader to reject HTML responses even when the request accepts
                // audio.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev5820.app776016.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                // Added after startService; a later DOWNLOADING event adds the same URI again,
                // which the set absorbs.
                addPendingUrl(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when cache was cleared in onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    // loads the given cache file in the background to merge it into the current cache and delete it
    public final void mergeCacheFile(String fileName) {
        // Starts a merge load unless the file is the current one or was marked not found by an
        // earlier merge. The result arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
        if (fileName.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if (!notFound && !fileName.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Worked example: with currentFile "a", switchCacheFile("b") registers a's map under "a",
     * starts a save of "a", then calls setCurrentFile("b", false). That reuses b's registered map
     * without merging, or else creates one and starts loading "b".
     */
    public final void switchCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                // With no current file yet, the switch keeps what was gathered so far by merging
                // it into b's registered map, if any.
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                // keep the current cache registered and save it before switching
                registerCache(currentFile, cache);
                saveCache(currentFile);
            }
            // Also reached when cache is null after onDestroy; the switch then happens without
            // saving anything.
            setCurrentFile(fileName, false);
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a
     * FileDownloader CANCELLED broadcast, where the receiver sets the status and lowers
     * activeDownloads.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev5820.app776016.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev5820.app776016.extra.AUDIO_CACHE_FILENAME", currentFile);
                // Tagged with currentFile so the CANCELLED event counts as current when it
                // returns.
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is accepted, before the asynchronous removal has finished, and
     * also when the recorded path is empty and nothing is done. It returns false when there is no
     * map, no URI, no writable storage, or the item is not marked downloaded.
     */
    public final boolean deleteItem(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && StorageHelper.isWritable() && cache.isDownloaded(uri)) {
            final String path = cache.getFilePath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The delete may finish after onDestroy has cleared the cache field, so the
                    // result goes to the map the item was deleted from.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onFinished(boolean success) {
                            if (success) {
                                map.setDownloaded(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so only the record is reset and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when cache has been cleared.
     */
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    // the full path of a file name in the cache directory
    public final String getCacheFilePath(String fileName) {
        // With cache cleared the directory is empty, and File then resolves the name against a
        // system-dependent default directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }
}
