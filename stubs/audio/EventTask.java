// Stand-in for a media library's merged audio-event Runnable (player library piece); kind 8 reports an audio sink error,
// the only kind the code creates.
package audio;

public final class EventTask implements Runnable {
    public final AudioEventDispatcher dispatcher;
    public final Exception error;
    public final int kind;

    public EventTask(AudioEventDispatcher dispatcher, Exception error, int kind) {
        this.dispatcher = dispatcher;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8:
                dispatcher.listener.onAudioSinkError(error);
                break;
            default:
                throw new IllegalArgumentException("EventTask kind " + kind);
        }
    }
}
