/*
 * Runs SetRingtoneService under Robolectric against a fake media store, a local HTTP server that
 * serves a short tone, and a local broadcast receiver that records the service's answers. setSound
 * builds the intent a menu item would send and runs it on the service synchronously. The test
 * first checks that the downloaded bytes reach the inserted row and that this row becomes the
 * default alarm sound. It then checks that a path the server cannot serve makes the service answer
 * ERROR.
 */
package com.ixlerel.dev5820.app776016;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every extra and action name, so the receiver can strip it and record bare
     * action names such as RINGTONE_SET.
     */
    private static final String P = "com.ixlerel.dev5820.app776016.SetRingtoneService.";
    /**
     * Row id 7 under the external audio table; insert returns it, and the resolver's output stream
     * for it is the buffer the test reads.
     */
    private static final Uri ALARM_URI = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);

    /** Plays the device's media store: takes one row and knows it as audio. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Holds the values from the most recent insert, and stays null until the service inserts a
         * row.
         */
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ALARM_URI;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as MPEG audio, whatever row is asked about.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void setsADownloadedTrackAsTheAlarmSound() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records only the action name after the prefix, in the order the broadcasts
                // arrive.
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // RingtoneManager names the row with the user's id in front of the authority.
        ShadowContentResolver.registerProviderInternal("0@media", mediaStore);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        shadowOf(ctx.getContentResolver()).registerOutputStream(ALARM_URI, copied);
        byte[] tone = "a short alarm tone".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The declared length matches the body, so the service receives exactly these bytes.
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            setSound(new AudioItem("Tone", base + "/tone.mp3", null, AudioItem.TrackType.DOWNLOAD));
            assertEquals(ALARM_URI, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM));
            assertArrayEquals(tone, copied.toByteArray());
            assertTrue(mediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertEquals("Tone", mediaStore.inserted.getAsString(MediaStore.MediaColumns.TITLE));

            // A track that can't be fetched is answered with ERROR.
            setSound(new AudioItem("Gone", base + "/gone.mp3", null, AudioItem.TrackType.DOWNLOAD));
            // Only /tone.mp3 has a handler, so the second request gets a 404 from the server; the
            // list then holds one answer per call, in call order.
            assertEquals(List.of("RINGTONE_SET", "ERROR"), answers);
        } finally {
            // Runs even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    /** What a screen's alarm-sound menu item sends. */
    private static void setSound(AudioItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Calls onHandleIntent directly on the created service, so the download and insert finish
        // on the test thread before setSound returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Drains the main looper so broadcasts posted there reach the receiver before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
