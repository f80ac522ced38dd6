// Stand-in for the Flutter engine that an activity hosts: here only its binary messenger, which the Dart side
// (the example and the tests) talks through.
package base;

import messenger.BinaryMessenger;

public final class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
