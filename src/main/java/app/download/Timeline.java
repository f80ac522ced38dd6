package app.download;

/** A player's timeline of periods. */
public abstract class Timeline {
    public abstract boolean isEmpty();

    public abstract Object getUidOfPeriod(int periodIndex);

    /** Fills the given period with the data of the period with that uid, and returns it. */
    public abstract Period getPeriodByUid(Object uid, Period period);
}
