// Stand-in for a media library's DRM session exception (player/DRM library piece).
package drm;

public class SessionError extends Exception {
    public SessionError(Throwable cause) {
        super(cause);
    }
}
