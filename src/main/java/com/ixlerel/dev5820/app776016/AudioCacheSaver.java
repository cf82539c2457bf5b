/*
 * Saves an audio cache map to a named file on a background worker, one intent at a time. It
 * reports each outcome as a local SAVED, CANCELLED or ERROR broadcast that carries the request's
 * extras. onStartCommand runs on the main thread: it counts the intent, puts the service in the
 * foreground on Android O and later, and for a cancel action signals the running save and stops
 * the service. onHandleIntent runs on the worker and publishes its cancel signal through the
 * shared task field. It drops foreground state once the count of pending intents reaches zero.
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

import java.io.IOException;

/**
 * This {@code IntentService} does the actual handling of the cache saving in a background thread.<p>
 * Intents are queued and will be processed one after another. A client can cancel cache saving by sending a cancel intent.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater registers the same channel id and uses the same notification id, so both
     * services post into one channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, so a cancel can reach a save that is running. The worker keeps its own
     * reference, as onDestroy clears the field.
     */
    private volatile CancellableTask task;
    /**
     * Set on the main thread when the service enters the foreground and cleared on whichever
     * thread leaves it, so onDestroy only calls stopForeground while the notification is still up.
     */
    private volatile boolean isForeground;
    /** Intents started and not yet handled; guarded by this. */
    private int queued;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so older versions skip this;
        // onStartCommand likewise goes foreground only on O and later.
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
        // Cancelling here lets a save still running on the worker stop when the service is
        // destroyed, for example after a cancel intent calls stopSelf.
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
        final String filename = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");

        // A null map skips the save and falls through to the ERROR broadcast.
        final AudioCacheMap audioCacheMap = AudioCacheService.getCache(filename);

        // Starts true so that a null map, an empty filename or an IOException each end in one
        // ERROR broadcast; only a save that returns clears it.
        boolean wasError = true;
        if (audioCacheMap != null) {
            if (filename != null && filename.length() > 0) {
                // The signal is published in task before the save begins, so a CANCEL handled on
                // the main thread during the save can reach it.
                final CancellableTask signal = task = new CancelSignal();
                try {
                    audioCacheMap.save(this, filename, signal);
                    wasError = false;
                    Intent sendIntent;
                    // A save that returns is reported as CANCELLED or SAVED depending on whether
                    // the signal was cancelled meanwhile.
                    if (signal.isCancelled()) {
                        sendIntent = new Intent();
                        sendIntent.setAction("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.CANCELLED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            // Copying the request's extras, the filename among them, lets
                            // receivers match the broadcast to its request.
                            sendIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(sendIntent);

                    } else {
                        sendIntent = new Intent();
                        sendIntent.setAction("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.SAVED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            sendIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    wasError = true;
                }
            }
        }

        if (wasError) {
            final Intent sendIntent = new Intent();
            sendIntent.setAction("com.ixlerel.dev5820.app776016.AudioCacheSaver.broadcast.ERROR");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                sendIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(sendIntent);
        }

        // Foreground state is dropped once no started intent is left to handle. A later intent
        // puts it back in onStartCommand.
        synchronized (this) {
            // Example: two started intents give queued 2. Handling the first leaves 1 and the
            // notification stays; handling the second brings it to 0 and the service leaves the
            // foreground.
            if (--queued == 0 && isForeground) {
                stopForeground(true);
                isForeground = false;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (this) {
            // Counted under the same lock the worker uses to decrement, since the two run on
            // different threads.
            queued++;
        }

        if (intent != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Every non-null intent, a cancel included, refreshes the foreground notification.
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
                // A cancel only flags the current signal, which the save sees on the worker; the
                // service then leaves the foreground and stops itself.
                if (action.equals("com.ixlerel.dev5820.app776016.AudioCacheSaver.action.CANCEL")) {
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
