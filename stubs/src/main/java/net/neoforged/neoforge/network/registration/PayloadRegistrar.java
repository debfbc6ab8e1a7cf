// Stand-in for NeoForge's PayloadRegistrar (host: NeoForge 21.1): registers payloads with their
// codec and handler; the registrations are kept for the network.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();

    private final boolean optional;

    public PayloadRegistrar(boolean optional) {
        this.optional = optional;
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(codec, handler, optional));
        return this;
    }

    /** The registration of a payload id, or null when nothing registered it. */
    public static Registration<?> registration(ResourceLocation id) {
        return REGISTERED.get(id);
    }

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler, boolean optional) {
    }
}
