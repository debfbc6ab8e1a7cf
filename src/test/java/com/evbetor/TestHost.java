package com.evbetor;

import com.evbetor.client.ClientFadeCache;
import com.evbetor.fade.FadeEntry;
import com.evbetor.fade.FadeManager;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Loads the mod once per test JVM through the host's loader (side CLIENT), and makes worlds. */
public final class TestHost {
    public static final Path GAME_DIR = Path.of("target", "testgame");

    private static boolean loaded;
    private static MinecraftServer current;
    private static Minecraft client;

    public static synchronized void load() {
        if (loaded) return;
        try {
            delete(GAME_DIR);
            ModLoader.load(Dist.CLIENT, GAME_DIR);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        loaded = true;
    }

    /** A server on a new, empty world folder of that name, checking every tick; the last one stops. */
    public static MinecraftServer newServer(String world) {
        load();
        Path dir = GAME_DIR.resolve("saves").resolve(world);
        delete(dir);
        MinecraftServer server = server(dir);
        EvbeTorConfig.CHECK_INTERVAL_TICKS.set(1);
        return server;
    }

    /** Stops the running server (saving its world) and starts one on that folder. */
    public static MinecraftServer server(Path worldDir) {
        try {
            if (current != null) current.stop();
            return current = new MinecraftServer(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void stop() throws IOException {
        current.stop();
        current = null;
    }

    /** The one client window of the test run (hidden), its fade cache emptied. */
    public static Minecraft client() {
        if (client == null) client = new Minecraft(256, 128, false);
        ClientFadeCache.clear();
        return client;
    }

    /** A sub-level of blocks in a row along x, from (x, y, 0). */
    public static ServerSubLevel box(MinecraftServer server, double x, double y, int blocks, BlockState block) {
        ServerSubLevel sub = SubLevelContainer.getContainer(server.overworld()).allocateSubLevel(UUID.randomUUID(), x, y, 0);
        for (int i = 0; i < blocks; i++) sub.getPlot().setBlock(new BlockPos(i, 0, 0), block, null);
        return sub;
    }

    public static void tick(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            if (client != null) client.tick();
        }
    }

    /** The /fade list entry of a sub-level, or null when it is gone. */
    public static FadeEntry entry(MinecraftServer server, ServerSubLevel sub) {
        ServerLevel level = server.overworld();
        return FadeManager.get(level).collect(level).stream().filter(e -> e.id().equals(sub.getUniqueId())).findFirst().orElse(null);
    }

    /** Runs the action and returns what it wrote to standard error, where the log goes. */
    public static String captureLog(Runnable action) {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void delete(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestHost() {
    }
}
