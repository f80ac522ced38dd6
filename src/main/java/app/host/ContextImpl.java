package app.host;

import app.download.ContextHolder;

/**
 * The player behind a ContextHolder (a media-library piece): snapshot is its current timeline.
 */
public class ContextImpl implements ContextHolder {
    public Object snapshot() {
        throw new UnsupportedOperationException("Player, coroutine and flow pieces, and the small DownloadStore roles");
    }
}
