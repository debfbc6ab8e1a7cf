package com.evbetor.fade;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.Set;
import java.util.UUID;

/** Per-structure (server side) bookkeeping: idle timer, fade progress, sync cadence and the
 * derived-check caches (nameplate verdict, attachment links). */
public final class FadeState {
    /** Game-time tick of the last interaction; the basis of the idle countdown. */
    long lastInteraction;
    /** Current fade progress in [0, 1]; 0 = solid. Time-driven. */
    float progress;
    /** Progress as last sent to clients; drives sync coalescing. NaN forces the next sync. */
    float lastSyncedProgress = 0f;
    /** Game-time tick at which progress was last sent to clients; drives the periodic resync. */
    long lastSyncedAt;
    /** Last observed pose, for the movement-tolerance comparison. */
    final Pose3d lastPose = new Pose3d();
    /** Whether {@link #lastPose} is valid. */
    boolean hasPose;
    /** Nameplate cache: whether a non blank nameplate was detected. */
    boolean named;
    /** Game-time tick the nameplate was last re-checked; {@code Long.MIN_VALUE} until first check. */
    long namedCheckedAt = Long.MIN_VALUE;
    /** Dissolve log one-shot: set when the structure begins dissolving (progress first leaves 0),
     *  cleared by any reset. Logs once per dissolve cycle instead of every tick. */
    boolean fadeLogged;
    /** Why this structure's timer was last reset. {@link ResetReason#NEW} until its first reset. */
    ResetReason lastResetReason = ResetReason.NEW;
    /** Game-time tick of the last reset, or {@code Long.MIN_VALUE}. Informational only. */
    long lastResetAt = Long.MIN_VALUE;
    /** Last time a reset logged a line, for the per-structure log cooldown ({@code Long.MIN_VALUE} =
     * never). */
    long lastResetLoggedAt = Long.MIN_VALUE;
    /** Attachment cache: linked sub-level ids. */
    Set<UUID> links = Set.of();
    /** Game-time tick the attachment links were last recomputed ({@code Long.MIN_VALUE} until first check). */
    long linksCheckedAt = Long.MIN_VALUE;

    /**
     * lastSyncedAt starts at 0, so a fading structure is due a resync on its first check.
     */
    FadeState(long lastInteraction) {
        this.lastInteraction = lastInteraction;
    }
}
