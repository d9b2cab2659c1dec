package com.dalvator.songs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a podcast screen with its current track and its modes. AudioService plays it and
 * the screens show it; both may hold the same instance. Built by PlaylistBuilder, kept in a JSON
 * file by PlaylistLoader.
 */
public class Playlist {

    /** Whether the end of a track goes on to the next one by itself. */
    public enum AdvanceMode {
        /** The end of a track stops playback, unless a repeat mode goes on. */
        MANUAL,
        /** The end of a track plays the next one. */
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Who moves to the next track: the user, or the end of the track playing. */
    public enum TrackAdvance {
        MANUAL,
        AUTOMATIC
    }

    private static Random random;

    /** Identifies the list, e.g. "Podcast31660/podcast_playlist_1"; it stays the same when the list is expanded again. */
    public String id = "";
    public String title = "";
    /** The assets folder of asset tracks, or null. */
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String version;
    /** Album of the tracks when set; else the feed's title. */
    public String albumName;
    public String titlePrefix;
    public String titleSuffix;
    public String descriptionSuffix;
    /** The episode screen of the list, e.g. "com.dalvator.songs.Podcast31660_Episode". */
    public String ownerClassName = "";
    /** The part of the id before "/", which the names of the list's screens contain. */
    public String classNamePart = "";
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Set by AudioService while it plays this list. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /** Prepares what the lists share: the random source of shuffled play. */
    public static void ensureInitialized() {
        synchronized (Playlist.class) {
            if (random == null) {
                random = new Random();
            }
        }
    }

    /** True when one of the tracks of the resource arrays is a feed, to be expanded into episodes. */
    public static boolean hasExpandableTracks(Context context, int trackTypesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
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
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list makes no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, though perhaps loaded or expanded again: the same id. */
    public boolean isSame(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSame((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(((Playlist) other).items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and tells whether there is one to play. At the end of a track
     * (AUTOMATIC) ONE_TRACK stays on the track, and a MANUAL list goes on only with ALL_TRACKS.
     * After the last track the list starts again with ALL_TRACKS, and ends otherwise.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            if (advanceMode == AdvanceMode.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
        }
        int next;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            ensureInitialized();
            next = (currentIndex + 1 + random.nextInt(items.size() - 1)) % items.size();
        } else {
            next = currentIndex + 1;
        }
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the track before; from the first track to the last only with ALL_TRACKS. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Builds a playlist from the tracks of resource arrays (files, titles, descriptions, types).
     * build() expands each FEED track into its episodes: it fetches the feed over HTTP, so it
     * blocks, and cancel() stops it from another thread.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id = "";
        public String title = "";
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String episodeClassName = "";
        public String description;
        public String artwork;
        public String author;
        public String version;
        public String albumName;
        public String titlePrefix;
        public String titleSuffix;
        public String descriptionSuffix;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id != null ? id : "";
            this.title = title != null ? title : "";
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops a build under way: the feed being read is disconnected and build returns null. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }

        /** Returns null when cancelled or when a feed cannot be read. */
        public Playlist build() {
            synchronized (this) {
                if (state != State.PENDING) {
                    return null;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.version = version;
            playlist.albumName = albumName;
            playlist.titlePrefix = titlePrefix;
            playlist.titleSuffix = titleSuffix;
            playlist.descriptionSuffix = descriptionSuffix;
            playlist.ownerClassName = episodeClassName;
            int slash = id.indexOf('/');
            playlist.classNamePart = slash > 0 ? id.substring(0, slash) : id;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (int i = 0; i < files.length; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                    if (type == AudioItem.TrackType.FEED) {
                        for (AudioItem episode : fetchFeed(files[i])) {
                            playlist.items.add(decorate(episode));
                        }
                    } else {
                        playlist.items.add(decorate(new AudioItem(files[i], at(titles, i), at(descriptions, i), type)));
                    }
                    if (isCancelled()) {
                        return null;
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = State.DONE;
                }
                return null;
            }
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        private AudioItem decorate(AudioItem item) {
            if (titlePrefix != null) {
                item.title = titlePrefix + item.title;
            }
            if (titleSuffix != null) {
                item.title = item.title + titleSuffix;
            }
            if (descriptionSuffix != null) {
                item.description = item.description + descriptionSuffix;
            }
            if (albumName != null) {
                item.album = albumName;
            }
            return item;
        }

        private List<AudioItem> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection open = (HttpURLConnection) new URL(feedUrl).openConnection();
            open.setConnectTimeout(30000);
            open.setReadTimeout(60000);
            connection = open;
            try {
                if (isCancelled()) {
                    throw new IOException("cancelled");
                }
                int code = open.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = open.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                open.disconnect();
            }
        }

        /**
         * The items of an RSS feed as episodes. An item without an enclosure has nothing to play
         * and is left out; missing titles, descriptions, dates and durations stay empty or 0.
         */
        static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = "";
            String itemTitle = null, itemDescription = "", itemDate = "", itemDuration = "", itemUri = null;
            boolean inItem = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = itemDate = itemDuration = "";
                        itemUri = null;
                    } else if ("enclosure".equals(name) && inItem) {
                        itemUri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        if (inItem) {
                            itemTitle = parser.nextText().trim();
                        } else if (channelTitle.length() == 0) {
                            channelTitle = parser.nextText().trim();
                        }
                    } else if ("description".equals(name) && inItem) {
                        itemDescription = parser.nextText().trim();
                    } else if ("pubDate".equals(name) && inItem) {
                        itemDate = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name) && inItem) {
                        itemDuration = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (itemUri != null && itemUri.length() > 0) {
                        AudioItem episode = new AudioItem(itemUri, itemTitle != null ? itemTitle : channelTitle,
                                itemDescription, AudioItem.TrackType.FILE);
                        episode.date = itemDate;
                        episode.duration = parseDuration(itemDuration);
                        episode.album = channelTitle;
                        episodes.add(episode);
                    }
                }
            }
            return episodes;
        }

        /** "H:MM:SS", "MM:SS" or seconds; 0 when missing or unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            for (String part : text.split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist with its save time in a JSON file of the app's storage, and reads it back.
     * A manager may set state to CANCELLED from another thread while a load is under way.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            StringBuilder text = new StringBuilder();
            FileInputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } finally {
                in.close();
            }
            try {
                JSONObject file = new JSONObject(text.toString());
                timestamp = file.getLong("timestamp");
                loaded = file.getJSONObject("playlist");
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(fileName + " is not a playlist file", e);
            }
            finish(State.DONE);
        }

        /** The playlist that was loaded, or null. */
        public Playlist getPlaylist(Context context) {
            if (playlist == null && loaded != null && state == State.DONE) {
                try {
                    playlist = fromJson(loaded);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return playlist;
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String fileName) throws IOException {
            if (!start()) {
                return;
            }
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject().put("timestamp", timestamp).put("playlist", toJson(playlist)).toString();
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException("cannot write " + fileName, e);
            }
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            finish(State.DONE);
        }

        private synchronized boolean start() {
            if (state != State.PENDING) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish(State end) {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("album", item.album)
                        .put("artist", item.artist)
                        .put("date", item.date)
                        .put("duration", item.duration)
                        .put("trackType", item.trackType.name()));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .putOpt("folder", playlist.folder)
                    .putOpt("description", playlist.description)
                    .putOpt("artwork", playlist.artwork)
                    .putOpt("author", playlist.author)
                    .putOpt("version", playlist.version)
                    .putOpt("albumName", playlist.albumName)
                    .putOpt("titlePrefix", playlist.titlePrefix)
                    .putOpt("titleSuffix", playlist.titleSuffix)
                    .putOpt("descriptionSuffix", playlist.descriptionSuffix)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("classNamePart", playlist.classNamePart)
                    .put("advanceMode", playlist.advanceMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.getString("id");
            playlist.title = json.optString("title");
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.author = json.optString("author", null);
            playlist.version = json.optString("version", null);
            playlist.albumName = json.optString("albumName", null);
            playlist.titlePrefix = json.optString("titlePrefix", null);
            playlist.titleSuffix = json.optString("titleSuffix", null);
            playlist.descriptionSuffix = json.optString("descriptionSuffix", null);
            playlist.ownerClassName = json.optString("ownerClassName");
            playlist.classNamePart = json.optString("classNamePart");
            playlist.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.MANUAL.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"), entry.optString("description"),
                        AudioItem.TrackType.fromName(entry.optString("trackType")));
                item.album = entry.optString("album");
                item.artist = entry.optString("artist");
                item.date = entry.optString("date");
                item.duration = entry.optInt("duration");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
