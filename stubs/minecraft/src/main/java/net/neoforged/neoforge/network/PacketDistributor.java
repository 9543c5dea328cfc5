// Stand-in for NeoForge's PacketDistributor: sends payloads between the local client and the in-process server.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Stand-in: the server-side player of the local client; null while not connected. */
    public static volatile ServerPlayer localServerPlayer;
    /** Stand-in: every payload sent, as "from <player>: ..." / "to <player>: ...", for a run to print. */
    public static final List<String> SENT = new CopyOnWriteArrayList<>();

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) sendFrom(localServerPlayer, p);
    }

    /** Stand-in: a payload to the server from {@code sender}'s client (the local one, or another player's). */
    public static void sendFrom(ServerPlayer sender, CustomPacketPayload payload) {
        if (sender == null || !sender.connection.hasChannel(payload.type())) return;
        SENT.add("from " + sender.getGameProfile().getName() + ": " + payload);
        PayloadRegistrar.deliver(payload, true, sender);
    }

    /** Only the local client runs client-bound handlers; payloads to other players are just recorded. A payload for a client
     *  that did not negotiate its channel is refused, as NeoForge refuses it. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : all(payload, payloads)) {
            if (player.connection == null) continue;
            if (!player.connection.hasChannel(p.type()))
                throw new UnsupportedOperationException("Payload " + p.type().id() + " may not be sent to a client without its channel");
            SENT.add("to " + player.getGameProfile().getName() + ": " + p);
            // The handler runs inside this call in this stub, while NeoForge handles the payload
            // after it crosses the connection.
            if (player == localServerPlayer) PayloadRegistrar.deliver(p, false, Minecraft.getInstance().player);
        }
    }

    private static List<CustomPacketPayload> all(CustomPacketPayload first, CustomPacketPayload[] rest) {
        List<CustomPacketPayload> list = new ArrayList<>(List.of(first));
        list.addAll(List.of(rest));
        return list;
    }
}
