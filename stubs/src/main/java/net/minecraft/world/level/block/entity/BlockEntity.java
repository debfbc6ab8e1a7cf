// Stand-in for Minecraft's BlockEntity (host: Minecraft 1.21.1): extra data of a block (its chunk
// keys it by position), saved under a type name.
package net.minecraft.world.level.block.entity;

import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntity {
    /** The type name the plot saves this block entity under. */
    public abstract String typeName();

    public abstract void saveAdditional(CompoundTag tag);
}
