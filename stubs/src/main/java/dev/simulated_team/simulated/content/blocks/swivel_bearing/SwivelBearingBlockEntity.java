// Stand-in for Simulated's SwivelBearingBlockEntity (host: Simulated): a bearing with the id of the
// sub-level mounted on it.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SwivelBearingBlockEntity extends BlockEntity {
    public static final String TYPE = "swivel_bearing";

    private final UUID subLevelID;

    public SwivelBearingBlockEntity(UUID subLevelID) {
        this.subLevelID = subLevelID;
    }

    public UUID getSubLevelID() {
        return subLevelID;
    }

    @Override
    public String typeName() {
        return TYPE;
    }

    @Override
    public void saveAdditional(CompoundTag tag) {
        tag.putString("sub_level", subLevelID.toString());
    }
}
