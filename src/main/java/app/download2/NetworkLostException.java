package app.download2;

import java.io.IOException;

/**
 * No network is eligible for a request (none is active, it is blocked or lacks internet, or
 * Wi-Fi only is set and it is metered). A download that meets it is paused to wait for the
 * network rather than failed.
 */
public final class NetworkLostException extends IOException {
    public NetworkLostException() {
        // An IOException, so handlers of I/O failures also catch it. Test for this type first to
        // pause the download rather than fail it.
        super("\u5f53\u524d\u6ca1\u6709\u53ef\u7528\u7684\u7f51\u7edc\u3002");
    }
}
