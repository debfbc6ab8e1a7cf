/*
 * Mod entry point. The constructor registers the server and client config specs with the mod
 * container and attaches network payload registration to the mod event bus. It also registers the
 * static game event handlers of GameEvents on the global NeoForge bus.
 */
package com.evbetor;

import com.evbetor.event.GameEvents;
import com.evbetor.network.EvbeTorNetwork;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * 虚化模组主入口。
 */
@Mod(EvbeTor.MOD_ID)
public class EvbeTor {
    public static final String MOD_ID = "evbetor";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge supplies the mod's own event bus and container when it constructs the mod, and each
     * registration below runs once at that point.
     */
    public EvbeTor(IEventBus modEventBus, ModContainer modContainer) {
        // 注册服务端配置 / 客户端配置
        modContainer.registerConfig(ModConfig.Type.SERVER, EvbeTorConfig.SPEC);
        modContainer.registerConfig(ModConfig.Type.CLIENT, EvbeTorClientConfig.SPEC);

        // 网络通道
        modEventBus.addListener(EvbeTorNetwork::register);

        // 游戏事件监听
        NeoForge.EVENT_BUS.register(GameEvents.class);
    }
}
