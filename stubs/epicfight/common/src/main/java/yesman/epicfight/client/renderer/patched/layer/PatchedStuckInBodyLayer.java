// Stand-in for Epic Fight's yesman.epicfight.client.renderer.patched.layer.PatchedStuckInBodyLayer: arrows stuck in an animated body.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.StuckInBodyLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PatchedStuckInBodyLayer {
    private static final ResourceLocation ARROW = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/projectiles/arrow.png");

    /** Each stuck arrow as a shaft out of the chest's front, on a 3x3 grid; the stack holds the model frame, poses the joints. */
    public void renderLayer(LivingEntityPatch patch, LivingEntity entity, StuckInBodyLayer vanillaLayer, PoseStack poseStack,
                            MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTick) {
        if (entity.getArrowCount() == 0) return;
        poseStack.pushPose();
        poseStack.mulPose(poses[patch.getArmature().searchJointByName("Chest").getId()]);
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(ARROW));
        for (int i = 0; i < entity.getArrowCount(); i++)
            new ModelPart((i % 3 - 1) * 2.5F - .5F, (i / 3 % 3 - 1) * 3F - .5F, -10, 1, 1, 8, 0).render(poseStack, out, packedLight, 10 << 16, -1);
        poseStack.popPose();
    }
}
