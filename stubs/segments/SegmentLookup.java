// Stand-in for a media library's segment index (player library piece).
package segments;

import manifest.UriRange;

public interface SegmentLookup {
    long queryDuration(long timeUs, long periodDurationUs);

    long getPosition(long segmentNum);

    long getDelay(long segmentNum, long periodDurationUs);

    long getSize(long segmentNum, long periodDurationUs);

    long getOffset(long segmentNum, long periodDurationUs);

    long getMaxTime(long segmentNum, long periodDurationUs);

    UriRange getTimeline(long segmentNum);

    boolean isReady();

    long getStartTime();

    long getLimit(long periodDurationUs);
}
