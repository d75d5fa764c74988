package com.lorvovo.ayo.nanonano;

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

    private int currentIndex = -1;
    /** Track indexes in the order that ShuffleMode.SHUFFLE plays them. */
    private final List<Integer> shuffleOrder = new ArrayList<>();

    /** Kept for its callers; it checks nothing. */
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
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public boolean hasSameTracks(Playlist other) {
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
        if (shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int trackAt(int position) {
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
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (automatic && repeatMode == RepeatMode.OFF) {
                return false;
            }
            if (shuffleMode == ShuffleMode.SHUFFLE && automatic) {
                shuffle();
                position = shuffleOrder.size() > 1 ? 1 : 0;
            } else {
                position = 0;
            }
        }
        currentIndex = trackAt(position);
        return true;
    }
}
