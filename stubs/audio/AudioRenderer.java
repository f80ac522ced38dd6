// Stand-in for a media library's MediaCodec audio renderer (player library piece): its event dispatcher.
package audio;

public class AudioRenderer {
    public final AudioEventDispatcher eventDispatcher;

    public AudioRenderer(AudioEventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
