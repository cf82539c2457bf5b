package com.ixlerel.dev5820.app776016;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** A track's tags; a tag the track does not have is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    TrackInfo() {
    }

    /**
     * Reads the tags of a track: the asset file, or, when file is null, the track at uri. Null
     * when it is not a track that can be read.
     */
    static TrackInfo read(AssetFileDescriptor file, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null) {
                // The offset and length limit the read to this asset's bytes in a descriptor
                // shared with other content.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                // Sends no extra request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, so the native retriever is freed whatever happened.
                retriever.release();
            } catch (IOException e) {
                // released all the same
            }
        }
    }
}
