/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, its asset folder and the sound type from extras under PREFIX and hands them to setSound.
 * setSound picks the public folder and the media-store flag column for the type, opens the track,
 * inserts a row, copies the bytes into it and makes that row the default. onHandleIntent then
 * sends exactly one local broadcast with the outcome.
 */
package com.ixlerel.dev5820.app776016;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM) on its worker thread: the track is copied into the media store's
 * folder for that type and made the default, and the screens are told with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys read here and the broadcast actions sent start with this prefix, so
     * senders and receivers must use it too; success is announced as PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app776016.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as success and is replaced only in the catch, so one broadcast goes out however
        // setSound ends.
        String result = "RINGTONE_SET";
        try {
            // A missing type extra means TYPE_RINGTONE. A missing AUDIO_ITEM gives a null item,
            // whose NullPointerException in setSound is caught below and reported as ERROR.
            setSound(intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"), intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                    intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (IOException | RuntimeException e) {
            Log.e("SetRingtoneService", "Unable to set the sound", e);
            result = "ERROR";
        }
        Intent answer = new Intent(PREFIX + result);
        // Every category on an intent must appear in a receiver's filter, so only filters that
        // list CATEGORY_DEFAULT receive this answer.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // These defaults serve TYPE_RINGTONE and any type value other than the two checked below.
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The stored file takes the last segment of the track's URI; "tracks/song.mp3" gives
        // "song.mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(column, true);
        // From Android 10 the media store places the file from RELATIVE_PATH. Before that, DATA
        // needs an absolute path in the public folder, so the folder is created first; mkdirs
        // returning false when it already exists does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getPath());
        }
        // Asset tracks are stored under the playlist's folder; other tracks are downloaded.
        try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // The row is inserted only after the source stream has opened, so a track that cannot
            // be opened leaves no empty row.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // Turned into an IOException so that onHandleIntent reports ERROR.
                throw new IOException("The media store did not take " + fileName);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the track.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the inner try has closed the output, so the default points at a
            // complete file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }
}
