// Stand-in for a media-player listener-set event: invoke runs the event against one listener.
package messaging;

public interface ReleaseHandler {
    void invoke(Object listener);
}
