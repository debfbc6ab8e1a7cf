// Stand-in for Minecraft's Connection (host: Minecraft 1.21.1): the server's end of a player's link
// to a client; what is sent arrives as the payload id and its encoded bytes.
package net.minecraft.network;

import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;

public class Connection {
    private final BiConsumer<ResourceLocation, byte[]> receiver;

    public Connection(BiConsumer<ResourceLocation, byte[]> receiver) {
        this.receiver = receiver;
    }

    public void send(ResourceLocation payloadId, byte[] bytes) {
        receiver.accept(payloadId, bytes);
    }
}
