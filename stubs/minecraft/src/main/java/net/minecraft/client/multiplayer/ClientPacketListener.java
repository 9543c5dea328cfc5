// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: knows the payload channels the server accepted.
package net.minecraft.client.multiplayer;

import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Set<String> channels;

    /** Stand-in: {@code channels} holds the negotiated payload ids ("namespace:path"). */
    public ClientPacketListener(Set<String> channels) { this.channels = Set.copyOf(channels); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id().toString()); }
}
