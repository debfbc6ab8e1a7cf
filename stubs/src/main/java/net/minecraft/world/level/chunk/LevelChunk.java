// Stand-in for Minecraft's LevelChunk (host: Minecraft 1.21.1): the blocks and block entities of
// one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public Map<BlockPos, BlockState> getBlockStates() {
        return blocks;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** Places a block (AIR removes it); a block entity is kept only beside a block. */
    public void setBlockState(BlockPos pos, BlockState state, BlockEntity blockEntity) {
        blockEntities.remove(pos);
        if (state.isAir()) {
            blocks.remove(pos);
            return;
        }
        blocks.put(pos, state);
        if (blockEntity != null) blockEntities.put(pos, blockEntity);
    }
}
