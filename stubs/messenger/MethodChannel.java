// Stand-in for the Flutter engine's MethodChannel: a named channel whose incoming calls go to one handler.
package messenger;

import messaging.MethodHandler;

public final class MethodChannel extends CodecHolder {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        super(MethodCodec.INSTANCE);
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new methodcall.MethodCall(this, handler));
    }
}
