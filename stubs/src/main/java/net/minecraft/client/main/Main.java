// Stand-in for Minecraft's start (host: Minecraft 1.21.1 with NeoForge, Sable and Simulated): an
// integrated server and client in one process. Loads the mods, opens (or creates) the world
// <gameDir>/saves/world, joins it as an operator, and then 20 times a second ticks the server and
// the client, runs each line typed on standard input as a console command and draws a frame.
// "stop" (or the end of input) saves the world and the configs and exits.
package net.minecraft.client.main;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

public final class Main {
    private static final BlockState PLANKS = new BlockState("oak_planks", 0xC8A064, "solid");
    private static final BlockState STONE = new BlockState("stone", 0x909090, "solid");
    private static final BlockState GLASS = new BlockState("glass", 0x80C0FF, "translucent");
    private static final BlockState IRON = new BlockState("iron_block", 0xE0E0E0, "solid");

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Path world = gameDir.resolve("saves").resolve("world");
        ModLoader.load(Dist.CLIENT, gameDir);
        boolean fresh = !Files.exists(world.resolve("level.dat"));
        MinecraftServer server = new MinecraftServer(world);
        if (fresh) createExampleWorld(SubLevelContainer.getContainer(server.overworld()));
        Minecraft client = new Minecraft(640, 360, true);
        client.join(server, "Dev", 4).setPos(8, 80, -8);
        CommandSourceStack console = server.createCommandSourceStack(System.out);
        System.out.println((fresh ? "Created" : "Loaded") + " " + world + " at game time " + server.overworld().getGameTime());

        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
                // end of input stops the game like "stop"
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        for (long next = System.nanoTime(); !client.shouldClose(); next += 50_000_000L) {
            server.tick();
            client.tick();
            client.render(8, 66, 0);
            client.swapBuffers();
            String line = lines.poll();
            if ("stop".equals(line) || "/stop".equals(line)) break;
            if (line != null && !line.isEmpty()) {
                System.out.println("> " + line);
                server.runCommand(line, console);
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
        server.stop();
        ModLoader.saveConfigs();
        client.disconnect();
        System.out.println("Saved " + world + " at game time " + server.overworld().getGameTime());
        System.exit(0);
    }

    // Plain ones, one named by a nameplate, a heavy one, one on a swivel bearing of the named one and
    // one parked inside the named one's hangar.
    private static void createExampleWorld(ServerSubLevelContainer container) {
        box(container, "Raft", -20, 60, 4, 1, STONE);
        box(container, "Cart", -12, 60, 3, 2, PLANKS);
        box(container, "Glider", -6, 70, 3, 1, GLASS);
        ServerSubLevel named = box(container, null, 2, 60, 10, 6, PLANKS);
        ServerSubLevel mounted = box(container, "Crane", 4, 70, 2, 3, IRON);
        box(container, "Boat", 6, 62, 2, 1, STONE);
        box(container, "Anvil pile", 18, 60, 9, 8, IRON);
        named.getPlot().setBlock(new BlockPos(0, 0, 0), IRON, new SwivelBearingBlockEntity(mounted.getUniqueId()));
        NameplateBlockEntity plate = new NameplateBlockEntity(named, "");
        named.getPlot().setBlock(new BlockPos(9, 5, 0), PLANKS, plate);
        plate.setName("Flagship");
    }

    private static ServerSubLevel box(ServerSubLevelContainer container, String name, int x, int y, int width, int height, BlockState block) {
        ServerSubLevel sub = container.allocateSubLevel(UUID.randomUUID(), x, y, 0);
        sub.setName(name);
        for (int dx = 0; dx < width; dx++) {
            for (int dy = 0; dy < height; dy++) sub.getPlot().setBlock(new BlockPos(dx, dy, 0), block, null);
        }
        return sub;
    }
}
