/*
 * Checks that FadeSyncPayload's stream codec writes a payload in exactly 20 bytes and that
 * decoding those bytes gives back an equal payload.
 */
package com.evbetor.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class FadeSyncPayloadTest {
    @Test
    void payloadCrossesTheWireAsUuidThenFloat() {
        FadeSyncPayload sent = new FadeSyncPayload(UUID.randomUUID(), 0.375f);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        FadeSyncPayload.STREAM_CODEC.encode(buf, sent);
        byte[] wire = buf.toByteArray();
        // 20 bytes fits a UUID's two 8-byte longs plus one 4-byte float, with no length prefix.
        assertEquals(20, wire.length);

        FadeSyncPayload read = FadeSyncPayload.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(wire));
        assertEquals(sent, read);
    }
}
