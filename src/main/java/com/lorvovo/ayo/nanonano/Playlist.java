/*
 * Holds an ordered list of AudioItem tracks with a current index, and moves that index in previous
 * and next according to the repeat and shuffle modes. In SHUFFLE the moves walk a permutation of
 * the indexes that is drawn lazily and drawn again when the track count no longer matches it.
 * PlaylistLoader stores a playlist as a JSON file in the app's files folder and reads it back.
 * PlaylistExpander builds a new playlist from resource string arrays, fetching remote .m3u lists
 * over HTTP, and can be cancelled from another thread through its volatile state.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks a screen shows and AudioService plays, with the current index, the repeat and
 * shuffle modes and the order that shuffle plays them in.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended. */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    public enum LoadMode {
        AUTOMATIC, MANUAL
    }

    /**
     * A change in the item count makes the shuffle order be drawn again on the next shuffled move.
     */
    public final List<AudioItem> items = new ArrayList<>();
    /** Sub-folder of the assets that holds this playlist's asset tracks ("" or null: the root). */
    public String audioFolder;
    public String id;
    public String key;
    public String author;
    public String description;
    public String category;
    public String coverArt;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;
    /** Track indexes in the order that ShuffleMode.SHUFFLE plays them. */
    private final List<Integer> shuffleOrder = new ArrayList<>();

    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index becomes -1. The shuffle order is left as it is, so the next
        // shuffled move continues from the new track's place in the old order.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is selected and -1 is passed.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.matches, not equals, and the first match wins when a track
            // appears twice.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, and tracks with a null uri are never found.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two distinct playlists without an id are never the same, even when their tracks are
        // equal.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean hasSameTracks(Playlist other) {
        // Order counts: the same tracks in a different order do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffle order; the current track comes first, so it is not played again. */
    public void shuffle() {
        shuffleOrder.clear();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the draw and put at the front afterwards. With
            // tracks 0..3 and current 2, an order may be 2, 0, 3, 1. With no current track, all
            // indexes are shuffled.
            if (i != currentIndex) {
                shuffleOrder.add(i);
            }
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The current track's place in the play order: its index, or its place in the shuffle order. */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // An order drawn for a different track count is drawn again. With a current track it then
        // starts with that track, giving position 0. With none, indexOf finds nothing and gives
        // -1.
        if (shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int trackAt(int position) {
        // Maps a play-order position back to a track index. In SEQUENTIAL the two are the same.
        // The position must be within 0..size-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** Steps back in the play order; from the first track only ALL_TRACKS goes round to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = orderPosition();
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (position < 0 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track that plays next. At a track's end ONE_TRACK keeps it, ALL_TRACKS goes
     * round from the last to the first, and OFF stops after the last (false, index unchanged).
     * A MANUAL step always moves on, going round at the end.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        boolean automatic = advanceType == AdvanceType.AUTOMATIC;
        // ONE_TRACK repeats only at a track's end and only with a valid current track, and the
        // index stays as it is.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the position is -1 + 1 = 0, so the first track of the play order
        // is chosen.
        int position = orderPosition() + 1;
        // With 3 tracks and the last one current, position is 3. OFF ends here at a track's end,
        // while ALL_TRACKS and any MANUAL step wrap to 0.
        if (position >= items.size()) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE && automatic) {
                shuffle();
                // The new draw puts the track that just ended first, so position 1 starts with a
                // different track. A single track has nothing else and plays again at 0.
                position = shuffleOrder.size() > 1 ? 1 : 0;
            } else {
                // A MANUAL wrap in SHUFFLE keeps the current order and restarts at its first
                // entry.
                position = 0;
            }
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * The base URL that the remote paths of the track arrays are read against: the system property
     * com.lorvovo.ayo.nanonano.BASE_URL, else the loopback content server (stubs/server).
     */
    static String getBaseUrl() {
        // The property is read on every call, so a value set later takes effect for the next
        // expansion.
        return System.getProperty("com.lorvovo.ayo.nanonano.BASE_URL", "http://127.0.0.1:8080/");
    }

    /** True when one of the tracks is a PLAYLIST, so the playlist is expanded from its sources. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        int files = context.getResources().getStringArray(filesRes).length;
        // Only indexes present in both arrays are checked, so a PLAYLIST type beyond the end of
        // the files array does not count.
        for (int i = 0; i < types.length && i < files; i++) {
            if (PlaylistExpander.PLAYLIST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    private static String readAll(InputStream in) throws IOException {
        // The whole stream is read and closed by InfoLoadingTask.readAll, then decoded as UTF-8.
        return new String(InfoLoadingTask.readAll(in), "UTF-8");
    }

    /** Reads and writes a playlist as JSON, in a file of the app's files folder. */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so that a change made on another thread is seen by load before it keeps its
         * result.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file that load read was last written (ms). */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** The playlist that load read (or the one given to save). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Keeps the parsed playlist only if the state is still RUNNING. If the state changed
         * meanwhile, for example to CANCELLED, the result is dropped and the state stays as set. A
         * missing file or bad JSON ends in FAILED and an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                File file = new File(context.getFilesDir(), filename);
                String text = readAll(new FileInputStream(file));
                // The timestamp is taken after the read, also when the result is dropped
                // afterwards.
                timestamp = file.lastModified();
                Playlist read = fromJson(new JSONObject(text));
                if (state == LoaderState.RUNNING) {
                    playlist = read;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSON errors are wrapped so callers handle one exception type, with the file name
                // in the message.
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // The JSON is built before the file is opened, so a JSONException leaves any
                // existing file untouched.
                byte[] text = toJson(playlist).toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(text);
                } finally {
                    // Closing in finally means a failed write does not leave the stream open.
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // put with a null value drops the key, so null fields are not written, and
                // fromJson reads a missing key back as null. Each item must have a non-null type
                // for name().
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("key", playlist.key)
                    .put("author", playlist.author).put("description", playlist.description)
                    .put("category", playlist.category).put("coverArt", playlist.coverArt)
                    .put("audioFolder", playlist.audioFolder).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.key = text(json, "key");
            playlist.author = text(json, "author");
            playlist.description = text(json, "description");
            playlist.category = text(json, "category");
            playlist.coverArt = text(json, "coverArt");
            playlist.audioFolder = text(json, "audioFolder");
            // repeatMode, shuffleMode, items and each entry's type are required: a missing one
            // makes getString or getJSONArray throw JSONException.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.album = text(entry, "album");
                item.artist = text(entry, "artist");
                item.year = text(entry, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String name) {
            // isNull is true both for a missing key and for JSON null. Other values, numbers
            // included, come back in their string form.
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from a screen's track arrays (files, titles, descriptions, types). A track
     * of type PLAYLIST names a remote .m3u playlist: expanding fetches it and puts its entries in
     * its place, an entry of negative length (#EXTINF:-1) as a live stream. Remote paths are read
     * against getBaseUrl().
     */
    public static class PlaylistExpander {

        /**
         * The type name that marks a track as a remote .m3u list rather than an AudioItem.Type.
         */
        static final String PLAYLIST = "PLAYLIST";

        public String playlistId;
        public String key;
        public String author;
        public String description;
        public String category;
        public String coverArt;
        /**
         * Defaults to the sub-folder "audio", and build copies it to the playlist as is.
         */
        public String audioFolder = "audio";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Tracks collect across expand calls and are never cleared, so a second expand appends to
         * the first.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection being read, published so that cancel can disconnect it from another
         * thread. It is null between fetches.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String key) {
            this.playlistId = playlistId;
            this.key = key;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Stops an expansion, also one waiting on the network. */
        public void cancel() {
            // The state is set before the disconnect, so the reading thread already sees CANCELLED
            // when the disconnect makes its request fail.
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                // Cancellation is checked before each track, so a cancel stops the loop between
                // tracks and keeps the tracks read so far.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // Titles and descriptions may be shorter than files, and the missing ones
                    // become null. The types array needs an entry for every file.
                    String title = i < titles.length ? titles[i] : null;
                    String about = i < descriptions.length ? descriptions[i] : null;
                    if (PLAYLIST.equals(types[i])) {
                        readPlaylist(new URL(new URL(getBaseUrl()), files[i]), title, about);
                    } else {
                        // Any other type must be an AudioItem.Type name, or valueOf throws
                        // IllegalArgumentException.
                        AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                        boolean remote = type == AudioItem.Type.URL || type == AudioItem.Type.STREAM;
                        String uri = remote ? new URL(new URL(getBaseUrl()), files[i]).toString() : files[i];
                        tracks.add(new AudioItem(uri, title, about, type));
                    }
                }
                // A cancel during the loop leaves CANCELLED in place rather than FINISHED.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                // A failed fetch or a malformed URL marks the whole expansion FAILED unless it was
                // cancelled. Tracks added before the failure stay in the list.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        private void readPlaylist(URL source, String title, String about) throws IOException {
            HttpURLConnection open = (HttpURLConnection) source.openConnection();
            open.setConnectTimeout(15000);
            open.setReadTimeout(15000);
            // Published before the cancel check below, so a cancel that lands before this line is
            // caught by isCancelled, and one after it by the disconnect.
            connection = open;
            try {
                // Any status other than 200 fails the expansion, and no error page is parsed.
                if (isCancelled() || open.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(source + " not read");
                }
                String entryTitle = null;
                boolean live = false;
                // Lines are split on \n and trimmed, which also strips the \r of CRLF files.
                for (String line : readAll(open.getInputStream()).split("\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Without a comma there is no entry title, and the track's own title from
                        // the arrays is used.
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        // A duration with a minus sign, as in "#EXTINF:-1,Radio", marks a live
                        // stream. "#EXTINF:180,Song" gives a URL track titled "Song".
                        live = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(source, line).toString(),
                                entryTitle != null ? entryTitle : title, about,
                                live ? AudioItem.Type.STREAM : AudioItem.Type.URL));
                        // Title and live flag are reset so they apply only to the entry right
                        // after their #EXTINF line.
                        entryTitle = null;
                        live = false;
                    }
                }
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which may fail the request with any
                // exception.
                if (!isCancelled()) {
                    throw e;
                }
                throw new IOException(source + " cancelled");
            } finally {
                // Cleared before disconnecting, so a later cancel does not reach a connection this
                // method is done with.
                connection = null;
                open.disconnect();
            }
        }

        /** The playlist, or null when a source could not be read. */
        public Playlist build() {
            // Only FAILED yields null. A cancelled or never-run expander still builds, with the
            // tracks gathered so far, which may be none.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.key = key;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            playlist.coverArt = coverArt;
            playlist.audioFolder = audioFolder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built playlist gets its own list, so later expansions do not change it. The
            // AudioItem objects themselves are shared.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }
}
