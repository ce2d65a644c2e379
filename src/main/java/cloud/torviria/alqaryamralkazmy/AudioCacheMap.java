package cloud.torviria.alqaryamralkazmy;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a map from episode uri to {@link CacheItem}, holding at most its capacity of
 * records. The least recently used record is evicted first, and its file deleted.
 * All methods are synchronized: the services read and write maps on worker threads.
 * <p>
 * Cache file format (UTF-8 text, see {@link #read} and {@link #write}): one record per line, least
 * recently used first, five fields separated by tabs:
 * {@code status<TAB>progress<TAB>pinned<TAB>path<TAB>uri}, where status is a
 * {@link CacheItem.CacheStatus} name, progress the playback position in ms (-1 for none), pinned
 * 1 or 0, and path the file name relative to the cache directory (empty for none).
 */
class AudioCacheMap {

    /** Told when an evicted record's file is deleted. */
    interface CacheDeleteListener {
        void onCacheDelete(String key, String path, boolean success);
    }

    /** A placeholder for "no cache"; AudioCacheService replaces it with a real map. */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    AudioCacheStatusListener statusListener;
    CacheDeleteListener onDeleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, CacheDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
        // Access order (the final true) moves a record to the end on every get and put. The eldest
        // record is therefore the least recently used, and iteration runs from least to most
        // recent, which is the order write saves.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put, so at most one record goes per insert. Example: with
                // capacity 2, putting a third key evicts the first one used.
                if (size() <= capacity) {
                    return false;
                }
                // evict only deletes the file; returning true is what removes the entry from the
                // map.
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Runs inside the put that caused the eviction, so under the caller's lock.
     */
    private void evict(String key, CacheItem item) {
        File file = new File(getCacheDirectory(), item.path);
        // An empty path means the record has no file. new File(dir, "") would name the cache
        // directory itself.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (onDeleteListener != null) {
                // The listener hears only about files that existed, with whether the delete
                // worked.
                onDeleteListener.onCacheDelete(key, file.getPath(), success);
            }
        }
    }

    /**
     * Creates a record when key has none. That put may evict the least recently used record and
     * delete its file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.CacheStatus status) {
        // The listener is called only on a real change, never when the same status is set twice.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onCacheStatusChanged(key, status);
            }
        }
    }

    /**
     * A copy taken under this map's lock, so addAll in another map never iterates these records
     * while they change.
     */
    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Adds the records of other, replacing records of this map, except that a record with a
     * kept file is not replaced by one without.
     */
    synchronized void addAll(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            CacheItem mine = items.get(entry.getKey());
            // Replaces this map's record unless it is pinned and the incoming one is not. Each
            // merged record becomes the most recently used, in other's order, and may evict older
            // ones.
            if (mine == null || !mine.pinned || entry.getValue().pinned) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** True when the map holds a record for key. */
    synchronized boolean isCached(String key) {
        // True also for records that have no file.
        return items.containsKey(key);
    }

    /** True when key's downloaded file is kept. */
    synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.path.length() > 0;
    }

    synchronized void setCached(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    synchronized void setCacheStatus(String key, CacheItem.CacheStatus status) {
        changeStatus(key, obtain(key), status);
    }

    synchronized CacheItem.CacheStatus getCacheStatus(String key) {
        // Reading through get counts as a use in the eviction order, but it never adds a record.
        return getCacheItem(key).status;
    }

    synchronized int getCacheProgress(String key) {
        return getCacheItem(key).progress;
    }

    synchronized void setCacheProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    synchronized void setCacheProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        CacheItem item = obtain(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /** The record of key, or an empty one when there is none. */
    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() and adds nothing to the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The full path of key's file, "" when it has none. */
    synchronized String getLocalPath(String key) {
        String path = getCacheItem(key).path;
        return path.length() > 0 ? new File(getCacheDirectory(), path).getPath() : "";
    }

    /** Sets key's file, a path relative to the cache directory. */
    synchronized void setLocalPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * A file name for key's download, made from the uri's last path segment, that no file in the
     * cache directory and no other record uses.
     */
    synchronized String createLocalPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^\\w.-]", "_");
        // Avoids an empty name and a name that would be a hidden file. Example: "" gives "episode"
        // and ".mp3" gives "episode.mp3".
        if (name.length() == 0 || name.charAt(0) == '.') {
            name = "episode" + name;
        }
        // After the step above, the name never starts with a dot, so dot is either -1 or > 0.
        // Example: "a.b.mp3" splits into base "a.b" and extension ".mp3".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Tries "Ep_1.mp3", then "Ep_1-1.mp3", "Ep_1-2.mp3", and so on. The record of key itself
        // never counts as a clash.
        for (int i = 1; isTaken(candidate, key); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /**
     * Called only from createLocalPath, which holds the lock. A name is taken by an existing file
     * or by another key's path.
     */
    private boolean isTaken(String name, String key) {
        if (new File(getCacheDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /** The file name of key's download, "" when it has none. */
    synchronized String getLocalName(String key) {
        // An empty path gives "", since the name of new File("") is empty.
        return new File(getCacheItem(key).path).getName();
    }

    /** The public Podcasts directory of the external storage. */
    String getCacheDirectory() {
        // Shared external storage, so the downloaded files outlive the app's private data.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /** Reads a cache file written by {@link #write}. */
    static AudioCacheMap read(File file) throws IOException {
        // Has the service's default capacity and no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A limit of -1 keeps empty fields, so a record with an empty path still splits
                // into five.
                String[] fields = line.split("\t", -1);
                // One bad line fails the whole read, and no map is returned.
                if (fields.length != 5) {
                    throw new IOException("Bad cache record: " + line);
                }
                CacheItem item = new CacheItem();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[0]);
                    item.progress = Integer.parseInt(fields[1]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache record: " + line, e);
                }
                // Any value other than "1" reads as not pinned.
                item.pinned = "1".equals(fields[2]);
                item.path = fields[3];
                // Records go in file order, least recent first, which restores the use order. If
                // the file holds more records than the capacity, the earliest are evicted and
                // their files deleted.
                map.items.put(fields[4], item);
            }
        }
        return map;
    }

    /** Writes the map to file, through a temporary file so that a failed write keeps the old one. */
    synchronized void write(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            // Iterates least recently used first, the order read expects.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.status.name() + "\t" + item.progress + "\t" + (item.pinned ? 1 : 0)
                        + "\t" + item.path + "\t" + entry.getKey() + "\n");
            }
        }
        // The old file is replaced only once the new one is complete. If the rename fails, the
        // temp file is removed, the old file stays, and an IOException is thrown.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
