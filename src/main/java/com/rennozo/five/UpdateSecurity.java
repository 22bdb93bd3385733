/*
 * Guards the in-app update download, tracking each Activity's attempt with a Ticket bound to its
 * progress dialog. The calls go begin, connection, stream, promote, and then complete or failed.
 * connection allows only HTTPS to the update host and follows at most three checked redirects.
 * stream enforces the size limits. promote checks the SHA-256, package name, version and signature
 * before renaming the file to update.apk and recording it in preferences. ready re-verifies that
 * record on each use, and discard wipes the files, preferences and URI grant. All access to the
 * ticket map is synchronized on it.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class UpdateSecurity {
    static final String HOST = "updates.example";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the longest a verified file stays usable.
     */
    static final long MAX_AGE = 24L * 60L * 60L * 1_000L;
    /**
     * 150 × 1024 × 1024 = 157,286,400 bytes.
     */
    static final long MAX_BYTES = 150L * 1_024L * 1_024L;
    /**
     * The Activity keys are held weakly, so an entry for a collected activity disappears from the
     * map.
     */
    static final Map<Activity, Ticket> tickets = new WeakHashMap<>();
    interface Connector { HttpURLConnection open(URL url) throws IOException; }

    /**
     * A static opener that can be replaced; connection opens every hop through it.
     */
    static Connector connector = new Connector() {
        @Override public HttpURLConnection open(URL url) throws IOException {
            return (HttpURLConnection) url.openConnection();
        }
    };

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("five-verified-update", Context.MODE_PRIVATE);
    }

    static File file(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    /**
     * commit writes synchronously, so the verification record is gone before the files are deleted
     * and the read grant on the update URI is revoked.
     */
    static void discard(Context context) {
        prefs(context).edit().clear().commit();
        file(context, "update.apk.part").delete();
        file(context, "update.apk").delete();
        context.revokeUriPermission(Uri.parse("content://" + context.getPackageName()
                + ".updates/update.apk"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * A running ticket for the same activity is cancelled first, which disconnects its request,
     * before the new ticket is registered. The cancel listener captures its own ticket, so
     * cancelling an older dialog after a new begin does nothing.
     */
    public static void begin(final Activity activity, final ProgressDialog dialog) {
        final Ticket ticket = new Ticket(activity, dialog);
        synchronized (tickets) {
            if (tickets.get(activity) != null) cancel(activity);
            discard(activity);
            tickets.put(activity, ticket);
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface cancelled) {
                cancel(activity, ticket);
            }
        });
    }

    static void cancel(Activity activity) {
        synchronized (tickets) {
            cancel(activity, tickets.get(activity));
        }
    }

    static void cancel(Activity activity, Ticket ticket) {
        synchronized (tickets) {
            // The identity check makes a stale ticket a no-op. When both the given and the stored
            // ticket are null, the cached state is still discarded.
            if (tickets.get(activity) != ticket) return;
            if (ticket != null) {
                ticket.cancelled = true;
                HttpURLConnection connection = ticket.connection;
                if (connection != null) connection.disconnect();
            }
            discard(activity);
        }
    }

    /**
     * Every stage calls this, so a cancelled, finished or interrupted attempt stops at its next
     * step.
     */
    static Ticket ticket(Activity activity) throws IOException {
        synchronized (tickets) {
            Ticket ticket = tickets.get(activity);
            if (ticket == null) throw new IOException("Inicie a atualização novamente.");
            ticket.check();
            return ticket;
        }
    }

    public static boolean inProgress(Activity activity) {
        synchronized (tickets) { return tickets.containsKey(activity); }
    }

    // Only HTTPS to the update host on the default port, without credentials or fragment.
    static URL allowed(URL url) throws IOException {
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !HOST.equalsIgnoreCase(url.getHost())
                || (url.getPort() != -1 && url.getPort() != 443)
                || url.getUserInfo() != null
                || url.getRef() != null) throw new IOException("Endereço de atualização não autorizado.");
        return url;
    }

    public static HttpURLConnection connection(Activity activity, String input) throws IOException {
        Ticket ticket = ticket(activity);
        URL url = allowed(new URL(input));
        // Allows the first request plus three redirects, at most four connections. A non-200
        // answer on the fourth one throws.
        for (int redirect = 0; redirect <= 3; redirect++) {
            ticket.check();
            HttpURLConnection connection = connector.open(url);
            // Stored on the ticket so that cancel, from another thread, can disconnect the request
            // in progress.
            ticket.connection = connection;
            // Redirects are followed by hand so that every hop passes allowed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(25_000);
            // Asks for an uncompressed body so that the byte count can be compared with the
            // declared content length.
            connection.setRequestProperty("Accept-Encoding", "identity");
            try {
                int code = connection.getResponseCode();
                ticket.check();
                if (code == HttpURLConnection.HTTP_OK) return connection;
                String location = connection.getHeaderField("Location");
                if (redirect == 3 || location == null || (code != 301 && code != 302
                        && code != 303 && code != 307 && code != 308)) {
                    throw new IOException("Não foi possível baixar a atualização.");
                }
                // A relative Location resolves against the current URL, e.g. "/v2/app.apk" becomes
                // a path on the same host, and then gets the same host and port test.
                url = allowed(new URL(url, location));
            } catch (IOException error) {
                connection.disconnect();
                throw error;
            }
            // The redirect response is closed before the next hop opens.
            connection.disconnect();
        }
        throw new IOException("Redirecionamento de atualização inválido.");
    }

    public static InputStream stream(HttpURLConnection connection, Activity activity) throws IOException {
        final Ticket ticket = ticket(activity);
        // getContentLength gives -1 when the length is unknown. Then only the non-empty and
        // MAX_BYTES rules apply, while a declared 0 is rejected at once.
        final long expected = connection.getContentLength();
        if (expected == 0 || expected > MAX_BYTES) throw new IOException("Tamanho de atualização inválido.");
        return new FilterInputStream(connection.getInputStream()) {
            long count;
            void accepted(int read) throws IOException {
                ticket.check();
                if (read < 0) {
                    // At end of stream an empty body or a short one fails, e.g. declared 1000 but
                    // ended after 900.
                    if (count == 0 || (expected >= 0 && count != expected)) {
                        throw new IOException("Download incompleto.");
                    }
                    return;
                }
                count += read;
                // Stops as soon as the total passes the cap or the declared length, e.g. declared
                // 1000 and 1001 bytes read.
                if (count > MAX_BYTES || (expected >= 0 && count > expected)) {
                    throw new IOException("Tamanho de atualização inválido.");
                }
            }
            @Override public int read() throws IOException {
                ticket.check();
                int value = super.read();
                // A single-byte read counts as 1 byte, and end of stream is passed on as -1.
                accepted(value < 0 ? -1 : 1);
                return value;
            }
            @Override public int read(byte[] data, int offset, int length) throws IOException {
                ticket.check();
                int read = super.read(data, offset, length);
                accepted(read);
                return read;
            }
        };
    }

    /**
     * Reads in 32 KiB chunks and emits 64 lowercase hex digits. Masking with 0xff keeps negative
     * bytes as two digits, e.g. -1 becomes "ff".
     */
    static String hash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream input = new FileInputStream(file);
            try {
                byte[] data = new byte[32 * 1_024];
                for (int read; (read = input.read(data)) != -1;) digest.update(data, 0, read);
            } finally { input.close(); }
            StringBuilder builder = new StringBuilder();
            for (byte value : digest.digest()) builder.append(String.format(Locale.US, "%02x", value & 0xff));
            return builder.toString();
        } catch (GeneralSecurityException error) {
            throw new IOException("Falha na verificação da atualização.", error);
        }
    }

    /**
     * The archive must carry this package name, a version at least the advertised one and strictly
     * above the installed one, and signatures equal to the installed ones in the same order. For
     * example, with installed 41 and advertised 42, an archive of 42 passes and 41 fails. A
     * missing version_code reads as 0 and is rejected.
     */
    static void packageMatches(Context context, File file, int expectedVersion) throws IOException {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || expectedVersion <= 0
                    || !context.getPackageName().equals(archive.packageName)
                    || archive.versionCode < expectedVersion
                    || archive.versionCode <= installed.versionCode
                    || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null
                    || !Arrays.equals(archive.signatures, installed.signatures)) {
                throw new IOException("O APK precisa ser uma versão mais recente com a assinatura original.");
            }
        } catch (PackageManager.NameNotFoundException error) {
            throw new IOException("Não foi possível verificar o aplicativo instalado.", error);
        }
    }

    public static void promote(Activity activity, File source, String hash, JSONObject update) throws IOException {
        Ticket ticket = ticket(activity);
        // The source must be this cache's update.apk.part by canonical path. The supplied hash
        // must be lowercase hex and equal the file's recomputed hash.
        if (!file(activity, "update.apk.part").getCanonicalFile().equals(source.getCanonicalFile())
                || !source.isFile() || source.length() <= 0
                || source.length() > MAX_BYTES || hash == null
                || !hash.matches("[a-f0-9]{64}") || !hash.equals(hash(source))) {
            throw new IOException("Verificação do arquivo falhou.");
        }
        int version = update.optInt("version_code");
        packageMatches(activity, source, version);
        // Holding the lock stops cancel from discarding between the last check and the record
        // being written.
        synchronized (tickets) {
            ticket.check();
            File target = file(activity, "update.apk");
            // An existing update.apk is deleted first, so the rename is not blocked by the older
            // file.
            if (target.exists() && !target.delete())
                throw new IOException("Não foi possível preparar a atualização.");
            if (!source.renameTo(target))
                throw new IOException("Não foi possível preparar a atualização.");
            SharedPreferences prefs = prefs(activity);
            if (!prefs.edit()
                    .putString("sha256", hash)
                    .putLong("size", target.length())
                    .putLong("created", System.currentTimeMillis())
                    .putInt("version", version)
                    .commit()) {
                // If the record cannot be saved, the renamed file is removed, so no unrecorded APK
                // is left behind.
                discard(activity);
                throw new IOException("Não foi possível registrar a verificação da atualização.");
            }
        }
    }

    /**
     * The hash is recomputed on every call. A missing "created" makes the age exceed MAX_AGE, a
     * clock set back makes it negative, and a missing hash fails the pattern. Any of these, or an
     * exception, gives false.
     */
    public static boolean ready(Context context) {
        try {
            SharedPreferences prefs = prefs(context);
            long age = System.currentTimeMillis() - prefs.getLong("created", 0);
            File file = file(context, "update.apk");
            String hash = prefs.getString("sha256", "");
            return age >= 0 && age <= MAX_AGE && file.isFile() && file.length() > 0
                    && file.length() <= MAX_BYTES && file.length() == prefs.getLong("size", -1)
                    && hash.matches("[a-f0-9]{64}") && hash.equals(hash(file));
        } catch (Exception ignored) { return false; }
    }

    public static void requireReady(Context context) throws FileNotFoundException {
        if (!ready(context)) throw new FileNotFoundException("A atualização precisa ser baixada e verificada novamente.");
    }

    /**
     * The ticket is removed whatever the outcome. The result is true only for a live ticket with a
     * ready file, and otherwise everything is discarded.
     */
    public static boolean complete(Activity activity) {
        synchronized (tickets) {
            Ticket ticket = tickets.remove(activity);
            try {
                if (ticket == null) throw new IOException("Atualização cancelada.");
                ticket.check();
                if (!ready(activity)) throw new IOException("Atualização não verificada.");
                return true;
            } catch (IOException ignored) {
                discard(activity);
                return false;
            }
        }
    }

    /**
     * Always removes the ticket and discards the files, then reports whether the user had
     * cancelled, as opposed to an error.
     */
    public static boolean failed(Activity activity) {
        synchronized (tickets) {
            Ticket ticket = tickets.remove(activity);
            boolean cancelled = ticket != null && ticket.cancelled;
            discard(activity);
            return cancelled;
        }
    }

    /**
     * Holds the activity and dialog weakly so a pending download does not keep them alive. The
     * volatile fields are read across threads by cancel.
     */
    static final class Ticket {
        final WeakReference<Activity> activity;
        final WeakReference<ProgressDialog> dialog;
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
        Ticket(Activity activity, ProgressDialog dialog) {
            this.activity = new WeakReference<Activity>(activity);
            this.dialog = new WeakReference<ProgressDialog>(dialog);
        }
        void check() throws IOException {
            Activity current = activity.get();
            ProgressDialog currentDialog = dialog.get();
            // A dismissed or collected dialog marks the ticket cancelled for good, even if a
            // dialog is shown again later.
            if (currentDialog == null || !currentDialog.isShowing()) cancelled = true;
            // A finishing or collected activity, or an interrupted worker thread, also stops the
            // attempt.
            if (cancelled || current == null || current.isFinishing()
                    || Thread.currentThread().isInterrupted()) throw new IOException("Atualização cancelada.");
        }
    }
}
