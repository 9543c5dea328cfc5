// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: the player's boxes and their outer layers (Y points down).
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Its parts are fixed boxes with no pivots, rotations or animation, while the game's model nests
 * its parts and poses them in setupAnim.
 */
public class PlayerModel<T extends LivingEntity> {
    public final ModelPart head = new ModelPart(-4, -8, -4, 8, 8, 8, 0), hat = new ModelPart(-4, -8, -4, 8, 8, 8, 0.5F);
    public final ModelPart body = new ModelPart(-4, 0, -2, 8, 12, 4, 0), jacket = new ModelPart(-4, 0, -2, 8, 12, 4, 0.25F);
    public final ModelPart rightArm = new ModelPart(-8, 0, -2, 4, 12, 4, 0), rightSleeve = new ModelPart(-8, 0, -2, 4, 12, 4, 0.25F);
    public final ModelPart leftArm = new ModelPart(4, 0, -2, 4, 12, 4, 0), leftSleeve = new ModelPart(4, 0, -2, 4, 12, 4, 0.25F);
    public final ModelPart rightLeg = new ModelPart(-4, 12, -2, 4, 12, 4, 0), rightPants = new ModelPart(-4, 12, -2, 4, 12, 4, 0.25F);
    public final ModelPart leftLeg = new ModelPart(0, 12, -2, 4, 12, 4, 0), leftPants = new ModelPart(0, 12, -2, 4, 12, 4, 0.25F);

    public void renderToBuffer(PoseStack stack, VertexConsumer out, int light, int overlay, int color) {
        for (ModelPart part : new ModelPart[] {head, hat, body, jacket, rightArm, rightSleeve, leftArm, leftSleeve,
                rightLeg, rightPants, leftLeg, leftPants}) part.render(stack, out, light, overlay, color);
    }
}
