/*
 * Caches byte arrays as files in a named subdirectory of the app cache, one file per key, named by
 * the key's SHA-256 hex digest. get() returns data only if it is present, young enough and within
 * size bounds. put() writes through a temp file, then evicts the least recently modified files
 * until the total fits the byte limit. Every operation synchronizes on the instance.
 */
package com.rennozo.five;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

final class DiskStore {
    private final File dir;
    private final long limit;

    DiskStore(Context context, String name, long limit) {
        dir = new File(context.getCacheDir(), name);
        dir.mkdirs();
        this.limit = limit;
    }

    static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Masking with 255 keeps negative bytes from sign-extending, so each byte gives
            // exactly two hex digits (-1 becomes ff), for a 64-character name.
            for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 255));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized byte[] get(String key, long maxAgeMs) {
        File file = new File(dir, hash(key));
        // Age comes from the file's modification time, which put() refreshes on every write.
        if (!file.isFile() || System.currentTimeMillis() - file.lastModified() > maxAgeMs) return null;
        try {
            // Never read more than 32 MiB into memory
            if (file.length() > limit || file.length() > 33554432L) return null;
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized void put(String key, byte[] data) {
        if (data.length > limit) return;
        File target = new File(dir, hash(key));
        // A random suffix keeps temp names unique, and writing there before the rename means get()
        // does not open a partly written target file.
        File temp = new File(dir, hash(key) + "-" + UUID.randomUUID() + ".tmp");
        try {
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(temp)) { out.write(data); }
            if (!temp.renameTo(target)) { temp.delete(); return; }
            File[] files = dir.listFiles();
            if (files == null) return;
            // Evict the oldest entries until the directory fits the limit
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long size = 0;
            for (File item : files) size += item.length();
            for (File item : files) {
                // With files sorted oldest first, the newly written file is considered last. A
                // file's length counts as freed only if its delete succeeds.
                if (size <= limit) break;
                long length = item.length();
                if (item.delete()) size -= length;
            }
        } catch (Exception ignored) {
            temp.delete();
        }
    }

    synchronized void clear() {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }
}
