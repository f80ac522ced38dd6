// Stand-in for a media library's ranged URI (player library piece); only the type is used.
package manifest;

public class UriRange {
}
