// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: draws an item as one flat quad.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    private static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /** A unit quad centred on the pose origin; empty stacks draw nothing. */
    public void render(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.isEmpty()) return;
        // The context, hand and baked model are ignored: each non-empty stack gives the same white
        // quad, where the game draws the model's quads with its display transform.
        VertexConsumer out = buffers.getBuffer(RenderType.entityTranslucent(ATLAS));
        for (int i = 0; i < 4; i++) {
            float u = i == 1 || i == 2 ? 1 : 0, v = i >= 2 ? 1 : 0;
            out.addVertex(pose.last(), u - 0.5F, v - 0.5F, 0).setColor(255, 255, 255, 255).setUv(u, v)
                    .setUv1(overlay & 0xFFFF, overlay >>> 16).setUv2(light & 0xFFFF, light >>> 16).setNormal(0, 0, 1);
        }
    }
}
