// Stand-in for the Flutter engine's view-tree visitor predicate.
package views;

import android.view.View;

public interface ViewMatcher {
    boolean matchesAnyClass(View view);
}
