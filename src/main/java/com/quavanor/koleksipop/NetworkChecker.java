/*
 * Reports whether a connected network exists, using the context that KoleksiPopApplication keeps,
 * so callers need none. A missing ConnectivityManager or no active network both give false. The
 * application context must already be set, which happens in onCreate.
 */
package com.quavanor.koleksipop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    private NetworkChecker() {
    }

    /** True while the device has a connected network. */
    static boolean isNetworkAvailable() {
        final ConnectivityManager manager = (ConnectivityManager) KoleksiPopApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
