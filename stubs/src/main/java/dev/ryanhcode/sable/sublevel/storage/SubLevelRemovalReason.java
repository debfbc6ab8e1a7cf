// Stand-in for Sable's SubLevelRemovalReason (host: Sable): why a sub-level leaves its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED
}
