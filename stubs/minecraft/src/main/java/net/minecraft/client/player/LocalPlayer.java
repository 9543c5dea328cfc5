// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /** Texts shown to the player by displayClientMessage, oldest first. */
    public final List<String> messages = new ArrayList<>();
    private double xLast, yLast, zLast;
    private float yRotLast, xRotLast;

    public LocalPlayer(ClientLevel level) {
        super(level, new BlockPos(0, 64, 0), 0, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
    }

    @Override public void tick() {
        super.tick();
        sendPosition();
    }

    /** Remembers the position and facing last reported to the server. */
    private void sendPosition() {
        // No packet is sent here, unlike the game.
        xLast = getX(); yLast = getY(); zLast = getZ();
        yRotLast = getYRot(); xRotLast = getXRot();
    }

    /**
     * actionBar is ignored here.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) { messages.add(message.getString()); }
}
