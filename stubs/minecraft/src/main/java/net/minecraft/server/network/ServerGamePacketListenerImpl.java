// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection and its negotiated channels.
package net.minecraft.server.network;

import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    private final Set<String> channels;

    /** Stand-in: {@code channels} holds the negotiated payload ids ("namespace:path"). */
    public ServerGamePacketListenerImpl(Set<String> channels) { this.channels = Set.copyOf(channels); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id().toString()); }
}
