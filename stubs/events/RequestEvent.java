// Stand-in for a media-library analytics event payload; only passed through.
package events;

public class RequestEvent {
}
