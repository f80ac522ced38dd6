// Stand-in for a media library's audio renderer event listener (player library piece).
package audio;

public interface AudioListener {
    void onAudioSinkError(Exception e);
}
