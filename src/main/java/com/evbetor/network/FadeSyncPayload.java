/*
 * Carries one sub-level's fade progress as a UUID and a float through a paired stream codec, with
 * a negative float meaning removal rather than progress.
 */
package com.evbetor.network;

import com.evbetor.EvbeTor;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client sync of a sub-level's fade progress.
 *
 * progress == CLEAR (any negative value) means "drop the entry".
 */
public record FadeSyncPayload(UUID subLevelId, float progress) implements CustomPacketPayload {

    public static final float CLEAR = -1.0f;

    public static final CustomPacketPayload.Type<FadeSyncPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(EvbeTor.MOD_ID, "fade_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FadeSyncPayload> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, FadeSyncPayload payload) -> {
                        // The writer and reader must keep the same order, UUID then float, or the
                        // fields decode misaligned; each payload is 16 UUID bytes plus 4 float
                        // bytes.
                        buf.writeUUID(payload.subLevelId());
                        buf.writeFloat(payload.progress());
                    },
                    (RegistryFriendlyByteBuf buf) -> new FadeSyncPayload(buf.readUUID(), buf.readFloat()));

    public boolean isClear() {
        // The test is strictly below zero, so a progress of exactly 0 stays a real value.
        return progress < 0f;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
