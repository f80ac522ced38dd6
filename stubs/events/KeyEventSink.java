// Stand-in for the Flutter engine's key-event response callback: told whether the framework handled the key.
package events;

public interface KeyEventSink {
    void accept(boolean handled);
}
