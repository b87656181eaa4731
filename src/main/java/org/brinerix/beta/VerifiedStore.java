/*
 * Serves objects by SHA-256 hash, either from embedded assets or from a directory filled over the
 * network. Each hash has its own ReentrantLock, so open, prefetch and readSmallAsset serialize per
 * object while different objects proceed in parallel. Downloads grow a hash-named .part file
 * through ranged requests. The part is then checked and atomically renamed to the bare hash name.
 * Files that fail a check are renamed aside with a .rejected- suffix rather than deleted.
 */
package org.brinerix.beta;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Content-addressed cache that checks SHA-256 digests of embedded assets and downloaded objects,
 * using one lock per digest.
 */
public final class VerifiedStore {
    /**
     * May be called twice for one open of a large asset, once to hash it and once to serve it.
     */
    public interface Assets { InputStream open(String hash) throws IOException; }
    /**
     * transfer accepts status 200 for the whole object, or 206 whose start equals offset.
     */
    public interface Transport { Download open(String hash, long offset) throws IOException; }
    /**
     * Receives bytes written so far and the object size; prefetch passes a no-op.
     */
    public interface Progress { void update(long completed, long total); }

    public static final class Download implements Closeable {
        public final InputStream input; public final int status; public final long start, total; private final Runnable closer;
        public Download(InputStream input, int status, long start, long total, Runnable closer) {
            this.input = input; this.status = status; this.start = start; this.total = total; this.closer = closer;
        }
        @Override public void close() throws IOException { try { input.close(); } finally { closer.run(); } }
    }

    public static final class Entry {
        public final String hash, mime; public final long size; public final boolean embedded;
        public Entry(String hash, long size, String mime, boolean embedded) {
            // Only 64 lowercase hex digits and sizes from 1 byte to 64 MiB pass; the hash later
            // becomes a file name in the directory.
            if (hash == null || !HASH.matcher(hash).matches() || size <= 0 || size > 64L * 1024 * 1024) {
                throw new IllegalArgumentException("Invalid object");
            }
            this.hash = hash; this.size = size; this.mime = mime; this.embedded = embedded;
        }
    }

    private static final Pattern HASH = Pattern.compile("[a-f0-9]{64}");
    private final File directory;
    private final Assets assets;
    private final Transport transport;
    private final Progress progress;
    /**
     * Created on first use per hash and never removed.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    /**
     * Embedded hashes already checked, so later opens skip re-hashing.
     */
    private final Set<String> verifiedEmbedded = Collections.synchronizedSet(new HashSet<>());
    public final AtomicLong embeddedHits = new AtomicLong(), diskHits = new AtomicLong(), downloads = new AtomicLong();

    public VerifiedStore(File directory, Assets assets, Transport transport, Progress progress) throws IOException {
        this.directory = directory.getCanonicalFile(); this.assets = assets; this.transport = transport; this.progress = progress;
        if (!this.directory.isDirectory() && !this.directory.mkdirs()) throw new IOException("Cannot create content directory");
    }

    /**
     * Reads to the end in 32 KiB chunks and returns lowercase hex; the caller closes the stream.
     */
    public static String hash(InputStream input) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[32 * 1024];
            for (int n; (n = input.read(buffer)) != -1; ) digest.update(buffer, 0, n);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }
    private static final String HEX = "0123456789abcdef";
    private static String hex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        // High nibble first: byte 0xAB gives v = 171, 171 >>> 4 = 10 for 'a' and 171 & 15 = 11 for
        // 'b'.
        for (int i = 0; i < bytes.length; i++) { int v = bytes[i] & 255; out[i * 2] = HEX.charAt(v >>> 4); out[i * 2 + 1] = HEX.charAt(v & 15); }
        return new String(out);
    }

    private static String hashBytes(byte[] bytes) throws IOException {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    private boolean valid(File file, Entry entry) throws IOException {
        if (!file.isFile() || file.length() != entry.size) return false;
        try (InputStream in = new FileInputStream(file)) { return hash(in).equals(entry.hash); }
    }

    private void quarantine(File file) throws IOException {
        // The random suffix keeps repeated rejections of one name from colliding; the bytes stay
        // on disk.
        if (file.exists()) Files.move(file.toPath(), new File(directory, file.getName() + ".rejected-" + UUID.randomUUID()).toPath());
    }

    private void verifyPartial(File part, Entry entry) throws IOException {
        // Moving the part aside makes the next transfer start from offset zero.
        if (!valid(part, entry)) { quarantine(part); throw new IOException("Content integrity failed"); }
    }

    private void publishVerified(File part, File target) throws IOException {
        // The hash-named file is never seen half-written; any existing target is replaced.
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    byte[] readSmallImage(Entry entry) throws IOException {
        if (!entry.embedded || entry.size > 192 * 1024 || !entry.mime.startsWith("image/")) throw new IOException("Expected small embedded image");
        return readSmallAsset(entry);
    }

    private byte[] readSmallAsset(Entry entry) throws IOException {
        // Reentrant, so open can call this while already holding the same hash's lock.
        ReentrantLock lock = locks.computeIfAbsent(entry.hash, ignored -> new ReentrantLock()); lock.lock();
        try {
            // The int cast holds because both callers pass only entries of at most 192 KiB.
            byte[] bytes = new byte[(int) entry.size];
            try (DataInputStream in = new DataInputStream(assets.open(entry.hash))) {
                // readFully throws on a short asset and an extra byte throws here, so exactly size
                // bytes are required.
                in.readFully(bytes); if (in.read() != -1) throw new IOException("Unexpected asset length");
            }
            if (!verifiedEmbedded.contains(entry.hash)) {
                if (!hashBytes(bytes).equals(entry.hash)) throw new IOException("Embedded integrity failed");
                verifiedEmbedded.add(entry.hash);
            }
            embeddedHits.incrementAndGet();
            return bytes;
        } finally { lock.unlock(); }
    }

    public InputStream open(Entry entry) throws IOException {
        ReentrantLock lock = locks.computeIfAbsent(entry.hash, ignored -> new ReentrantLock()); lock.lock();
        try {
            if (entry.embedded) {
                if (!verifiedEmbedded.contains(entry.hash)) {
                    // Small unverified assets are read once, hashed and served from that same
                    // array.
                    if (entry.size <= 192 * 1024) return new ByteArrayInputStream(readSmallAsset(entry));
                    // Larger assets are hashed as a stream, then reopened for the caller.
                    try (InputStream in = assets.open(entry.hash)) { if (!hash(in).equals(entry.hash)) throw new IOException("Embedded integrity failed"); }
                    verifiedEmbedded.add(entry.hash);
                }
                embeddedHits.incrementAndGet(); return assets.open(entry.hash);
            }
            File target = new File(directory, entry.hash), part = new File(directory, entry.hash + ".part");
            if (valid(target, entry)) { diskHits.incrementAndGet(); return new FileInputStream(target); }
            // Anything at the target name that failed valid is moved aside.
            quarantine(target);
            if (part.length() > entry.size) quarantine(part);
            // A complete part left by an earlier transfer is published if it verifies, without
            // using the network.
            if (part.length() == entry.size) {
                if (valid(part, entry)) { publishVerified(part, target); return new FileInputStream(target); }
                quarantine(part);
            }
            // Requires the missing bytes plus 32 MiB: a 10 MiB object with 4 MiB already in the
            // part needs 38 MiB free.
            if (directory.getUsableSpace() < entry.size - part.length() + 32L * 1024 * 1024) throw new IOException("Storage full");
            IOException last = null;
            // A failed integrity check quarantines the part, so the second attempt starts from
            // zero; a network error leaves the part to resume.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    transfer(entry, part, transport, progress, () -> true); verifyPartial(part, entry); publishVerified(part, target);
                    InputStream stream = new FileInputStream(target); downloads.incrementAndGet(); return stream;
                } catch (IOException e) {
                    last = e;
                }
            }
            throw last;
        } finally { lock.unlock(); }
    }

    /**
     * Returns false without waiting if the entry is embedded, allowed says no, or another thread
     * holds the hash lock; otherwise returns true once the target exists.
     */
    public boolean prefetch(Entry entry, Transport transport, BooleanSupplier allowed) throws IOException {
        if (entry.embedded || !allowed.getAsBoolean()) return false;
        ReentrantLock lock = locks.computeIfAbsent(entry.hash, ignored -> new ReentrantLock());
        if (!lock.tryLock()) return false;
        try {
            if (!allowed.getAsBoolean()) return false;
            File target = new File(directory, entry.hash);
            // Length alone counts as done here; open still hashes the target before serving it.
            if (target.isFile() && target.length() == entry.size) return true;
            File part = new File(directory, entry.hash + ".part");
            if (part.length() > entry.size) quarantine(part);
            // From here the part is absent, shorter than the object, or complete and valid.
            if (part.length() == entry.size && !valid(part, entry)) quarantine(part);
            if (directory.getUsableSpace() < entry.size - part.length() + 32L * 1024 * 1024) throw new IOException("Storage full");
            boolean network = part.length() != entry.size;
            // allowed becomes transfer's active check, so a false answer stops the copy with
            // InterruptedIOException.
            if (network) { transfer(entry, part, transport, (a, b) -> {}, allowed); verifyPartial(part, entry); }
            publishVerified(part, target); if (network) downloads.incrementAndGet(); return true;
        } finally { lock.unlock(); }
    }

    /**
     * Requests the object from the part's current length and appends to it, polling active before
     * the request and before every read.
     */
    private static void transfer(Entry entry, File part, Transport transport, Progress progress, BooleanSupplier active) throws IOException {
        if (!active.getAsBoolean()) throw new InterruptedIOException("Transfer paused");
        long completed = part.length();
        try (Download response = transport.open(entry.hash, completed)) {
            // A 200 carries the whole object, so completed resets and the file is rewritten; a 206
            // must start exactly at the part's length.
            if (response.status == 200) completed = 0;
            else if (response.status != 206 || response.start != completed || response.total != entry.size) throw new IOException("Invalid range response");
            if (response.total != entry.size) throw new IOException("Unexpected object length");
            if (!active.getAsBoolean()) throw new InterruptedIOException("Transfer paused");
            // Appends only when resuming: a 4096-byte part with a 206 from 4096 appends, while a
            // 200 truncates.
            try (FileOutputStream out = new FileOutputStream(part, completed > 0)) {
                byte[] buffer = new byte[32 * 1024];
                while (completed < entry.size) {
                    if (!active.getAsBoolean()) throw new InterruptedIOException("Transfer paused");
                    int read = response.input.read(buffer);
                    if (read < 0) throw new IOException("Interrupted object");
                    // Counting before the write keeps bytes past the declared size out of the
                    // file.
                    completed += read; if (completed > entry.size) throw new IOException("Oversized object");
                    out.write(buffer, 0, read); progress.update(completed, entry.size);
                }
                // The stream must end exactly at size; a trailing byte fails the transfer.
                if (response.input.read() != -1) throw new IOException("Oversized object");
                // Forces the data to storage before verifyPartial and the rename.
                out.getFD().sync();
            }
        }
    }
}
