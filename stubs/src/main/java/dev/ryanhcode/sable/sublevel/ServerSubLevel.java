// Stand-in for Sable's ServerSubLevel (host: Sable): a sub-level on the server, with its level,
// its plot of chunks and its mass tracker; saved with the world.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private final ServerLevelPlot plot = new ServerLevelPlot(this);
    private final MassTracker massTracker = new MassTracker(this);

    public ServerSubLevel(ServerLevel level, UUID id) {
        super(id);
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    @Override
    public Map<BlockPos, BlockState> getBlocks() {
        return plot.getBlocks();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (getName() != null) tag.putString("Name", getName());
        var p = logicalPose().position();
        var q = logicalPose().orientation();
        double[] pose = {p.x, p.y, p.z, q.x, q.y, q.z, q.w};
        for (int i = 0; i < pose.length; i++) tag.putDouble("Pose" + i, pose[i]);
        tag.put("Plot", plot.save());
        return tag;
    }

    /** Restores the name and pose, then places the saved blocks through {@link ServerLevelPlot#load}. */
    public void load(CompoundTag tag) {
        if (tag.contains("Name")) setName(tag.getString("Name"));
        logicalPose().position().set(tag.getDouble("Pose0"), tag.getDouble("Pose1"), tag.getDouble("Pose2"));
        logicalPose().orientation().set(tag.getDouble("Pose3"), tag.getDouble("Pose4"), tag.getDouble("Pose5"), tag.getDouble("Pose6"));
        plot.load(tag.getCompound("Plot"));
    }
}
