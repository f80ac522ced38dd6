package app.document;

/**
 * Identifies one queue entry (a media-player period id); only compared and passed through here.
 */
public class PeriodId {
}
