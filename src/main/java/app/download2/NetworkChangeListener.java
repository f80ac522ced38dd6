/*
 * Forwards Android network callback events to a NetworkConnector by invoking its onChange
 * function.
 */
package app.download2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Every blocked, capability or loss event triggers the same refresh through the connector's
 * onChange callback.
 */
public final class NetworkChangeListener extends ConnectivityManager.NetworkCallback {
    /**
     * Callbacks not overridden here, such as onAvailable, keep NetworkCallback's empty defaults,
     * so only these three events reach onChange. Their Network and flag arguments are ignored.
     */
    public final NetworkConnector reporter;

    public NetworkChangeListener(NetworkConnector reporter) {
        this.reporter = reporter;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onBlockedStatusChanged(Network network, boolean blocked) {
        this.reporter.onChange.invoke();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        this.reporter.onChange.invoke();
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        this.reporter.onChange.invoke();
    }
}
