/*
 * Keeps the server's interruption mode and each client's view of it in step over two optional
 * payloads. A client sends Request to ask for SMART or EPIC_FIGHT_DEFAULT. If the sender may edit,
 * the server applies and saves the change, then sends State to every player; otherwise it just
 * resends the current State to the sender. Clients keep the received mode and edit flag in
 * volatile fields, and every player receives a State on login.
 */
package com.example.examplemod.combat;

import com.example.examplemod.ExampleMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Synchronises the server combat setting with clients. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "examplemod")
public final class CombatNetwork {
    /**
     * Set by the State handler and read elsewhere, hence volatile. It stays at EPIC_FIGHT_DEFAULT
     * until a State arrives.
     */
    public static volatile InterruptionPolicy.Mode clientMode = InterruptionPolicy.Mode.EPIC_FIGHT_DEFAULT;
    public static volatile boolean clientEditable;

    /** Operators may edit; so may the owner of a singleplayer server. */
    public static boolean authorized(boolean operator, boolean singleplayer, boolean owner) {
        // && binds tighter than ||. For example, (false, true, true) gives true, while (false,
        // false, true) gives false.
        return operator || singleplayer && owner;
    }

    public static boolean mayEdit(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Permission level 2 counts as operator. With no server, editing is denied.
        return server != null && authorized(player.hasPermissions(2), server.isSingleplayer(),
                server.isSingleplayerOwner(player.getGameProfile()));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without this channel connect. That is why send() checks
        // hasChannel before sending.
        var registrar = event.registrar("part4-1").optional();
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            if (context.player() instanceof ServerPlayer player) {
                if (mayEdit(player)) {
                    // The old value is kept so a failed save reverts the in-memory setting.
                    // Pressure is reset only after a successful save.
                    InterruptionPolicy.Mode old = CombatConfig.MODE.get();
                    try {
                        CombatConfig.MODE.set(payload.smart ? InterruptionPolicy.Mode.SMART
                                : InterruptionPolicy.Mode.EPIC_FIGHT_DEFAULT);
                        CombatConfig.SPEC.save(); // persists the setting across restarts
                        CombatInterruption.resetPressure();
                    } catch (RuntimeException error) {
                        CombatConfig.MODE.set(old);
                        ExampleMod.LOGGER.error("Could not save server combat setting", error);
                    }
                    // Every player, including the sender, is resent State even after a failed
                    // save, so clients see the value actually in effect.
                    for (ServerPlayer recipient : player.getServer().getPlayerList().getPlayers()) {
                        send(recipient);
                    }
                } else {
                    // An unauthorized request is answered with the current state, which corrects
                    // the sender's view.
                    send(player);
                }
            }
        });
        registrar.playToClient(State.TYPE, State.CODEC, (payload, context) -> {
            clientMode = payload.smart ? InterruptionPolicy.Mode.SMART : InterruptionPolicy.Mode.EPIC_FIGHT_DEFAULT;
            clientEditable = payload.editable;
        });
    }

    public static void send(ServerPlayer player) {
        if (player.connection.hasChannel(State.TYPE)) {
            // Uses mode() so an unloaded config reports the default. The editable flag is computed
            // separately for each recipient.
            PacketDistributor.sendToPlayer(player, new State(
                    CombatConfig.mode() == InterruptionPolicy.Mode.SMART, mayEdit(player)));
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) send(player);
    }

    private CombatNetwork() {}

    public record Request(boolean smart) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("examplemod", "combat_setting_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
                (buffer, packet) -> buffer.writeBoolean(packet.smart), buffer -> new Request(buffer.readBoolean()));
        @Override public Type<Request> type() { return TYPE; }
    }

    public record State(boolean smart, boolean editable) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("examplemod", "combat_setting"));
        /**
         * Writes must stay in the same order the reader uses: smart first, then editable.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer, packet) -> {
            buffer.writeBoolean(packet.smart);
            buffer.writeBoolean(packet.editable);
        }, buffer -> new State(buffer.readBoolean(), buffer.readBoolean()));
        @Override public Type<State> type() { return TYPE; }
    }
}
