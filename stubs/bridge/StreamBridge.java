// Stand-in for a library stream handler's holder (player library piece): its relay state.
package bridge;

public class StreamBridge {
    public final BridgeState state;

    public StreamBridge(BridgeState state) {
        this.state = state;
    }
}
