// Stand-in for Minecraft's BlockEntity (host: Minecraft 1.21.1): extra data at a block position,
// saved under a type name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntity {
    private final BlockPos pos;

    protected BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** The type name the plot saves this block entity under. */
    public abstract String typeName();

    public abstract void saveAdditional(CompoundTag tag);
}
