// Stand-in for NeoForge's PayloadRegistrar: a static registry of payload codecs and handlers, with synchronous delivery.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toServer) {}

    private static final Map<String, Entry> HANDLERS = new ConcurrentHashMap<>();

    /**
     * This stub ignores the version, while NeoForge checks it against the peer's.
     */
    public PayloadRegistrar(String version) {}

    /** Optional channels let peers without the mod connect; the stand-in has nothing to negotiate. */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        HANDLERS.put(type.id().toString(), new Entry(codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        HANDLERS.put(type.id().toString(), new Entry(codec, handler, false));
        return this;
    }

    /** Stand-in: every registered channel id, which a connection negotiates when the peer has the mod. */
    public static Set<String> channels() { return Set.copyOf(HANDLERS.keySet()); }

    /** Stand-in: encodes and decodes the payload through its codec, then runs its handler with {@code player}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(CustomPacketPayload payload, boolean toServer, Player player) {
        String id = payload.type().id().toString();
        Entry entry = HANDLERS.get(id);
        if (entry == null || entry.toServer() != toServer)
            throw new IllegalStateException("No " + (toServer ? "server" : "client") + "-bound payload " + id);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((StreamCodec) entry.codec()).encode(buffer, payload);
        CustomPacketPayload copy = (CustomPacketPayload) ((StreamCodec) entry.codec()).decode(buffer);
        ((IPayloadHandler) entry.handler()).handle(copy, () -> player);
    }
}
