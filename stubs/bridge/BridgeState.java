// Stand-in for a library relay state (player library piece): a listener and a refresh that tells it the state.
package bridge;

public class BridgeState {
    public Object listener;

    public void refresh() {
        throw new UnsupportedOperationException("Player, coroutine and flow pieces, and the small DownloadStore roles");
    }
}
