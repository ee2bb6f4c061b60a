/*
 * A static check of the active network that depends on context having been set before isAvailable
 * is first called.
 */
package com.dalviza.dynamite.Fuazan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it the application
 * context when it is created.
 */
public final class NetworkUtil {
    /**
     * This field is package-private and static. isAvailable dereferences it directly, so it must
     * be non-null by then.
     */
    static Context context;

    private NetworkUtil() {
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the lack of an active network both count as
        // unavailable. A network that exists but is not yet connected also gives false.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
