/*
 * Detects playback that has reached the end of the current period or ad yet does not move on, and
 * dispatches a stuck-player error with code 1003 after intervalMs. Before the end, it schedules
 * message 3 for when the end is due at the current speed. At the end, the period UID and ad
 * indices together identify one tracking window.
 */
package playback.tracking;

import android.os.SystemClock;

import app.download.Period;
import app.download.Timeline;

import player.PlaybackException;
import player.Player;

import java.util.Objects;

/** 播放位置已到达时长却迟迟未结束时，上报超时错误。 */
public final class PeriodPoller {
    public final PlayerHolder playerHolder;
    public final int intervalMs;
    public boolean started;
    public long lastCheckMs;
    public Object periodUid;
    public int adGroupIndex;
    public int adIndex;

    public PeriodPoller(PlayerHolder playerHolder, int intervalMs) {
        this.playerHolder = playerHolder;
        this.intervalMs = intervalMs;
    }

    public void poll() {
        PlayerHolder holder = playerHolder;
        Period period = holder.period;
        PollScheduler controller = holder.pollScheduler;
        Player player = holder.player;
        Timeline timeline = player.getCurrentTimeline();
        Object currentUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.getCurrentPeriodIndex());
        int currentGroup = player.getCurrentAdGroupIndex();
        int currentAd = player.getCurrentAdIndexInAdGroup();
        long currentPositionUs = player.getContentPosition();
        // During an ad, the content duration is used; with no period UID, the duration stays
        // unknown. Otherwise the period is read into the holder's reused Period, and its start in
        // the window is subtracted so the position is period-relative.
        long durationUs;
        // -9223372036854775807L 表示时长未知
        if (currentUid == null || currentGroup != -1) {
            durationUs = currentGroup != -1 ? player.getContentDuration() : -9223372036854775807L;
        } else {
            timeline.getPeriodByUid(currentUid, period);
            currentPositionUs -= Util.usToMs(period.positionInWindowUs);
            durationUs = Util.usToMs(period.durationUs);
        }
        if (!player.isReady() || durationUs == -9223372036854775807L || currentPositionUs < durationUs) {
            controller.update(3);
            if (player.isReady() && durationUs != -9223372036854775807L) {
                player.refreshPlaybackInfo();
                // The delay is the remaining time divided by playback speed, rounded up: 2000
                // remaining at speed 2.0 gives 1000.
                int delay = (int)Math.ceil((durationUs - currentPositionUs) / player.playbackInfo.playbackParameters.speed);
                controller.handler.sendEmptyMessageDelayed(3, delay);
            }
            started = false;
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // For the same period and ad as at the window start, the error is sent once intervalMs has
        // passed, without rescheduling.
        if (started
            && Objects.equals(currentUid, periodUid)
            && currentGroup == adGroupIndex
            && currentAd == adIndex) {
            if (nowMs - lastCheckMs >= intervalMs) {
                // 超过间隔仍未结束，以错误码 1003 上报
                holder.eventDispatcher.listener.dispatch(new PlaybackException(2, new StuckPlayerException(3, intervalMs), 1003));
            }
            return;
        }
        started = true;
        lastCheckMs = nowMs;
        periodUid = currentUid;
        adGroupIndex = currentGroup;
        adIndex = currentAd;
        controller.update(3);
        controller.handler.sendEmptyMessageDelayed(3, intervalMs);
    }
}
