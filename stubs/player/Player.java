// Stand-in for the media player (player library piece): the state the stuck-playback pollers read.
package player;

import app.download.Timeline;

public abstract class Player {
    public PlaybackInfo playbackInfo = new PlaybackInfo();

    /** Brings playbackInfo up to date. */
    public abstract void refreshPlaybackInfo();

    public abstract boolean getPlayWhenReady();

    public abstract int getPlaybackState();

    public abstract Timeline getCurrentTimeline();

    public abstract int getCurrentPeriodIndex();

    public abstract int getCurrentAdGroupIndex();

    public abstract int getCurrentAdIndexInAdGroup();

    /** The current position in ms (the ad's while an ad plays). */
    public abstract long getContentPosition();

    /** The current duration in ms (the ad's while an ad plays). */
    public abstract long getContentDuration();

    /** Playing: state 3 (ready), play-when-ready set and playback not suppressed. */
    public boolean isReady() {
        refreshPlaybackInfo();
        return getPlaybackState() == 3 && getPlayWhenReady() && playbackInfo.suppressionReason == 0;
    }
}
