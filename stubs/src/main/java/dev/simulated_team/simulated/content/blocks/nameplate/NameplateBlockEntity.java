// Stand-in for Simulated's NameplateBlockEntity (host: Simulated): the name written on a plate;
// writing it also names the sub-level the plate stands on (breaking the plate leaves that name).
package dev.simulated_team.simulated.content.blocks.nameplate;

import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class NameplateBlockEntity extends BlockEntity {
    public static final String TYPE = "nameplate";

    private final SubLevel subLevel;
    private String name;

    public NameplateBlockEntity(SubLevel subLevel, String name) {
        this.subLevel = subLevel;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Edits the plate: the text and the sub-level's name. */
    public void setName(String name) {
        this.name = name;
        subLevel.setName(name);
    }

    @Override
    public String typeName() {
        return TYPE;
    }

    @Override
    public void saveAdditional(CompoundTag tag) {
        tag.putString("name", name);
    }
}
