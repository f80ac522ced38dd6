package app.host;

import app.downloads.DownloadHost;

/**
 * Owner of the download host whose queue CallbackTask kind 2 updates.
 */
public class ContentHost {
    public final DownloadHost downloadHost;

    public ContentHost(DownloadHost downloadHost) {
        this.downloadHost = downloadHost;
    }
}
