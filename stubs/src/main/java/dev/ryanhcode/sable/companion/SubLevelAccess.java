// Stand-in for Sable's SubLevelAccess (host: Sable): read access to a sub-level's id.
package dev.ryanhcode.sable.companion;

import java.util.UUID;

public interface SubLevelAccess {
    UUID getUniqueId();
}
