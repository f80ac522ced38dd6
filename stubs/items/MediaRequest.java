// Stand-in for a media library's media item request (player library piece); only the type is used.
package items;

public class MediaRequest {
}
