// Stand-in for the media player (player library piece): the state the stuck-playback pollers read, held in fields
// that the host (here a test) sets as playback goes on. Position and duration are the current ones, in ms (the
// ad's while an ad plays).
package player;

import app.download.Timeline;

public class Player {
    public PlaybackInfo playbackInfo = new PlaybackInfo();
    public boolean playWhenReady = true;
    public int playbackState = 3;
    public Timeline timeline;
    public int periodIndex;
    public int adGroupIndex = -1;
    public int adIndexInAdGroup = -1;
    public long position;
    public long duration = -9223372036854775807L;

    /** The real player checks here that it is called on its own thread; these fields are always current. */
    public void refreshPlaybackInfo() {
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentPeriodIndex() {
        return periodIndex;
    }

    public int getCurrentAdGroupIndex() {
        return adGroupIndex;
    }

    public int getCurrentAdIndexInAdGroup() {
        return adIndexInAdGroup;
    }

    public long getContentPosition() {
        return position;
    }

    public long getContentDuration() {
        return duration;
    }

    /** Playing: state 3 (ready), play-when-ready set and playback not suppressed. */
    public boolean isReady() {
        refreshPlaybackInfo();
        return getPlaybackState() == 3 && getPlayWhenReady() && playbackInfo.suppressionReason == 0;
    }
}
