// Stand-in for Epic Fight's armour layer (yesman.epicfight.client.renderer.patched.layer.WearableItemLayer): worn armour on an animated body.
package yesman.epicfight.client.renderer.patched.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class WearableItemLayer {
    /**
     * Every chest item is drawn with iron's texture; Epic Fight draws each armour slot with the
     * item's own texture.
     */
    private static final ResourceLocation IRON = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/models/armor/iron_layer_1.png");
    private final ModelPart chestplate = new ModelPart(-4.5F, -6.5F, -2.5F, 9, 13, 5, 0);

    /** A worn chest piece as a plate around the chest joint; the stack holds the model frame, poses the joints. */
    public void renderLayer(LivingEntityPatch patch, LivingEntity entity, HumanoidArmorLayer vanillaLayer, PoseStack poseStack,
                            MultiBufferSource buffers, int packedLight, OpenMatrix4f[] poses, float bob, float yRot, float xRot, float partialTick) {
        if (entity.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) return;
        poseStack.pushPose();
        poseStack.mulPose(poses[patch.getArmature().searchJointByName("Chest").getId()]);
        chestplate.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(IRON)), packedLight, 10 << 16, -1);
        poseStack.popPose();
    }
}
