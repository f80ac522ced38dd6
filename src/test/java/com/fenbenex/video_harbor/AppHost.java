package com.fenbenex.video_harbor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part before and around MainActivity: key store, network, launch. */
public final class AppHost {
    private AppHost() {
    }

    /** Gives the default network the capabilities a usable connection has: internet, and Wi-Fi (unmetered) or cellular. */
    public static void network(boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection type is what Robolectric reports as metered or not.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (wifi) {
            // Only Wi-Fi gets NOT_METERED, so a cellular connection reads as metered.
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        // The capabilities go to whichever network is active after the network info above has been
        // set.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Installs the key store, connects Wi-Fi and launches MainActivity with the intent. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // Installed before setup(), which takes the activity through create, start and resume.
        AndroidKeyStoreProvider.install();
        // FileProvider caches its roots per process, but each Robolectric test has new app folders.
        try {
            // This reads a private field by reflection. If the field is missing, the launch fails
            // with an AssertionError instead of skipping the reset.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every launch resets the connection to Wi-Fi, so a test that needs cellular calls
        // network(false) after launching.
        network(true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
