// Stand-in for Sable's ServerLevelPlot (host: Sable): the chunks that hold a sub-level's blocks and
// block entities. Every block placed or broken goes through onBlockChange; load restores a saved
// plot by placing its blocks the same way.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.SubLevelActorBlockEntity;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevelPlot {
    private final ServerSubLevel subLevel;
    private final Map<Long, PlotChunkHolder> chunks = new LinkedHashMap<>();
    // The block entity that goes with the block onBlockChange is about to place.
    private BlockEntity pendingBlockEntity;

    public ServerLevelPlot(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public ServerSubLevel getSubLevel() {
        return subLevel;
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        return chunks.values();
    }

    public Map<BlockPos, BlockState> getBlocks() {
        Map<BlockPos, BlockState> all = new HashMap<>();
        for (PlotChunkHolder holder : chunks.values()) all.putAll(holder.getChunk().getBlockStates());
        return all;
    }

    /** Places a block with its block entity (or none); AIR breaks the block there. */
    public void setBlock(BlockPos pos, BlockState state, BlockEntity blockEntity) {
        pendingBlockEntity = blockEntity;
        onBlockChange(pos, state);
    }

    public void onBlockChange(BlockPos pos, BlockState state) {
        long key = ((long) (pos.x() >> 4) << 32) | ((pos.z() >> 4) & 0xFFFFFFFFL);
        chunks.computeIfAbsent(key, k -> new PlotChunkHolder()).getChunk().setBlockState(pos, state, pendingBlockEntity);
        pendingBlockEntity = null;
    }

    public CompoundTag save() {
        CompoundTag blocks = new CompoundTag();
        for (PlotChunkHolder holder : chunks.values()) {
            holder.getChunk().getBlockStates().forEach((pos, state) -> {
                CompoundTag b = new CompoundTag();
                b.putLong("x", pos.x());
                b.putLong("y", pos.y());
                b.putLong("z", pos.z());
                b.putString("block", state.name());
                b.putLong("rgb", state.rgb());
                b.putString("layer", state.layer());
                BlockEntity be = holder.getChunk().getBlockEntities().get(pos);
                if (be != null) {
                    CompoundTag data = new CompoundTag();
                    data.putString("type", be.typeName());
                    be.saveAdditional(data);
                    b.put("BlockEntity", data);
                }
                blocks.put(Integer.toString(blocks.getAllKeys().size()), b);
            });
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Blocks", blocks);
        return tag;
    }

    public void load(CompoundTag tag) {
        CompoundTag blocks = tag.getCompound("Blocks");
        for (String key : blocks.getAllKeys()) {
            CompoundTag b = blocks.getCompound(key);
            BlockPos pos = new BlockPos((int) b.getLong("x"), (int) b.getLong("y"), (int) b.getLong("z"));
            BlockState state = new BlockState(b.getString("block"), (int) b.getLong("rgb"), b.getString("layer"));
            setBlock(pos, state, loadBlockEntity(b.getCompound("BlockEntity")));
        }
    }

    // The stand-in's block entity types, by the name each saves under.
    private BlockEntity loadBlockEntity(CompoundTag data) {
        return switch (data.getString("type")) {
            case NameplateBlockEntity.TYPE -> new NameplateBlockEntity(subLevel, data.getString("name"));
            case SwivelBearingBlockEntity.TYPE -> new SwivelBearingBlockEntity(UUID.fromString(data.getString("sub_level")));
            case SubLevelActorBlockEntity.TYPE -> SubLevelActorBlockEntity.load(subLevel, data);
            default -> null;
        };
    }
}
