package app.webview;

/**
 * Host class whose empty completion callback is MapperFunction kind 3; reading initMarker only
 * makes sure the class is initialised.
 */
public final class ProxyCallbackHost {
    /**
     * Never assigned here; reading it only forces class initialisation.
     */
    public static int initMarker;

    private ProxyCallbackHost() {
    }
}
