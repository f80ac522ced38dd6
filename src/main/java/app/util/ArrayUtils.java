package app.util;

import java.io.File;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;

/**
 * Array helpers from kotlin.collections, and the MP4 seek-index check and repair.
 */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** A read-only set that keeps the array's order. */
    public static <T> Set<T> setOf(T[] elements) {
        return SetsKt.setOf(elements);
    }

    /** Throws when toIndex is past the end of an array of the given size. */
    public static void checkRange(int toIndex, int size) {
        ArraysKt.copyOfRangeToIndexCheck(toIndex, size);
    }

    /** True when the MP4 file has no usable seek index. */
    public static boolean lacksSeekIndex(File file) {
        throw new UnsupportedOperationException(
                "Downloads: HLS sources, merging a video-only and an audio-only source, seek-index repair");
    }

    /** Remuxes every track of input into a regular MP4 output, calling check as it goes. */
    public static void makeSeekable(File input, File output, Function0 check) {
        throw new UnsupportedOperationException(
                "Downloads: HLS sources, merging a video-only and an audio-only source, seek-index repair");
    }
}
