package app.util;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.download2.InputTrack;
import app.media.Mp4Remuxer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
        // Duplicates in the array collapse into one element, and the first position is kept.
        return SetsKt.setOf(elements);
    }

    /** A fixed-size list view of the array. */
    public static <T> List<T> asList(T[] elements) {
        // Writes through to the array: set works, but add and remove throw.
        return ArraysKt.asList(elements);
    }

    /** Throws when toIndex is past the end of an array of the given size. */
    public static void checkRange(int toIndex, int size) {
        ArraysKt.copyOfRangeToIndexCheck(toIndex, size);
    }

    /**
     * True when the MP4 file has no usable seek index. The rule: the top-level boxes are walked
     * (a box that does not fit ends the walk). No moov box means no index at all (a truncated file,
     * or MPEG-TS/other content named .mp4). A fragmented file (moof boxes) needs a top-level sidx
     * or mfra to seek. A regular file needs, in every trak, the sample tables a player seeks with:
     * stts (times), stsz or stz2 (sizes) and stco or co64 (chunk offsets); a missing stss is fine,
     * as it means every sample is a sync sample. Read errors are thrown.
     */
    public static boolean lacksSeekIndex(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            HashSet<String> top = new HashSet<>();
            ArrayList<HashSet<String>> tracks = new ArrayList<>();
            // Only the top level and the moov, trak, mdia, minf and stbl containers are descended
            // into; other boxes are recorded by type only.
            readBoxes(in, 0L, in.length(), top, tracks);
            if (!top.contains("moov")) {
                return true;
            }
            if (top.contains("moof")) {
                // Fragmented files: a sidx or mfra at the top level is enough, and per-track
                // tables are not checked.
                return !top.contains("sidx") && !top.contains("mfra");
            }
            for (HashSet<String> track : tracks) {
                // && binds tighter than ||, so this reads: no stts, or neither stsz nor stz2, or
                // neither stco nor co64.
                if (!track.contains("stts") || !track.contains("stsz") && !track.contains("stz2")
                        || !track.contains("stco") && !track.contains("co64")) {
                    return true;
                }
            }
            // A moov with no trak at all also counts as lacking an index.
            return tracks.isEmpty();
        }
    }

    /** Adds the types of the boxes in [position, end) to found; each trak gets its own set. */
    private static void readBoxes(RandomAccessFile in, long position, long end, HashSet<String> found,
            ArrayList<HashSet<String>> tracks) throws IOException {
        // A box header needs 8 bytes for size and type; a shorter tail ends the walk.
        while (position + 8L <= end) {
            in.seek(position);
            // The size is unsigned 32-bit; the mask keeps sizes above 2 GiB positive.
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            // ISO-8859-1 maps each byte to exactly one char, so any four bytes make a four-char
            // name.
            String name = new String(type, StandardCharsets.ISO_8859_1);
            long header = 8L;
            // Size 1 means a 64-bit size follows the type. If those 8 bytes do not fit, size stays
            // 1 and the check below ends the walk.
            if (size == 1L && position + 16L <= end) {
                size = in.readLong();
                header = 16L;
            } else if (size == 0L) {
                // Size 0 means the box runs to the end of the enclosing range.
                size = end - position;
            }
            // Rejects sizes that would not advance (including negative 64-bit values) or that
            // overrun the parent; only this level's walk stops.
            if (size < header || size > end - position) {
                return;
            }
            found.add(name);
            if (name.equals("trak")) {
                HashSet<String> track = new HashSet<>();
                tracks.add(track);
                // A fresh set per trak, and the nested mdia/minf/stbl boxes pass it on, so their
                // sample tables land in that track's set.
                readBoxes(in, position + header, position + size, track, tracks);
            } else if (name.equals("moov") || name.equals("mdia") || name.equals("minf") || name.equals("stbl")) {
                // Containers other than trak pass found along, so the direct children of moov are
                // recorded alongside the top-level types.
                readBoxes(in, position + header, position + size, found, tracks);
            }
            position += size;
        }
    }

    /**
     * Remuxes every audio and video track of input into a regular MP4 output, calling check as it
     * goes, through the same extractor/muxer path as Mp4Remuxer.mergeTracks.
     */
    public static void makeSeekable(File input, File output, Function0 check) throws IOException {
        MediaExtractor probe = new MediaExtractor();
        ArrayList<Integer> indices = new ArrayList<>();
        try {
            probe.setDataSource(input.getPath());
            for (int index = 0; index < probe.getTrackCount(); index++) {
                String mime = probe.getTrackFormat(index).getString(MediaFormat.KEY_MIME);
                // Tracks without a mime type, or with any other type such as subtitles, are left
                // out of the output.
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    indices.add(index);
                }
            }
        } finally {
            // Released in finally, so the probe is freed even when setDataSource or a format
            // lookup throws.
            probe.release();
        }
        if (indices.isEmpty()) {
            // Fails before any track is opened or output written when nothing could be remuxed.
            throw new IOException("No audio or video track in " + input.getName());
        }
        ArrayList<InputTrack> tracks = new ArrayList<>();
        try {
            for (int index : indices) {
                tracks.add(Mp4Remuxer.openTrack(input, "", index));
            }
            Mp4Remuxer.remux(tracks, output, check);
        } finally {
            // Releases every track opened so far, also when an open or the remux throws partway.
            Mp4Remuxer.release(tracks);
        }
    }
}
