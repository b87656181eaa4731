/*
 * Caches small embedded images in memory by content hash, evicting the least recently used, and
 * passes every other entry to the store. The store read runs outside the monitor, so cache hits
 * never wait on a load.
 */
package org.brinerix.beta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

public final class ModeImages {
    private static final int LIMIT = 2 * 1024 * 1024;
    private final LinkedHashMap<String, byte[]> data = new LinkedHashMap<>(32, .75f, true);
    private int bytes;
    public synchronized void clear() { data.clear(); bytes = 0; }
    public synchronized int size() { return bytes; }

    public InputStream open(VerifiedStore store, VerifiedStore.Entry entry) throws IOException {
        // These three checks match readSmallImage, which throws for any entry failing them.
        if (!entry.embedded || entry.size > 192 * 1024 || !entry.mime.startsWith("image/")) return store.open(entry);
        byte[] cached;
        synchronized (this) {
            cached = data.get(entry.hash);
            if (cached != null) return new ByteArrayInputStream(cached);
        }
        // Concurrent misses may each read the same image; bytes grows only when put adds a new
        // key.
        cached = store.readSmallImage(entry);
        synchronized (this) {
            if (data.put(entry.hash, cached) == null) bytes += cached.length;
            // Evict least recently used images until the cache fits the limit
            while (bytes > LIMIT) bytes -= data.remove(data.keySet().iterator().next()).length;
        }
        return new ByteArrayInputStream(cached);
    }
}
