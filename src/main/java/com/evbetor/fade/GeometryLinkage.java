package com.evbetor.fade;

import com.evbetor.EvbeTorConfig;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Per-cycle bounding-box linkage propagation: <em>contact</em> and <em>envelope</em> reset rules.
 *
 * <p>Runs after the attachment propagation in the same tick and extends the same exempt map.
 *
 * <p>Both rules share one fixpoint loop so chains (encase -> encase -> encase) converge within
 * {@link #MAX_ROUNDS} rounds per cycle.
 */
public final class GeometryLinkage {
    /**
     * With early exit on no change, chains of up to four hops are reached for sure; a favourable
     * scan order can reach more.
     */
    private static final int MAX_ROUNDS = 4; // Same budget as the attachment fixpoint in FadeManager.

    /** Extend the per-cycle {@code exempt} map with sub-levels that touch or sit inside/around an
     *  exempt one, sharing one fixpoint over both rules. */
    public static void propagate(List<ServerSubLevel> subLevels, Map<UUID, ResetReason> exempt) {
        // With no exempt sub-level, neither rule has anything to spread from.
        if (exempt.isEmpty()) return;
        boolean contact = EvbeTorConfig.PROPAGATE_ON_CONTACT.get();
        boolean envelope = EvbeTorConfig.PROPAGATE_ON_ENVELOPE.get();
        if (!contact && !envelope) return;
        int n = subLevels.size();
        if (n < 2) return; // Nothing to propagate between.

        UUID[] ids = new UUID[n];
        BoundingBox3dc[] boxes = new BoundingBox3dc[n];
        for (int i = 0; i < n; i++) {
            ServerSubLevel sub = subLevels.get(i);
            ids[i] = sub.getUniqueId();
            // Boxes are read once per call; a sub-level whose box can't be read is skipped in
            // every pair.
            try { boxes[i] = sub.boundingBox(); }
            catch (Throwable ignored) { boxes[i] = null; }
        }
        final double ctol = EvbeTorConfig.CONTACT_TOLERANCE.get();
        for (int round = 0; round < MAX_ROUNDS; round++) {
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                if (boxes[i] == null) continue;
                for (int j = i + 1; j < n; j++) {
                    if (boxes[j] == null) continue;
                    boolean iExempt = exempt.containsKey(ids[i]);
                    boolean jExempt = exempt.containsKey(ids[j]);
                    // A pair can link only when exactly one side is exempt; otherwise there is
                    // nothing to spread.
                    if (iExempt == jExempt) continue;
                    ResetReason r = classify(boxes[i], boxes[j], envelope, contact, ctol);
                    if (r == null) continue;
                    // The map is updated at once, so later pairs in the same round already see the
                    // new exemption.
                    if (iExempt) exempt.put(ids[j], r); else exempt.put(ids[i], r);
                    changed = true;
                }
            }
            if (!changed) break;
        }
    }

    /** Single-pair ladder: envelope outranks contact outranks nothing. The returned reason
     *  is recorded for the newly exempt sub-level, or null if the pair isn't linked. */
    private static ResetReason classify(BoundingBox3dc a, BoundingBox3dc b, boolean envelopeOn, boolean contactOn, double tolerance) {
        // Envelope is tested first because a contained box also overlaps, which would otherwise
        // always read as CONTACT. Two equal boxes count as envelope.
        if (envelopeOn && (contains(a, b) || contains(b, a))) return ResetReason.ENVELOPE;
        if (contactOn && intersects(a, b, tolerance)) return ResetReason.CONTACT;
        return null;
    }

    /** True if {@code outer} fully contains {@code inner}. */
    private static boolean contains(BoundingBox3dc outer, BoundingBox3dc inner) {
        return outer.minX() <= inner.minX() && outer.maxX() >= inner.maxX()
            && outer.minY() <= inner.minY() && outer.maxY() >= inner.maxY()
            && outer.minZ() <= inner.minZ() && outer.maxZ() >= inner.maxZ();
    }

    /** AABB overlap on all three axes within {@code tolerance} blocks. */
    private static boolean intersects(BoundingBox3dc a, BoundingBox3dc b, double tolerance) {
        // For example, with a.maxX = 10, b.minX = 10.3 and tolerance 0.5, the X axis counts as
        // touching.
        return a.minX() <= b.maxX() + tolerance && a.maxX() >= b.minX() - tolerance
            && a.minY() <= b.maxY() + tolerance && a.maxY() >= b.minY() - tolerance
            && a.minZ() <= b.maxZ() + tolerance && a.maxZ() >= b.minZ() - tolerance;
    }

    private GeometryLinkage() {}
}
