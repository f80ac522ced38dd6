// Stand-in for Kotlin's read-only collection marker (kotlin.jvm.internal.markers.KMappedMarker), which it extends.
package markers;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface ReadOnlyCollection extends KMappedMarker {
}
