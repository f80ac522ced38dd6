/*
 * Maps each StopMode ordinal to a case number, PAUSE 1, CANCEL 2, NONE 3; a constant missing at
 * runtime leaves its slot 0.
 */
package app.download2;

public abstract class StopModeMap {
    public static final int[] STOP_MODE_SWITCH_MAP;

    static {
        int[] iArr = new int[StopMode.values().length];
        try {
            iArr[StopMode.PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[StopMode.CANCEL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            iArr[StopMode.NONE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        STOP_MODE_SWITCH_MAP = iArr;
    }
}
