/*
 * Downloads an update APK described by a JSON release, checks it, and hands it to the system
 * package installer. start validates the release's URL and digest, then streams the file on Ui.IO
 * into a cache file while hashing it and updating a progress dialog. After the digest, package
 * name, version code and signing certificates all match, the file goes to UpdateSecurity.promote
 * and resumeInstall runs on the UI thread. The static flags busy, pending, permissionRequested and
 * installerLaunched are shared by both methods, so repeated resumeInstall calls step through the
 * permission screen, the installer launch and the return from it.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class ApkUpdater {
    /**
     * True from an accepted start until a failure, a skipped install or the return from the
     * installer; while set, start does nothing.
     */
    private static boolean busy;
    /**
     * Set only after a verified download; resumeInstall returns at once while it is false.
     */
    private static boolean pending;
    /**
     * Records that the unknown-sources settings screen was opened, so the next call that still
     * lacks permission gives up instead of opening it again.
     */
    private static boolean permissionRequested;
    /**
     * Marks that the installer intent was sent, so the next resumeInstall only clears busy instead
     * of launching again.
     */
    private static boolean installerLaunched;
    /**
     * Request code passed with the settings intent to startActivityForResult.
     */
    private static final int REQUEST_UNKNOWN_SOURCES = 811;

    static boolean isBusy() {
        return busy;
    }

    static void start(Activity activity, JSONObject release, boolean required) {
        // A second start while a download or install is running is ignored without any dialog.
        if (busy || UpdateSecurity.inProgress(activity)) return;
        // optString gives an empty string for a missing key, and an empty URL makes the URL
        // constructor throw, which leads to the same dialog as a bad host.
        String url = release.optString("apk_url");
        String sha256 = release.optString("apk_sha256");
        try {
            URL trusted = new URL(url);
            // Each failed check throws so that a wrong scheme, host or digest format all reach one
            // dialog; the digest must be exactly 64 lowercase hex characters because it is later
            // compared as a plain string.
            if (!trusted.getProtocol().equals("https")
                    || !trusted.getHost().equals("updates.example")
                    || !sha256.matches("[a-f0-9]{64}")) throw new Exception();
        } catch (Exception invalid) {
            new PremiumDialogs.Builder(activity)
                .setTitle("Atualização indisponível")
                .setMessage("O administrador precisa publicar um APK válido no painel.")
                .setPositiveButton(required ? "Sair" : "Fechar", (dialog, which) -> {
                    if (required) activity.finish();
                })
                .show();
            return;
        }
        // Resets the state of a new attempt; installerLaunched is left as it is.
        busy = true;
        pending = false;
        permissionRequested = false;
        ProgressDialog progress = new PremiumDialogs.Progress(activity);
        progress.setTitle("Baixando atualização");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        // A required update cannot be dismissed with the back key or an outside tap.
        progress.setCancelable(!required);
        UpdateSecurity.begin(activity, progress);
        progress.show();
        Ui.IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = UpdateSecurity.connection(activity, url);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(25000);
                // Any status other than 200 throws an IOException with no message, so the failure
                // dialog shows the generic connection text.
                if (connection.getResponseCode() != 200) throw new IOException();
                // getContentLength returns -1 when the length is unknown; then only the in-loop
                // cap applies and the progress bar never moves.
                long total = connection.getContentLength();
                // The cap is 150 MiB, that is 157,286,400 bytes.
                if (total > 150L * 1024L * 1024L) throw new IOException();
                File temporary = new File(activity.getCacheDir(), "update.apk.part");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (InputStream input = UpdateSecurity.stream(connection, activity);
                     OutputStream output = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    long received = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        received += read;
                        // The byte count is checked while reading because the header may be
                        // missing or may understate the real size.
                        if (received > 150L * 1024L * 1024L) throw new IOException();
                        // The digest covers exactly the bytes written to the file, so the
                        // comparison below checks what is on disk.
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        if (total > 0) {
                            // Long arithmetic keeps received * 100 from overflowing; for example 5
                            // MiB received of 20 MiB gives 25.
                            int percent = (int) (received * 100 / total);
                            activity.runOnUiThread(() -> {
                                if (!activity.isFinishing()) progress.setProgress(percent);
                            });
                        }
                    }
                }
                if (!ApiClient.hex(digest.digest()).equals(sha256)) {
                    temporary.delete();
                    throw new IOException("Verificação do arquivo falhou.");
                }
                // The downloaded APK must match the installed package and signing certificates.
                PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(temporary.getAbsolutePath(),
                        PackageManager.GET_SIGNATURES);
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                // Arrays.equals compares the certificate arrays element by element and in order; a
                // missing version_code reads as 0, so then any archive version code passes.
                if (archive == null
                        || !archive.packageName.equals(activity.getPackageName())
                        || archive.versionCode < release.optInt("version_code")
                        || archive.signatures == null
                        || current.signatures == null
                        || !Arrays.equals(archive.signatures, current.signatures)) {
                    temporary.delete();
                    throw new IOException("O APK deve usar o mesmo pacote e a mesma assinatura do aplicativo instalado.");
                }
                // An exception thrown here takes the same failure path as a download error.
                UpdateSecurity.promote(activity, temporary, sha256, release);
                activity.runOnUiThread(() -> {
                    // When complete returns false, the dialog closes and busy is cleared without
                    // starting an install.
                    if (!UpdateSecurity.complete(activity)) {
                        busy = false;
                        progress.dismiss();
                        return;
                    }
                    // If the activity is finishing, only busy is cleared and no install is
                    // attempted.
                    if (activity.isFinishing()) {
                        busy = false;
                        return;
                    }
                    progress.dismiss();
                    // pending must be set before resumeInstall, which does nothing without it.
                    pending = true;
                    resumeInstall(activity);
                });
            } catch (Exception error) {
                // busy is cleared on the worker thread before the UI post, so the retry button can
                // start a new attempt.
                busy = false;
                activity.runOnUiThread(() -> {
                    // When failed returns true, the dialog is closed and no error dialog is shown.
                    if (UpdateSecurity.failed(activity)) {
                        progress.dismiss();
                        return;
                    }
                    if (activity.isFinishing()) return;
                    progress.dismiss();
                    new PremiumDialogs.Builder(activity)
                        .setTitle("Não foi possível atualizar")
                        .setMessage(error.getMessage() != null ? error.getMessage()
                                : "Verifique sua conexão e tente novamente.")
                        .setPositiveButton("Tentar novamente", (dialog, which) -> start(activity, release, required))
                        .setNegativeButton(required ? "Sair" : "Fechar", (dialog, which) -> {
                            if (required) activity.finish();
                        })
                        .show();
                });
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (connection != null) connection.disconnect();
            }
        });
    }

    static void resumeInstall(Activity activity) {
        // The first call after the installer was launched only ends the session; it does not check
        // whether the install happened.
        if (installerLaunched) {
            installerLaunched = false;
            busy = false;
            return;
        }
        if (!pending) return;
        try {
            // If requireReady throws, the catch block clears all state and shows the installer
            // error toast.
            UpdateSecurity.requireReady(activity);
            // From API 26 an app needs per-app permission to request package installs, which the
            // user grants on a settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                // Reaching this a second time means the user came back without granting
                // permission, so the update stops with a toast.
                if (permissionRequested) {
                    permissionRequested = false;
                    pending = false;
                    busy = false;
                    Toast.makeText(activity, "Permita instalar aplicativos desta fonte para concluir a atualização.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                permissionRequested = true;
                // pending and busy stay true, so the next resumeInstall call checks the permission
                // again.
                activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())), REQUEST_UNKNOWN_SOURCES);
                return;
            }
            // Expects the final file named update.apk, not the .part download; if it is absent,
            // state is cleared without any message.
            File apk = new File(activity.getCacheDir(), "update.apk");
            if (!apk.isFile()) {
                pending = false;
                busy = false;
                return;
            }
            // The installer reads the APK through this content URI with a temporary read grant
            // instead of a file path.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent install = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The flags are set before startActivity so that the call made when the activity comes
            // back sees installerLaunched.
            pending = false;
            permissionRequested = false;
            installerLaunched = true;
            activity.startActivity(install);
        } catch (Exception blocked) {
            // Any exception, including a missing installer activity, clears every flag so a later
            // start can run.
            pending = false;
            busy = false;
            installerLaunched = false;
            Toast.makeText(activity, "Não foi possível abrir o instalador de aplicativos.", Toast.LENGTH_SHORT).show();
        }
    }
}
