package com.dalvator.songs;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The URI to CacheItem map of one cache file. Every method locks the map, so the helper services
 * can read and write it on their worker threads while the main thread changes it. Items are kept
 * in the order they were added; past the size given to the constructor the oldest item is dropped
 * and its downloaded file deleted, which deleteListener is told of.
 * Files live in the app's cache folder, which AudioCacheService sets once in onCreate; an item
 * keeps only its file's name there.
 */
public class AudioCacheMap {
    /** Told of each file the map deletes itself. */
    public interface DeleteListener {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);

    private static String cacheDir = "";

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize)
                    return false;
                CacheItem item = eldest.getValue();
                if (item.downloaded && item.fileName.length() > 0) {
                    String path = getFilePath(eldest.getKey(), item);
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    static void setCacheDir(String path) {
        cacheDir = path;
    }

    /** The folder the downloaded files go to. */
    public String getCacheDir() {
        return cacheDir;
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized void setCached(String uri, boolean cached) {
        itemOf(uri).downloaded = cached;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            itemOf(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    /** Sets the saved playback position and the state together. */
    public void setStateAt(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemOf(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    /** A copy of the item, or CacheItem.empty() for a URI the map does not hold. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemOf(uri).progress = progress;
    }

    /**
     * The path of the item's file. A key that names no item is taken as a file name in the cache
     * folder (the screens pass CacheItem.fileName). "" when there is no file name.
     */
    public synchronized String getFilePath(String key) {
        return getFilePath(key, items.get(key));
    }

    private String getFilePath(String key, CacheItem item) {
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0)
            return "";
        return new File(cacheDir, name).getPath();
    }

    /** Records the file of the item; only its name is kept, the folder is the cache folder. */
    public synchronized void setFilePath(String uri, String path) {
        itemOf(uri).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder that no file has yet: the URI's hash and its last path segment,
     * numbered when taken.
     */
    public String newFilePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = Integer.toHexString(uri.hashCode()) + "_" + (segment != null ? segment : "audio");
        File file = new File(cacheDir, name);
        for (int n = 1; file.exists(); n++)
            file = new File(cacheDir, n + "_" + name);
        return file.getPath();
    }

    /** The item's file path with ".tmp" added, or "" when it has no file. */
    public synchronized String getTempPath(String uri) {
        String path = getFilePath(uri, items.get(uri));
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** Takes in the other map's items; where both hold a URI, the other's item wins. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
    }

    /** Writes one line per item: URI, file name, downloaded, state and position, tab-separated. */
    synchronized void save(File file) throws IOException {
        Writer writer = new FileWriter(file);
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t"
                        + item.state.name() + "\t" + item.progress + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /** Adds the items of a file that save wrote. */
    synchronized void load(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length < 5)
                    throw new IOException("Bad cache line: " + line);
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                try {
                    item.state = CacheItem.CacheState.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line: " + line, e);
                }
                items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
    }

    private CacheItem itemOf(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }
}
