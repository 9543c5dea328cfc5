// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: draws a player's model, turned by its body yaw.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class PlayerRenderer extends EntityRenderer<Player> {
    private static final ResourceLocation SKIN = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private final PlayerModel<Player> model = new PlayerModel<>();

    public PlayerModel<Player> getModel() { return model; }

    @Override public Vec3 getRenderOffset(Player player, float partialTick) {
        return player.isCrouching() ? new Vec3(0, -0.125, 0) : Vec3.ZERO;
    }

    /**
     * This always uses the wide default skin, with no 0.9375 scale, animation, layers or name tag;
     * the game draws the player's own skin and posed model.
     */
    @Override public void render(Player player, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {
        stack.pushPose();
        stack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot))));
        stack.scale(-1, -1, 1);
        stack.translate(0, -1.5, 0);
        model.renderToBuffer(stack, buffers.getBuffer(RenderType.entityTranslucent(SKIN)), light, 0, 0xFFFFFFFF);
        stack.popPose();
    }
}
