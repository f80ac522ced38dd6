package app.download;

/** A period of a timeline, filled in by Timeline.getPeriodByUid; times in microseconds. */
public final class Period {
    public long positionInWindowUs;
    /**
     * Microseconds, like positionInWindowUs, so 1 s is 1,000,000.
     */
    public long durationUs;
}
