// Stand-in for a media library's subtitle timeline (player library piece): seek result, renderer and channel
// counts, and the items at a time.
package cues;

import java.util.List;

public interface CueTimeline {
    int getSeekResult(long timeUs);

    int getRendererCount();

    long getChannelCount(int index);

    List<?> getItems(long timeUs);
}
