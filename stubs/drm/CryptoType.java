// Stand-in for a media library's DRM crypto type (player/DRM library piece).
package drm;

public enum CryptoType {
    DEFAULT
}
