package playback.tracking;

/** Time helper. */
public final class Util {
    private Util() {
    }

    /** Microseconds to milliseconds; the unset time (Long.MIN_VALUE + 1) and Long.MIN_VALUE pass unchanged. */
    public static long usToMs(long timeUs) {
        // Division truncates toward zero: 1999 µs gives 1 ms and -1999 µs gives -1 ms.
        return timeUs == -9223372036854775807L || timeUs == Long.MIN_VALUE ? timeUs : timeUs / 1000;
    }
}
