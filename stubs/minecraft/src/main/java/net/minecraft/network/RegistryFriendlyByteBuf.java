// Stand-in for Minecraft's net.minecraft.network.RegistryFriendlyByteBuf: the payload buffer type (no registry access needed).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {}
