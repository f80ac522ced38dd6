// Stand-in for the media player's analytics collector, built from a clock.
package player;

public class AnalyticsCollector {
    public final Clock clock;

    public AnalyticsCollector(Clock clock) {
        this.clock = clock;
    }
}
