package app.webview;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Two-way map between the identifiers Dart uses and the native objects they stand for. Objects
 * are matched by identity, not equals.
 */
public final class InstanceManager {
    private final Map<Long, Object> instances = new HashMap<>();
    /**
     * Identity keys mean two equal but distinct objects get separate identifiers.
     */
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();
    /** Identifiers the host hands out start here; Dart picks its own below it. */
    private long nextHostIdentifier = 65536;

    /**
     * A second object under an identifier already in use is refused. The same object may be added
     * again under a new identifier; it is then found under the newest one.
     */
    public synchronized void addInstance(long identifier, Object instance) {
        // Only the identifier is checked; the object itself may already be registered.
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Instance with identifier " + identifier + " already exists.");
        }
        instances.put(identifier, instance);
        // Replaces any older identifier for this object, but the old identifier still resolves to
        // it through instances.
        identifiers.put(instance, identifier);
    }

    public synchronized boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }

    public synchronized Object getInstance(long identifier) {
        return instances.get(identifier);
    }

    public synchronized Long getIdentifierForStrongReference(Object instance) {
        return identifiers.get(instance);
    }

    /** Adds an object the host created and returns the new identifier Dart is to use for it. */
    public synchronized long addHostCreatedInstance(Object instance) {
        // Counts up from 65536 and never reuses a value, even after remove.
        long identifier = nextHostIdentifier++;
        addInstance(identifier, instance);
        return identifier;
    }

    /** Forgets the instance under the identifier and returns it (null when there was none). */
    public synchronized Object remove(long identifier) {
        Object instance = instances.remove(identifier);
        // Drops the reverse entry only when it points at this identifier, so an object re-added
        // under a newer one stays found.
        if (instance != null && Long.valueOf(identifier).equals(identifiers.get(instance))) {
            identifiers.remove(instance);
        }
        return instance;
    }
}
