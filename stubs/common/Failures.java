// Stand-in for the coroutine library's error helper (kotlin's error()): throws IllegalStateException.
package common;

public final class Failures {
    private Failures() {
    }

    public static void raise(String message) {
        throw new IllegalStateException(message);
    }
}
