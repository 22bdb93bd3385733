/*
 * Prepares and drives a native emulator core for one game. The constructor picks an ARM ABI, reads
 * a JSON manifest holding size and SHA-256 entries per ABI file, and verifies, extracts and loads
 * the support libraries. It then tries the category's candidate cores in order until one returns a
 * nonzero handle, and restores a saved state whose name comes from that core's digest. The Engine
 * methods forward frames, audio, analog and button input to the handle, clamping sizes and rates;
 * save writes the state atomically, and close releases the handle.
 */
package com.rennozo.five;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/** Loads the verified libretro core for one game and bridges it to the game activity. */
final class RetroEngine implements RetroGameActivity.Engine {
    static final Object CORE_LOCK = new Object();
    /**
     * Absolute paths already passed to System.load, so each library is loaded at most once per
     * process; it is read and written only inside the synchronized load method.
     */
    static final Set<String> LOADED = new HashSet<String>();

    final RetroNative nativeCore = new RetroNative();
    final File state;
    final String coreName;
    /**
     * Last button mask sent to the core; input compares against it so that only changed buttons
     * are forwarded.
     */
    int previousMask;
    /**
     * Zero means no core is open, either because creation failed or because close has run.
     */
    long handle;

    RetroEngine(Context context, RetroRepository.Game game, File rom) throws Exception {
        String abi = abi();
        if (abi == null) {
            throw new IOException("Este aparelho não tem um processador ARM compatível com os emuladores enviados.");
        }
        JSONObject manifest = new JSONObject(new String(RetroFiles.read(
                context.getAssets().open("retro/native-manifest.json"), 128 * 1024), "UTF-8"));
        JSONObject files = manifest.getJSONObject(abi);
        String assetRoot = "retro/native/" + abi + "/";
        // The optional shared C++ runtime is loaded before the bridge library, so it is already
        // present when the bridge is loaded.
        if (files.has("libc++_shared.so")) {
            load(extract(context, assetRoot + "libc++_shared.so", files.getJSONObject("libc++_shared.so")));
        }
        load(extract(context, assetRoot + "libipear_retro.so", files.getJSONObject("libipear_retro.so")));
        File saves = new File(context.getFilesDir(), "retro/saves/" + game.id);
        File system = new File(context.getFilesDir(), "retro/system");
        RetroFiles.mkdir(saves);
        copySystem(context, system);
        String selected = null;
        // Candidates missing from the manifest are skipped, and a zero handle moves on to the next
        // one. If none succeeds, the native error text becomes the exception message.
        for (String candidate : candidates(game.category)) {
            if (files.has(candidate)) {
                File lib = extract(context, assetRoot + candidate, files.getJSONObject(candidate));
                long created = nativeCore.nativeCreate(lib.getAbsolutePath(), rom.getAbsolutePath(),
                        saves.getAbsolutePath(), system.getAbsolutePath(), false, 1);
                if (created != 0) {
                    handle = created;
                    selected = candidate;
                    break;
                }
            }
        }
        if (handle == 0) {
            throw new IOException(nativeCore.nativeError());
        }
        coreName = selected;
        // The state file is named after the first 12 hex characters of the chosen core's digest,
        // so a state written by one core build is never offered to another.
        String sha = files.getJSONObject(selected).getString("sha256");
        state = new File(saves, "state-" + sha.substring(0, 12) + ".bin");
        if (state.isFile()) {
            try {
                // Reads at most 64 MiB, the same limit that save enforces.
                byte[] data = RetroFiles.read(new FileInputStream(state), 64 * 1024 * 1024);
                nativeCore.nativeUnserialize(handle, data);
            } catch (Exception ignored) {
                // An unreadable saved state is ignored and the game starts fresh.
            }
        }
    }

    static String abi() {
        // API 23 and later use the process bitness; older versions fall back to os.arch. The
        // preferred ABI must also appear in SUPPORTED_ABIS, so a 64-bit x86 process, for example,
        // ends up with null.
        String preferred = Build.VERSION.SDK_INT >= 23
                ? (android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a")
                : (System.getProperty("os.arch", "").contains("64") ? "arm64-v8a" : "armeabi-v7a");
        for (String supported : Build.SUPPORTED_ABIS) {
            if (preferred.equals(supported)) return supported;
        }
        return null;
    }

    /**
     * Cores are tried in array order, and gba and gbc share one core. An unknown category yields
     * an empty array, which makes the constructor throw the native error.
     */
    static String[] candidates(String category) {
        if ("snes".equals(category)) return new String[]{"libMaxrebrands457984.so", "libMaxrebrands856465.so"};
        if ("ps1".equals(category)) return new String[]{"libMaxrebrands959552.so"};
        if ("neogeo".equals(category)) return new String[]{"libMaxrebrands_neogeo.so"};
        if ("megadrive".equals(category)) return new String[]{"libgenesis_plus_gx_libretro_android.so"};
        if ("nds".equals(category)) return new String[]{"libmelondsds_libretro_android.so"};
        if ("gba".equals(category) || "gbc".equals(category)) return new String[]{"libmgba_libretro_android.so"};
        return new String[0];
    }

    static File extract(Context context, String asset, JSONObject description) throws Exception {
        String expected = description.getString("sha256");
        long expectedBytes = description.getLong("size");
        // The directory name comes from the first 16 hex characters of the digest, so changed
        // contents land in a new directory. An existing file with the expected length is reused
        // without being hashed again.
        File target = new File(context.getFilesDir(), "retro/native/" + expected.substring(0, 16) + "/"
                + new File(asset).getName());
        if (target.isFile() && target.length() == expectedBytes) return target;
        RetroFiles.mkdir(target.getParentFile());
        long usable = target.getParentFile().getUsableSpace();
        // Requires the file size plus 8 MiB of free space. A reported value of 0 is treated as
        // unknown, and the check is skipped.
        if (usable > 0 && usable < expectedBytes + 8L * 1024L * 1024L) {
            throw new IOException("Libere espaço no aparelho para preparar o emulador.");
        }
        // Data is written to a .part file and renamed only after verification; any stale partial
        // file is deleted first.
        File temporary = new File(target.getPath() + ".part");
        temporary.delete();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long copied = 0;
        try {
            try (InputStream in = context.getAssets().open(asset);
                 FileOutputStream out = new FileOutputStream(temporary)) {
                byte[] block = new byte[64 * 1024];
                int n;
                while ((n = in.read(block)) != -1) {
                    out.write(block, 0, n);
                    digest.update(block, 0, n);
                    copied += n;
                }
                // Syncing to disk before verification and rename means the renamed file holds
                // fully written data.
                out.getFD().sync();
            }
            StringBuilder actual = new StringBuilder();
            // Builds a lowercase two-digit hex string per byte, the form compared against the
            // manifest digest.
            for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b & 0xff));
            if (copied != expectedBytes || !expected.equals(actual.toString())) {
                throw new IOException("O arquivo do emulador está incompleto.");
            }
            // Marked readable and executable for the owner only, and not writable by anyone.
            temporary.setReadable(true, true);
            temporary.setExecutable(true, true);
            temporary.setWritable(false, false);
            if (!temporary.renameTo(target)) {
                throw new IOException("Não foi possível preparar o emulador.");
            }
            return target;
        } finally {
            temporary.delete();
        }
    }

    static synchronized void load(File library) {
        String key = library.getAbsolutePath();
        if (!LOADED.contains(key)) {
            System.load(key);
            LOADED.add(key);
        }
    }

    static void copySystem(Context context, File target) throws IOException {
        RetroFiles.mkdir(target);
        for (String child : context.getAssets().list("retro/system")) {
            // Asset names containing characters outside letters, digits, dot, underscore and
            // hyphen are skipped.
            if (!child.matches("[a-zA-Z0-9._-]+")) continue;
            File out = new File(target, child);
            try (InputStream in = context.getAssets().open("retro/system/" + child)) {
                // A file is rewritten when missing or when its length differs from the asset's
                // available() count; a matching length is taken as up to date.
                if (!out.isFile() || out.length() != in.available()) {
                    RetroFiles.atomic(out, RetroFiles.read(in, 8 * 1024 * 1024));
                }
            }
        }
    }

    @Override
    public int frame(int[] rgb) {
        // The 1024x768 bounds passed here match the clamps in width and height, which keep each
        // dimension between 1 and those limits.
        return nativeCore.nativeRunFrame(handle, rgb, 1024, 768);
    }

    @Override
    public int width() {
        return Math.max(1, Math.min(1024, nativeCore.nativeGetFrameWidth(handle)));
    }

    @Override
    public int height() {
        return Math.max(1, Math.min(768, nativeCore.nativeGetFrameHeight(handle)));
    }

    @Override
    public int rate() {
        int value = nativeCore.nativeGetSampleRate(handle);
        // Rates outside 8000 to 192000 fall back to 48000; for example, 0 becomes 48000.
        return value < 8000 || value > 192000 ? 48000 : value;
    }

    @Override
    public double fps() {
        return nativeCore.nativeGetFrameRate(handle);
    }

    @Override
    public float aspect() {
        return nativeCore.nativeGetAspect(handle);
    }

    @Override
    public void analog(int[] axes, int[] mouse) {
        // Expects four axis values and a mouse array of x, y and a pressed flag, where any nonzero
        // third value means pressed.
        for (int id = 0; id < 4; id++) nativeCore.nativeSetAxis(handle, id, axes[id]);
        nativeCore.nativeSetPointer(handle, mouse[0], mouse[1], mouse[2] != 0);
    }

    @Override
    public int audio(short[] block) {
        // Clamps the native count to the range 0 to block.length.
        return Math.max(0, Math.min(block.length, nativeCore.nativeReadAudio(handle, block, block.length)));
    }

    @Override
    public void input(int mask) {
        // XOR keeps only the changed bits: previous 0b0101 and mask 0b0110 give 0b0011, so bit 0
        // is released, bit 1 is pressed and bit 2 is not sent.
        int changed = previousMask ^ mask;
        for (int index = 0; index < 16; index++) {
            int flag = 1 << index;
            if ((changed & flag) != 0) {
                nativeCore.nativeSetButton(handle, RetroInput.bridgeId(index), (flag & mask) != 0);
            }
        }
        previousMask = mask;
    }

    @Override
    public boolean save() {
        if (handle == 0) return false;
        try {
            byte[] data = nativeCore.nativeSerialize(handle);
            // Null, empty or oversized states are refused, so an existing state file is not
            // replaced by them.
            if (data == null || data.length == 0 || data.length > 64 * 1024 * 1024) return false;
            RetroFiles.atomic(state, data);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void reset() {
        nativeCore.nativeReset(handle);
    }

    @Override
    public void close() {
        if (handle != 0) {
            // Sending an all-zero mask releases any held buttons before the core is destroyed.
            input(0);
            nativeCore.nativeDestroy(handle);
            handle = 0;
        }
    }
}
