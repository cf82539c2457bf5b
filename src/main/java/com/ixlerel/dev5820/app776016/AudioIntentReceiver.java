/*
 * Receives broadcasts and ignores them: onReceive returns at once without touching the context or
 * intent.
 */
package com.ixlerel.dev5820.app776016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Received broadcasts are ignored.
    }
}
