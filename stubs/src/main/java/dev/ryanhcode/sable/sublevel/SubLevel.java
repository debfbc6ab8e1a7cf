// Stand-in for Sable's SubLevel (host: Sable): a physics structure with an id, a name, a logical
// pose, its blocks (in plot coordinates) and a removed flag. Its bounding box is that of its blocks
// moved by the pose's position (a block at p fills p to p + 1 on each axis; orientation left out).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SubLevel implements SubLevelAccess {
    private final UUID id;
    private final Pose3d pose = new Pose3d();
    private String name;
    private boolean removed;

    protected SubLevel(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved() {
        removed = true;
    }

    public abstract Map<BlockPos, BlockState> getBlocks();

    public BoundingBox3dc boundingBox() {
        int[] min = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] max = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos p : getBlocks().keySet()) {
            min[0] = Math.min(min[0], p.x());
            min[1] = Math.min(min[1], p.y());
            min[2] = Math.min(min[2], p.z());
            max[0] = Math.max(max[0], p.x() + 1);
            max[1] = Math.max(max[1], p.y() + 1);
            max[2] = Math.max(max[2], p.z() + 1);
        }
        if (min[0] > max[0]) min = max = new int[3];
        var at = pose.position();
        return new BoundingBox3d(at.x + min[0], at.y + min[1], at.z + min[2], at.x + max[0], at.y + max[1], at.z + max[2]);
    }
}
