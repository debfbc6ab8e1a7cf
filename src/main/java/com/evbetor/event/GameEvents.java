/*
 * Drives the per-dimension fade from game events. After every level tick, the first call runs a
 * one-time mixin self-check and logs the result. Server-side levels then have their own fade state
 * advanced. The static selfCheckDone flag persists across ticks and is reset when the server
 * stops, so the next server start in the same process checks again.
 */
package com.evbetor.event;

import com.evbetor.EvbeTor;
import com.evbetor.command.FadeCommand;
import com.evbetor.fade.FadeManager;
import com.evbetor.fade.MixinSelfCheck;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * 通用事件路由：每 tick 驱动逐维度的渐变，并管理生命周期。
 */
public final class GameEvents {

    private static boolean selfCheckDone = false;

    /** 在世界 tick 后运行：首次触发自检；对服务端世界推进本维度渐变。 */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!selfCheckDone) {
            // The flag is set before the check runs, so a check that throws is not retried on
            // every tick.
            selfCheckDone = true;
            runSelfCheck();
        }
        // Client-side levels fail this test and are never ticked here; only a ServerLevel gets a
        // fade manager.
        if (event.getLevel() instanceof ServerLevel level) {
            FadeManager.get(level).tick(level);
        }
    }

    /**
     * 检查 {@code ServerLevelPlotMixin} 是否已注入，并记录结果。
     */
    private static void runSelfCheck() {
        if (MixinSelfCheck.isServerPlotMixinApplied()) {
            EvbeTor.LOGGER.debug("[evbetor] 自检通过：ServerLevelPlotMixin 已注入 ServerLevelPlot。");
        } else {
            EvbeTor.LOGGER.warn("[evbetor] 自检失败：ServerLevelPlotMixin 没有注入成功。"
                    + "本模组仍会按时间虚化并删除结构，但「方块被放置/破坏」将不再算作互动。"
                    + "通常意味着 Sable 的 ServerLevelPlot#load / #onBlockChange 签名变了，需要更新本模组。");
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Commands are re-registered whenever the dispatcher fires this event, so FadeCommand must
        // tolerate repeated registration.
        FadeCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        FadeManager.clearAll();
        selfCheckDone = false;
    }

    private GameEvents() {
    }
}
