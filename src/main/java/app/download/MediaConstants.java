package app.download;

import java.util.UUID;

/** Media constants. */
public final class MediaConstants {
    /** The nil UUID, used where no DRM scheme is named. */
    public static final UUID DEFAULT_UUID = new UUID(0L, 0L);

    /**
     * Holds constants only, so it is never instantiated.
     */
    private MediaConstants() {
    }
}
