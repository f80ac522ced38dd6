package app.download2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.jvm.functions.Function0;

/**
 * Opens connections on the current default network when it is eligible, and calls onChange
 * whenever that network changes. The callback is registered here and unregistered by the owner
 * (MainActivity.onDestroy).
 */
public final class NetworkConnector {
    public final ConnectivityManager connectivity;
    public final NetworkChangeListener callback;
    public final Function0 onChange;

    public NetworkConnector(Context context, Function0 onChange) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.onChange = onChange;
        this.callback = new NetworkChangeListener(this);
        // Registered in the constructor, so onChange can run as soon as this object exists.
        this.connectivity.registerDefaultNetworkCallback(this.callback);
    }

    /**
     * The active network, or null when there is none, it is blocked for this app, it lacks
     * internet, or wifiOnly is set and the network is metered.
     */
    public final Network activeNetwork(boolean wifiOnly) {
        Network network = connectivity.getActiveNetwork();
        if (network == null) {
            return null;
        }
        NetworkInfo info = connectivity.getNetworkInfo(network);
        // A missing NetworkInfo does not block. Only an explicit BLOCKED state does.
        if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.BLOCKED) {
            return null;
        }
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        // Missing capabilities count the same as having no internet.
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return null;
        }
        // Wi-Fi only is judged by metering. An unmetered network that is not Wi-Fi passes, and a
        // metered Wi-Fi network fails.
        if (wifiOnly && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            return null;
        }
        return network;
    }

    /**
     * An unconnected connection bound to the eligible network. Throws NetworkLostException when
     * no network is eligible.
     */
    public final HttpURLConnection openConnection(String url, boolean wifiOnly) throws IOException {
        Network network = activeNetwork(wifiOnly);
        if (network == null) {
            throw new NetworkLostException();
        }
        // Bound to the chosen network, so the connection stays on it even if the default network
        // changes later. Nothing is connected yet.
        return (HttpURLConnection) network.openConnection(new URL(url));
    }
}
