/*
 * Runs /fade through server.runCommand and records what each call printed, either as the console
 * or as a player added at a chosen permission level. world builds plain boxes 10 blocks apart,
 * then one nameplate-named box, so in the full list the named box takes the last number. The tests
 * cover status text, settings written to the config file and read back after a restart, list
 * numbering and its cap, why, reset, force and the permission gate. Command results are the counts
 * or the 1/0 success values the command returns.
 */
package com.evbetor.command;

import static com.evbetor.TestHost.box;
import static com.evbetor.TestHost.entry;
import static com.evbetor.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbetor.EvbeTorConfig;
import com.evbetor.TestHost;
import com.evbetor.client.ClientFadeCache;
import com.evbetor.fade.FadeEntry;
import com.evbetor.fade.FadeManager;
import com.evbetor.fade.ResetReason;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class FadeCommandTest {
    private static final BlockState STONE = new BlockState("stone", 0x808080, "solid");

    /**
     * These fields are per test instance; output is replaced on every call to type.
     */
    private MinecraftServer server;
    private ServerSubLevel named;
    private String output;

    /** A world of plain sub-levels far apart and one named by a nameplate, checked once. */
    private void world(String name, int plain) {
        server = TestHost.newServer(name);
        // A spacing of 10 on x keeps the 2-block boxes well clear of each other, so none is held
        // by contact.
        for (int i = 0; i < plain; i++) box(server, i * 10, 64, 2, STONE);
        named = box(server, -100, 64, 2, STONE);
        // The plate is created unnamed, placed on top of the box, and only then named "Ark".
        NameplateBlockEntity plate = new NameplateBlockEntity(named, "");
        named.getPlot().setBlock(new BlockPos(0, 1, 0), STONE, plate);
        plate.setName("Ark");
        // newServer sets the check interval to 1 tick, so this single tick gives every box an
        // entry.
        tick(server, 1);
    }

    /** Types a line as the console (or at the permission level given) and keeps what it printed. */
    private int type(String line, int... permission) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(out, true, StandardCharsets.UTF_8);
        // With no permission argument the console runs the line. Otherwise a new player named "P"
        // plus the level is added each call and runs it.
        int result = server.runCommand(line, permission.length == 0 ? server.createCommandSourceStack(print)
                : server.addPlayer("P" + permission[0], permission[0], null).createCommandSourceStack(print));
        // The PrintStream flushes automatically, so the buffer holds everything once the command
        // returns.
        output = out.toString(StandardCharsets.UTF_8);
        return result;
    }

    private String serverConfig() throws Exception {
        // This path is valid only for the world named "commands".
        return Files.readString(TestHost.GAME_DIR.resolve("saves/commands/serverconfig/evbetor-server.toml"));
    }

    @Test
    void statusShowsSwitchTimelineMassInterruptsNameplateAndMixin() {
        world("status", 1);
        // A leading slash is accepted as well.
        assertEquals(1, type("/fade status"));
        // These lines reflect the defaults: 600 s idle, then 300 s fading, the mass threshold off
        // at 0, a nameplate scan every 100 ticks, and the server mixin applied.
        for (String line : List.of("总开关：已启用", "时间线：最后互动后 600 秒开始虚化，再过 300 秒被删除（合计 900 秒）",
                "质量阈值：已关闭（0）", "  · 方块被放置/破坏：可以打断", "  · 结构自身发生运动：不打断",
                "铭牌校验：开启（每 100 刻扫描一次）", "服务端 Mixin：已注入")) {
            assertTrue(output.contains(line), output);
        }
    }

    @Test
    void switchAndSettingsAreWrittenToTheConfigFileAndReadBackAfterARestart() throws Exception {
        world("commands", 1);
        type("fade off");
        assertFalse(EvbeTorConfig.isEnabled());
        // Switching off writes the file at once, not only on save.
        assertTrue(serverConfig().contains("enabled = false"));
        type("fade on");
        assertTrue(serverConfig().contains("enabled = true"));
        // "set enabled false" reaches the same file value as "fade off".
        type("fade set enabled false");
        assertTrue(serverConfig().contains("enabled = false"));

        for (String line : List.of("fade set idle 5", "fade set duration 10", "fade set massthreshold 12.5",
                "fade set interrupt blockchange false", "fade set interrupt playerstanding false", "fade set interrupt movement true")) {
            assertEquals(1, type(line), line);
        }
        // Out-of-range or non-numeric arguments return 0. The -1 is rejected by Brigadier's
        // integer bound before the command body runs.
        assertEquals(0, type("fade set idle -1"));
        assertTrue(output.contains("Integer must not be less than 0, found -1"), output);
        assertEquals(0, type("fade set duration 0"));
        assertEquals(0, type("fade set massthreshold NaN"));

        // This stops the current server and starts a new one on the same folder, so the asserted
        // values must come from the saved config file.
        TestHost.server(TestHost.GAME_DIR.resolve("saves/commands"));
        assertFalse(EvbeTorConfig.isEnabled());
        assertEquals(5, EvbeTorConfig.IDLE_SECONDS.get());
        assertEquals(10, EvbeTorConfig.FADE_SECONDS.get());
        assertEquals(12.5, EvbeTorConfig.MASS_THRESHOLD.get());
        assertFalse(EvbeTorConfig.INTERRUPT_ON_BLOCK_CHANGE.get() || EvbeTorConfig.INTERRUPT_ON_PLAYER_STANDING.get());
        assertTrue(EvbeTorConfig.INTERRUPT_ON_MOVEMENT.get());
    }

    @Test
    void listFiltersNumbersByTheFullListAndCapsAtTwenty() {
        // 22 plain boxes plus the named one make 23 entries.
        world("list", 22);
        // Before any fading, the fading filter matches nothing and returns 0 with the empty
        // marker.
        assertEquals(0, type("fade list fading"));
        assertTrue(output.endsWith("  （没有符合条件的结构）\n"), output);

        type("fade force fade 5");
        tick(server, 2);
        assertEquals(23, type("fade list"));
        String[] lines = output.split("\n");
        // The header counts the full list: 21 waiting, 1 fading (the forced one), 1 exempt (Ark).
        assertEquals("=== 物理结构：共 23（等待虚化 21 / 正在虚化 1 / 被豁免 1）===", lines[0]);
        // The 22 lines are one header, 20 entries and one overflow line, since 23 - 20 = 3 stay
        // hidden.
        assertEquals(22, lines.length);
        // The forced entry, number 5 when it was forced, is now listed first as [1].
        assertTrue(lines[1].startsWith("[1] ") && lines[1].contains("正在虚化"), lines[1]);
        assertEquals("  …还有 3 条未显示（编号仍以全量列表为准）", lines[21]);

        assertEquals(1, type("fade list fading"));
        assertEquals(21, type("fade list waiting"));
        // Filtered lines keep their full-list numbers, so the first waiting entry shows [2]; 21
        // matches - 20 shown = 1 hidden.
        assertTrue(output.split("\n")[1].startsWith("[2] "), output);
        assertTrue(output.contains("…还有 1 条未显示"), output);
    }

    @Test
    void whyExplainsOneEntryAndRefusesAnIndexPastTheEnd() {
        world("why", 2);
        // With 2 plain boxes, index 3 is the named box.
        assertEquals(1, type("fade why 3"));
        assertTrue(output.startsWith("=== [3] Ark 的虚化判定 ==="), output);
        assertTrue(output.contains("  铭牌：有 → 豁免虚化\n") && output.contains("结论：被铭牌豁免，永远不会虚化"), output);
        assertEquals(0, type("fade why 4"));
        // Index 4 is one past the 3 entries, so the call returns 0 and prints only the range
        // message.
        assertEquals("索引 4 超出范围（当前共有 3 个结构，用 /fade list 查看）\n", output);
    }

    @Test
    void resetPutsTimersBackToZeroWithReasonCommand() {
        world("reset", 2);
        ServerLevel level = server.overworld();
        // "all" forces only the two plain boxes, since the named one is exempt.
        type("fade force fade all");
        tick(server, 5);
        // This snapshot is taken before the reset, so before.get(0) is the entry that "reset 1"
        // targets.
        List<FadeEntry> before = FadeManager.get(level).collect(level);
        assertEquals(1, type("fade reset 1"));
        List<FadeEntry> after = FadeManager.get(level).collect(level);
        FadeEntry first = entry(server, SubLevelContainer.getContainer(level).getSubLevel(before.get(0).id()));
        assertEquals(ResetReason.COMMAND, first.lastResetReason());
        assertFalse(first.fading());
        // Fading entries are listed first, so after the reset the first entry is the other box,
        // which is still fading.
        assertTrue(after.get(0).fading());
        type("fade reset all");
        // "reset all" counts all 3 entries, the exempt one included.
        assertTrue(output.contains("已重置 3 个结构的虚化倒计时"), output);
        for (FadeEntry e : FadeManager.get(level).collect(level)) {
            assertEquals(ResetReason.COMMAND, e.lastResetReason());
            assertFalse(e.fading());
        }

        type("fade force fade all");
        tick(server, 5);
        FadeEntry fading = FadeManager.get(level).collect(level).get(0);
        // Marking an interaction at the current game time also ends fading.
        FadeManager.get(level).markInteraction(level, fading.id(), level.getGameTime());
        assertFalse(entry(server, SubLevelContainer.getContainer(level).getSubLevel(fading.id())).fading());
    }

    @Test
    void forceFadeSkipsOrRefusesExemptOnesAndForceDeleteRemovesAtOnce() {
        world("force", 2);
        // A watching client is joined so that ClientFadeCache receives fade updates.
        TestHost.client().join(server, "Watcher", 0).setPos(0, 80, -20);
        assertEquals(1, type("fade force fade all"));
        // Only 2 boxes are made to fade, because the named box is skipped.
        assertTrue(output.contains("已让 2 个结构立即进入虚化阶段"), output);
        tick(server, 5);
        // Forcing the exempt box by its index is refused with 0, not skipped.
        assertEquals(0, type("fade force fade 3"));
        assertTrue(output.startsWith("「Ark」被豁免（有铭牌），不会虚化。"), output);

        // Force delete removes even the exempt box.
        assertEquals(1, type("fade force delete 3"));
        assertTrue(named.isRemoved());
        type("fade force delete all");
        assertTrue(output.contains("已立即删除 2 个结构"), output);
        // Right after the delete, the client still holds fade values; they are cleared only by the
        // next tick.
        assertTrue(ClientFadeCache.isAnyFading());
        tick(server, 1);
        assertFalse(ClientFadeCache.isAnyFading());
        assertTrue(SubLevelContainer.getContainer(server.overworld()).getAllSubLevels().isEmpty());
    }

    @Test
    void playersBelowLevelTwoDoNotSeeTheCommand() {
        world("permission", 1);
        // At level 0 the command is hidden, so the parser reports it as unknown.
        assertEquals(0, type("fade status", 0));
        assertTrue(output.startsWith("Unknown or incomplete command"), output);
        assertEquals(1, type("fade status", 2));
    }
}
