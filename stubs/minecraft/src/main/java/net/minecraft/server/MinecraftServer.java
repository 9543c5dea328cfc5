// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: a server with its player list and singleplayer owner.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final GameProfile singleplayerOwner;

    /** Stand-in: {@code singleplayerOwner} is null for a dedicated server. */
    public MinecraftServer(GameProfile singleplayerOwner) { this.singleplayerOwner = singleplayerOwner; }

    public boolean isSingleplayer() { return singleplayerOwner != null; }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerOwner != null && profile != null && singleplayerOwner.getName().equals(profile.getName());
    }

    public PlayerList getPlayerList() { return playerList; }
}
