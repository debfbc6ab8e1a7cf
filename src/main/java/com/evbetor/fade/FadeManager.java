package com.evbetor.fade;

import com.evbetor.EvbeTor;
import com.evbetor.EvbeTorConfig;
import com.evbetor.network.EvbeTorNetwork;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;

/**
 * Per-level server manager: tracks the idle timer of every sub-level and pushes fade progress
 * to clients. Each dimension has its own manager instance, held in {@link #MANAGERS}.
 *
 * <p>All logging goes through {@link EvbeTorConfig#LOG_FADE_EVENTS}.
 *
 * <p>This class owns the tick flow and the public entry points. The exemption detectors, each with one
 * job, live in {@link NameplateCheck}, {@link AttachmentCheck} and {@link GeometryLinkage}.
 */
public final class FadeManager {
    /** Manager instances keyed by dimension. {@code computeIfAbsent} lets <code>get(level)</code> create
     *  the manager on first use. */
    private static final Map<ResourceKey<Level>, FadeManager> MANAGERS = new HashMap<>();

    /** A block change on the structure counts as an interaction reset. Skipped without a live sub-level. */
    public static void onBlockChanged(ServerSubLevel sub) {
        // Both the config gate and the liveness check run before get(level), so a disabled setting
        // or a removed sub-level never creates a manager.
        if (!EvbeTorConfig.INTERRUPT_ON_BLOCK_CHANGE.get()) return;
        if (sub == null || sub.isRemoved()) return;
        ServerLevel level = sub.getLevel();
        get(level).markInteraction(level, sub.getUniqueId(), level.getGameTime(), ResetReason.BLOCK_CHANGE);
    }

    /** Resolve (create on demand) the manager for a level's dimension. */
    public static FadeManager get(ServerLevel level) {
        // Keyed by dimension, so every ServerLevel of the same dimension shares one manager and
        // its states map.
        return MANAGERS.computeIfAbsent(level.dimension(), k -> new FadeManager());
    }

    /** Drop every dimension's manager (no level context needed). */
    public static void clearAll() {
        // Drops in-memory timers only; SavedData stamps are untouched, so timers resume from disk
        // when managers are recreated.
        MANAGERS.clear();
    }

    /** Minimum |delta progress| before re-sending progress; keeps chatter down while the
     *  visuals stay near-identical. */
    private static final float SYNC_EPSILON = 1f / 64f;

    /** Cooldown for "timer reset because X" logs, so per-sub-level spam doesn't flood the log. */
    private static final long LOG_RESET_COOLDOWN_TICKS = 30L * 20L;

    /** Rounds of the attachment fixpoint; a chain up to this depth propagates fully. */
    private static final int MAX_ATTACH_ROUNDS = 4;

    /** Slack below the bounding box's floor when checking whether a player stands on the structure. */
    private static final double STAND_SLACK_DOWN = 0.5;

    /** Matching slack above the bounding box's top edge. */
    private static final double STAND_SLACK_UP = 0.5;

    // Per-sub-level fade state keyed by sub-level id.
    private final Map<UUID, FadeState> states = new HashMap<>();

    // Game time of the last real evaluation on this level.
    private long lastCheck = Long.MIN_VALUE / 4;

    /** Tracks whether a clear has been sent for all tracked sub-levels since the master
     *  switch went off. Flips back to false as soon as enabled is true again so a future off-on-off
     *  re-triggers correctly. */
    private boolean disabledAcknowledged;

    /**
     * An external interaction counts: stamp <code>now</code> to reset the idle timer.
     * Uses {@link ResetReason#COMMAND} as the reason.
     */
    public void markInteraction(ServerLevel level, UUID id, long now) {
        markInteraction(level, id, now, ResetReason.COMMAND);
    }

    /**
     * Variant with an explicit {@link ResetReason} that drives log wording.
     *
     * <p>Logging happens only on a <b>reason change</b> and at most once per 30 s; identical-reason
     * repeats stay quiet. The new timestamp is also written to SavedData.
     */
    public void markInteraction(ServerLevel level, UUID id, long now, ResetReason reason) {
        FadeState state = states.get(id);
        if (state != null) {
            // Checked before lastResetReason is overwritten below, because the log decision
            // compares against the previous reason.
            if (shouldLogReset(state, reason, now)) {
                EvbeTor.LOGGER.info("[evbetor] \u7ed3\u6784 {} \u7684\u865a\u5316\u5012\u8ba1\u65f6\u88ab\u91cd\u7f6e\uff0c\u539f\u56e0\uff1a{}", id, reason.description());
            }
            state.lastInteraction = now;
            state.lastResetReason = reason;
            state.lastResetAt = now;
            // Clear lastSynced too so the drop back to 0 is always re-sent.
            if (state.progress != 0f) {
                state.progress = 0f;
                state.lastSyncedProgress = Float.NaN;
            }
            state.fadeLogged = false;
        }
        // Written even when no in-memory state exists yet, so the first evaluation seeds its timer
        // from this stamp.
        FadeSavedData.get(level).setLastInteraction(id, now);
    }

    /** Each check interval: check every sub-level, advance the idle timer, sync progress, and remove any that
     *  finish. Tracks pose changes to feed the movement-interrupt signal. Each per-branch detection is a
     *  single-job method in {@link NameplateCheck}, {@link AttachmentCheck} or {@link GeometryLinkage}. */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        long interval = EvbeTorConfig.CHECK_INTERVAL_TICKS.get();
        // lastCheck starts at Long.MIN_VALUE / 4, so the first call always passes without
        // overflowing the subtraction; later calls run at most once per interval.
        if (now - lastCheck < interval) return;
        lastCheck = now;

        var container = SubLevelContainer.getContainer(level);
        if (container == null) return;
        // Take one snapshot up front and use it for the whole pass.
        List<ServerSubLevel> subLevels = container.getAllSubLevels();

        // Prune state for sub-levels that are gone. SavedData is NOT touched here.
        Set<UUID> alive = new HashSet<>(Math.max(16, subLevels.size() * 2));
        // The set is built from the snapshot, so a sub-level removed mid-pass is still treated as
        // alive until the next check.
        for (ServerSubLevel sub : subLevels) alive.add(sub.getUniqueId());
        Iterator<Map.Entry<UUID, FadeState>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, FadeState> e = it.next();
            if (!alive.contains(e.getKey())) {
                it.remove();
                // A client clear goes out for every pruned id, so no client keeps drawing a
                // half-faded structure that no longer exists.
                EvbeTorNetwork.sendClear(level, e.getKey());
            }
        }

        List<ServerSubLevel> toRemove = new ArrayList<>();
        final FadeSavedData sd = FadeSavedData.get(level);
        final boolean enabled = EvbeTorConfig.isEnabled();

        // When the master switch goes off, send a clear for every tracked sub-level ONCE.
        // The ack flag resets on re-enable so a future toggle-off re-sends correctly.
        if (!enabled && !disabledAcknowledged) {
            // Runs on the first disabled check only; later disabled checks skip the broadcast and
            // just reset timers.
            disabledAcknowledged = true;
            for (UUID trackedId : states.keySet()) EvbeTorNetwork.sendClear(level, trackedId);
        } else if (enabled) {
            disabledAcknowledged = false;
        }

        // -- Structural exemption detection --
        // Order: per-sub-level seeds (nameplate, mass) -> fixpoint-propagate into the same `exempt` map
        // (attachment links drive ATTACHED, GeometryLinkage drives CONTACT/ENVELOPE).
        Map<UUID, ResetReason> exempt = new HashMap<>();
        if (enabled) {
            for (ServerSubLevel sub : subLevels) {
                UUID id = sub.getUniqueId();
                // A new state starts from the SavedData stamp, so the idle timer survives a
                // restart; the current time is the fallback argument.
                FadeState st = states.computeIfAbsent(id, k -> new FadeState(sd.getLastInteraction(id, now)));
                // The nameplate check wins over mass, so a named, heavy sub-level is recorded as
                // NAMEPLATE.
                if (NameplateCheck.isNamed(sub, st, now)) {
                    exempt.put(id, ResetReason.NAMEPLATE);
                } else if (isMassExempt(sub)) {
                    exempt.put(id, ResetReason.MASS_THRESHOLD);
                }
            }
            // Each round spreads exemption one link further; a chain deeper than MAX_ATTACH_ROUNDS
            // hops is only partly covered this check.
            for (int round = 0; round < MAX_ATTACH_ROUNDS; round++) {
                boolean changed = false;
                for (ServerSubLevel sub : subLevels) {
                    UUID id = sub.getUniqueId();
                    // The state is never null here, because the seeding loop above ran for every
                    // sub-level in the same snapshot.
                    Set<UUID> links = AttachmentCheck.linkedSubLevels(sub, states.get(id), now);
                    if (links.isEmpty()) continue;
                    // Links are applied in both directions, so a link reported by only one side
                    // still ties the pair together.
                    if (exempt.containsKey(id)) {
                        for (UUID linked : links) {
                            if (!exempt.containsKey(linked)) { exempt.put(linked, ResetReason.ATTACHED); changed = true; }
                        }
                    } else {
                        for (UUID linked : links) {
                            if (exempt.containsKey(linked)) { exempt.put(id, ResetReason.ATTACHED); changed = true; break; }
                        }
                    }
                }
                if (!changed) break;
            }
            // CONTACT/ENVELOPE: propagate() runs its own fixpoint over the same `exempt` map.
            GeometryLinkage.propagate(subLevels, exempt);
        }

        for (ServerSubLevel sub : subLevels) {
            UUID id = sub.getUniqueId();
            FadeState st = states.computeIfAbsent(id, k -> new FadeState(sd.getLastInteraction(id, now)));

            // 1. DISABLED: master switch off
            if (!enabled) { resetState(level, sub, st, now, ResetReason.DISABLED); continue; }

            // 2. Structural exemptions, pre-computed above.
            ResetReason exemptReason = exempt.get(id);
            // An exempt sub-level skips the interrupt checks and the progress step, and its timer
            // is rewritten each check.
            if (exemptReason != null) { resetState(level, sub, st, now, exemptReason); continue; }

            // 3. PLAYER_STANDING: any player on this sub-level (tracking API or slackened bbox).
            if (EvbeTorConfig.INTERRUPT_ON_PLAYER_STANDING.get()) {
                List<ServerPlayer> walkers = playersOnStructure(sub);
                // This only stamps lastInteraction; the flow goes on, and step 5 then sees zero
                // idle time.
                if (!walkers.isEmpty()) markInteraction(level, id, now, ResetReason.PLAYER_STANDING);
            }

            // 4. MOVEMENT: pose drifted past the configured tolerance.
            if (EvbeTorConfig.INTERRUPT_ON_MOVEMENT.get()) {
                Pose3dc p = sub.logicalPose();
                // The first pose seen after enabling is only recorded, never compared, so turning
                // the option on cannot trigger a reset.
                if (st.hasPose && !p.withinTolerance(st.lastPose,
                        EvbeTorConfig.MOVEMENT_TRANSLATION_TOLERANCE.get(),
                        EvbeTorConfig.MOVEMENT_ROTATION_TOLERANCE.get())) {
                    markInteraction(level, id, now, ResetReason.MOVEMENT);
                }
                st.lastPose.set(p);
                st.hasPose = true;
            } else {
                // Clearing hasPose makes re-enabling start from a fresh pose instead of a stale
                // one.
                st.hasPose = false;
            }

            // 5. Idle timer / fade progress
            long idle = now - st.lastInteraction;
            long idleT = EvbeTorConfig.idleTicks();
            float progress;
            // For example, with idleT = 6000 and fadeT = 200, idle = 6100 gives progress 0.5, and
            // idle = 6200 gives 1.
            if (idle <= idleT) {
                progress = 0f;
                st.fadeLogged = false;
            } else {
                // Clamp to avoid div-by-zero if the user sets FADE_SECONDS=0.
                long fadeT = Math.max(1L, EvbeTorConfig.fadeTicks());
                progress = Math.min(1f, (float) (idle - idleT) / fadeT);
                if (!st.fadeLogged) {
                    st.fadeLogged = true;
                    if (EvbeTorConfig.LOG_FADE_EVENTS.get()) {
                        EvbeTor.LOGGER.info("[evbetor] \u7ed3\u6784 {} \u5f00\u59cb\u865a\u5316\uff08\u5df2 {} \u79d2\u65e0\u4e92\u52a8\uff09\uff0c\u9884\u8ba1 {} \u79d2\u540e\u6d88\u5931\u3002pos={}",
                            describe(sub), idle / 20L, EvbeTorConfig.FADE_SECONDS.get(), describePos(sub));
                    }
                }
            }
            st.progress = progress;

            if (progress >= 1f) {
                // No progress sync is sent for a removed sub-level; removeNow sends a clear
                // instead.
                toRemove.add(sub);              // fully transparent: queue removal
            } else {
                syncIfNeeded(level, sub, st, now, false);
            }
        }

        // Removal waits until the pass is done, so the loop never removes from the container while
        // walking the list taken from it.
        for (ServerSubLevel sub : toRemove) {
            if (EvbeTorConfig.LOG_FADE_EVENTS.get()) {
                EvbeTor.LOGGER.info("[evbetor] \u7ed3\u6784 {} \u5df2\u5b8c\u5168\u865a\u5316\uff0c\u6b63\u5728\u5220\u9664\u3002pos={}", describe(sub), describePos(sub));
            }
            removeNow(level, sub);
        }
    }

    /**
     * Remove the sub-level from its container, drop all in-memory / SavedData state for it and
     * tell clients to clear it.
     */
    private void removeNow(ServerLevel level, ServerSubLevel sub) {
        UUID id = sub.getUniqueId();
        var container = SubLevelContainer.getContainer(level);
        // State, SavedData and the client clear are dropped even when the container lookup fails.
        if (container != null) container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        states.remove(id);
        FadeSavedData.get(level).remove(id);
        EvbeTorNetwork.sendClear(level, id);
    }

    // -- Read-only inspection surface (for the /fade command) --

    /** Snapshot of the current state, intended for the command response, sorted by remaining time. */
    public List<FadeEntry> collect(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return List.of();
        long now = level.getGameTime();
        long idleT = EvbeTorConfig.idleTicks();
        long fadeT = Math.max(1L, EvbeTorConfig.fadeTicks());
        boolean massOn = EvbeTorConfig.massThresholdEnabled();
        double massLim = EvbeTorConfig.MASS_THRESHOLD.get();
        List<FadeEntry> out = new ArrayList<>();
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            UUID id = sub.getUniqueId();
            FadeState st = states.get(id);   // may be null: shown as "fresh"
            double mass = sub.getMassTracker().getMass();
            boolean heavy = massOn && mass >= massLim;
            boolean named = NameplateCheck.isNamedForQuery(sub, st, now);
            long lastInt = st != null ? st.lastInteraction : now;
            // Clamped at zero, so a stamp later than now shows as zero idle instead of a negative
            // value.
            long idle = Math.max(0L, now - lastInt);
            // Mirror the tick() progress formula so the command and the live sync agree.
            float progress = 0f;
            long remaining;
            // This check covers only the name and mass exemptions, not the propagated ATTACHED,
            // CONTACT or ENVELOPE ones.
            if (named || heavy || !EvbeTorConfig.isEnabled()) {
                remaining = Long.MAX_VALUE;          // exempt / master-off: never timing out
            } else if (idle <= idleT) {
                remaining = idleT - idle;
            } else {
                progress = Math.min(1f, (float) (idle - idleT) / fadeT);
                // For example, progress 0.5 with fadeT = 200 leaves 100 ticks.
                remaining = (long) ((1f - progress) * fadeT);
            }
            ResetReason reason = st != null ? st.lastResetReason : ResetReason.NEW;
            // Long.MIN_VALUE means no reset has been recorded for this sub-level.
            long lastResetAgo = (st != null && st.lastResetAt != Long.MIN_VALUE) ? Math.max(0L, now - st.lastResetAt) : Long.MIN_VALUE;
            List<ServerPlayer> onBoard = playersOnStructure(sub);
            StringBuilder names = new StringBuilder();
            for (ServerPlayer sp : onBoard) { if (names.length() > 0) names.append(", "); names.append(sp.getGameProfile().getName()); }
            Vector3d pos = sub.logicalPose().position();
            out.add(new FadeEntry(id, sub.getName(),
                pos.x(), pos.y(), pos.z(),
                mass, named, heavy,
                progress > 0f, progress,
                idle, remaining,
                reason, lastResetAgo,
                onBoard.size(), names.toString()));
        }
        // Exempt entries carry Long.MAX_VALUE, so they sort last; ties break on the UUID string
        // for a stable order.
        out.sort((a, b) -> {
            int c = Long.compare(a.remainingTicks(), b.remainingTicks());
            return c != 0 ? c : a.id().toString().compareTo(b.id().toString());
        });
        return out;
    }

    /** Find a live sub-level by id on this level. */
    public ServerSubLevel find(ServerLevel level, UUID id) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            // A sub-level flagged removed counts as not found, so the commands return false for
            // it.
            if (sub.getUniqueId().equals(id) && !sub.isRemoved()) return sub;
        }
        return null;
    }

    // -- OP commands (mutate state; exemptions / master-switch still win over them) --

    /** Reset the idle timer, same path as an interaction. Returns false if the sub-level isn't found. */
    public boolean resetTimer(ServerLevel level, UUID id) {
        if (find(level, id) == null) return false;
        markInteraction(level, id, level.getGameTime(), ResetReason.COMMAND);
        FadeState st = states.get(id);
        if (st != null) {
            st.progress = 0f;
            st.fadeLogged = false;
        }
        return true;
    }

    /** Push the timer to the fade threshold so the progress climb starts on the following checks. */
    public boolean startFadingNow(ServerLevel level, UUID id) {
        if (find(level, id) == null) return false;
        long now = level.getGameTime();
        FadeState st = states.computeIfAbsent(id, k -> new FadeState(FadeSavedData.get(level).getLastInteraction(id, now)));
        // For example, with idleT = 6000 at now = 10000, the stamp becomes 4000; idle equals idleT
        // now, and progress rises from the next check on.
        st.lastInteraction = now - EvbeTorConfig.idleTicks();
        st.progress = 0f;
        st.fadeLogged = false;
        st.lastSyncedProgress = Float.NaN;                        // force the next sync
        // Persisted so the shortened timer survives a restart.
        FadeSavedData.get(level).setLastInteraction(id, st.lastInteraction);
        return true;
    }

    /** Forcibly remove a sub-level from the container, bypassing the fade. Returns false if the
     *  sub-level isn't found. */
    public boolean deleteNow(ServerLevel level, UUID id) {
        ServerSubLevel sub = find(level, id);
        if (sub == null) return false;
        if (EvbeTorConfig.LOG_FADE_EVENTS.get()) {
            EvbeTor.LOGGER.info("[evbetor] \u7ed3\u6784 {} \u88ab /fade \u6307\u4ee4\u7acb\u5373\u5220\u9664\u3002pos={}", describe(sub), describePos(sub));
        }
        removeNow(level, sub);
        return true;
    }

    // -- Structural-exemption helpers --

    /**
     * Single-player check: the Sable tracking API first, then an axis-aligned bbox fallback
     * so onboard detection still works if the tracking lookup fails.
     *
     * <p>The bbox path applies the STAND_SLACK_DOWN / STAND_SLACK_UP margins on the vertical axis.
     */
    private static boolean isPlayerOnStructure(ServerSubLevel sub, ServerPlayer sp) {
        // Step 1: Sable tracking
        try {
            // Any failure in the tracking lookup, including Throwable, falls through to the
            // bounding-box test.
            SubLevelAccess tracking = SableCompanion.INSTANCE.getTrackingOrVehicleSubLevel(sp);
            if (tracking != null && tracking.getUniqueId().equals(sub.getUniqueId())) return true;
        } catch (Throwable ignored) {}
        // Step 2: bbox-contains fallback
        BoundingBox3dc bbox = sub.boundingBox();
        if (bbox == null) return false;
        double px = sp.getX(), py = sp.getY(), pz = sp.getZ();
        // The upper bound on each axis reaches one block past the box's max; vertically,
        // STAND_SLACK_UP is added on top of that.
        return px >= bbox.minX() && px <= bbox.maxX() + 1
            && py >= bbox.minY() - STAND_SLACK_DOWN && py <= bbox.maxY() + 1 + STAND_SLACK_UP
            && pz >= bbox.minZ() && pz <= bbox.maxZ() + 1;
    }

    /** Collect the non-spectator players standing on the structure into a List. */
    private static List<ServerPlayer> playersOnStructure(ServerSubLevel sub) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer sp : sub.getLevel().players()) {
            if (sp.isSpectator()) continue;
            if (isPlayerOnStructure(sub, sp)) out.add(sp);
        }
        return out;
    }

    // -- Private helpers --

    /**
     * Returns true when a new "timer was reset" log line should be emitted for this state.
     *
     * <p>All of these must hold:
     * <ul>
     *   <li>fade event logging is enabled</li>
     *   <li>reason differs from the last one</li>
     *   <li>30 s have elapsed since the last logged reset (or none was logged yet)</li>
     * </ul>
     * Stamps {@code state.lastResetLoggedAt} when it returns true.
     */
    private static boolean shouldLogReset(FadeState state, ResetReason reason, long now) {
        if (!EvbeTorConfig.LOG_FADE_EVENTS.get()) return false;
        // A repeated reason never logs, however long ago the last line was; only a change of
        // reason can pass.
        if (state.lastResetReason == reason) return false;
        // 30 * 20 = 600 ticks, which is 30 s at 20 ticks per second.
        if (state.lastResetLoggedAt != Long.MIN_VALUE && now - state.lastResetLoggedAt < LOG_RESET_COOLDOWN_TICKS) return false;
        state.lastResetLoggedAt = now;
        return true;
    }

    /** True when the mass threshold is enabled and the sub-level's mass reaches it. Any failure
     *  reading the mass counts as not exempt. */
    private static boolean isMassExempt(ServerSubLevel sub) {
        if (!EvbeTorConfig.massThresholdEnabled()) return false;
        // Catching Throwable means a failing mass tracker leaves the sub-level subject to fading.
        try { return sub.getMassTracker().getMass() >= EvbeTorConfig.MASS_THRESHOLD.get(); }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Zero out the in-memory timer and write the new interaction stamp to SavedData. If the state was
     * fading, force a sync so the client drops back to 0.
     */
    private void resetState(ServerLevel level, ServerSubLevel sub, FadeState st, long now, ResetReason reason) {
        // Captured before progress is zeroed, since afterwards the earlier fading can no longer be
        // seen. A NaN lastSynced is a drop to 0 that markInteraction made and nothing has sent yet.
        boolean wasFading = st.progress != 0f || Float.isNaN(st.lastSyncedProgress);
        if (shouldLogReset(st, reason, now)) {
            EvbeTor.LOGGER.info("[evbetor] \u7ed3\u6784 {} \u7684\u865a\u5316\u5012\u8ba1\u65f6\u88ab\u91cd\u7f6e\uff0c\u539f\u56e0\uff1a{}", describe(sub), reason.description());
        }
        st.lastInteraction = now;
        st.lastResetReason = reason;
        st.lastResetAt = now;
        st.progress = 0f;
        st.fadeLogged = false;
        if (wasFading) {
            st.lastSyncedProgress = Float.NaN; // force a re-send of progress 0 this tick
            syncIfNeeded(level, sub, st, now, true);
        }
        // Written on every reset, so exempt sub-levels rewrite their SavedData stamp on each
        // check.
        FadeSavedData.get(level).setLastInteraction(sub.getUniqueId(), now);
    }

    /**
     * Push progress to the client only when warranted: force / lastSynced
     * is NaN (initial seed or cleared) / {@code >= SYNC_EPSILON} delta / fading and unrefreshed for
     * {@code RESYNC_INTERVAL_TICKS}.
     */
    private void syncIfNeeded(ServerLevel level, ServerSubLevel sub, FadeState st, long now, boolean force) {
        // A NaN lastSynced (new or cleared state) always counts as changed.
        float lastSynced = st.lastSyncedProgress;
        // With SYNC_EPSILON = 1/64 and fadeT = 640, progress grows 1/640 per tick, so a delta sync
        // fires about every 10 ticks.
        boolean changed = Float.isNaN(lastSynced) || Math.abs(lastSynced - st.progress) >= SYNC_EPSILON;
        // A periodic resend applies only while fading; a state at zero is not resent on age alone.
        boolean aged = st.progress > 0f && (now - st.lastSyncedAt) >= EvbeTorConfig.RESYNC_INTERVAL_TICKS.get();
        if (!force && !changed && !aged) return;
        st.lastSyncedProgress = st.progress;
        st.lastSyncedAt = now;
        EvbeTorNetwork.sendProgress(level, sub, st.progress);
    }

    /** Sub-level label for the log line: prefers the set name, falls back to UUID. */
    private static String describe(ServerSubLevel sub) {
        String n = sub.getName();
        return (n != null && !n.isBlank()) ? n : sub.getUniqueId().toString();
    }

    /** Format the sub-level's logical position for log context, with one decimal place. */
    private static String describePos(ServerSubLevel sub) {
        var p = sub.logicalPose().position();
        return String.format("(%.1f, %.1f, %.1f)", p.x(), p.y(), p.z());
    }
}
