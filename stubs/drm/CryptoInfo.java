// Stand-in for a media library's DRM crypto config (player/DRM library piece); only the type is used.
package drm;

public class CryptoInfo {
}
