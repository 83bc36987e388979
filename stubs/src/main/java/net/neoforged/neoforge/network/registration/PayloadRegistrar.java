// Stand-in for NeoForge's PayloadRegistrar, written for this project from the way the mod calls it.
package net.neoforged.neoforge.network.registration;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers play payloads: their codec and handler, per direction. One id per direction. */
public class PayloadRegistrar {
    private static final Map<PacketFlow, Map<ResourceLocation, Registration<?>>> REGISTRATIONS = new EnumMap<>(PacketFlow.class);
    /**
     * This stub only copies the version into each Registration, whereas NeoForge also compares
     * payload versions with the other side when a connection is negotiated.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    /** A registered payload type, as the distributor uses it. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    /** The registration for a payload id in one direction, or null. */
    public static Registration<?> find(ResourceLocation id, PacketFlow flow) {
        // The static lookup is this stub's own addition; in NeoForge payloads are looked up in its
        // network registry, not through PayloadRegistrar.
        return REGISTRATIONS.getOrDefault(flow, Map.of()).get(id);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(PacketFlow.SERVERBOUND, new Registration<>(type, codec, handler, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(PacketFlow.CLIENTBOUND, new Registration<>(type, codec, handler, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        playToServer(type, codec, handler);
        return playToClient(type, codec, handler);
    }

    private PayloadRegistrar add(PacketFlow flow, Registration<?> registration) {
        Map<ResourceLocation, Registration<?>> byId = REGISTRATIONS.computeIfAbsent(flow, f -> new HashMap<>());
        ResourceLocation id = registration.type().id();
        if (byId.putIfAbsent(id, registration) != null)
            throw new IllegalStateException("Payload " + id + " is already registered for " + flow);
        return this;
    }
}
