package app.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.download2.InputTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Media steps of a download that need the platform codecs.
 */
public final class Mp4Remuxer {
    private Mp4Remuxer() {
    }

    /**
     * Remuxes the first video track of video and the first audio track of audio into the MP4 out,
     * calling check as it goes. A part without the needed track, or one the platform cannot read
     * or mux, throws IllegalArgumentException without a message, which the task shows as "this
     * media format can't be merged on this device".
     */
    public static void mergeTracks(File video, File audio, File out, Function0 check) throws IOException {
        ArrayList<InputTrack> tracks = new ArrayList<>();
        // Filled as tracks open, so release frees exactly the opened extractors even when the
        // audio open or the remux throws.
        try {
            // List order here is the order remux adds tracks to the muxer.
            tracks.add(openTrack(video, "video/", 0));
            tracks.add(openTrack(audio, "audio/", 0));
            remux(tracks, out, check);
        } finally {
            release(tracks);
        }
    }

    /**
     * Opens file in its own extractor and selects the index-th track whose MIME type starts with
     * mimePrefix ("" for any). One extractor per track lets several tracks of one file be read
     * side by side. Throws IllegalArgumentException without a message when there is no such track.
     */
    public static InputTrack openTrack(File file, String mimePrefix, int index) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getPath());
            for (int track = 0; track < extractor.getTrackCount(); track++) {
                MediaFormat format = extractor.getTrackFormat(track);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // index counts down only on matching tracks. With "audio/", index 1 selects the
                // second audio track.
                if (mime != null && mime.startsWith(mimePrefix) && index-- == 0) {
                    extractor.selectTrack(track);
                    return new InputTrack(extractor, format);
                }
            }
        } catch (IOException | RuntimeException e) {
            // The caller never receives this extractor, so it is released here. The cause is kept.
            extractor.release();
            throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
        }
        // No matching track: nothing returns the extractor, so it is released here too.
        extractor.release();
        throw new IllegalArgumentException();
    }

    /**
     * Writes the tracks' samples into the MP4 out, always taking the track whose next sample has
     * the smallest presentation time, mapping SAMPLE_FLAG_SYNC to BUFFER_FLAG_KEY_FRAME and calling
     * check before each sample. hasSample is cleared at a track's end. out is deleted on failure.
     */
    public static void remux(List<InputTrack> tracks, File out, Function0 check) throws IOException {
        MediaMuxer muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean finished = false;
        try {
            // At least 1 MiB, raised to the largest KEY_MAX_INPUT_SIZE any track declares, so a
            // sample within that size fits.
            int bufferSize = 1 << 20;
            for (InputTrack track : tracks) {
                try {
                    track.outputTrack = muxer.addTrack(track.format);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    // A format the muxer rejects reaches the caller like a missing track: a
                    // messageless IllegalArgumentException.
                    throw (IllegalArgumentException) new IllegalArgumentException().initCause(e);
                }
                if (track.format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, track.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                if (track.format.containsKey(MediaFormat.KEY_ROTATION)) {
                    // When several tracks carry KEY_ROTATION, the last one's value is the hint.
                    muxer.setOrientationHint(track.format.getInteger(MediaFormat.KEY_ROTATION));
                }
            }
            // Tracks can only be added before start, so every addTrack runs first.
            muxer.start();
            // Direct buffer, allocated once and cleared before every sample.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                check.invoke();
                InputTrack next = null;
                for (InputTrack track : tracks) {
                    // Strict less-than keeps the earlier track in the list on equal times.
                    if (track.hasSample && (next == null
                            || track.extractor.getSampleTime() < next.extractor.getSampleTime())) {
                        next = track;
                    }
                }
                // Ends only when every track has run out.
                if (next == null) {
                    break;
                }
                buffer.clear();
                int size = next.extractor.readSampleData(buffer, 0);
                // A negative size ends that track. The loop then picks among the rest.
                if (size < 0) {
                    next.hasSample = false;
                    continue;
                }
                boolean sync = (next.extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                // A negative presentation time is written as 0.
                info.set(0, size, Math.max(0L, next.extractor.getSampleTime()),
                        sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(next.outputTrack, buffer, info);
                // advance returns false after the last sample, retiring the track without another
                // read.
                next.hasSample = next.extractor.advance();
            }
            muxer.stop();
            // Set only after stop succeeds, so a failure in stop also deletes out.
            finished = true;
        } finally {
            try {
                // A release error is ignored, so it cannot replace the original exception or undo
                // a finished file.
                muxer.release();
            } catch (Throwable ignored) {
            }
            if (!finished) {
                out.delete();
            }
        }
    }

    /** Releases the tracks' extractors. */
    public static void release(List<InputTrack> tracks) {
        for (InputTrack track : tracks) {
            try {
                // Each extractor is released even if an earlier release throws.
                track.extractor.release();
            } catch (Throwable ignored) {
            }
        }
    }
}
