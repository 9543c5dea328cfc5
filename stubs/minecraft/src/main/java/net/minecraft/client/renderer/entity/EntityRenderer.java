// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer: draws one kind of entity.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    /** Offset from the entity position to where its model is drawn. */
    public Vec3 getRenderOffset(T entity, float partialTick) { return Vec3.ZERO; }

    /** Draws the entity with the pose stack at its feet; the base entity draws nothing. */
    public void render(T entity, float entityYaw, float partialTick, PoseStack stack, MultiBufferSource buffers, int light) {}
}
