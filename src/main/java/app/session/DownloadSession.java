package app.session;

import app.collect.FrozenList;
import app.document.DocumentUri;
import app.download.ContextHolder;
import app.download.Slot;

/**
 * The media-player queue tracker: the queue items, its head, the selected and the current entry.
 * Looking up and refreshing against the player timeline are media-library pieces.
 */
public class DownloadSession {
    public FrozenList items;
    public Object head;
    public Object selected;
    public Object current;
    public Object slot;

    public static DocumentUri find(ContextHolder player, FrozenList items, DocumentUri head, Slot slot) {
        throw new UnsupportedOperationException("Player, coroutine and flow pieces, and the small DownloadStore roles");
    }

    public void refresh(Object timeline) {
        throw new UnsupportedOperationException("Player, coroutine and flow pieces, and the small DownloadStore roles");
    }
}
