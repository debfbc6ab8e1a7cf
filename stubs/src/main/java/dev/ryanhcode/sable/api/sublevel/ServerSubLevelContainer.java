// Stand-in for Sable's ServerSubLevelContainer (host: Sable): the sub-levels of one server level;
// saved with the world and loaded back.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    /** A snapshot of the live sub-levels. */
    public List<ServerSubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    public ServerSubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    public ServerSubLevel allocateSubLevel(UUID id, double x, double y, double z) {
        ServerSubLevel sub = new ServerSubLevel(level, id);
        sub.logicalPose().position().set(x, y, z);
        subLevels.put(id, sub);
        return sub;
    }

    public void removeSubLevel(ServerSubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) != null) subLevel.setRemoved();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        subLevels.forEach((id, sub) -> tag.put(id.toString(), sub.save()));
        return tag;
    }

    public void load(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            allocateSubLevel(UUID.fromString(key), 0, 0, 0).load(tag.getCompound(key));
        }
    }
}
