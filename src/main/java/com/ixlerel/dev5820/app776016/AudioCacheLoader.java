/*
 * An IntentService reads the named cache file off the main thread into a new map sized by
 * AudioCacheService. It answers with a local broadcast whose action ends in LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file in the background and registers its map with AudioCacheService before it
 * broadcasts LOADED. Every reply carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there are no extras to echo back, so no reply is sent at all.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.ixlerel.dev5820.app776016.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any read failure other than a
        // missing file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            try {
                map.load(this, filename, new CancelSignal());
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent sendIntent = new Intent("com.ixlerel.dev5820.app776016.AudioCacheLoader.broadcast." + result);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The echoed FILENAME tells the receiver which file this reply is for.
        sendIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
