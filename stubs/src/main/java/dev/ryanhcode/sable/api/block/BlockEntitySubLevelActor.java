// Stand-in for Sable's BlockEntitySubLevelActor (host: Sable): a block entity that acts on other
// sub-levels and names the ones it depends on.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;

public interface BlockEntitySubLevelActor {
    Collection<SubLevel> sable$getConnectionDependencies();
}
