// Stand-in for Minecraft's ServerLevel (host: Minecraft 1.21.1): a server dimension with its
// players, its saved data and a game time that advances one a tick.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;

    public ServerLevel(ResourceKey<Level> dimension, Path dataDir, long gameTime) {
        super(dimension);
        this.dataStorage = new DimensionDataStorage(dataDir);
        this.gameTime = gameTime;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public void tickTime() {
        gameTime++;
    }
}
