// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server with its connection and permission level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    /** Stand-in: the operator level (0 = none, 2+ = may use commands). */
    public int permissionLevel;
    private final MinecraftServer server;

    /** Stand-in: {@code channels} are the payload ids the player's client negotiated. */
    public ServerPlayer(MinecraftServer server, Level level, BlockPos pos, GameProfile profile, Set<String> channels) {
        super(level, pos, 0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(channels);
    }

    public MinecraftServer getServer() { return server; }

    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
}
