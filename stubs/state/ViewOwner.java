// Stand-in for a media-library analytics event time; only passed as a constructor argument.
package state;

public class ViewOwner {
}
