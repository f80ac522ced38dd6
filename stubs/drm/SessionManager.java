// Stand-in for a media library's DRM session manager (player/DRM library piece); only the type is used.
package drm;

public interface SessionManager {
}
