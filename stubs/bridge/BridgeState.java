// Stand-in for a library relay state (player library piece): the current state, the listener (the kind-6
// app.download.DownloadStore that DownloadStore kind 5 installs around an event sink) and a refresh that sends the
// state to the listener's sink.
package bridge;

import app.download.DownloadStore;
import events.EventSink;

public class BridgeState {
    public Object listener;
    public Object state;

    public void refresh() {
        if (listener != null) {
            ((EventSink) ((DownloadStore) listener).value).success(state);
        }
    }
}
