/*
 * Fetches, stores and unpacks game ROM files. download checks the address and the catalogue size,
 * then follows redirects by hand. It streams the body into a uniquely named part file, checks its
 * length and first bytes, and renames it onto the target. atomic applies the same
 * write-then-rename pattern to bytes already in memory. unpack extracts recognised ROM entries
 * from a zip, using child to keep every entry path inside the destination folder. Progress is
 * polled for cancellation and receives byte counts during download and extraction.
 */
package com.rennozo.five;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class RetroFiles {

    /**
     * update receives bytes so far and the expected total, which download passes as -1 when
     * neither the catalogue nor Content-Length gives a size.
     */
    public interface Progress {
        void update(long done, long total);
        boolean cancelled();
    }

    /**
     * Three GiB, that is 3,221,225,472 bytes; it caps the declared size, Content-Length, bytes
     * received and the total bytes extracted from a zip.
     */
    public static final long MAX_ROM = 3L * 1024L * 1024L * 1024L;

    public static String key(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) {
                // Masking with 255 keeps each byte in 0–255, so the digest always yields 64
                // lowercase hex characters.
                out.append(String.format(Locale.US, "%02x", b & 255));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean webUrl(String value) {
        try {
            URI uri = new URI(value);
            return ("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null
                    && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void mkdir(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta dos jogos.");
        }
    }

    /**
     * The part file gets a random suffix so concurrent writers never share it. After a successful
     * rename the finally delete finds nothing; after a failure it removes the partial file.
     */
    public static void atomic(File target, byte[] data) throws IOException {
        mkdir(target.getParentFile());
        File part = new File(target.getPath() + ".part-" + UUID.randomUUID());
        try {
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(data); out.getFD().sync();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Não foi possível salvar o arquivo.");
            }
        } finally {
            part.delete();
        }
    }

    /**
     * The size check runs before each write, so exactly max bytes are allowed: with max 10, chunks
     * of 8 then 3 throw because 8+3 > 10.
     */
    public static byte[] read(InputStream raw, int max) throws IOException {
        try (InputStream input = raw; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) {
                if (out.size() + read > max) {
                    throw new IOException("Arquivo maior que o esperado.");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * An expectedSize of 0 means the catalogue has no size, so only the server length and MAX_ROM
     * apply.
     */
    public static void download(String value, File target, long expectedSize,
            Progress progress) throws IOException {
        if (!webUrl(value) || expectedSize < 0L || expectedSize > MAX_ROM) {
            throw new IOException("Endereço ou tamanho do jogo inválido.");
        }
        mkdir(target.getParentFile());
        File part = new File(target.getPath() + ".part-" + UUID.randomUUID());
        HttpURLConnection connection = null;
        try {
            URL url = new URL(value);
            for (int redirects = 0;; redirects++) {
                if (progress.cancelled()) {
                    throw new InterruptedIOException("Download cancelado.");
                }
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are followed here instead of automatically, so every hop is rechecked
                // by webUrl and the https rule below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(12000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("User-Agent", "rennoZoFive-Retro/1.0");
                connection.setRequestProperty("Accept-Encoding", "identity");
                int status = connection.getResponseCode();
                if (status >= 300 && status <= 399) {
                    String where = connection.getHeaderField("Location");
                    // A relative Location is resolved against the current URL; a missing header
                    // leaves next null, which is rejected.
                    URL next = where == null ? null : new URL(url, where);
                    connection.disconnect(); connection = null;
                    // Follow at most 5 redirects and never downgrade from https to http
                    if (redirects >= 5 || next == null || !webUrl(next.toString())
                            || "https".equals(url.getProtocol())
                            && !"https".equals(next.getProtocol())) {
                        throw new IOException("Redirecionamento de download inválido.");
                    }
                    // With the redirects >= 5 test, five redirects are followed and a sixth 3xx
                    // response throws.
                    url = next; continue;
                }
                if (status != 200) {
                    throw new IOException("O servidor do jogo respondeu HTTP " + status + ".");
                }
                break;
            }
            // A missing or non-numeric Content-Length leaves -1, meaning unknown.
            long expected = -1L;
            try {
                expected = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (Exception ignored) { }
            // The mismatch test applies only when both sizes are positive; the catalogue size then
            // replaces the server value.
            if (expected > MAX_ROM
                    || expectedSize > 0L && expected > 0L && expected != expectedSize) {
                throw new IOException("O tamanho informado pelo servidor não corresponde ao catálogo.");
            }
            if (expectedSize > 0L) expected = expectedSize;
            // A usable-space result of 0 skips the check. Otherwise a 100 MiB game needs at least
            // 116 MiB free, because of the 16 MiB margin.
            if (expected > 0L
                    && target.getParentFile().getUsableSpace() > 0L
                    && target.getParentFile().getUsableSpace()
                    < expected + 16L * 1024L * 1024L) {
                throw new IOException("Libere espaço no aparelho para baixar este jogo.");
            }
            // head collects the first 256 received bytes for the error-page check after the
            // download.
            byte[] head = new byte[256]; int headSize = 0; long done = 0;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536]; long shown = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (progress.cancelled() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Download cancelado.");
                    }
                    done += read;
                    // Checked before writing the chunk, so an oversized body stops without writing
                    // the excess chunk.
                    if (done > MAX_ROM || expected > 0L && done > expected) {
                        throw new IOException("O jogo recebido é maior que o esperado.");
                    }
                    // Once 256 bytes have been copied, keep becomes 0 and later chunks skip the
                    // copy.
                    int keep = Math.min(read, 256 - headSize);
                    if (keep > 0) {
                        System.arraycopy(buffer, 0, head, headSize, keep);
                        headSize += keep;
                    }
                    out.write(buffer, 0, read);
                    // Updates are throttled to about one every 150 ms; shown starts at 0, so the
                    // first chunk is always reported.
                    long memory = System.currentTimeMillis();
                    if (memory - shown > 150L) {
                        progress.update(done, expected); shown = memory;
                    }
                } out.getFD().sync();
            }
            // Bodies under 16 bytes count as incomplete, and a known size must match exactly.
            if (done < 16L || expected > 0L && done != expected) {
                throw new IOException("Download incompleto. Tente novamente.");
            }
            // Reject error pages served in place of the game file
            String signature = new String(head, 0, headSize, "ISO-8859-1")
                    .trim().toLowerCase(Locale.ROOT);
            // Leading whitespace is trimmed and the text lowercased, so " <HTML>" matches too.
            if (signature.startsWith("<!doctype html") || signature.startsWith("<html")
                    || signature.startsWith("{\"error\"") || signature.startsWith("<error")) {
                throw new IOException("O servidor enviou uma página de erro no lugar do jogo.");
            }
            if (!part.renameTo(target)) {
                throw new IOException("Não foi possível concluir o download.");
            }
            // The final update is sent only after the rename, so the caller sees the total once
            // the file is in place.
            progress.update(done, expected);
        } finally {
            // On any failure this closes the connection and removes the partial file.
            if (connection != null) connection.disconnect(); part.delete();
        }
    }

    /**
     * Matches download's acceptance rules: at least 16 bytes, and the exact length when expected
     * is positive.
     */
    public static boolean valid(File file, long expected) {
        return file.isFile() && file.length() >= 16L
                && (expected <= 0L || file.length() == expected);
    }

    /**
     * The canonical path must start with the canonical root plus a separator, so "../x" or an
     * absolute entry name that resolves outside root throws, and so does root itself.
     */
    public static File child(File root, String name) throws IOException {
        File result = new File(root, name).getCanonicalFile();
        if (!result.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Caminho de arquivo inválido.");
        }
        return result;
    }

    /**
     * The neogeo core and non-zip names get the downloaded file back unchanged; other zips are
     * extracted into dir.
     */
    public static File unpack(File download, File dir, String core, Progress progress)
            throws IOException {
        if ("neogeo".equals(core) || !download.getName().toLowerCase(Locale.ROOT)
                .endsWith(".zip")) {
            return download;
        }
        mkdir(dir); File rom = null;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(download))) {
            byte[] buffer = new byte[65536]; long total = 0; int count = 0; ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry counts toward the 256 limit, including directories and skipped
                // files.
                if (++count > 256) throw new IOException("Pacote com arquivos demais.");
                // The path check runs before the extension filter, so even skipped entries must
                // resolve inside dir.
                File destination = child(dir, entry.getName());
                if (entry.isDirectory()) { mkdir(destination); continue; }
                String name = destination.getName().toLowerCase(Locale.ROOT);
                // Entries with other extensions are skipped without being written.
                if (!name.matches(".*\\.(smc|sfc|fig|swc|mgd|gba|gbc|gb|md|gen|smd|bin|chd|cue|nds)$")) {
                    continue;
                }
                mkdir(destination.getParentFile());
                try (FileOutputStream out = new FileOutputStream(destination)) {
                    int read; while ((read = zip.read(buffer)) != -1) {
                        if (progress.cancelled()) {
                            throw new InterruptedIOException("Download cancelado.");
                        }
                        // total sums bytes across all extracted entries, which caps the expanded
                        // size of the whole archive.
                        total += read;
                        if (total > MAX_ROM) {
                            throw new IOException("Pacote expandido maior que o permitido.");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                // A .cue sheet takes precedence over the first extracted file
                if (rom == null || name.endsWith(".cue")) rom = destination;
            }
        }
        // rom stays null only when no entry passed the extension filter.
        if (rom == null) throw new IOException("O pacote não contém uma ROM compatível.");
        return rom;
    }
}
