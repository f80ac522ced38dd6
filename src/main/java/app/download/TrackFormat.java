package app.download;

/** A track's format; only its DRM data is read. */
public final class TrackFormat {
    public final Object drmData;

    /**
     * drmData is stored as given, with no copy or check.
     */
    public TrackFormat(Object drmData) {
        this.drmData = drmData;
    }
}
