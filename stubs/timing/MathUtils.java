// Stand-in for the media library's constrain helper: clamps without checking that min <= max.
package timing;

public final class MathUtils {
    private MathUtils() {
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
