package com.evbetor.client;

import com.evbetor.EvbeTor;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side event bus subscriptions. */
@EventBusSubscriber(modid = EvbeTor.MOD_ID, value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Set on the first tick and never reset, so the self-check logs once per game session, not
     * once per connection.
     */
    private static boolean selfCheckDone;

    /** Drop all cached per-vehicle fade progress on disconnect. */
    @SubscribeEvent
    public static void onLoggingOut(final ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, progress from the previous server would keep dimming vehicles whose ids
        // reappear after reconnecting.
        ClientFadeCache.clear();
    }

    /** Run the render-injection self-check once the first client tick has fired. */
    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        if (selfCheckDone) return;
        selfCheckDone = true;
        ClientMixinSelfCheck.logResult();
    }

    private ClientEvents() {}
}
