package com.ixlerel.dev5820.app776016;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one player screen, with a cursor (the current index) that the screen and
 * AudioService move, and the repeat and shuffle modes they follow. Items keep the order of the
 * resource arrays; shuffling changes only the order in which next and previous visit them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: a user's request, or the end of the track that was playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistKind { AUTOMATIC }

    public String id;
    public String name;
    /** Asset tracks are stored under this folder when it is set. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    /** The screen that shows this playlist. */
    public String ownerClassName;
    public PlaylistKind kind;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Fixed at construction as a read-only copy, so the caller's list can change without touching
     * the playlist, and indexes stay valid for its life.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no track is chosen; isCurrentIndex never treats -1 as current.
     */
    private volatile int currentIndex = -1;
    /** Shuffled play order (indexes into items), made when first needed. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * True when the track types name a track that the playlist manager must expand (a download),
     * false when the playlist can be built at once from the resource arrays.
     */
    public static boolean isExpandable(Context ctx, int trackTypesRes, int filesRes) {
        String[] types = ctx.getResources().getStringArray(trackTypesRes);
        String[] files = ctx.getResources().getStringArray(filesRes);
        // Stops at the shorter array, so a track type with no matching file is never counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.DOWNLOAD) {
                return true;
            }
        }
        return false;
    }

    /** Called before a loaded playlist is compared with the service's; nothing to prepare. */
    public static void prepareSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares identity, not equals, so an equal copy of a track gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; a track with a null uri never matches, and a null argument
            // matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist (the same id), whether or not it is the same object. */
    public boolean isSame(Playlist other) {
        // A null id makes this false even against the same object, so playlists without ids never
        // count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        // Compares ids first, then sizes, then each pair of tracks at the same index by isSameAs;
        // the play order is not compared.
        if (!(other instanceof Playlist) || !isSame((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both visit the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        // Either call may create a shuffle order for its playlist, so comparing can fix an order
        // that did not exist yet.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).isSameAs(other.items.get(theirs[i]))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order. */
    public synchronized void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            indexes.add(i);
        }
        // Gives a new order on every call, replaced whole under the lock; the current track keeps
        // its index but may move in play order.
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private synchronized int[] playOrder() {
        // Under SEQUENTIAL this builds a new identity array on each call, e.g. [0, 1, 2] for three
        // tracks.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            int[] sequential = new int[items.size()];
            for (int i = 0; i < sequential.length; i++) {
                sequential[i] = i;
            }
            return sequential;
        }
        // The order is made lazily on first use under SHUFFLE. The returned array is the shared
        // order itself, so callers must not write to it.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Gives where a track index sits in the play order, and -1 when it is absent, as for
     * currentIndex -1.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. A finished track repeats under ONE_TRACK;
     * past the last track the cursor wraps for a manual move or under ALL_TRACKS, and otherwise
     * stays and false is returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Only a finished track repeats under ONE_TRACK, and only when a track is current; a
        // manual next always moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // An absent index gives position -1 + 1 = 0, the first track in play order. With order [2,
        // 0, 1] and current 0, position 2 gives index 1.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position < playOrder.length) {
            currentIndex = playOrder[position];
            return true;
        }
        // Past the end, a manual move wraps to the start of the play order whatever the repeat
        // mode.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        // The cursor stays on the last track; false tells the caller nothing follows.
        return false;
    }

    /** Moves the cursor to the previous track in play order, wrapping to the last one. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        // An absent index counts as position 0, so it steps back to the last track. With order [2,
        // 0, 1] and current 2, (0 - 1 + 3) % 3 = 2 gives index 1.
        int position = Math.max(positionOf(playOrder, currentIndex), 0);
        currentIndex = playOrder[(position - 1 + playOrder.length) % playOrder.length];
    }

    /**
     * Builds a playlist: at once from a screen's four resource arrays, or, for the playlist
     * managers, from a base playlist's id and name plus the arrays they read.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String ownerClassName;
        public PlaylistKind kind;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These are volatile so that a cancel from another thread is seen by a running addTracks
         * loop and by build.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context ctx) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel string-array resources. */
        public PlaylistExpander addTracks(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            return addTracks(ctx.getResources().getStringArray(filesRes), ctx.getResources().getStringArray(titlesRes),
                    ctx.getResources().getStringArray(descriptionsRes), ctx.getResources().getStringArray(trackTypesRes));
        }

        /** Adds one track per index of the four parallel arrays; stops early once cancelled. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // Cancellation is checked before each track. The other three arrays must be at least
            // as long as files, or an ArrayIndexOutOfBoundsException ends the call.
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // Marks started even when no tracks were added, so a bare build leaves the pending
            // state.
            started = true;
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.ownerClassName = ownerClassName;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            finished = true;
            // The playlist is built either way; finished is set even when cancelled, so isRunning
            // turns false.
            return cancelled ? null : playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * A playlist's JSON file in the app's private files. load reads it and its timestamp (the time
     * it was saved); toPlaylist then builds the playlist. Another thread may set state to
     * CANCELLED at any time, and a read then gives up.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the read loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Null when made with the no-argument constructor; only save reads it.
         */
        private final Playlist playlist;
        /**
         * Set by a successful load; calling toPlaylist before that fails with an IOException.
         */
        private JSONObject json;

        public PlaylistFile() {
            // For loading only; save needs the playlist that the other constructor takes.
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /** Moves to a new state unless the file has been cancelled meanwhile. */
        private synchronized boolean moveTo(LoadState next) {
            // CANCELLED is final, and once set no load or save changes it. Any other state, DONE
            // or FAILED included, can move on, so a file can be loaded or saved again.
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context ctx, String fileName) throws IOException {
            // A cancelled file is not opened; load returns without throwing and leaves json as it
            // was.
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            try (InputStream in = ctx.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each chunk of up to 8192 bytes; giving up leaves the state
                    // CANCELLED and json unchanged, with no exception.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decodes as UTF-8, the encoding that save writes.
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // A missing or non-numeric timestamp fails the load with FAILED and an
                // IOException.
                timestamp = json.getLong("timestamp");
                // A cancel that arrives after parsing keeps CANCELLED, though json and timestamp
                // are already set.
                moveTo(LoadState.DONE);
            } catch (IOException | JSONException e) {
                moveTo(LoadState.FAILED);
                // Callers handle only IOException; a FileNotFoundException passes through
                // unwrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist toPlaylist(Context ctx) throws IOException {
            try {
                // An items array is required. Each item needs a type that names a TrackType
                // constant, while its other fields may be absent.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // save leaves out keys whose value is null, and optString with a null fallback
                    // gives them back as null.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.category = json.optString("category", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // A playlist saved with no kind has no such key, so kind stays null.
                if (json.has("kind")) {
                    loaded.kind = PlaylistKind.valueOf(json.getString("kind"));
                }
                // These four keys are required; a missing key or an unknown constant name becomes
                // an IOException.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                // Restored without a range check, so -1 stays -1.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                throw new IOException(e);
            }
        }

        public void save(Context ctx, String fileName) throws IOException {
            // Shares its state with load; a cancelled file writes nothing and raises no exception.
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            try (OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject o = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("kind", playlist.kind == null ? null : playlist.kind.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                // If the file is cancelled during the write, the file is still written but the
                // state stays CANCELLED.
                moveTo(LoadState.DONE);
            } catch (IOException | JSONException e) {
                moveTo(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
