/*
 * Predicate that keeps download sources whose smaller known dimension does not exceed the limit,
 * returned as a Boolean.
 */
package app.download2;

import kotlin.jvm.functions.Function1;

public final class MinLimitFilter implements Function1 {

    public final int limit;

    public MinLimitFilter(int i) {
        this.limit = i;
    }

    // Uses the smaller positive dimension; sources without a known size always pass.
    @Override
    public final Object invoke(Object obj) {
        DownloadSource downloadSource = (DownloadSource) obj;
        Integer num = downloadSource.width;
        if (!(num != null && num.intValue() > 0)) {
            num = null;
        }
        Integer num2 = downloadSource.height;
        if (!(num2 != null && num2.intValue() > 0)) {
            num2 = null;
        }
        // Example with limit 1080: 1920x1080 gives 1080 and passes, and 2560x1440 gives 1440 and
        // fails. Width 0 with height 720 gives 720, because non-positive sizes were turned into
        // null above.
        int intValue = (num == null || num2 == null) ? num2 != null ? num2.intValue() : num != null ? num.intValue() : 0 : Math.min(num.intValue(), num2.intValue());
        return Boolean.valueOf(intValue == 0 || intValue <= this.limit);
    }
}
