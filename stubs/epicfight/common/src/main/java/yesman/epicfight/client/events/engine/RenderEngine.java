// Stand-in for Epic Fight's yesman.epicfight.client.events.engine.RenderEngine: picks the patched renderer of an entity and renders it.
package yesman.epicfight.client.events.engine;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class RenderEngine {
    private static final RenderEngine INSTANCE = new RenderEngine();
    /** Every living entity is drawn as the humanoid. */
    private final PatchedEntityRenderer humanoid = new PatchedEntityRenderer();

    public static RenderEngine getInstance() { return INSTANCE; }

    /**
     * True for any living entity here; Epic Fight only has renderers for entity types it
     * registers.
     */
    public boolean hasRendererFor(Entity entity) { return entity instanceof LivingEntity; }

    public PatchedEntityRenderer getEntityRenderer(Entity entity) { return hasRendererFor(entity) ? humanoid : null; }

    /** Renders the animated body into the buffers, the pose stack placed at the entity's feet. */
    public void renderEntityArmatureModel(LivingEntity entity, LivingEntityPatch patch, EntityRenderer<?> vanillaRenderer,
                                          MultiBufferSource buffers, PoseStack poseStack, int packedLight, float partialTick) {
        getEntityRenderer(entity).render(entity, patch, buffers, poseStack, packedLight, partialTick);
    }
}
