/*
 * Collects statistics on fading chunk-layer draws and logs one aggregated report per window of at
 * least five seconds. Each record call adds to per-structure draw counts, layer labels and alpha
 * min/max/latest, keyed by structure UUID, then checks whether the window is due. recordFailure
 * logs each distinct stage/exception pair once per window. All state is static, shared across
 * calls and reset after each report, and both entry points swallow every Throwable.
 */
package com.evbetor.client;

import com.evbetor.EvbeTor;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.renderer.RenderType;

/** Aggregated once-per-N-seconds report of the vehicle render pipeline's behaviour. */
public final class RenderPathLog {
    private static final long WINDOW_MS = 5_000L;
    private static final Map<UUID, Integer> DRAWS_PER_STRUCTURE = new LinkedHashMap<>();
    private static final Map<UUID, Set<String>> LAYERS_PER_STRUCTURE = new LinkedHashMap<>();
    /**
     * Each array holds min, max and latest alpha at indexes 0, 1 and 2.
     */
    private static final Map<UUID, float[]> ALPHA_RANGE = new LinkedHashMap<>();
    private static final Set<String> SEEN_TYPES = new LinkedHashSet<>();

    /**
     * Zero means no window has opened yet; after the first flush it always holds the last flush
     * time.
     */
    private static long windowStart;
    private static final Set<String> FAILURES = new LinkedHashSet<>();
    private static int frames;

    /** Record one chunk-layer draw of a fading structure. */
    public static void record(final RenderType type, final UUID id, final float alpha) {
        try {
            SEEN_TYPES.add(FadeRenderHelper.describe(type));
            DRAWS_PER_STRUCTURE.merge(id, 1, Integer::sum);
            LAYERS_PER_STRUCTURE.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(FadeRenderHelper.describe(type));
            // Seeding with MAX_VALUE and -MAX_VALUE makes the first alpha become both min and max.
            final float[] range = ALPHA_RANGE.computeIfAbsent(id, k -> new float[]{Float.MAX_VALUE, -Float.MAX_VALUE, 0});
            range[0] = Math.min(range[0], alpha);
            range[1] = Math.max(range[1], alpha);
            range[2] = alpha; // most recent value
            if (windowStart == 0L) windowStart = System.currentTimeMillis();
            frames++;
            flushIfDue();
        } catch (final Throwable ignored) {
            // Never interfere with rendering.
        }
    }

    /**
     * Record an exception thrown inside our mixin, with a stage label. Each distinct failure is
     * logged once until the next flush.
     */
    public static void recordFailure(final String stage, final Throwable t) {
        try {
            final String key = stage + ": " + t;
            // Set.add returns false for a key already present, so a repeated failure is logged
            // once until flushIfDue clears FAILURES.
            if (FAILURES.add(key)) {
                EvbeTor.LOGGER.warn("[evbetor] 虚化渲染在「{}」阶段抛出异常，本次已退化为原样绘制：{}", stage, key);
                EvbeTor.LOGGER.warn("[evbetor] 异常堆栈：", t);
            }
        } catch (final Throwable ignored) {}
    }

    private static void flushIfDue() {
        final long now = System.currentTimeMillis();
        // Runs only from record, so no report appears while nothing is drawn and elapsed time can
        // exceed WINDOW_MS.
        if (now - windowStart < WINDOW_MS) return;
        final StringBuilder sb = new StringBuilder();
        final long elapsedMs = now - windowStart;
        // Integer rate: 1500 draws over 5000 ms gives 300 per second; elapsedMs is at least 5000
        // here, so no division by zero.
        sb.append("[evbetor] 渲染诊断（最近 ").append(WINDOW_MS / 1000).append(" 秒，共 ").append(frames)
                .append(" 次虚化绘制，约 ").append((frames * 1000L) / elapsedMs).append(" 次/秒）：\n");
        sb.append("  出现过的 RenderType: ").append(String.join(", ", SEEN_TYPES)).append('\n');
        sb.append("  每个结构：绘制次数 + 覆盖到的层\n");
        for (final Map.Entry<UUID, Integer> e : DRAWS_PER_STRUCTURE.entrySet()) {
            final Set<String> layers = LAYERS_PER_STRUCTURE.getOrDefault(e.getKey(), Set.of());
            final float[] range = ALPHA_RANGE.get(e.getKey());
            sb.append("    ").append(e.getKey()).append(" -> ").append(e.getValue()).append(" 次，")
                    .append(layers.size()).append(" 层: ").append(String.join(", ", layers));
            if (range != null) {
                sb.append("  |  alpha 区间 ").append(String.format("%.3f", range[0]))
                        .append(" ~ ").append(String.format("%.3f", range[1]))
                        .append("  最新 ").append(String.format("%.3f", range[2]));
                // range[1] is the window's maximum, so this fires only when every draw was nearly
                // invisible.
                if (range[1] < 0.02f) sb.append("   <-- alpha 几乎为 0：结构会完全看不见！");
            }
            // Flag structures drawn through fewer than all five chunk layers.
            if (layers.size() < FadeRenderHelper.chunkLayers().size()) sb.append("   <-- 层数偏少，可能有一层没被画到");
            sb.append('\n');
        }
        EvbeTor.LOGGER.info(sb.toString());
        // Clearing everything and setting windowStart to now opens a fresh window.
        FAILURES.clear();
        SEEN_TYPES.clear();
        LAYERS_PER_STRUCTURE.clear();
        ALPHA_RANGE.clear();
        DRAWS_PER_STRUCTURE.clear();
        frames = 0;
        windowStart = now;
    }

    private RenderPathLog() {}
}
