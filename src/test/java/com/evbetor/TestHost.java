package com.evbetor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Loads the mod once per test JVM through the host's loader (side CLIENT), and makes worlds. */
public final class TestHost {
    public static final Path GAME_DIR = Path.of("target", "testgame");

    private static boolean loaded;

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

    /** A server on a new, empty world folder of that name. */
    public static MinecraftServer newServer(String world) {
        load();
        Path dir = GAME_DIR.resolve("saves").resolve(world);
        delete(dir);
        return server(dir);
    }

    public static MinecraftServer server(Path worldDir) {
        try {
            return new MinecraftServer(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
