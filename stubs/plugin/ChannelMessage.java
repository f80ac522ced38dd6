// Stand-in for the object whose channel a frame callback is bound to.
package plugin;

public class ChannelMessage {
    public final Object channel;

    public ChannelMessage(Object channel) {
        this.channel = channel;
    }
}
