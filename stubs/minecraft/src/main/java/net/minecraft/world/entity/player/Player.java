// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a living entity with a profile and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;

    protected Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        xOld = getX(); yOld = getY(); zOld = getZ();
        setYRot(yRot);
        yRotO = yHeadRot = yHeadRotO = yBodyRot = yBodyRotO = yRot;
    }

    /** The head follows the look; the body turns only to stay within 50 degrees of the head. */
    @Override public void tick() {
        super.tick();
        yHeadRot = getYRot();
        float diff = ((yHeadRot - yBodyRot) % 360 + 540) % 360 - 180;
        if (diff > 50) yBodyRot += diff - 50;
        else if (diff < -50) yBodyRot += diff + 50;
    }

    public Abilities getAbilities() { return abilities; }
    public boolean isScoping() { return false; }
    /**
     * Empty, and ServerPlayer here does not override it, so no message is shown; Minecraft's
     * server player sends it to the client.
     */
    public void displayClientMessage(Component message, boolean actionBar) {}
    public GameProfile getGameProfile() { return gameProfile; }
}
