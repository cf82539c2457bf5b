package com.ixlerel.dev5820.app776016;

import android.os.Environment;

final class StorageHelper {
    private StorageHelper() {
    }

    /**
     * True when external storage, where the cached audio files go, is mounted and writable.
     */
    static boolean isWritable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, which gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
