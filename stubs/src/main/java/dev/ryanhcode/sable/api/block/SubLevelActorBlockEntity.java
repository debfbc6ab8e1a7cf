// Stand-in for a block entity of the host (Sable) that acts on other sub-levels, such as a rope or
// joint end: it keeps the ids of the sub-levels it is connected to and answers them as its
// connection dependencies.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SubLevelActorBlockEntity extends BlockEntity implements BlockEntitySubLevelActor {
    public static final String TYPE = "actor";

    private final ServerSubLevel owner;
    private final List<UUID> connected;

    public SubLevelActorBlockEntity(ServerSubLevel owner, List<UUID> connected) {
        this.owner = owner;
        this.connected = connected;
    }

    @Override
    public Collection<SubLevel> sable$getConnectionDependencies() {
        List<SubLevel> out = new ArrayList<>();
        var container = SubLevelContainer.getContainer(owner.getLevel());
        for (UUID id : connected) out.add(container.getSubLevel(id));
        out.removeIf(Objects::isNull);
        return out;
    }

    @Override
    public String typeName() {
        return TYPE;
    }

    @Override
    public void saveAdditional(CompoundTag tag) {
        tag.putString("connected", String.join(",", connected.stream().map(UUID::toString).toList()));
    }

    public static SubLevelActorBlockEntity load(ServerSubLevel owner, CompoundTag tag) {
        List<UUID> ids = new ArrayList<>();
        for (String s : tag.getString("connected").split(",")) if (!s.isEmpty()) ids.add(UUID.fromString(s));
        return new SubLevelActorBlockEntity(owner, ids);
    }
}
