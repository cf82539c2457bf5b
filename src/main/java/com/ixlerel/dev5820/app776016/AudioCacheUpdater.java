/*
 * Marks one cache entry as downloaded on a background worker. For a SET_DOWNLOADED request it
 * loads the cache map from the named file, records the path, the downloaded flag and DOWNLOADED
 * status under the given key, and saves the map back. Each outcome goes out as a local SAVED,
 * CANCELLED or ERROR broadcast that carries the request's extras. onStartCommand runs on the main
 * thread and puts the service in the foreground on Android O and later. For a cancel action it
 * cancels the running load or save through the shared task field and stops the service.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the worker before each load and each save, and read by onStartCommand and onDestroy
     * to cancel that step.
     */
    private volatile CancellableTask task;
    /**
     * Tracks whether startForeground is in effect, so onDestroy and the end of onHandleIntent stop
     * the foreground only while it is up.
     */
    private volatile boolean isForeground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    private void broadcastCancelled(Intent intent) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Carrying the request's extras lets receivers tell which key and file the broadcast
            // is about.
            sendIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    private void broadcastError(Intent intent) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            sendIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker when the service is destroyed.
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The label lets each finished or failed branch jump to the foreground teardown at the
        // end, so every SET_DOWNLOADED request sends exactly one broadcast.
        handled:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5820.app776016.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.AUDIO_CACHE_FILENAME");
                // Filename, key and path must all be present and non-empty. If any is missing,
                // control falls out of the nested ifs to the ERROR broadcast below.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.PATH");
                        if (path != null && path.length() > 0) {
                            //
                            // Load the existing cache map
                            //

                            final AudioCacheMap audioCacheMap = new AudioCacheMap();
                            // A fresh signal per step lets a cancel from onStartCommand stop
                            // either the load or the save. The worker keeps its own reference,
                            // as onDestroy clears the field.
                            CancellableTask signal = task = new CancelSignal();
                            try {
                                audioCacheMap.load(AudioCacheUpdater.this, filename, signal);
                                // A cancel during the load is caught by checking the signal once
                                // load returns; the map is then neither updated nor saved.
                                if (signal.isCancelled()) {
                                    broadcastCancelled(intent);
                                    task = null;
                                    break handled;
                                }
                                // Reset the pointer
                                task = null;
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error here; continue with the map as it is.
                            } catch (IOException e) {
                                // Any other read failure ends the request before the map is
                                // changed or saved.
                                e.printStackTrace();
                                broadcastError(intent);
                                task = null;
                                break handled;
                            }

                            //
                            // Update the map to reflect the file is now stored locally
                            //

                            audioCacheMap.setPath(key, path);
                            audioCacheMap.setDownloaded(key, true);
                            audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                            // Starts true so that an IOException from the save ends in an ERROR
                            // broadcast; only a save that returns uncancelled clears it.
                            boolean wasError = true;
                            if (filename != null && filename.length() > 0) {
                                // A new signal replaces the load's, so a cancel that arrives now
                                // stops the save.
                                signal = task = new CancelSignal();
                                try {
                                    audioCacheMap.save(AudioCacheUpdater.this, filename, signal);
                                    // A cancelled save skips both SAVED and the ERROR check and
                                    // goes straight to teardown.
                                    if (signal.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handled;
                                    }
                                    // Reset the pointer
                                    task = null;
                                    wasError = false;
                                    final Intent sendIntent = new Intent();
                                    sendIntent.setAction("com.ixlerel.dev5820.app776016.AudioCacheUpdater.broadcast.SAVED");
                                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        sendIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(sendIntent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    wasError = true;
                                }
                            }
                            if (wasError) {
                                broadcastError(intent);
                            }
                            break handled;
                        }
                    }
                }
                // Reached only when a required extra is null or empty, since every other
                // SET_DOWNLOADED path breaks out of the label first.
                broadcastError(intent);
            } else if ("com.ixlerel.dev5820.app776016.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

        // There is no count of pending intents here, unlike AudioCacheSaver: the foreground
        // notification is dropped after every handled intent, whatever else is queued.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // On Android O and later every non-null intent, a cancel included, sets the foreground
            // notification in the channel created in onCreate.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                final Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            if (action != null) {
                // The cancel takes effect here on the main thread; onHandleIntent takes no action
                // for this action.
                if (action.equals("com.ixlerel.dev5820.app776016.AudioCacheUpdater.action.CANCEL")) {
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // The IntentService superclass queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
