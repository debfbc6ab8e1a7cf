/*
 * Decides whether a sub-level counts as named. It needs a non-blank sub-level name and, when the
 * config requires a nameplate block, at least one nameplate block entity with a non-blank name in
 * the plot's loaded chunks. isNamed stores each answer and the time it was checked in the caller's
 * FadeState, and rescans chunks only after the scan interval has passed. isNamedForQuery reads
 * that same cache but never writes to it. If the chunks cannot be read, the result falls back to
 * named and a warning is logged once.
 */
package com.evbetor.fade;

import com.evbetor.EvbeTor;
import com.evbetor.EvbeTorConfig;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.simulated_team.simulated.content.blocks.nameplate.NameplateBlockEntity;

import java.util.Collection;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** 铭牌校验：判定一个结构是否被命名，以及命名结果是否走缓存 */
public final class NameplateCheck {

    /**
     * Static and only ever set to true, so the warning is logged at most once for all sub-levels
     * together.
     */
    private static boolean warnedScanUnavailable;

    /**
     * 判定该结构当前是否被命名，并把结果写入 state。
     * 距上次扫描不足 {@linkplain EvbeTorConfig#NAMEPLATE_SCAN_INTERVAL_TICKS 扫描间隔} 时直接复用缓存。
     */
    public static boolean isNamed(final ServerSubLevel sub, final FadeState state, final long gameTime) {
        // 结构自带的“子级别名称”是否有效
        final String name = sub.getName();
        // This path also stamps the check time, so if a name appears later, the cached false is
        // reused until the scan interval has passed.
        if (name == null || name.isBlank()) {
            state.named = false;
            state.namedCheckedAt = gameTime;
            return false;
        }
        // 不要求铭牌方块时，有名字即视为被命名
        if (!EvbeTorConfig.REQUIRE_NAMEPLATE_BLOCK.get()) {
            state.named = true;
            state.namedCheckedAt = gameTime;
            return true;
        }
        // 扫描间隔内直接走缓存
        final long interval = EvbeTorConfig.NAMEPLATE_SCAN_INTERVAL_TICKS.get();
        // Long.MIN_VALUE means "never checked", and it is tested first because gameTime minus
        // MIN_VALUE would overflow. With an interval of 100 and a check at 1000, ticks 1000 to
        // 1099 reuse the cache and tick 1100 rescans.
        if (state.namedCheckedAt != Long.MIN_VALUE && gameTime - state.namedCheckedAt < interval) {
            return state.named;
        }
        // The time is stamped before the scan, so the next interval is counted from this tick
        // whatever the scan returns.
        state.namedCheckedAt = gameTime;
        state.named = hasNamedNameplate(sub);
        return state.named;
    }

    /**
     * Read-only variant: it accepts a null state, writes nothing, and so never moves the next scan
     * time. When the cache is stale it does a full scan on every call.
     */
    public static boolean isNamedForQuery(final ServerSubLevel sub, final FadeState state, final long gameTime) {
        final String name = sub.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        if (!EvbeTorConfig.REQUIRE_NAMEPLATE_BLOCK.get()) {
            return true;
        }
        if (state != null && state.namedCheckedAt != Long.MIN_VALUE
                && gameTime - state.namedCheckedAt < EvbeTorConfig.NAMEPLATE_SCAN_INTERVAL_TICKS.get()) {
            return state.named;
        }
        return hasNamedNameplate(sub);
    }

    /**
     * Returns on the first nameplate with a non-blank name. Null chunks are skipped, so a plot
     * whose loaded chunks are all null yields false rather than the fallback true.
     */
    private static boolean hasNamedNameplate(final ServerSubLevel sub) {
        final ServerLevelPlot plot = sub.getPlot();
        if (plot == null) {
            // 没有绘图区的结构，视作被命名
            return true;
        }
        // 遍历已加载的绘图区区块，逐个检查其中的方块实体
        final Collection<PlotChunkHolder> holders = plot.getLoadedChunks();
        // An empty loaded-chunk collection is treated as unreadable, not as having no nameplates.
        if (holders.isEmpty()) {
            // 读不到区块时退化为假定仍被命名
            warnScanUnavailableOnce(sub);
            return true;
        }
        for (final PlotChunkHolder holder : holders) {
            final LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                continue;
            }
            for (final BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof NameplateBlockEntity nameplate) {
                    final String plateName = nameplate.getName();
                    if (plateName != null && !plateName.isBlank()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void warnScanUnavailableOnce(final ServerSubLevel sub) {
        if (warnedScanUnavailable) {
            return;
        }
        warnedScanUnavailable = true;
        EvbeTor.LOGGER.warn("[evbetor] 无法读取结构 {} 的绘图区区块，铭牌校验暂时退化为「假定仍被命名」。如果你看到这条日志，说明 Sable 的绘图区 API 变了，请反馈。",
                sub.getUniqueId());
    }

    /**
     * Only static methods, so no instances.
     */
    private NameplateCheck() {
    }
}
