package app.media;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Media steps of a download that need the platform codecs.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Remuxes the first video track of video and the first audio track of audio into the MP4 out,
     * calling check as it goes.
     */
    public static void mergeTracks(File video, File audio, File out, Function0 check) {
        throw new UnsupportedOperationException(
                "Downloads: HLS sources, merging a video-only and an audio-only source, seek-index repair");
    }
}
