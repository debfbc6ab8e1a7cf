/*
 * Checks that the host's loader builds the mod on the client side. The first test checks the mod
 * id and config types, the optional fade channel, both mixin self-checks, /fade registration
 * through the game bus, and that ClientEvents is scanned only for the client dist. The second test
 * starts the host's main in a child JVM twice, with and without the mixin agent, and compares the
 * self-check log lines. The third checks the default config files, the correction of a bad value
 * on reload, and a save followed by a reload.
 */
package com.evbetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbetor.client.ClientEvents;
import com.evbetor.client.ClientMixinSelfCheck;
import com.evbetor.event.GameEvents;
import com.evbetor.fade.MixinSelfCheck;
import com.evbetor.network.FadeSyncPayload;
import com.mojang.brigadier.CommandDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class ModLoadingTest {
    /**
     * The loader writes this file during TestHost.load, so tests read it only after loading.
     */
    private static final Path CLIENT_CONFIG = TestHost.GAME_DIR.resolve("config/evbetor-client.toml");

    @Test
    void loaderConstructsTheModWithConfigsChannelSubscribersAndMixins() throws Exception {
        // load runs its body once per JVM, so the first test to call it clears the game folder and
        // later calls do nothing.
        TestHost.load();
        // The test expects evbetor to sit at index 0 of the loader's mod list.
        ModContainer mod = ModLoader.getMods().get(0);
        assertEquals("evbetor", mod.getModId());
        // List equality depends on order, so the SERVER config must be registered before the
        // CLIENT one.
        assertEquals(List.of(ModConfig.Type.SERVER, ModConfig.Type.CLIENT), mod.getConfigs().stream().map(ModConfig::type).toList());
        // The fade sync payload's registration must be flagged optional.
        assertTrue(PayloadRegistrar.registration(FadeSyncPayload.TYPE.id()).optional());
        assertTrue(MixinSelfCheck.isServerPlotMixinApplied());
        assertTrue(ClientMixinSelfCheck.hasUniqueField() && ClientMixinSelfCheck.hasEvbetorHandlerMethod());

        // GameEvents is on the game bus: it registers /fade when the commands are collected.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The dispatcher starts empty, so "fade status" can run below only because posting this
        // event made the mod's subscriber add /fade to it.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        MinecraftServer server = TestHost.newServer("loading");
        // The command's printed text goes into a buffer that is thrown away; only its result of 1
        // is checked.
        assertEquals(1, dispatcher.execute("fade status", server.createCommandSourceStack(new java.io.PrintStream(new ByteArrayOutputStream()))));

        // The code source of GameEvents points at the mod's compiled classes, so the scan below
        // sees the same classes the loader loaded.
        Path classes = Path.of(GameEvents.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // ClientEvents must be found as a subscriber for CLIENT but not for DEDICATED_SERVER, so
        // it is bound to the client dist.
        assertTrue(ModLoader.scan("evbetor", classes, Dist.CLIENT).subscribers().contains(ClientEvents.class.getName()));
        assertFalse(ModLoader.scan("evbetor", classes, Dist.DEDICATED_SERVER).subscribers().contains(ClientEvents.class.getName()));
    }

    @Test
    void selfChecksLogQuietlyWithTheMixinsAndWarnWithout() throws Exception {
        String applied = start(true);
        // This DEBUG line appears only because start raises the com.evbetor logger to debug.
        assertTrue(applied.contains("DEBUG com.evbetor.EvbeTor - [evbetor] 自检通过：ServerLevelPlotMixin 已注入"), applied);
        assertTrue(applied.contains("Mixin类已应用=true  WrapOperation注入点已生效=true"), applied);
        assertFalse(applied.contains("WARN com.evbetor"), applied);

        // Without the agent, both the server and the client self-checks must warn, and the client
        // check also prints a method list.
        String missing = start(false);
        assertTrue(missing.contains("WARN com.evbetor.EvbeTor - [evbetor] 自检失败：ServerLevelPlotMixin 没有注入成功"), missing);
        assertTrue(missing.contains("WARN com.evbetor.EvbeTor - [evbetor] 自检失败：SubLevelRenderMixin 完全没有应用"), missing);
        assertTrue(missing.contains("VanillaSubLevelRenderDispatcher 方法列表: "), missing);
    }

    /** Runs the host's start in its own JVM, with or without the mixin agent, and types "stop". */
    private static String start(boolean agent) throws Exception {
        // Each mode gets its own freshly deleted folder, so the two runs share no world or config
        // state.
        Path gameDir = TestHost.GAME_DIR.resolve(agent ? "start-agent" : "start-plain");
        TestHost.delete(gameDir);
        // The child runs on the same Java installation and classpath as the test JVM.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        if (agent) command.add("-javaagent:" + System.getProperty("host.jar"));
        command.addAll(List.of("-Dorg.slf4j.simpleLogger.log.com.evbetor=debug", "-cp", System.getProperty("java.class.path"),
                "net.minecraft.client.main.Main", gameDir.toString()));
        // stderr is merged into stdout, where the log ends up, so one stream holds all output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // "stop" is written and stdin is closed before any output is read, so the child gets its
        // whole input at once.
        process.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Output is read to the end before waitFor; waiting first could block if the child filled
        // the pipe buffer.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test, with the child's full output as the message.
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    @Test
    void configFilesAreWrittenWithDefaultsCorrectedAndReadBack() throws Exception {
        TestHost.load();
        // A fresh load writes the client default finalAlpha = 0.0.
        assertTrue(Files.readString(CLIENT_CONFIG).contains("finalAlpha = 0.0"));
        // Starting a server on a new world creates that world's serverconfig folder and the server
        // config file in it.
        MinecraftServer server = TestHost.newServer("configs");
        String serverToml = Files.readString(TestHost.GAME_DIR.resolve("saves/configs/serverconfig/evbetor-server.toml"));
        assertTrue(serverToml.contains("idleSecondsBeforeFade = 600"), serverToml);
        assertTrue(serverToml.contains("contactTolerance = 0.5"), serverToml);

        // 5.0 is written over the file's value. After the reload, both memory and the file are
        // back at 0.0, so the value was rejected and rewritten.
        Files.writeString(CLIENT_CONFIG, Files.readString(CLIENT_CONFIG).replace("finalAlpha = 0.0", "finalAlpha = 5.0"));
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, CLIENT_CONFIG.getParent());
        assertEquals(0.0, EvbeTorClientConfig.FINAL_ALPHA.get());
        assertTrue(Files.readString(CLIENT_CONFIG).contains("finalAlpha = 0.0"));

        EvbeTorClientConfig.FINAL_ALPHA.set(0.25);
        EvbeTorClientConfig.SPEC.save();
        // Only the in-memory value goes back to 0.0; the file keeps the 0.25 that save wrote, so
        // the reload must bring 0.25 back.
        EvbeTorClientConfig.FINAL_ALPHA.set(0.0);
        ModLoader.loadConfigs(ModConfig.Type.CLIENT, CLIENT_CONFIG.getParent());
        assertEquals(0.25, EvbeTorClientConfig.FINAL_ALPHA.get());
        // Other tests rely on the default 0.0, so it is restored here.
        EvbeTorClientConfig.FINAL_ALPHA.set(0.0);
    }
}
