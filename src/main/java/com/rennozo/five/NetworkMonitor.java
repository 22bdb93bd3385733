/*
 * Registers a ConnectivityManager callback: on API 24 and above it follows the default network,
 * and below that any network with internet capability. Each available, lost or capabilities event
 * posts the changed runnable to the main looper, while online() answers the current state on
 * demand. If registration fails the error is swallowed and no events arrive. close must be called
 * to stop delivery and unregister.
 */
package com.rennozo.five;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches connectivity changes and runs a callback on the main thread until closed.
 */
final class NetworkMonitor {

    private final ConnectivityManager manager;
    private final Runnable changed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked inside each posted task, so a task that runs after close does nothing.
     */
    private boolean closed = false;

    NetworkMonitor(Context context, Runnable changed) {
        this.changed = changed;
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Field initializers run before the constructor body, so callback is already set here
            // even though it is declared below.
            if (Build.VERSION.SDK_INT >= 24) manager.registerDefaultNetworkCallback(callback);
            else manager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(), callback);
        } catch (Exception ignore) {}
    }

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { dispatch(); }
        @Override public void onLost(Network network) { dispatch(); }
        // Capability updates can fire repeatedly for one network, and each one posts its own run
        // of changed.
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { dispatch(); }
    };

    private void dispatch() {
        // Callbacks arrive off the main thread, so the runnable is posted to the main looper.
        handler.post(() -> { if (!closed) changed.run(); });
    }

    boolean online() {
        try {
            // On API 23 and above the network must be both internet-capable and validated; any
            // exception reports online as true.
            if (Build.VERSION.SDK_INT >= 23) {
                Network active = manager.getActiveNetwork();
                NetworkCapabilities caps = manager.getNetworkCapabilities(active);
                return caps != null
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
            NetworkInfo current = manager.getActiveNetworkInfo();
            return current != null && current.isConnected();
        } catch (Exception ignore) {
            return true;
        }
    }

    /**
     * Pending posts are removed so nothing queued runs after close; an unregister failure, such as
     * when the callback was never registered, is ignored.
     */
    void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        try { manager.unregisterNetworkCallback(callback); } catch (Exception ignore) {}
    }
}
