// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: a baked item or block model.
package net.minecraft.client.resources.model;

/**
 * No methods here; the game's model supplies quads and transforms.
 */
public interface BakedModel {
}
