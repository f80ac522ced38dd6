// Stand-in for the collection library's index failure: throws IndexOutOfBoundsException with the message.
package errors;

public final class Failures {
    private Failures() {
    }

    public static void fail(String message) {
        throw new IndexOutOfBoundsException(message);
    }
}
