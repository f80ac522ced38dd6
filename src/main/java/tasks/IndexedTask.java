// An R8-merged Runnable of the app (the WebView plugin half): kind 12 sends a JavaScriptChannel message to Dart as [channel, message].
package tasks;

import app.bridge.InstanceManagerHolder;
import app.readonly.PigeonListUtils;
import app.webview.JavaScriptChannel;
import app.webview.MapperFunction;
import app.webview.DartReplyReader;

import messagechannel.BasicMessageChannel;

public final class IndexedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public IndexedTask(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        // Only kind 12 runs. The target must be a JavaScriptChannel, and value is sent as its
        // message.
        if (this.kind != 12) throw new IllegalArgumentException("IndexedTask kind " + this.kind);
        JavaScriptChannel channel = (JavaScriptChannel) this.target;
        InstanceManagerHolder registrar = channel.owner.registrar;
        // A channel Dart does not know is dropped, like the other callbacks.
        if (!registrar.instanceManager.containsInstance(channel)) return;
        // The same 30 picks both the channel name and the reply reader, so change them together.
        // The payload is a two-item list: the channel instance first, then the value.
        new BasicMessageChannel(registrar.messenger, DartReplyReader.channelName(30), registrar.codec(), null)
                .send(PigeonListUtils.toList(new Object[]{channel, this.value}), new DartReplyReader(30, new MapperFunction(0)));
    }
}
