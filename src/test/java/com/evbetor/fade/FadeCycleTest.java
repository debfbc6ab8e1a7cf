/*
 * Runs server ticks through the fade cycle: idle, then fading, then removal from the world. Around
 * that cycle it tests what resets the timer (block changes, players aboard, movement), the
 * exemptions, the master switch, keeping state across a restart, and the radius and step size of
 * network sync. The shared helpers build boxes, read each one's /fade list entry and tick the
 * server together with any client. newServer sets a 1-tick check interval, and each test sets the
 * idle and fade lengths it relies on right after it.
 */
package com.evbetor.fade;

import static com.evbetor.TestHost.box;
import static com.evbetor.TestHost.entry;
import static com.evbetor.TestHost.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbetor.EvbeTorConfig;
import com.evbetor.TestHost;
import com.evbetor.client.ClientFadeCache;
import com.evbetor.network.FadeSyncPayload;

import dev.ryanhcode.sable.api.block.SubLevelActorBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class FadeCycleTest {
    static final BlockState STONE = new BlockState("stone", 0xFF0000, "solid");

    /** A player whose connection records every fade payload it is sent. */
    static List<FadeSyncPayload> listen(MinecraftServer server, String name, double x, double z) {
        // Each packet the player's connection sends is decoded with the payload's stream codec, so
        // the list holds payloads in send order.
        List<FadeSyncPayload> got = new ArrayList<>();
        server.addPlayer(name, 0, new Connection((id, bytes) ->
                got.add(FadeSyncPayload.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(bytes))))).setPos(x, 64, z);
        return got;
    }

    @Test
    void idleSubLevelFadesOnTheClientThenLeavesTheWorld() {
        MinecraftServer server = TestHost.newServer("idle");
        EvbeTorConfig.IDLE_SECONDS.set(1);
        // Idle and fade each last 1 s, which is 20 ticks. After 30 ticks the box is 10 ticks into
        // a 20-tick fade, so the alpha is about 0.5. By tick 40 it is deleted.
        EvbeTorConfig.FADE_SECONDS.set(1);
        EvbeTorConfig.LOG_FADE_EVENTS.set(true);
        ServerSubLevel sub = box(server, 0, 64, 3, STONE);
        TestHost.client().join(server, "Watcher", 0).setPos(0, 80, -10);
        FadeSavedData data = FadeSavedData.get(server.overworld());
        // A box created at game time 0 is stamped with 0, not the default -1.
        assertEquals(0L, data.getLastInteraction(sub.getUniqueId(), -1));

        String log = TestHost.captureLog(() -> tick(server, 30));
        assertEquals(0.5f, ClientFadeCache.getAlpha(sub.getUniqueId()), 0.03f);
        log += TestHost.captureLog(() -> tick(server, 10));
        assertNull(SubLevelContainer.getContainer(server.overworld()).getSubLevel(sub.getUniqueId()));
        assertTrue(sub.isRemoved());
        // Deletion drops the stored timestamp, so the default -1 comes back.
        assertEquals(-1L, data.getLastInteraction(sub.getUniqueId(), -1));
        assertFalse(ClientFadeCache.isAnyFading());
        // A split with limit -1 keeps trailing pieces, so pieces minus one counts the matches:
        // exactly two logged lines carry the box's position.
        assertEquals(2, log.split("pos=\\(0\\.0, 64\\.0, 0\\.0\\)", -1).length - 1, log);

        EvbeTorConfig.LOG_FADE_EVENTS.set(false);
        box(server, 0, 70, 3, STONE);
        // Forty-five ticks take the second box through its whole cycle, yet with logging off no
        // position is printed.
        assertFalse(TestHost.captureLog(() -> tick(server, 45)).contains("pos=("));
        assertTrue(SubLevelContainer.getContainer(server.overworld()).getAllSubLevels().isEmpty());
    }

    /** Waits until the sub-level fades, runs the interaction, and tells whether it reset the timer. */
    private static boolean interrupts(MinecraftServer server, ServerSubLevel sub, Runnable interaction) {
        while (!entry(server, sub).fading()) tick(server, 1);
        interaction.run();
        // One tick lets the next check see the interaction before fading is read again.
        tick(server, 1);
        return !entry(server, sub).fading();
    }

    private static MinecraftServer fadingWorld(String name) {
        MinecraftServer server = TestHost.newServer(name);
        EvbeTorConfig.IDLE_SECONDS.set(1);
        // A 100 s fade keeps the box fading across several interactions in one test.
        EvbeTorConfig.FADE_SECONDS.set(100);
        return server;
    }

    @Test
    void blockChangesResetThroughTheMixinButNotWhileThePlotLoads() {
        MinecraftServer server = fadingWorld("blocks");
        ServerSubLevel sub = box(server, 0, 64, 3, STONE);
        assertTrue(interrupts(server, sub, () -> sub.getPlot().setBlock(new BlockPos(0, 1, 0), STONE, null)));
        assertEquals(ResetReason.BLOCK_CHANGE, entry(server, sub).lastResetReason());
        CompoundTag saved = sub.getPlot().save();
        // Loading a saved plot also sets blocks, but it must not count as a block change.
        assertFalse(interrupts(server, sub, () -> sub.getPlot().load(saved)));
        EvbeTorConfig.INTERRUPT_ON_BLOCK_CHANGE.set(false);
        // With the switch off, removing a block no longer resets the timer.
        assertFalse(interrupts(server, sub, () -> sub.getPlot().setBlock(new BlockPos(0, 1, 0), BlockState.AIR, null)));
    }

    @Test
    void playersOnBoardResetByTrackingOrByTheBoxButSpectatorsDoNot() {
        MinecraftServer server = fadingWorld("players");
        ServerSubLevel sub = box(server, 0, 64, 3, STONE);
        ServerPlayer rider = server.addPlayer("Rider", 0, null);
        // The rider starts far off and as a spectator, so neither tracking nor the bounding box
        // counts it at first.
        rider.setPos(500, 0, 500);
        rider.setSpectator(true);
        assertFalse(interrupts(server, sub, () -> rider.startRiding(sub)));
        // Leaving spectator mode while still riding makes the ride count.
        assertTrue(interrupts(server, sub, () -> rider.setSpectator(false)));
        assertEquals(ResetReason.PLAYER_STANDING, entry(server, sub).lastResetReason());
        rider.startRiding(null);
        // Inside the hull: not standing on its top, so only the bounding-box fallback sees it.
        assertTrue(interrupts(server, sub, () -> rider.setPos(1.5, 64.2, 0.5)));
        EvbeTorConfig.INTERRUPT_ON_PLAYER_STANDING.set(false);
        // Standing still in the hull with the switch off no longer resets the timer.
        assertFalse(interrupts(server, sub, () -> { }));
    }

    @Test
    void movementResetsOnlyWhenSwitchedOnAndPastTheTolerance() {
        MinecraftServer server = fadingWorld("movement");
        ServerSubLevel sub = box(server, 0, 64, 3, STONE);
        // Movement is off by default, so moving a whole block does not reset the timer.
        assertFalse(interrupts(server, sub, () -> sub.logicalPose().position().add(1, 0, 0)));
        EvbeTorConfig.INTERRUPT_ON_MOVEMENT.set(true);
        tick(server, 1); // the first check after switching on only records the pose
        // A shift of 0.01 is within the contact tolerance, so it does not reset the timer.
        assertFalse(interrupts(server, sub, () -> sub.logicalPose().position().add(0.01, 0, 0)));
        // Turning the box also counts as movement past the tolerance.
        assertTrue(interrupts(server, sub, () -> sub.logicalPose().orientation().rotateY(0.1)));
        assertEquals(ResetReason.MOVEMENT, entry(server, sub).lastResetReason());
    }

    @Test
    void exemptionsHoldNamedHeavyAttachedTouchingAndEnclosedOnes() {
        MinecraftServer server = TestHost.newServer("exempt");
        // With idle at 0, boxes start fading on the first check and are gone within the 1 s fade
        // unless exempt.
        EvbeTorConfig.IDLE_SECONDS.set(0);
        EvbeTorConfig.FADE_SECONDS.set(1);
        // The 4-block box is kept by a threshold of 4.0, while the 3-block one is not.
        EvbeTorConfig.MASS_THRESHOLD.set(4.0);
        // The ghost's plate is removed after the first tick; within 60 ticks a later scan drops
        // its exemption, so it fades and is deleted.
        EvbeTorConfig.NAMEPLATE_SCAN_INTERVAL_TICKS.set(20);
        ServerSubLevel named = box(server, 0, 64, 3, STONE);
        NameplateBlockEntity plate = new NameplateBlockEntity(named, "");
        named.getPlot().setBlock(new BlockPos(0, 1, 0), STONE, plate);
        plate.setName("Ark");
        ServerSubLevel ghost = box(server, 100, 64, 1, STONE);
        NameplateBlockEntity ghostPlate = new NameplateBlockEntity(ghost, "");
        ghost.getPlot().setBlock(new BlockPos(0, 1, 0), STONE, ghostPlate);
        ghostPlate.setName("Ghost");
        ServerSubLevel heavy = box(server, 200, 64, 4, STONE);
        ServerSubLevel light = box(server, 300, 64, 3, STONE);
        ServerSubLevel mounted = box(server, 0, 80, 2, STONE);
        // A swivel bearing on the named box refers to the mounted box, so that box is kept as
        // ATTACHED.
        named.getPlot().setBlock(new BlockPos(1, 1, 0), STONE, new SwivelBearingBlockEntity(mounted.getUniqueId()));
        ServerSubLevel actor = box(server, 0, 100, 1, STONE);
        // The actor lists the named box, which also keeps the actor itself as ATTACHED.
        actor.getPlot().setBlock(new BlockPos(0, 0, 0), STONE, new SubLevelActorBlockEntity(actor, List.of(named.getUniqueId())));
        ServerSubLevel touching = box(server, 0.5, 66, 1, STONE);
        // This box spans x -1.6 to -0.6, a gap of 0.6 to the named box at x 0, which is past the
        // 0.5 contact tolerance, so it is deleted.
        ServerSubLevel apart = box(server, -1.6, 64, 1, STONE);
        // This box overlaps the named box's hull, so it is kept as ENVELOPE, not CONTACT.
        ServerSubLevel inside = box(server, 1, 64.5, 1, STONE);

        tick(server, 1);
        ghost.getPlot().setBlock(new BlockPos(0, 1, 0), BlockState.AIR, null);
        tick(server, 60);
        Map<ServerSubLevel, ResetReason> kept = Map.of(named, ResetReason.NAMEPLATE, heavy, ResetReason.MASS_THRESHOLD,
                mounted, ResetReason.ATTACHED, actor, ResetReason.ATTACHED, touching, ResetReason.CONTACT, inside, ResetReason.ENVELOPE);
        kept.forEach((sub, reason) -> assertEquals(reason, entry(server, sub).lastResetReason()));
        for (ServerSubLevel gone : List.of(ghost, light, apart)) assertTrue(gone.isRemoved());
    }

    @Test
    void masterSwitchClearsOnceHoldsTimersAndResumesFromThen() {
        MinecraftServer server = fadingWorld("switch");
        ServerSubLevel a = box(server, 0, 64, 2, STONE);
        box(server, 10, 64, 2, STONE);
        List<FadeSyncPayload> got = listen(server, "Near", 0, -20);
        // Thirty ticks pass the 20 idle ticks, so both boxes are fading before the switch is
        // turned off.
        tick(server, 30);
        got.clear();
        EvbeTorConfig.ENABLED.set(false);
        tick(server, 5);
        // Switching off sends one clear payload for each of the 2 boxes.
        assertEquals(2, got.stream().filter(FadeSyncPayload::isClear).count());
        assertEquals(ResetReason.DISABLED, entry(server, a).lastResetReason());
        assertFalse(entry(server, a).fading());
        EvbeTorConfig.ENABLED.set(true);
        tick(server, 10);
        // Idle counting starts again when the switch goes back on: 10 ticks give 10, not the total
        // since creation.
        assertEquals(10, entry(server, a).idleTicks());
    }

    @Test
    void stampsGameTimeAndSubLevelsSurviveARestart() throws Exception {
        MinecraftServer server = fadingWorld("restart");
        Path world = TestHost.GAME_DIR.resolve("saves/restart");
        ServerSubLevel sub = box(server, 0, 64, 3, STONE);
        tick(server, 50);
        // The block change at game time 50 stamps the last interaction.
        sub.getPlot().setBlock(new BlockPos(0, 1, 0), STONE, null);
        tick(server, 10);
        FadeManager before = FadeManager.get(server.overworld());
        TestHost.stop();
        Path file = world.resolve("data/evbetor.dat");
        CompoundTag saved = CompoundTag.read(file);
        // A key that is not a UUID is written into the saved map; the restart below must still
        // load the file.
        saved.getCompound("LastInteraction").putLong("not-a-uuid", 5);
        saved.write(file);

        MinecraftServer again = TestHost.server(world);
        // A new server gets a new manager instance, so the values checked next come from the file.
        assertNotSame(before, FadeManager.get(again.overworld()));
        assertEquals(60, again.overworld().getGameTime());
        ServerSubLevel back = SubLevelContainer.getContainer(again.overworld()).getSubLevel(sub.getUniqueId());
        // The 3 original blocks plus the block added before the restart make 4.
        assertEquals(4, back.getBlocks().size());
        assertEquals(50, FadeSavedData.get(again.overworld()).getLastInteraction(sub.getUniqueId(), -1));
        tick(again, 1);
        // One tick brings game time to 61, and 61 - 50 gives 11 idle ticks.
        assertEquals(11, entry(again, back).idleTicks());
    }

    @Test
    void progressReachesOnlyPlayersInSyncRadiusInStepsWhileClearsGoDimensionWide() {
        MinecraftServer server = TestHost.newServer("radius");
        EvbeTorConfig.IDLE_SECONDS.set(0);
        EvbeTorConfig.FADE_SECONDS.set(1000);
        EvbeTorConfig.RESYNC_INTERVAL_TICKS.set(20);
        ServerSubLevel sub = box(server, 0, 64, 2, STONE);
        List<FadeSyncPayload> near = listen(server, "Near", 0, 100);
        // The near player is 100 blocks away and the far one 600.
        List<FadeSyncPayload> far = listen(server, "Far", 0, 600);
        // Steps under 1/64 are held back until resyncIntervalTicks have passed since the last send.
        tick(server, 19);
        assertEquals(List.of(), near);
        tick(server, 1);
        // A 1000 s fade is 20000 ticks, so 20 ticks give progress 20 / 20000 = 0.001.
        assertEquals(List.of(new FadeSyncPayload(sub.getUniqueId(), 0.001f)), near);
        tick(server, 19);
        assertEquals(1, near.size());
        tick(server, 1);
        // At tick 40 the next step is sent: 40 / 20000 = 0.002.
        assertEquals(0.002f, near.get(1).progress());
        EvbeTorConfig.FADE_SECONDS.set(1);
        // Cutting the fade to 1 s finishes it within 25 ticks.
        tick(server, 25);
        assertTrue(sub.isRemoved());
        assertTrue(near.size() > 2 && near.get(0).progress() > 0 && near.get(near.size() - 1).isClear(), near::toString);
        // The far player gets nothing but the final clear, because clears go to the whole
        // dimension.
        assertEquals(List.of(new FadeSyncPayload(sub.getUniqueId(), FadeSyncPayload.CLEAR)), far);
    }
}
