// Stand-in for NeoForge's PacketDistributor (host: NeoForge 21.1): encodes each payload with its
// registered codec and sends the bytes to every chosen player that has a client connection.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            double dx = player.getX() - x, dy = player.getY() - y, dz = player.getZ() - z;
            if (player != excluded && dx * dx + dy * dy + dz * dz < radius * radius) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }

    @SuppressWarnings("unchecked")
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        List<CustomPacketPayload> all = new ArrayList<>(List.of(payloads));
        all.add(0, payload);
        // Each payload is encoded and sent as its own message in this stub, unlike NeoForge, which
        // wraps several payloads passed together into one bundle packet.
        for (CustomPacketPayload p : all) {
            PayloadRegistrar.Registration<?> registration = PayloadRegistrar.registration(p.type().id());
            if (registration == null) throw new IllegalStateException("Unregistered payload " + p.type().id());
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec()).encode(buf, p);
            player.connection.send(p.type().id(), buf.toByteArray());
        }
    }

    private PacketDistributor() {
    }
}
