// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.StuckInBodyLayer: the layer of arrows stuck in a body (a type only here).
package net.minecraft.client.renderer.entity.layers;

public abstract class StuckInBodyLayer {}
