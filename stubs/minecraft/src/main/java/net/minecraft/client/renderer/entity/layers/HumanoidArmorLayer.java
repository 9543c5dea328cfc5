// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: the layer of worn armour (a type only here).
package net.minecraft.client.renderer.entity.layers;

public abstract class HumanoidArmorLayer {}
