// Stand-in for Minecraft's server (host: Minecraft 1.21.1): one overworld level in a world folder.
// On start it loads the server configs, the game time and the sub-levels, and posts
// RegisterCommandsEvent; each tick advances the game time and posts LevelTickEvent.Post; typed
// lines run through the command dispatcher; on stop the world is saved, then ServerStoppedEvent.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class MinecraftServer {
    private final Path levelFile;
    private final ServerLevel overworld;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public MinecraftServer(Path worldDir) throws IOException {
        ModLoader.loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        levelFile = worldDir.resolve("level.dat");
        CompoundTag saved = Files.exists(levelFile) ? CompoundTag.read(levelFile) : new CompoundTag();
        overworld = new ServerLevel(Level.OVERWORLD, worldDir.resolve("data"), saved.getLong("Time"));
        SubLevelContainer.getContainer(overworld).load(saved.getCompound("SubLevels"));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void tick() {
        overworld.tickTime();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(overworld));
    }

    public ServerPlayer addPlayer(String name, int permissionLevel, Connection connection) {
        ServerPlayer player = new ServerPlayer(overworld, name, permissionLevel, connection);
        overworld.players().add(player);
        return player;
    }

    /** The console: permission level 4. */
    public CommandSourceStack createCommandSourceStack(PrintStream output) {
        return new CommandSourceStack(overworld, 4, output);
    }

    /** Runs a typed line (a leading slash is optional); a syntax error is reported to the source. */
    public int runCommand(String line, CommandSourceStack source) {
        try {
            return commands.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    public void saveAll() throws IOException {
        CompoundTag saved = new CompoundTag();
        saved.putLong("Time", overworld.getGameTime());
        saved.put("SubLevels", SubLevelContainer.getContainer(overworld).save());
        saved.write(levelFile);
        overworld.getDataStorage().save();
    }

    public void stop() throws IOException {
        saveAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}
