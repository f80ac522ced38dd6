// Stand-in for the Flutter engine's EventChannel.EventSink: what a stream handler sends its events through.
package events;

public interface EventSink {
    void success(Object event);

    void error(String code, String message, Object details);

    void endOfStream();
}
