package com.evbetor.network;

import com.evbetor.EvbeTorConfig;
import com.evbetor.client.ClientFadeCache;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Vector3dc;

/**
 * Wires up the Fade Sync payload. The channel is registered optional(), so a missing or
 * mismatched install on the other side does not block the connection.
 */
public final class EvbeTorNetwork {

    private static final String PROTOCOL_VERSION = "1";

    public static void register(final RegisterPayloadHandlersEvent event) {
        // Bump this string whenever the payload layout changes; with optional() a mismatch only
        // turns the channel off rather than refusing the connection.
        final PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();
        registrar.playToClient(FadeSyncPayload.TYPE, FadeSyncPayload.STREAM_CODEC,
                EvbeTorNetwork::onFadeSync);
    }

    private static void onFadeSync(final FadeSyncPayload payload, final IPayloadContext context) {
        // Handlers run off the client main thread, so the cache update is deferred to it. Clear
        // payloads go through here too.
        context.enqueueWork(() -> ClientFadeCache.update(payload.subLevelId(), payload.progress()));
    }

    /**
     * Sends the current fade progress for a sub-level to the players within the configured
     * sync radius of its logical position.
     */
    public static void sendProgress(final ServerLevel level, final ServerSubLevel sub, final float progress) {
        final Pose3dc pose = sub.logicalPose();
        final Vector3dc pos = pose.position();
        // A null excluded player means nobody near the position is skipped. The radius is read
        // from config on every send.
        PacketDistributor.sendToPlayersNear(level, null,
                pos.x(), pos.y(), pos.z(), EvbeTorConfig.SYNC_RADIUS.get(),
                new FadeSyncPayload(sub.getUniqueId(), progress));
    }

    /** Tells everyone in the dimension to forget this sub-level. */
    public static void sendClear(final ServerLevel level, final UUID subLevelId) {
        // Clears go dimension-wide, not by radius, so players who got progress earlier and have
        // since moved away still drop the entry.
        PacketDistributor.sendToPlayersInDimension(level,
                new FadeSyncPayload(subLevelId, FadeSyncPayload.CLEAR));
    }

    private EvbeTorNetwork() {
    }
}
