// Stand-in for Sable's SableCompanion (host: Sable): answers the sub-level a player rides, or else
// the one whose top the player stands on (feet within half a block above it).
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerPlayer;

public class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    public SubLevelAccess getTrackingOrVehicleSubLevel(ServerPlayer player) {
        if (player.getVehicle() instanceof SubLevelAccess ridden) return ridden;
        for (ServerSubLevel sub : SubLevelContainer.getContainer(player.serverLevel()).getAllSubLevels()) {
            BoundingBox3dc box = sub.boundingBox();
            double feet = player.getY() - box.maxY();
            if (player.getX() >= box.minX() && player.getX() <= box.maxX() && player.getZ() >= box.minZ()
                    && player.getZ() <= box.maxZ() && feet >= 0 && feet <= 0.5) {
                return sub;
            }
        }
        return null;
    }
}
