package app.download2;


/**
 * State of a download task. value is the text stored in the task JSON and sent to Dart.
 */
public enum TaskStatus {
    QUEUED("queued"),
    DOWNLOADING("downloading"),
    MERGING("merging"),
    PAUSED("paused"),
    COMPLETED("completed"),
    FAILED("failed"),
    CANCELLED("cancelled");

    /**
     * These are the stored texts. Renaming one makes tasks stored under the old text load as
     * FAILED.
     */
    public final String value;

    TaskStatus(String value) {
        this.value = value;
    }

    /**
     * The status with this value. It never throws: an unknown value gives FAILED, a state the user
     * can retry or delete, because one bad entry must not discard the whole stored task list.
     */
    public static TaskStatus fromValue(String value) {
        for (TaskStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        // A null value also lands here, since equals(null) is false.
        return FAILED;
    }
}
