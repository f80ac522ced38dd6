// Stand-in for a media-library state event whose inner request carries the payload visited as a request event.
package input;

import events.RequestEvent;

public class StateEvent {
    public final Request request;

    public StateEvent(Request request) {
        this.request = request;
    }

    public static class Request {
        public final RequestEvent payload;

        public Request(RequestEvent payload) {
            this.payload = payload;
        }
    }
}
