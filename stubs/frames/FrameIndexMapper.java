// Stand-in for a media-library seek map: microseconds to a frame (sample) index.
package frames;

public interface FrameIndexMapper {
    long toFrameIndex(long timeMicros);
}
