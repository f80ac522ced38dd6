// Stand-in for a media-library load source; only passed as a constructor argument.
package source;

public class ResponseSource {
}
