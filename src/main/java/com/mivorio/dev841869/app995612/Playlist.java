/*
 * Keeps an ordered list of AudioItem with a cursor and moves it through either list order or a
 * random permutation, under three repeat modes. Two nested helpers create and keep playlists.
 * PlaylistExpander turns a screen's parallel string arrays into tracks, fetching RSS feeds into
 * episode tracks, and build() passes them to the package-private constructor. PlaylistLoader
 * writes a playlist to a private JSON file and reads it back in two steps. The METADATA list ties
 * all three together through reflection: expander fields are copied to the playlist by name, and
 * the loader saves and restores the same fields.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor (the current track), a repeat mode and a shuffle mode.
 * Shuffling changes only the order in which next and previous visit the tracks; the list keeps
 * its order. Screens and managers read the public fields directly.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves on: the user asked (MANUAL) or the track finished (AUTOMATIC). */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Names of the metadata fields, declared alike on Playlist and PlaylistExpander. The managers
     * carry them from the template to the expander, build() copies them to the playlist and the
     * loader saves them.
     */
    private static final String[] METADATA = {
        "description", "author", "imageUrl", "album", "artist", "artworkUrl", "link", "copyright",
        "coverArt", "coverUrl", "creator", "url", "category", "genre", "image", "trackDefaults",
        "imageMap", "defaultImage", "descriptionMap", "defaultArtist", "defaultYear", "defaultAlbum",
        "defaultArtwork", "baseUrl", "ownerId", "sourceUrl", "flags", "mode", "settings", "options",
        "extras", "files", "titles", "descriptions", "trackTypes"
    };

    /**
     * id and playlistId always hold the same value, as do title and name; the constructor sets
     * both pairs once.
     */
    public final String id;
    public final String playlistId;
    public final String title;
    public final String name;
    /** Assets sub-folder of the bundled tracks, which sit at the root of the assets. */
    public final String folder = "";
    /**
     * Initialised from folder, so the two always match.
     */
    public final String audioFolder = folder;
    /**
     * May be null, for instance when a saved file has no source key.
     */
    public final PlaylistSource source;
    /** Class name of the screen that made the playlist. */
    public final String ownerClassName;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the playback service was doing with this playlist when a screen last looked. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Metadata, see METADATA
    public String description, author, imageUrl, album, artist, artworkUrl, link, copyright;
    public String coverArt, coverUrl, creator, url, category, genre, image;
    public String trackDefaults, imageMap, defaultImage, descriptionMap;
    public String defaultArtist, defaultYear, defaultAlbum, defaultArtwork;
    public String baseUrl, ownerId, sourceUrl, flags, mode, settings, options, extras;
    public String[] files, titles, descriptions, trackTypes;

    /**
     * The constructor keeps the list it is given without copying. build() passes a fresh
     * ArrayList, and the loader passes its own.
     */
    private final List<AudioItem> items;
    /**
     * Holds -1 or a valid index when changed through setCurrentIndex, next or previous. The loader
     * assigns the saved value without a check.
     */
    private int currentIndex = -1;
    /** Positions of the items in play order while shuffling. */
    private int[] shuffleOrder;

    /**
     * Package-private: reached by PlaylistExpander.build() and PlaylistLoader.getPlaylist().
     */
    Playlist(String id, String title, List<AudioItem> items, PlaylistSource source, String ownerClassName) {
        this.id = id;
        this.playlistId = id;
        this.title = title;
        this.name = title;
        this.items = items;
        this.source = source;
        this.ownerClassName = ownerClassName;
    }

    /**
     * True when one of the entries of the two parallel arrays is a feed, which the playlist
     * manager must fetch and expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The loop runs over types, so files needs at least as many entries. An entry counts only
        // when its type parses as FEED and its file is non-empty, so a FEED with an empty file is
        // ignored.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasExpandableItems(Context context, int typesRes, int filesRes) {
        return isExpandable(context, typesRes, filesRes);
    }

    /** Called before playlists are compared; they hold nothing to prepare. */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        // The index is checked first, so -1 (no current track) yields null rather than an
        // exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem item(int index) {
        return getItem(index);
    }

    /** Index of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    public void setCurrentIndex(int index) {
        // An invalid index is ignored without error, so this method cannot clear the cursor back
        // to -1.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // isCurrent(-1) is true while no track is current.
        return index == currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return isCurrent(index);
    }

    public boolean isPlayable(int index) {
        return isCurrent(index);
    }

    public boolean isAvailable(int index) {
        return isCurrent(index);
    }

    /** The uri of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public String getItemUri(int index) {
        return getUri(index);
    }

    public String uriAt(int index) {
        return getUri(index);
    }

    public String getItemKey(int index) {
        return getUri(index);
    }

    /** Index of the first item that is the same track as item, -1 when there is none. */
    public int indexOf(AudioItem item) {
        // Duplicates resolve to the first match; AudioItem.isSameItem decides what counts as the
        // same track.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, -1 when there is none. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        return indexOf(uri);
    }

    /** True when other is the same playlist, by id; other may be null. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without ids count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameAs(Playlist other) {
        return isSamePlaylist(other);
    }

    public boolean matches(Playlist other) {
        return isSamePlaylist(other);
    }

    public boolean hasSameId(Playlist other) {
        return isSamePlaylist(other);
    }

    /** True when other is the same playlist with the same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        // The size check comes first, so the loop below can index other.items with the same i.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqual(Playlist other) {
        return isIdentical(other);
    }

    public boolean isEqualTo(Object other) {
        return other instanceof Playlist && isIdentical((Playlist) other);
    }

    /**
     * Makes a new random play order that starts with the current track, so that all the others
     * play before it comes round again. The list keeps its order.
     */
    public void shuffle() {
        // Fisher–Yates over the identity order, then the current track moves to position 0. With 4
        // items and currentIndex 2, the shuffle may give [3, 0, 2, 1]; 2 sits at position 2 and
        // swaps with position 0, giving [2, 0, 3, 1]. With currentIndex -1 nothing matches and the
        // order stays as shuffled. An empty list gives an empty array.
        int size = items.size();
        shuffleOrder = new int[size];
        for (int i = 0; i < size; i++) {
            shuffleOrder[i] = i;
        }
        Random random = new Random();
        for (int i = size - 1; i > 0; i--) {
            swap(shuffleOrder, i, random.nextInt(i + 1));
        }
        for (int i = 0; i < size; i++) {
            if (shuffleOrder[i] == currentIndex) {
                swap(shuffleOrder, i, 0);
                break;
            }
        }
    }

    private static void swap(int[] array, int i, int j) {
        int value = array[i];
        array[i] = array[j];
        array[j] = value;
    }

    /**
     * Moves the cursor to the next track in play order. When a track finished (AUTOMATIC) and
     * repeat is ONE_TRACK, the cursor stays so that the track plays again; a MANUAL advance moves
     * on. At the end the cursor wraps round with ALL_TRACKS and stays otherwise.
     * @return false when there is no next track to play (empty list, or the end without wrap)
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Applies only to a track that finished. With no current track (-1), the call falls
        // through and starts at the first track in play order.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With no current track, playPosition is -1, so the next position is 0.
        int position = playPosition() + 1;
        // Past the last play position, OFF and ONE_TRACK stop here and leave the cursor unchanged.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // trackAt turns a play-order position into a list index; in SEQUENTIAL the two are equal.
        currentIndex = trackAt(position);
        return true;
    }

    public boolean advance(AdvanceReason reason) {
        return next(reason);
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping round to the last with
     * ALL_TRACKS.
     * @return false when there is no previous track (empty list, or the start without wrap)
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Unlike in next, ONE_TRACK plays no part here. From -1 the position is -2, so with no
        // current track only ALL_TRACKS yields a track, the last in play order.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Position of the current track in play order, -1 when there is none. */
    private int playPosition() {
        // In list order, or with no current track, the position and the index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE || currentIndex == -1) {
            return currentIndex;
        }
        // May reshuffle when the list size changed, which puts the current track at position 0.
        int[] order = shuffleOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the track at a position of the play order. */
    private int trackAt(int position) {
        // In SHUFFLE this also creates the order on first use.
        return (shuffleMode != ShuffleMode.SHUFFLE) ? position : shuffleOrder()[position];
    }

    /** The shuffled play order, made anew when there is none for the list as it is. */
    private int[] shuffleOrder() {
        // A mismatch happens when a loaded order does not fit the loaded items; the old order is
        // then discarded.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** Copies the METADATA fields from one playlist or expander to another. */
    private static void copyMetadata(Object from, Object to) {
        try {
            for (String field : METADATA) {
                // Reads each name on the source's class and writes the same name on the target's,
                // public fields only. References are assigned, so String[] values end up shared
                // between expander and playlist.
                to.getClass().getField(field).set(to, from.getClass().getField(field).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the first non-null argument, or null when all are null; build() uses it to settle
     * the alias fields.
     */
    private static String first(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Reads a playlist from a JSON file in the app's private files, in two steps: load reads the
     * file and its save time (timestamp), getPlaylist makes the playlist. A loader made with a
     * playlist saves it. Another thread may stop it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * PENDING before the first step, RUNNING during a step, then DONE or FAILED. CANCELLED is
         * set from outside and kept, because start refuses to run and finish and fail change only
         * RUNNING.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a cancel written on another thread is seen by the read loop and the
         * per-item checks.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        /** The playlist to save, null for a loader that reads. */
        private final Playlist playlist;
        /**
         * Set by load and read by getPlaylist, so getPlaylist needs a successful load on the same
         * loader first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader returns without error and without reading, leaving json as it
            // was.
            if (!start()) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked after every 8 KiB chunk; the stream is closed either
                    // way.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Cancelled during the read: no parse happens, and the state stays CANCELLED
                // because finish changes only RUNNING.
                if (isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, the encoding save writes.
                json = new JSONObject(text.toString("UTF-8"));
                // timestamp is required; a file without it fails as unreadable.
                timestamp = json.getLong("timestamp");
                finish();
            } catch (IOException e) {
                // fail keeps a CANCELLED state. The original exception, FileNotFoundException
                // included, is rethrown.
                fail();
                throw e;
            } catch (JSONException e) {
                fail();
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void open(Context context, String filename) throws IOException {
            load(context, filename);
        }

        /** Makes the playlist from the file that load read; null when cancelled. */
        public Playlist getPlaylist(Context context) throws IOException {
            // start moves DONE back to RUNNING, so the same loader runs this second step after
            // load.
            if (!start()) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    JSONObject item = array.getJSONObject(i);
                    // Absent keys become null through the null default. type is required and must
                    // name a TrackType constant; otherwise valueOf throws
                    // IllegalArgumentException, which is caught below.
                    items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")),
                            item.optString("artist", null), item.optString("album", null),
                            item.optString("year", null), item.optString("genre", null)));
                }
                // source is optional because org.json's put removes the key for a null value, so
                // save leaves a null source out.
                Playlist result = new Playlist(json.optString("id", null), json.optString("title", null), items,
                        json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null,
                        json.optString("ownerClassName", null));
                // repeatMode, shuffleMode and currentIndex are required keys. currentIndex is
                // restored without a range check.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.currentIndex = json.getInt("currentIndex");
                // Optional, and absent when the playlist never shuffled. A length that does not
                // match the items is replaced by shuffleOrder() on first use.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    result.shuffleOrder = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.shuffleOrder[i] = order.getInt(i);
                    }
                }
                for (String name : METADATA) {
                    Field field = Playlist.class.getField(name);
                    // A JSON array goes to a String[] field and a string to a String field; an
                    // absent key leaves the field null. A value whose JSON form does not suit its
                    // field makes set throw IllegalArgumentException, reported as an unreadable
                    // playlist.
                    JSONArray strings = json.optJSONArray(name);
                    if (strings != null) {
                        String[] values = new String[strings.length()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = strings.getString(i);
                        }
                        field.set(result, values);
                    } else if (json.has(name)) {
                        field.set(result, json.getString(name));
                    }
                }
                finish();
                return result;
            } catch (JSONException | IllegalArgumentException | ReflectiveOperationException e) {
                fail();
                throw new IOException("Unreadable playlist", e);
            }
        }

        public Playlist read(Context context) throws IOException {
            return getPlaylist(context);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            return getPlaylist(context);
        }

        public Playlist createPlaylist(Context context) throws IOException {
            return getPlaylist(context);
        }

        /** Writes the playlist given to the constructor, with the time now. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // The whole JSON is built before the file is opened, so a JSON or reflection
                // failure leaves an existing file as it was.
                JSONObject out = new JSONObject();
                // The time of this save, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                // A null source, like any null metadata value below, removes the key instead of
                // storing it; getPlaylist reads the absence as null.
                out.put("source", playlist.source == null ? null : playlist.source.name());
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("currentIndex", playlist.currentIndex);
                if (playlist.shuffleOrder != null) {
                    JSONArray order = new JSONArray();
                    for (int position : playlist.shuffleOrder) {
                        order.put(position);
                    }
                    out.put("shuffleOrder", order);
                }
                for (String name : METADATA) {
                    Object value = Playlist.class.getField(name).get(playlist);
                    // String[] fields become JSON arrays, which is how getPlaylist tells them from
                    // String fields.
                    out.put(name, value instanceof String[] ? new JSONArray(Arrays.asList((String[]) value)) : value);
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    // type is the only item key that reading requires.
                    entry.put("type", item.type.name());
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("genre", item.genre);
                    array.put(entry);
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            } catch (JSONException | ReflectiveOperationException e) {
                fail();
                throw new IOException("Playlist not saved", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            save(context, filename);
        }

        /** Starts a step unless the loader was cancelled. */
        private boolean start() {
            // Runs from PENDING, DONE or FAILED alike, which lets one loader run load and then
            // getPlaylist, or retry after a failure.
            if (isCancelled()) {
                return false;
            }
            state = LoadState.RUNNING;
            return true;
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a cancel that arrived during the step stays visible.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        private void fail() {
            if (state == LoadState.RUNNING) {
                state = LoadState.FAILED;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        /** A loader that reads and has not finished. */
        public boolean isLoading() {
            // Turns false once load is DONE, and true again while getPlaylist runs, since start
            // sets RUNNING.
            return playlist == null && (isPending() || isRunning());
        }

        /** A loader that saves and has not finished. */
        public boolean isSaving() {
            return playlist != null && (isPending() || isRunning());
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** True when the last step could not read or write the playlist. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isFailed() {
            return hasFailed();
        }
    }

    /**
     * Builds a playlist from a screen's four parallel arrays (file, title, description and type of
     * each entry). A feed entry is fetched over HTTP and replaced by one file track per episode,
     * so expand must run off the main thread when there are feeds. The screens set the id and
     * owner under their own field names; build() takes the first one set.
     */
    public static class PlaylistExpander {

        /**
         * Per feed fetch: 15 s to connect and 30 s for each read.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /**
         * Unlike the loader's states, these only move forward from PENDING, so expand does its
         * work once per expander.
         */
        private enum ExpandState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Alias fields for the same id; build() takes the first non-null in this order. With only
         * playlistKey set to "x", the playlist id is "x".
         */
        public String id, playlistId, key, playlistKey;
        /**
         * Owner aliases, settled the same way.
         */
        public String ownerClassName, className, callbackClassName, ownerClass;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        // Metadata, see METADATA
        public String description, author, imageUrl, album, artist, artworkUrl, link, copyright;
        public String coverArt, coverUrl, creator, url, category, genre, image;
        public String trackDefaults, imageMap, defaultImage, descriptionMap;
        public String defaultArtist, defaultYear, defaultAlbum, defaultArtwork;
        public String baseUrl, ownerId, sourceUrl, flags, mode, settings, options, extras;
        public String[] files, titles, descriptions, trackTypes;

        /**
         * Filled by expand in entry order, with a feed's episodes in place of the feed entry.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so cancel() from another thread stops the loops in expand and readFeed.
         */
        private volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The screens' form: they set the id and owner fields afterwards. */
        public PlaylistExpander(Context context) {
            // Leaves id and title null.
            this(null, null);
        }

        /** Adds the entries of the four array resources; see expand. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds a track for each entry, and the episodes of each feed entry. A feed that cannot be
         * fetched or read fails the whole expansion, and build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call does anything. Later calls, or a call after cancel(), return at
            // once with nothing added.
            if (state != ExpandState.PENDING) {
                return this;
            }
            state = ExpandState.RUNNING;
            try {
                // files drives the loop, so titles, descriptions and types need at least as many
                // entries. The state test stops between entries after a cancel.
                for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        addFeed(files[i]);
                    } else {
                        // Plain tracks take defaultArtist, defaultAlbum, defaultYear and genre as
                        // they stand at this point, so those fields must be set before expand.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type,
                                defaultArtist, defaultAlbum, defaultYear, genre));
                    }
                }
                // A cancel during the loop leaves CANCELLED in place.
                if (state == ExpandState.RUNNING) {
                    state = ExpandState.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A cancel takes precedence over a failure.
                if (state == ExpandState.RUNNING) {
                    state = ExpandState.FAILED;
                }
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return expand(files, titles, descriptions, types);
        }

        /** Fetches an RSS feed and adds one file track per item enclosure. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Kept as the base for resolving relative image and enclosure URLs.
            URL base = new URL(feedUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Only 200 counts; any other code fails the whole expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed names arrive whole, which is how
                    // "itunes:author" is matched below.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take the encoding from the document.
                    parser.setInput(in, null);
                    readFeed(parser, base);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Reads rss/channel: the channel's title, link, description, copyright, category,
         * itunes:author and image/url, and each item's title, description and enclosure url.
         */
        private void readFeed(XmlPullParser parser, URL base) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String section = null;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            // Stops at the end of the document, or as soon as the expander leaves RUNNING.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == ExpandState.RUNNING;
                 event = parser.next()) {
                String tag = parser.getName();
                // Depth 1 is rss and depth 2 is channel, so depth 3 holds the channel's children
                // and depth 4 the children of an item or image. Tag names at depths 1 and 2 are
                // not checked.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
                    if ("item".equals(tag) || "image".equals(tag)) {
                        section = tag;
                        // Cleared at each item, so an item without its own title, description or
                        // enclosure inherits nothing from the one before.
                        itemTitle = itemDescription = enclosure = null;
                    } else if ("title".equals(tag)) {
                        // nextText leaves the parser on the matching end tag, and the loop's
                        // next() steps past it. The END_TAG branch below therefore never sees the
                        // end of a field read here. The title becomes the album of each later
                        // episode.
                        channelTitle = parser.nextText();
                    } else if ("link".equals(tag)) {
                        // Channel fields overwrite the expander's own metadata fields, and a later
                        // feed overwrites an earlier one; build() copies the results to the
                        // playlist.
                        link = parser.nextText();
                    } else if ("description".equals(tag)) {
                        description = parser.nextText();
                    } else if ("copyright".equals(tag)) {
                        copyright = parser.nextText();
                    } else if ("category".equals(tag)) {
                        category = parser.nextText();
                    } else if ("itunes:author".equals(tag)) {
                        author = parser.nextText();
                    }
                } else if (event == XmlPullParser.START_TAG && parser.getDepth() == 4) {
                    if ("image".equals(section) && "url".equals(tag)) {
                        // Trimmed and resolved against the feed URL, so a relative path points
                        // beside the feed.
                        imageUrl = new URL(base, parser.nextText().trim()).toString();
                    } else if ("item".equals(section) && "title".equals(tag)) {
                        itemTitle = parser.nextText();
                    } else if ("item".equals(section) && "description".equals(tag)) {
                        itemDescription = parser.nextText();
                    } else if ("item".equals(section) && "enclosure".equals(tag)) {
                        // Only the url attribute is read; with several enclosures in one item, the
                        // last one wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 3) {
                    // An item without an enclosure adds nothing. The episode takes the author and
                    // channel title read so far, so an itunes:author or title placed after the
                    // items does not reach them.
                    if ("item".equals(section) && enclosure != null) {
                        items.add(new AudioItem(new URL(base, enclosure.trim()).toString(), itemTitle, itemDescription,
                                AudioItem.TrackType.FILE, author, channelTitle, null, genre));
                    }
                    section = null;
                }
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // PENDING and RUNNING still build, using the items present so far; an expander that
            // was never expanded gives an empty playlist.
            if (state == ExpandState.FAILED || state == ExpandState.CANCELLED) {
                return null;
            }
            // A fresh copy of items, so the playlist does not share the expander's list.
            Playlist playlist = new Playlist(first(id, playlistId, key, playlistKey), title,
                    new ArrayList<AudioItem>(items), source,
                    first(ownerClassName, className, callbackClassName, ownerClass));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            copyMetadata(this, playlist);
            return playlist;
        }

        public Playlist getPlaylist() {
            return build();
        }

        public Playlist toPlaylist() {
            return build();
        }

        public void cancel() {
            // Takes effect at the next state check in expand or readFeed. A connect or read
            // already under way continues until it returns or times out.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpandState.RUNNING;
        }

        public boolean isExpanding() {
            return isRunning();
        }

        public boolean isDone() {
            return state == ExpandState.DONE;
        }
    }
}
