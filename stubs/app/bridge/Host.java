// Stand-in for the Flutter engine's EventChannel.StreamHandler: told when Dart starts and stops listening.
package app.bridge;

import events.EventSink;

public interface Host {
    void onListen(EventSink sink);

    void onCancel();
}
