/*
 * Finds the other sub-levels a sub-level is linked to by scanning the block entities in its plot's
 * loaded chunks. The result is cached on a FadeState. linkedSubLevels returns the cached set until
 * the configured interval has passed. After that, scan walks plot, chunks and block entities, and
 * collectFromBlockEntity adds ids from swivel bearings and connection-dependency actors. Failures
 * along the way give an empty or partial set instead of an exception.
 */
package com.evbetor.fade;

import com.evbetor.EvbeTorConfig;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * 附属连接探测：找出子级别的 plot 中哪些方块实体引用了
 * *其他* 子级别，并收集这些子级别的 id。
 */
public final class AttachmentCheck {

    /**
     * Shared immutable result for every no-link outcome, so nothing is allocated when there are no
     * links.
     */
    private static final Set<UUID> EMPTY = Set.of();

    /**
     * 返回此子级别连接的其他子级别 id；结果按
     * {@code NAMEPLATE_SCAN_INTERVAL_TICKS} 间隔缓存在 state 中。
     */
    public static Set<UUID> linkedSubLevels(ServerSubLevel sub, FadeState state, long now) {
        // Long.MIN_VALUE means never scanned. For example, with an interval of 100 and a check at
        // 1000, now=1050 returns the cached set (50<100), while now=1100 rescans. A null state
        // always rescans and caches nothing.
        if (state != null && state.linksCheckedAt != Long.MIN_VALUE
                && now - state.linksCheckedAt < EvbeTorConfig.NAMEPLATE_SCAN_INTERVAL_TICKS.get()) {
            return state.links;
        }
        Set<UUID> links = scan(sub);
        if (state != null) {
            state.linksCheckedAt = now;
            state.links = links;
        }
        return links;
    }

    private static Set<UUID> scan(ServerSubLevel sub) {
        ServerLevelPlot plot;
        try {
            // Each Sable access catches Throwable, so a changed or failing API gives no links
            // instead of breaking the tick.
            plot = sub.getPlot();
        } catch (Throwable ignored) {
            return EMPTY;
        }
        if (plot == null) {
            return EMPTY;
        }
        Collection<PlotChunkHolder> holders;
        try {
            holders = plot.getLoadedChunks();
        } catch (Throwable ignored) {
            return EMPTY;
        }
        if (holders == null || holders.isEmpty()) {
            return EMPTY;
        }

        // LinkedHashSet keeps discovery order and collapses duplicate ids when several block
        // entities point at the same sub-level.
        Set<UUID> links = new LinkedHashSet<>();
        for (PlotChunkHolder holder : holders) {
            LevelChunk chunk;
            try {
                chunk = holder.getChunk();
            } catch (Throwable ignored) {
                // A failing holder is skipped and the remaining chunks are still scanned.
                continue;
            }
            if (chunk == null) {
                continue;
            }
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                collectFromBlockEntity(be, links);
            }
        }
        return links.isEmpty() ? EMPTY : links;
    }

    private static void collectFromBlockEntity(BlockEntity be, Set<UUID> links) {
        // 轮轴：getSubLevelID 是它所连接子级别的 id。
        if (be instanceof SwivelBearingBlockEntity bearing) {
            try {
                UUID mounted = bearing.getSubLevelID();
                if (mounted != null) {
                    links.add(mounted);
                }
            } catch (Throwable ignored) {
            }
        }
        // 任何登记了连接依赖的 actor。
        if (be instanceof BlockEntitySubLevelActor actor) {
            // This is not an else branch: a block entity can be both a bearing and an actor, and
            // the set absorbs any overlap.
            try {
                for (SubLevel dependency : actor.sable$getConnectionDependencies()) {
                    if (dependency != null) {
                        links.add(dependency.getUniqueId());
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private AttachmentCheck() {
    }
}
