/*
 * Watches whether playback that should run stays suppressed for one unchanged reason, and
 * dispatches a stuck-player error with code 1003 once that lasts intervalMs. Each poll either
 * resets tracking, opens a new window or checks the current one.
 */
package playback.tracking;

import android.os.SystemClock;

import player.PlaybackException;
import player.Player;

/** 想要播放但播放长时间被抑制时，上报超时错误。 */
public final class BufferingPoller {
    public final PlayerHolder playerHolder;
    public final int intervalMs;
    public boolean started;
    public long lastCheckMs;
    public int suppressionReason;

    public BufferingPoller(PlayerHolder playerHolder, int intervalMs) {
        this.playerHolder = playerHolder;
        this.intervalMs = intervalMs;
    }

    public void poll() {
        PlayerHolder holder = playerHolder;
        PollScheduler controller = holder.pollScheduler;
        Player player = holder.player;
        player.refreshPlaybackInfo();
        int currentReason = player.playbackInfo.suppressionReason;
        // canPlay is false when play-when-ready is off, the state is 1 or 4, or the reason is 0 or
        // 1.
        boolean canPlay = player.getPlayWhenReady()
            && player.getPlaybackState() != 1
            && player.getPlaybackState() != 4
            && currentReason != 0
            && currentReason != 1;
        if (!canPlay) {
            if (started) controller.update(4);
            started = false;
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        // With interval 10000, a window opened at 5000 and a poll at 15000 with the same reason,
        // 10000 reaches the interval and the error is sent. This branch schedules nothing.
        if (started && currentReason == suppressionReason) {
            if (nowMs - lastCheckMs >= intervalMs) {
                // 超过间隔仍被抑制，以错误码 1003 上报
                holder.eventDispatcher.listener.dispatch(new PlaybackException(2, new StuckPlayerException(4, intervalMs), 1003));
            }
            return;
        }
        // A new or changed reason restarts the window and schedules message 4 after intervalMs.
        started = true;
        lastCheckMs = nowMs;
        suppressionReason = currentReason;
        controller.update(4);
        controller.handler.sendEmptyMessageDelayed(4, intervalMs);
    }
}
