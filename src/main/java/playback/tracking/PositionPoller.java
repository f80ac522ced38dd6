/*
 * Detects playback that is ready but whose position does not change, and dispatches a stuck-player
 * error with code 1003 after intervalMs. The period UID, ad indices and period-relative content
 * position form one snapshot; any difference starts a new window and schedules message 2.
 */
package playback.tracking;

import android.os.SystemClock;

import app.download.Period;
import app.download.Timeline;

import player.PlaybackException;
import player.Player;

import java.util.Objects;

/** 播放中位置长时间不变时，上报超时错误。 */
public final class PositionPoller {
    public final PlayerHolder playerHolder;
    public final int intervalMs;
    public boolean started;
    public long lastCheckMs;
    public Object periodUid;
    public int adGroupIndex;
    public int adIndex;
    public long positionUs;

    public PositionPoller(PlayerHolder playerHolder, int intervalMs) {
        this.playerHolder = playerHolder;
        this.intervalMs = intervalMs;
    }

    public void poll() {
        PlayerHolder holder = playerHolder;
        PollScheduler controller = holder.pollScheduler;
        Player player = holder.player;
        // When the player is not ready, any open window ends and tracking resets.
        if (!player.isReady()) {
            if (started) controller.update(2);
            started = false;
            return;
        }
        Timeline timeline = player.getCurrentTimeline();
        Object currentUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.getCurrentPeriodIndex());
        int currentGroup = player.getCurrentAdGroupIndex();
        int currentAd = player.getCurrentAdIndexInAdGroup();
        long currentPositionUs = player.getContentPosition();
        // Only content positions are offset by the period's start in the window; ad positions are
        // compared as read.
        if (currentUid != null && currentGroup == -1) {
            Period period = timeline.getPeriodByUid(currentUid, holder.period);
            currentPositionUs -= Util.usToMs(period.positionInWindowUs);
        }
        long nowMs = SystemClock.elapsedRealtime();
        // With interval 5000, a snapshot at 1000 holding position 30000 and a poll at 6000 still
        // at 30000, 5000 reaches the interval and the error is sent. This branch schedules
        // nothing.
        if (started
            && Objects.equals(currentUid, periodUid)
            && currentGroup == adGroupIndex
            && currentAd == adIndex
            && currentPositionUs == positionUs) {
            if (nowMs - lastCheckMs >= intervalMs) {
                // 超过间隔仍无进展，以错误码 1003 上报
                holder.eventDispatcher.listener.dispatch(new PlaybackException(2, new StuckPlayerException(2, intervalMs), 1003));
            }
            return;
        }
        started = true;
        lastCheckMs = nowMs;
        periodUid = currentUid;
        adGroupIndex = currentGroup;
        adIndex = currentAd;
        positionUs = currentPositionUs;
        controller.update(2);
        controller.handler.sendEmptyMessageDelayed(2, intervalMs);
    }
}
