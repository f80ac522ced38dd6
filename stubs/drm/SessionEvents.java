// Stand-in for a media library's DRM session event dispatcher (player/DRM library piece); only the type is used.
package drm;

public class SessionEvents {
}
