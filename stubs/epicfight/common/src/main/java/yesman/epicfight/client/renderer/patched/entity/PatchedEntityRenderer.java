// Stand-in for Epic Fight's yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer: poses the armature and draws the skinned mesh.
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.mesh.HumanoidMesh;
import yesman.epicfight.client.renderer.patched.layer.PatchedStuckInBodyLayer;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class PatchedEntityRenderer {
    /**
     * Every entity gets this one skin; Epic Fight takes the texture from the entity's vanilla
     * renderer.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    /** OverlayTexture.NO_OVERLAY. */
    private static final int NO_OVERLAY = 10 << 16;
    private final HumanoidMesh mesh = new HumanoidMesh(Armature.biped());
    private final PatchedStuckInBodyLayer arrows = new PatchedStuckInBodyLayer();
    private final WearableItemLayer armor = new WearableItemLayer();

    /** The order Epic Fight relies on: model frame, armature pose, then the mesh drawn with the armature's pose matrices. */
    public void render(LivingEntity entity, LivingEntityPatch patch, MultiBufferSource buffers, PoseStack poseStack, int packedLight, float partialTick) {
        Armature armature = patch.getArmature();
        poseStack.pushPose();
        mulPoseStack(poseStack, armature, entity, patch, partialTick);
        setArmaturePose(patch, armature, partialTick);
        // Epic Fight draws no own body in first person: asked to draw the local player there, it hides the body's parts.
        Minecraft mc = Minecraft.getInstance();
        boolean own = entity == mc.player && mc.options.getCameraType().isFirstPerson();
        mesh.firstPersonHidden().forEach(part -> part.setHidden(own));
        OpenMatrix4f[] poses = armature.getPoseMatrices();
        mesh.draw(poseStack, buffers, RenderType.entityTranslucent(TEXTURE), Mesh.DrawingFunction.NEW_ENTITY, packedLight,
                1F, 1F, 1F, 1F, NO_OVERLAY, armature, poses);
        // The layers (the vanilla layer each wraps is not modelled: null), then the main hand's item at the right hand.
        float yRot = patch.getModelYRot(partialTick);
        arrows.renderLayer(patch, entity, null, poseStack, buffers, packedLight, poses, 0F, yRot, entity.getXRot(), partialTick);
        armor.renderLayer(patch, entity, null, poseStack, buffers, packedLight, poses, 0F, yRot, entity.getXRot(), partialTick);
        ItemStack held = entity.getItemBySlot(EquipmentSlot.MAINHAND);
        if (!held.isEmpty()) {
            poseStack.pushPose();
            poseStack.mulPose(poses[armature.searchJointByName("Hand_R").getId()]);
            poseStack.translate(0, -.1, -.1);
            poseStack.scale(.5F, .5F, .5F);
            mc.getItemRenderer().render(held, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, buffers, packedLight, NO_OVERLAY, null);
            poseStack.popPose();
        }
        poseStack.popPose();
    }

    /** Multiplies the stack by the model root: turned to the model yaw (the model faces -Z) and scaled to the player's size. */
    public void mulPoseStack(PoseStack poseStack, Armature armature, LivingEntity entity, LivingEntityPatch patch, float partialTick) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180F - patch.getModelYRot(partialTick))));
        poseStack.scale(0.9375F, 0.9375F, 0.9375F);
    }

    /** Renderer-side joint changes pushed into the pose: the humanoid has none (head look comes from the patch's poseTick). */
    public void setJointTransforms(LivingEntityPatch patch, Armature armature, Pose pose, float partialTick) {}

    /** Samples the animator's pose for the frame and writes it into the armature's pose matrices. */
    public void setArmaturePose(LivingEntityPatch patch, Armature armature, float partialTick) {
        Pose pose = patch.getAnimator().getPose(partialTick);
        setJointTransforms(patch, armature, pose, partialTick);
        armature.setPose(pose);
    }
}
