// Stand-in for Sable's ClientSubLevel (host: Sable): the client's copy of a sub-level, with the
// data its chunked renderer draws from.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ClientSubLevel extends SubLevel {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final VanillaChunkedSubLevelRenderData renderData = new VanillaChunkedSubLevelRenderData(this);

    public ClientSubLevel(UUID id) {
        super(id);
    }

    @Override
    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }

    public VanillaChunkedSubLevelRenderData getRenderData() {
        return renderData;
    }
}
