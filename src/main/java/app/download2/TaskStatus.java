package app.download2;

import java.util.Locale;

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

    public final String value;

    TaskStatus(String value) {
        this.value = value;
    }

    /**
     * The status with this value, matched without regard to case (the constant name is accepted
     * too). It never throws: a missing or unknown value gives FAILED, a state the user can retry
     * or delete, because one bad entry must not discard the whole stored task list.
     */
    public static TaskStatus fromValue(String value) {
        if (value != null) {
            String text = value.trim();
            for (TaskStatus status : values()) {
                if (status.value.equalsIgnoreCase(text) || status.name().equalsIgnoreCase(text)) {
                    return status;
                }
            }
            // The American spelling of the cancelled state.
            if (text.toLowerCase(Locale.ROOT).equals("canceled")) {
                return CANCELLED;
            }
        }
        return FAILED;
    }
}
