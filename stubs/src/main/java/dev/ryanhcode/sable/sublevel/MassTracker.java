// Stand-in for Sable's mass tracker (host: Sable): a sub-level's mass, 1.0 kpg a block.
package dev.ryanhcode.sable.sublevel;

public class MassTracker {
    private final SubLevel subLevel;

    public MassTracker(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public double getMass() {
        return subLevel.getBlocks().size();
    }
}
